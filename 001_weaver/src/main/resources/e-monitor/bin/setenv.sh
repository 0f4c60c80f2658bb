#!/bin/sh
# Read by bin/catalina.sh on every start and stop of the platform: its pid file. So a stop.sh run in this
# folder stops the platform, the robot's one too, which the robot page's status check (cpShell) hands on
# to each agent's folder, this one included as the folder of the platform's own agent '1'.
CATALINA_PID="$CATALINA_BASE/logs/emonitor.pid"
# Its home, HTTP and netty ports (start.sh: EMONITOR_HTTP_PORT, EMONITOR_NETTY_PORT).
CATALINA_OPTS="$CATALINA_OPTS -Demonitor.home=$CATALINA_BASE -Demonitor.http.port=${EMONITOR_HTTP_PORT:-9081} -Dserver.tcp.port=${EMONITOR_NETTY_PORT:-40003} --add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.nio=ALL-UNNAMED --add-exports=java.base/sun.nio.ch=ALL-UNNAMED"
# The platform's JDK folder (jdk/, which the Arthas attach and the platform's other tools run): the JDK it
# runs on, when the folder holds none.
[ -e "$CATALINA_BASE/jdk" ] || ln -s "${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}" "$CATALINA_BASE/jdk"
