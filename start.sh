#!/usr/bin/env bash
# Starts the app under Robolectric from its launcher (or from a mu:// link given as $1) against the
# stand-in server in stubs/server, for $2 seconds (default 8), and prints what the screen shows.
set -e
cd "$(dirname "$0")"
[ -d stubs/server/node_modules ] || (cd stubs/server && npm ci --silent)
exec mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.link="${1:-}" -Dstart.seconds="${2:-8}"
