#!/bin/bash
# CpuCollectLocalRule: total CPU usage of this machine in percent over one second, from /proc/stat.
read -r _ u1 n1 s1 i1 w1 q1 sq1 st1 _ < /proc/stat
sleep 1
read -r _ u2 n2 s2 i2 w2 q2 sq2 st2 _ < /proc/stat
idle=$(( (i2 + w2) - (i1 + w1) ))
total=$(( (u2 + n2 + s2 + i2 + w2 + q2 + sq2 + st2) - (u1 + n1 + s1 + i1 + w1 + q1 + sq1 + st1) ))
awk -v idle="$idle" -v total="$total" 'BEGIN { if (total > 0) printf "%.2f", (total - idle) * 100 / total; else printf "0" }'
