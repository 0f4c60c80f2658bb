#!/bin/bash
# IOCollectLocalRule: read and write rate (kB/s) of each block device over one second: the second
# report of iostat, a "Device" line and then "device tps kB_read/s kB_wrtn/s ..." per device.
LANG=C iostat -d -k 1 2 | awk '/^Device/ {n++} n == 2 && NF {print $1, $2, $3, $4, $5, $6}'
