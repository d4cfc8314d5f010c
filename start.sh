#!/usr/bin/env bash
# Starts the stand-in server (stubs/server.py), then runs the app from its launcher activity in
# Robolectric against it, signs in as USER with PASSWORD and prints what the screens show.
# Usage: bash start.sh USER PASSWORD [stub server options...]
set -euo pipefail
cd "$(dirname "$0")"
user=${1:?usage: bash start.sh USER PASSWORD}; password=${2:?usage: bash start.sh USER PASSWORD}; shift 2
log=$(mktemp)
python3 stubs/server.py --port 0 --seed stubs/seed.json "$@" > "$log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until grep -q listening "$log"; do sleep 0.2; done
address=$(grep -o 'http://127.0.0.1:[0-9]*' "$log" | head -1)
mvn -q -B -Dstyle.color=never test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=true \
    -Dsyvitro.server="$address" -Dstart.user="$user" -Dstart.password="$password" 2>&1 \
    | sed 's/\x1b\[[0-9;]*m//g' | grep -v '^\[\|^WARNING\|^$' || true
