#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: unpacks the AARs onto the class paths,
# makes R with Debian's aapt from the app's and the libraries' resources, writes Robolectric's
# test_config.properties and builds the libm1whisper stand-in from stubs/native.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/native"
res_args=() extra=()
unpack() { # $1 = folder of AARs, $2 = classes folder, $3 = skip list folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ -n "${3:-}" ] && [ -e "$3/$name.aar" ] && continue
    dir="$T/aar/$name"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
    for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$2"; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 reads neither <id name=".."/> nor androidx.core's android:lStar attribute.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
}
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes" "$T/aars/main"
mkdir -p "$T/manifest"
cp src/main/AndroidManifest.xml "$T/manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/manifest/AndroidManifest.xml" \
  -S src/main/res "${res_args[@]}" -I "$FRAMEWORK" -J "$T/generated-sources/r" \
  -F "$T/resources.ap_" --extra-packages "$(printf "%s\n" "${extra[@]}" | sort -u | paste -sd:)" --output-text-symbols "$T"
# aapt leaves out the lStar attribute that androidx.core's R names: alias it to the plain one.
for r in $(grep -rl 'ColorStateListItem_lStar' "$T/generated-sources/r"); do
  grep -q 'ColorStateListItem_android_lStar' "$r" ||
    sed -i 's/\(public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\)\([0-9]*\);/&\n    public static final int ColorStateListItem_android_lStar = \3;/' "$r"
done
mkdir -p "$T/assets"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$T/manifest/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.weldelia.android
PROPS
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libm1whisper.so" stubs/native/m1whisper.c
