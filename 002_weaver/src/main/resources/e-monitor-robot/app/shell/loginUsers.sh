#!/bin/bash
# ActionServer.setLoginUsers: number of logged-in user sessions.
who | wc -l
