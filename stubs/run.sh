#!/usr/bin/env bash
# Starts the stand-in programs of stubs/ on this machine (127.0.0.1) until Ctrl-C, after a build
# (`mvn test-compile` at least): the HTTPS services on 443 (WebKassa, CRPT, log upload; as root),
# an ESC/POS network printer on 6001, a Sber terminal on 17001, a UCS terminal on 17002 and the
# Evotor terminal's app polling the running app on 4800. Each writes what it does to target/stubs/*.log.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/stubs
bash stubs/certs.sh target/stubs
[ -s target/test-cp.txt ] || mvn -q -o dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt >/dev/null
cp="target/test-classes:target/classes:$(cat target/test-cp.txt)"
pids=()
start() { # start NAME MAIN ARGS...
  local name=$1; shift
  java -cp "$cp" "$@" > "target/stubs/$name.log" 2>&1 &
  pids+=($!)
  echo "stubs/run.sh: $name started (target/stubs/$name.log)"
}
trap 'kill "${pids[@]}" 2>/dev/null' EXIT
start https stubs.https.HttpsStandIn 443
start escpos stubs.escpos.EscPosPrinter 6001
start sber stubs.sber.SberTerminal 17001
for main in stubs.ucs.UcsTerminal stubs.evotor.EvotorTerminal; do
  [ -f "target/test-classes/${main//.//}.class" ] && start "${main##*.}" "$main"
done
wait
