#!/usr/bin/env bash
# Starts the program as a user runs it here: the file-host service's stand-in
# (stubs/FileHostService.java) as the program's HTTP proxy, the program (target/downloader.jar,
# built by `xvfb-run -a mvn -B package`), and aria2c beside it with the program's aria2.conf.
# Usage: stubs/run.sh [--no-aria]   (--no-aria: no aria2c, the program uses its own engine)
# DOWNLOADER_HOME: the program's folder (default ~/.downloader); STUB_PORT: the stand-in's port.
# STUB_FILES: the folder the stand-in serves (default stubs/files); NODE_RATES: KiB/s of the CDN
# nodes 127.0.0.1 and 127.0.0.2, 0 unlimited (e.g. "20 0": the first one slow).
set -u
here=$(cd "$(dirname "$0")" && pwd)
top=$(dirname "$here")
home=${DOWNLOADER_HOME:-$HOME/.downloader}
port=${STUB_PORT:-18080}
aria=yes
[ "${1:-}" = "--no-aria" ] && aria=no
pids=()
trap 'kill "${pids[@]}" 2>/dev/null' EXIT

files=$(cd "${STUB_FILES:-$here/files}" && pwd)
(cd "$top" && exec java stubs/FileHostService.java "$files" "$port" ${NODE_RATES:-}) &
pids+=($!)
until (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null; do sleep 1; done

mark=$(mktemp)   # aria2c waits for the aria2.conf this start writes, not the last one's
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -Ddownloader.home="$home" \
	--add-exports java.desktop/sun.font=ALL-UNNAMED -jar "$top/target/downloader.jar" &
app=$!
pids+=($app)

if [ $aria = yes ]; then
	conf="$home/res/aria/aria2.conf"
	until [ "$conf" -nt "$mark" ] && grep -q follow-torrent "$conf" 2>/dev/null; do sleep 1; done
	touch "$home/res/aria/aria2.session" "$home/res/aria/dht.dat"
	rpc=$(sed -n 's/^rpc-listen-port=//p' "$conf"); rpc=${rpc:-6800}
	token=$(sed -n 's/.*String TOKEN = "\(.*\)";/\1/p' "$top/src/main/java/org/zendezo/aria/AriaRPC.java")
	aria2c --conf-path="$conf" --enable-rpc --rpc-listen-port="$rpc" --rpc-secret="$token" \
		--stop-with-process="$app" &
	pids+=($!)
fi
rm -f "$mark"
wait $app
