#!/bin/sh
# Prints the pid of this robot agent while it runs, nothing when it is stopped (the platform's
# checkAgentStatus / checkAgentStartStatus / stopAgent run it; cpShell hands it on).
cd "$(dirname "$0")" || exit 1
ROBOT_PID=$(cat logs/robot.pid 2>/dev/null)
if [ -n "$ROBOT_PID" ] && kill -0 "$ROBOT_PID" 2>/dev/null; then
  echo "$ROBOT_PID"
fi
exit 0
