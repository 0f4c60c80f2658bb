#!/bin/sh
# Stops the platform server started by start.sh.
cd "$(dirname "$0")" || exit 1
EMONITOR_HOME=$(pwd)
export CATALINA_HOME="$EMONITOR_HOME" CATALINA_BASE="$EMONITOR_HOME" CATALINA_PID="$EMONITOR_HOME/logs/emonitor.pid"
exec sh bin/catalina.sh stop 20 -force
