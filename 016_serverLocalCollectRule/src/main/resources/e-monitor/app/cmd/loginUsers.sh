#!/bin/bash
# UserCollectLocalRule: number of logged-in user sessions.
who | wc -l
