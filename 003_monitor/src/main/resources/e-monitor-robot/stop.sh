#!/bin/sh
# Stops the robot agent started by start.sh or bin/startup.sh (its pid file: bin/setenv.sh).
cd "$(dirname "$0")" || exit 1
ROBOT_HOME=$(pwd)
export CATALINA_HOME="$ROBOT_HOME" CATALINA_BASE="$ROBOT_HOME"
exec sh bin/catalina.sh stop 20 -force
