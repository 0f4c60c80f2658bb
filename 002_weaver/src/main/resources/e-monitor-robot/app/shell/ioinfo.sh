#!/bin/bash
# ActionServer.setIOInfo: a "Device" line, then "device tps kB_read/s kB_wrtn/s kB_read kB_wrtn" per
# block device over one second (the second report of iostat).
LANG=C iostat -d -k 1 2 | awk '/^Device/ {n++} n == 2 && NF {print $1, $2, $3, $4, $5, $6}'
