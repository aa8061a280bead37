#!/bin/sh
# Start command: builds, starts the stand-in signalling server on this machine, runs the app's
# launcher under Robolectric pointed at it (securecall.host / securecall.port) and writes a
# screenshot of the first screen to target/first-screen.png. Run from the project folder:
#     sh tools/start.sh [maven options, e.g. -o]
set -e
cd "$(dirname "$0")/.."
mvn -B -q "$@" test-compile
mvn -B -q "$@" dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt
rm -f target/signalling-server.log
java -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
    com.miveria.server.SignallingServer 0 < /dev/null > target/signalling-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
port=""
while [ -z "$port" ]; do
    kill -0 $server 2>/dev/null || { cat target/signalling-server.log; exit 1; }
    sleep 0.2
    port=$(sed -n 's/^Signalling stand-in listening on 127.0.0.1:\([0-9]*\)$/\1/p' target/signalling-server.log)
done
echo "Stand-in signalling server on 127.0.0.1:$port (log: target/signalling-server.log)"
mvn -B -q "$@" surefire:test -Dtest=StartScreenshotTest -Dsecurecall.host=127.0.0.1 -Dsecurecall.port="$port"
echo "First screen: target/first-screen.png"
