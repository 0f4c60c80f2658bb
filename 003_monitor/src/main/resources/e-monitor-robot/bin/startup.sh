#!/bin/sh
# Starts the robot agent of this home as start.sh does. The platform runs it (startAgent, batchStartAgent)
# from its own Tomcat, so that Tomcat's settings (CATALINA_*, JAVA_OPTS) are not handed on.
unset CATALINA_HOME CATALINA_BASE CATALINA_OPTS CATALINA_PID CATALINA_OUT CATALINA_TMPDIR JAVA_OPTS
exec sh "$(cd "$(dirname "$0")/.." && pwd)/start.sh" start
