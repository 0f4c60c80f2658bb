#!/bin/sh
# Starts the platform server: this folder (e-monitor) is the Tomcat home, app/ its web app.
# Settings: EMONITOR_HTTP_PORT (default 9081), EMONITOR_NETTY_PORT (default 40003), JAVA_HOME.
cd "$(dirname "$0")" || exit 1
EMONITOR_HOME=$(pwd)
export CATALINA_HOME="$EMONITOR_HOME" CATALINA_BASE="$EMONITOR_HOME" CATALINA_PID="$EMONITOR_HOME/logs/emonitor.pid"
export CATALINA_OPTS="$CATALINA_OPTS -Demonitor.home=$EMONITOR_HOME -Demonitor.http.port=${EMONITOR_HTTP_PORT:-9081} -Dserver.tcp.port=${EMONITOR_NETTY_PORT:-40003} --add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.nio=ALL-UNNAMED --add-exports=java.base/sun.nio.ch=ALL-UNNAMED"
exec sh bin/catalina.sh "${1:-start}"
