#!/bin/sh
# Starts the platform server: this folder (e-monitor) is the Tomcat home, app/ its web app.
# Settings: EMONITOR_HTTP_PORT (default 9081), EMONITOR_NETTY_PORT (default 40003), JAVA_HOME.
# bin/catalina.sh finds this home itself and bin/setenv.sh sets the JVM's options and pid file, so no
# CATALINA_* reaches the scripts the platform runs (another Tomcat's bin/shutdown.sh would stop this one).
cd "$(dirname "$0")" || exit 1
unset CATALINA_HOME CATALINA_BASE CATALINA_OPTS CATALINA_PID
exec sh bin/catalina.sh "${1:-start}"
