#!/bin/bash
# Stops the stubs started by stubs/start.sh (run from the repo root).
cd "$(dirname "$0")/.."
for name in provider panel; do
    pid_file=stubs/run/$name.pid
    [ -f $pid_file ] || continue
    pid=$(cat $pid_file)
    if kill -0 "$pid" 2>/dev/null; then
        kill "$pid"
        for i in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
    fi
    rm -f $pid_file
done
