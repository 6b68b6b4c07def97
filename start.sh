#!/usr/bin/env bash
# Starts the app as a launcher would, under Robolectric: brings up ss-server on loopback
# (the API server stand-in starts inside the run), prints each screen's texts and saves
# each screen as a PNG under target/screens/, ending on the connected main screen.
set -euo pipefail
cd "$(dirname "$0")"
ss-server -s 127.0.0.1 -p 8388 -k go-test-pass -m aes-256-ctr >/tmp/ss-server.log 2>&1 &
SS_PID=$!
trap 'kill $SS_PID 2>/dev/null || true' EXIT
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
