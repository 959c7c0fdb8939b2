#!/usr/bin/env bash
# Builds the MIDlet, starts the stub scores server (stubs/) on PORT (default 8080) and runs the
# MIDlet in MicroEmulator's window, with its HTTP going to the stub through the proxy setting.
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8080}
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
CP=$(cat target/classpath.txt)
java -cp target/test-classes:$CP se.norlefen.stub.ScoresStub "$PORT" &
STUB=$!
trap 'kill $STUB' EXIT
sleep 1
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "target/classes:$CP" org.microemu.app.Main \
    --appclassloader system --propertiesjad src/main/jad/PremierScores3.jad \
    se.norlefen.premierscores3.PremierScores3Client
