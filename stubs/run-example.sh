#!/usr/bin/env bash
# Starts the report and config stand-ins, runs the example (src/test/java/example/ReportExample.java)
# under Robolectric against them, prints what they received and stops them.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B process-test-classes dependency:build-classpath \
    -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
cp="target/classes:target/test-classes:target/monitor/classes.jar:$(cat target/classpath.txt)"
free_port() { python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])'; }
report_port=$(free_port)
config_port=$(free_port)

java -cp "$cp" stubs.ReportServer "$report_port" > target/report.log 2>&1 &
report_pid=$!
java -cp "$cp" stubs.ConfigServer "$config_port" stubs/config.json > target/config.log 2>&1 &
config_pid=$!
trap 'kill $report_pid $config_pid 2>/dev/null || true' EXIT
until grep -q "on port" target/report.log && grep -q "on port" target/config.log; do sleep 0.2; done

PATH="$PWD/stubs:$PATH" GETPROP_FILE="$PWD/stubs/build.prop" java -cp "$cp" \
    -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts \
    -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$config_port" -Dreport.port="$report_port" \
    org.junit.runner.JUnitCore example.ReportExample > target/example.log 2>&1 \
    || { cat target/example.log; exit 1; }

echo "== report server received =="
cat target/report.log
echo "== config server received =="
cat target/config.log
