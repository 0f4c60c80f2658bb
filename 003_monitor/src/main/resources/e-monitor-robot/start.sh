#!/bin/sh
# Starts the robot agent: this folder (e-monitor-robot) is the Tomcat home, app/ its web app, and
# app/conf/robot.properties its settings. ROBOT_HTTP_PORT sets the HTTP port (default 8132).
cd "$(dirname "$0")" || exit 1
ROBOT_HOME=$(pwd)
export CATALINA_HOME="$ROBOT_HOME" CATALINA_BASE="$ROBOT_HOME" CATALINA_PID="$ROBOT_HOME/logs/robot.pid"
export CATALINA_OPTS="$CATALINA_OPTS -Dmiddle.robotpath=$ROBOT_HOME -Drobot.http.port=${ROBOT_HTTP_PORT:-8132} --add-opens=java.base/java.lang=ALL-UNNAMED"
exec sh bin/catalina.sh "${1:-start}"
