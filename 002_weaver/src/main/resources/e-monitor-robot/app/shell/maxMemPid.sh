#!/bin/bash
# ActionServer.setMem: the process using the most memory: pid, user, %mem, command name, command line.
ps -eo pid,user,%mem,comm,args --no-headers --sort=-%mem | head -n 1
