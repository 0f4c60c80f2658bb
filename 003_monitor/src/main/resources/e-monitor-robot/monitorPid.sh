#!/bin/sh
# Prints the pid of whichever runs in this folder while it runs, nothing when it is stopped: a robot
# agent (logs/robot.pid) or, where cpShell has copied this script into the platform's folder, the
# platform (logs/emonitor.pid, e-monitor/bin/setenv.sh). The platform's checkAgentStatus /
# checkAgentStartStatus / stopAgent run it.
cd "$(dirname "$0")" || exit 1
for PID_FILE in logs/robot.pid logs/emonitor.pid; do
  ROBOT_PID=$(cat "$PID_FILE" 2>/dev/null)
  if [ -n "$ROBOT_PID" ] && kill -0 "$ROBOT_PID" 2>/dev/null; then
    echo "$ROBOT_PID"
    exit 0
  fi
done
exit 0
