#!/usr/bin/env bash
# Starts the app as the host runs it here: the manifest's launcher activity under Robolectric, with
# the stand-in server (stubs/server) running, then performs the steps given, one an argument:
#   tap:TEXT          tap the tab, row or button showing TEXT (a touch at its place, on the view on top there;
#                     a view that shows no text, such as a webcam's image, by its id: tap:cellImage)
#   toggle:TEXT       tap the switch or box in the row showing TEXT
#   type:FIELD=TEXT   type TEXT into the field whose hint or id is FIELD (type:TEXT: the focused one)
#   back              press back
#   grant:PERMISSION  the user grants the permission (ACCESS_FINE_LOCATION), answering the app's request
#   gps:N,S:LAT,LON,ALT>LAT,LON,ALT[>...]  the device's GPS: N fixes a leg from each point to the next, S seconds apart
#   link:URI          open a link (snowking://shortcut/start_tracking, https://summitapps.example/...)
#   mail:EMAIL        open the link of the newest message mailed to EMAIL (the sign-in stand-in's e-mail verification)
#   push:TITLE|TEXT|LINK  a push message arrives
#   notification:TEXT tap the notification action button titled TEXT, else the notification showing TEXT
#   geofence:enter|exit|dwell:REGION  a geofence transition of one of the app's regions (localRegion)
# After each step the services the app started are created and started, those it stopped destroyed.
# After the launch and each step it prints the texts on screen and saves target/start/NN.png.
# Example: ./start.sh tap:Lifts back
set -euo pipefail
cd "$(dirname "$0")"
steps=$(printf '%s\n' "$@")
exec mvn -q -B test -Dtest=start.StartApp -Dstart.steps="$steps"
