#!/usr/bin/env bash
# Starts the app as README says: the KrApi stand-in server, then MainActivity in Robolectric doing
# the user's part given as arguments: "<drawer title>" [field=text | tap:view]...
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
printf '%s\n' "$@" > target/start-args.txt
source scripts/server.sh
mvn -q -Pstart test
cat target/screen.txt
echo "Screen drawn to target/screen.png"
