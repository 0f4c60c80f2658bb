#!/bin/sh
# Read by bin/catalina.sh on every start and stop of the robot (start.sh, stop.sh, and bin/startup.sh that
# the platform runs): the robot home, its HTTP port (ROBOT_HTTP_PORT, default 8132) and pid file; and, when
# app/conf/robot.properties leaves weaver.monitor.robot.jdkpath unset, the JDK this robot runs on.
ROBOT_HOME="$CATALINA_BASE"
CATALINA_PID="$ROBOT_HOME/logs/robot.pid"
CATALINA_OPTS="$CATALINA_OPTS -Dmiddle.robotpath=$ROBOT_HOME -Drobot.http.port=${ROBOT_HTTP_PORT:-8132} --add-opens=java.base/java.lang=ALL-UNNAMED"
ROBOT_PROPS="$ROBOT_HOME/app/conf/robot.properties"
if [ -f "$ROBOT_PROPS" ] && ! grep -q '^weaver.monitor.robot.jdkpath=.' "$ROBOT_PROPS"; then
  ROBOT_JDK="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}"
  sed -i '/^#*weaver.monitor.robot.jdkpath=/d' "$ROBOT_PROPS"
  echo "weaver.monitor.robot.jdkpath=$ROBOT_JDK" >> "$ROBOT_PROPS"
fi
