#!/usr/bin/env bash
# Stand-in for the Welrabex update server: builds the stand-in game client into DIR/client.jar,
# then serves DIR on localhost:PORT. Usage: stubs/serve.sh PORT DIR
set -euo pipefail
port=$1
dir=$2
here=$(cd "$(dirname "$0")" && pwd)
build=$(mktemp -d)
mkdir -p "$dir"
javac -d "$build" "$here/GameClient.java"
jar --create --file "$dir/client.jar" --main-class GameClient -C "$build" .
rm -rf "$build"
exec java "$here/UpdateServer.java" "$port" "$dir"
