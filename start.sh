#!/usr/bin/env bash
# Starts the app under Robolectric, its host here, and takes a user's steps from standard input
# (see README). Settings go in JAVA_OPTS, e.g. JAVA_OPTS="-Dfilter.doh.url=http://127.0.0.1:8053/dns-query".
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt < /dev/null
exec java $JAVA_OPTS -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/cp.txt)" console.AppConsole
