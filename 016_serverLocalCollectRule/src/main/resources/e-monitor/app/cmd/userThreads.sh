#!/bin/bash
# ThreadsCollectLocalRule: number of threads of all processes.
ps -eL --no-headers | wc -l
