#!/bin/bash
# ActionServer.setCpu: the process using the most CPU, as its "ps aux" line (USER PID %CPU ... COMMAND).
ps aux --sort=-%cpu | sed -n 2p
