#!/bin/bash
# ActionServer.setUsePorts: number of established TCP connections.
ss -tn state established | tail -n +2 | wc -l
