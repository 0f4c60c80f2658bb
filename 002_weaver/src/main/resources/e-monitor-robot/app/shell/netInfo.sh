#!/bin/bash
# ActionServer.setNetInfo: receive and send rate (kB/s) of each network interface over one second, the
# "Average" lines of sar.
LANG=C sar -n DEV 1 1
