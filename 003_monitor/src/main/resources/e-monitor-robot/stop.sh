#!/bin/sh
# Stops the robot agent started by start.sh.
cd "$(dirname "$0")" || exit 1
ROBOT_HOME=$(pwd)
export CATALINA_HOME="$ROBOT_HOME" CATALINA_BASE="$ROBOT_HOME" CATALINA_PID="$ROBOT_HOME/logs/robot.pid"
exec sh bin/catalina.sh stop 20 -force
