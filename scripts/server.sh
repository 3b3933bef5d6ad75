#!/usr/bin/env bash
# Builds the KrApi stand-in server (stubs/krapi-server) and starts it on localhost:8585 in the
# background; waits for its ready line. Source it: it leaves the server's pid in server_pid.
mvn -q -f stubs/krapi-server/pom.xml package -DskipTests
mkdir -p target
java -jar stubs/krapi-server/target/krapi-server.jar 8585 > target/krapi-server.log 2>&1 &
server_pid=$!
trap 'kill $server_pid 2>/dev/null' EXIT
for _ in $(seq 1 240); do
    grep -q "ready" target/krapi-server.log && return 0
    kill -0 $server_pid 2>/dev/null || break
    sleep 1
done
cat target/krapi-server.log
echo "krapi-server did not start" >&2
exit 1
