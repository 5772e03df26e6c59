#!/usr/bin/env bash
# Starts the app: the game's server stand-in on 127.0.0.1:8080, then the example that launches the
# app under Robolectric (src/example/java/com/bratarel/yaoyouji/LaunchExample.java).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile
now=$(date +%s)
cat > target/tasks.json <<JSON
{"taskList":[{"taskId":1,"msg":"Your daily reward is waiting","time":0,"type":0},
 {"taskId":2,"msg":"The guild war starts tomorrow","time":$((now + 86400)),"type":0},
 {"taskId":3,"msg":"Withdrawn event","time":0,"type":0}],
 "cancelList":[3],"cd":60000}
JSON
java stubs/server/GameServer.java target/tasks.json &
server=$!
trap 'kill $server' EXIT
sleep 2
mvn -B -q surefire:test -Dtest=LaunchExample -Dsurefire.failIfNoSpecifiedTests=false
