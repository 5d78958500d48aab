#!/usr/bin/env bash
# Runs the example session against the services stand-in on 127.0.0.1, then shows what the
# collector received and stops the stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8765}
log=$(mktemp)
plain='s/\x1b\[[0-9;]*m//g' # Maven writes ESC[0m resets, even in batch mode and mid-line
mvn -B -q -ntp -Dstyle.color=never -pl stubs compile org.codehaus.mojo:exec-maven-plugin:3.6.4:java \
  -Dexec.mainClass=services.ServiceStandIn -Dexec.args="$port" > "$log" 2>&1 &
services=$!
trap 'kill $services 2>/dev/null || true; rm -f "$log"' EXIT
until grep -q "services listening" "$log"; do
  kill -0 $services 2>/dev/null || { cat "$log"; exit 1; }
  sleep 1
done
mvn -B -q -ntp -Dstyle.color=never -Pexample -pl example -am test -Dtest=ExampleSession -Dsurefire.failIfNoSpecifiedTests=false \
  -Dcallstats.serviceUrl="http://127.0.0.1:$port" 2> >(sed "$plain" >&2) | sed "$plain" | grep -E "^(observer|CALLSTATS-ERROR)"
echo "== what the collector received"
sed "$plain" "$log" | grep "^collector"
