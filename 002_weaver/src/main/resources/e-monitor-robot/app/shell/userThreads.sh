#!/bin/bash
# ActionServer.setThreads: number of threads of all processes.
ps -eL --no-headers | wc -l
