#!/usr/bin/env bash
# Stops the stand-ins stubs/up.sh started (standin.py and smbd, with the samba-dcerpcd that smbd
# starts on demand), by the pids recorded in .standin/.
# The run dir and its media, certificates and state stay for the next up.sh.
set -uo pipefail
RUN=$(cd "$(dirname "$0")/.." && pwd)/.standin

for pidfile in "$RUN/standin.pid" "$RUN/smbd.pid" "$RUN/samba/run/samba-dcerpcd.pid"; do
    name=$(basename "$pidfile" .pid)
    [[ -s $pidfile ]] || continue
    pid=$(cat "$pidfile")
    # Only a process of this run dir (a stale pid may belong to another process by now).
    if kill -0 "$pid" 2>/dev/null && tr '\0' ' ' <"/proc/$pid/cmdline" | grep -qF "$RUN"; then
        kill "$pid"
        for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    fi
    rm -f "$pidfile"
    echo "stopped $name"
done
sed -i '/# m1player stand-in$/d' /etc/hosts
