#!/bin/sh
# Starts the robot agent: this folder (e-monitor-robot) is the Tomcat home, app/ its web app, and
# app/conf/robot.properties its settings. ROBOT_HTTP_PORT sets the HTTP port (default 8132; bin/setenv.sh).
cd "$(dirname "$0")" || exit 1
mkdir -p logs
# bin/catalina.sh finds this home itself, so no CATALINA_* reaches the scripts the robot runs (a Tomcat's
# bin/shutdown.sh would stop the robot instead).
unset CATALINA_HOME CATALINA_BASE CATALINA_PID
exec sh bin/catalina.sh "${1:-start}"
