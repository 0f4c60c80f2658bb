#!/bin/sh
# Starts the robot agent: this folder (e-monitor-robot) is the Tomcat home, app/ its web app, and
# app/conf/robot.properties its settings. ROBOT_HTTP_PORT sets the HTTP port (default 8132; bin/setenv.sh).
cd "$(dirname "$0")" || exit 1
ROBOT_HOME=$(pwd)
mkdir -p logs
export CATALINA_HOME="$ROBOT_HOME" CATALINA_BASE="$ROBOT_HOME"
exec sh bin/catalina.sh "${1:-start}"
