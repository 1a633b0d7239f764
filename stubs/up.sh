#!/usr/bin/env bash
# Starts the stand-ins for what this machine lacks (see the README, "Stand-ins"): the HTTPS/WSS
# server for every host the app calls (stubs/server/standin.py on 127.0.0.1:443) and Debian's
# samba for the SMB source (127.0.0.1:4450, share "media", user m1user / m1pass, and guest).
# Run as root. Makes the run dir .standin/ (next to stubs/): media made with ffmpeg, a CA and a
# server certificate for the host names, the trust store (truststore.p12, password changeit) and
# the hosts file (hosts) for the JVM. Installs nothing; idempotent: what is up stays up.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
STUBS=$ROOT/stubs
RUN=$ROOT/.standin

missing=()
for command in python3 openssl keytool ffmpeg ffprobe smbd smbpasswd useradd apt-get dpkg-deb tar nohup; do
    command -v "$command" >/dev/null || missing+=("$command")
done
if ((${#missing[@]})); then
    echo "up.sh: missing commands: ${missing[*]} (Debian: samba ffmpeg openssl default-jdk-headless python3)" >&2
    exit 1
fi
if [[ $(id -u) != 0 ]]; then
    echo "up.sh: run as root (port 443, smbd, useradd)" >&2
    exit 1
fi

mkdir -p "$RUN/media/sub"

# --- media -------------------------------------------------------------------------------------
if [[ ! -s $RUN/astronaut.png ]]; then
    work=$(mktemp -d)
    chmod 777 "$work"
    (cd "$work" && apt-get download python3-skimage >/dev/null)
    dpkg-deb --fsys-tarfile "$work"/python3-skimage_*.deb |
        tar -xO ./usr/lib/python3/dist-packages/skimage/data/astronaut.png >"$RUN/astronaut.png.tmp"
    mv "$RUN/astronaut.png.tmp" "$RUN/astronaut.png"
    rm -rf "$work"
fi

make_video() { # target, seconds, tone Hz, video input args...
    local target=$RUN/media/$1 seconds=$2 tone=$3
    shift 3
    [[ -s $target ]] && return
    local tmp=$RUN/media/.tmp.${target##*.}
    ffmpeg -nostdin -hide_banner -loglevel error -y "$@" -f lavfi -i "sine=frequency=$tone:sample_rate=44100" \
        -t "$seconds" -c:v libx264 -pix_fmt yuv420p -c:a aac -shortest -movflags +faststart "$tmp"
    mv "$tmp" "$target"
}
make_video ABC-123.mp4 10 440 -loop 1 -framerate 25 -i "$RUN/astronaut.png"
make_video DEF-456.mp4 8 660 -f lavfi -i "testsrc2=size=320x240:rate=25"
make_video sub/XYZ-001.mkv 6 330 -f lavfi -i "testsrc=size=320x240:rate=25"
make_video sub/GHI-789.mov 5 550 -f lavfi -i "smptebars=size=320x240:rate=25"
[[ -s $RUN/media/readme.txt ]] || echo "Stand-in media folder made by stubs/up.sh; not a video." >"$RUN/media/readme.txt"
chmod -R a+rX "$RUN/media"

# Account state of the storage stand-ins: one starred 115 file, two watch-history entries.
if [[ ! -e $RUN/storage-state.json ]]; then
    now=$(date +%s)
    cat >"$RUN/storage-state.json" <<EOF
{"stars": ["ABC-123.mp4"],
 "history": {"sub/XYZ-001.mkv": {"current_time": 3.5, "time": $now, "played_end": 0},
             "DEF-456.mp4": {"current_time": 8, "time": $((now - 60)), "played_end": 1}},
 "offline115": [], "pikpak_tasks": []}
EOF
fi

# --- names, certificate, trust store, hosts ----------------------------------------------------
names=$(cd "$STUBS/server" && python3 - "$RUN" <<'EOF'
import importlib, os, sys
from pathlib import Path
import standin
standin.RUN_DIR = Path(sys.argv[1])
hosts = set()
for name in ("storage", "services"):
    if os.path.exists(name + ".py"):
        hosts.update(importlib.import_module(name).HOSTS)
hosts.update("""accounts.example commerce.example subtitles-api.example metadata.example
player-metadata.example m1player-commerce.example downloads.example 115.com webapi.115.com qrcodeapi.115.com
passportapi.115.com clouddownload.115.com dav.pikpak.ai""".split())
print("\n".join(sorted(hosts)))
EOF
)
wildcards="*.115.com *.115cdn.com 115cdn.com *.pikpak.ai *.mypikpak.com"

if [[ ! -s $RUN/ca.crt || ! -s $RUN/ca.key ]]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=M1Player stand-in CA" \
        -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" \
        -keyout "$RUN/ca.key" -out "$RUN/ca.crt" 2>/dev/null
    rm -f "$RUN/server.crt" "$RUN/truststore.p12"
fi
wanted="$names $wildcards"
if [[ ! -s $RUN/server.crt || "$(cat "$RUN/server.names" 2>/dev/null)" != "$wanted" ]]; then
    san=$(for name in $wanted; do printf 'DNS:%s,' "$name"; done)
    openssl req -newkey rsa:2048 -nodes -subj "/CN=M1Player stand-in server" \
        -keyout "$RUN/server.key" -out "$RUN/server.csr" 2>/dev/null
    printf 'subjectAltName=%s\nbasicConstraints=CA:FALSE\nkeyUsage=critical,digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth\n' \
        "${san%,}" >"$RUN/server.ext"
    openssl x509 -req -in "$RUN/server.csr" -CA "$RUN/ca.crt" -CAkey "$RUN/ca.key" -CAcreateserial -days 825 \
        -sha256 -extfile "$RUN/server.ext" -out "$RUN/server.crt" 2>/dev/null
    printf '%s' "$wanted" >"$RUN/server.names"
fi
if [[ ! -s $RUN/truststore.p12 ]]; then
    keytool -importcert -noprompt -alias standin-ca -file "$RUN/ca.crt" -keystore "$RUN/truststore.p12" \
        -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
{
    echo "127.0.0.1 localhost"
    for name in $names; do echo "127.0.0.1 $name"; done
} >"$RUN/hosts"
# Debian's ffmpeg (behind the FFmpegKit stand-in) looks names up through the system, not the JVM's file.
sed -i '/# m1player stand-in$/d' /etc/hosts
for name in $names; do echo "127.0.0.1 $name # m1player stand-in"; done >>/etc/hosts

# --- HTTPS stand-in ----------------------------------------------------------------------------
alive() { [[ -s $1 ]] && kill -0 "$(cat "$1")" 2>/dev/null; }

https_answers() {
    python3 - "$RUN/ca.crt" <<'EOF' 2>/dev/null
import socket, ssl, sys
context = ssl.create_default_context(cafile=sys.argv[1])
with socket.create_connection(("127.0.0.1", 443), timeout=3) as raw:
    with context.wrap_socket(raw, server_hostname="webapi.115.com") as tls:
        tls.sendall(b"GET / HTTP/1.1\r\nHost: webapi.115.com\r\nConnection: close\r\n\r\n")
        sys.exit(0 if tls.recv(12).startswith(b"HTTP/1.1") else 1)
EOF
}

port_answers() {
    python3 -c 'import socket, sys; socket.create_connection(("127.0.0.1", int(sys.argv[1])), timeout=3).close()' "$1" \
        2>/dev/null
}

wait_for() { # description, command...
    local description=$1
    shift
    for _ in $(seq 1 100); do
        "$@" && return 0
        sleep 0.2
    done
    echo "up.sh: $description did not answer" >&2
    return 1
}

# A server started before its code or certificate last changed is restarted.
stale=$(find "$STUBS/server" -name '*.py' -newer "$RUN/standin.pid" 2>/dev/null | head -1 || true)
[[ -e $RUN/standin.pid && $RUN/server.crt -nt $RUN/standin.pid ]] && stale=cert
if alive "$RUN/standin.pid" && [[ -n $stale ]]; then
    kill "$(cat "$RUN/standin.pid")"
    for _ in $(seq 1 50); do alive "$RUN/standin.pid" || break; sleep 0.1; done
fi
if ! alive "$RUN/standin.pid"; then
    nohup python3 "$STUBS/server/standin.py" --dir "$RUN" >>"$RUN/standin.out" 2>&1 </dev/null &
    echo $! >"$RUN/standin.pid"
fi
wait_for "standin.py on 127.0.0.1:443 (see $RUN/standin.out)" https_answers

# --- samba -------------------------------------------------------------------------------------
mkdir -p "$RUN/samba/private" "$RUN/samba/lock" "$RUN/samba/state" "$RUN/samba/cache" "$RUN/samba/run" \
    "$RUN/samba/ncalrpc" "$RUN/samba/binddns"
sed -e "s|@RUN@|$RUN|g" -e "s|@OWNER@|$(stat -c %U "$RUN")|g" "$STUBS/samba/smb.conf.in" >"$RUN/samba/smb.conf"
id m1user >/dev/null 2>&1 || useradd --system --no-create-home --shell /usr/sbin/nologin m1user
if ! pdbedit -c "$RUN/samba/smb.conf" -L 2>/dev/null | grep -q '^m1user:'; then
    printf 'm1pass\nm1pass\n' | smbpasswd -c "$RUN/samba/smb.conf" -s -a m1user >/dev/null
fi
# In a session of its own: smbd ends its whole process group when it stops.
if ! alive "$RUN/smbd.pid"; then
    setsid nohup smbd --foreground --no-process-group --configfile="$RUN/samba/smb.conf" >>"$RUN/samba/smbd.out" 2>&1 </dev/null &
    echo $! >"$RUN/smbd.pid"
fi
wait_for "smbd on 127.0.0.1:4450 (see $RUN/samba/)" port_answers 4450

echo "stand-ins up: https://127.0.0.1:443 (log $RUN/standin.log), smb://127.0.0.1:4450/media; run dir $RUN"
