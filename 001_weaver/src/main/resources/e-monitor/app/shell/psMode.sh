#!/bin/sh
# Scan mode psMode (app/conf/scanMode/scanModeModule/psMode.module): every process of this machine,
# one a line, its pid and then its whole command line.
ps -eww -o pid= -o args= | sed 's/^ *//'
