#!/usr/bin/env bash
# Starts Operacja Rzeka in MicroEmulator, with the stand-in web server of stubs/ and, when there
# is no display, a virtual one (Xvfb :99).
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
mvn -q dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/classpath.txt
port=${STUB_PORT:-8642}
java stubs/server/StubServer.java "$port" stubs/www &
server=$!
trap 'kill $server ${xvfb:-} 2>/dev/null' EXIT
if [ -z "$DISPLAY" ]; then
	Xvfb :99 -screen 0 640x480x24 &
	xvfb=$!
	export DISPLAY=:99
	sleep 1
fi
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "$(cat target/classpath.txt):target/classes" \
	org.microemu.app.Main pl.calmetix.operacjarzeka.M
