#!/usr/bin/env bash
# Installs the Debian packages that the build, the tests and the stand-ins need on a new machine:
# aapt and the framework resources for R, samba/ffmpeg/openssl for the stand-ins, tesseract and
# opencv-data for the ML Kit stand-in, unzip for the AARs. Run as root.
set -euo pipefail
packages=(aapt android-framework-res unzip samba ffmpeg openssl tesseract-ocr tesseract-ocr-chi-sim
          tesseract-ocr-jpn opencv-data)
missing=()
for package in "${packages[@]}"; do
    dpkg-query -W -f='${Status}' "$package" 2>/dev/null | grep -q "install ok installed" || missing+=("$package")
done
if ((${#missing[@]})); then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends "${missing[@]}"
fi
