#!/usr/bin/env bash
# Builds the app, starts the KrApi stand-in server and runs all the tests against it; stops it after.
set -euo pipefail
cd "$(dirname "$0")/.."
source scripts/server.sh
mvn -B test "$@"
