#!/usr/bin/env bash
# Starts the app as the host runs it here: the manifest's launcher activity under Robolectric, with
# the stand-in server (stubs/server) running, then performs the steps given, one an argument:
#   tap:TEXT          tap the tab, row or button showing TEXT (or, showing no text, with the id TEXT)
#   type:FIELD=TEXT   type TEXT into the field whose hint or id is FIELD (type:TEXT: the focused one)
#   back              press back
# After the launch and each step it prints the texts on screen and saves target/start/NN.png.
# Example: ./start.sh tap:Lifts back
set -euo pipefail
cd "$(dirname "$0")"
steps=$(printf '%s\n' "$@")
exec mvn -q -B test -Dtest=start.StartApp -Dstart.steps="$steps"
