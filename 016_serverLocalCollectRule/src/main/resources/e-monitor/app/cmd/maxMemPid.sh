#!/bin/bash
# MemCollectLocalRule: the process using the most memory: pid, user, %mem, command name, command
# line, then the total memory of the machine in kB.
line=$(ps -eo pid,user,%mem,comm,args --no-headers --sort=-%mem | head -n 1)
echo "$line $(awk '/^MemTotal/ {print $2}' /proc/meminfo)"
