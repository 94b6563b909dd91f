#!/usr/bin/env bash
# Starts nimbo as its users run it: builds what is missing, starts the nimbo server stand-in
# (stubs/NimboServer.java) on a free loopback port, then MicroEmulator with the nimbo suite, its
# HTTP proxy pointed at the stand-in, and the alarm registry stand-in (stubs/AlarmRegistry.java).
# The stand-in stops when the emulator closes. Extra arguments go to the stand-in: the latest
# client revision it announces (default 1055).
set -eu
cd "$(dirname "$0")"
mvn -B -q -DskipTests package
port=18055
while (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do port=$((port + 1)); done
java -cp target/test-classes NimboServer "$port" "$@" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -jar target/microemulator/microemulator-2.0.4.jar \
    --classpath "file:$PWD/target/test-classes/" --impl AlarmRegistry target/nimbo.jar
