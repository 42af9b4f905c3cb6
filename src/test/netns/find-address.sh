#!/usr/bin/env bash
# Runs FindAddressInNetnsTest inside network namespaces that it makes and removes: the app in
# kkm-app (10.250.0.2/24), a stand-in ESC/POS printer in kkm-dev (10.250.0.3/24, port 6001), joined
# by a veth pair; a second link of the app's (kkm-m), listed first, holds a carrier-NAT address
# (100.64.0.2/24) as mobile data does. The subnet probe never leaves them. Needs root, iproute2 and a
# built project (`mvn test` first: the run inside is offline).
set -euo pipefail
cd "$(dirname "$0")/../../.."
cleanup() {
  [ -n "${printer:-}" ] && kill "$printer" 2>/dev/null || true
  ip netns del kkm-app 2>/dev/null || true
  ip netns del kkm-dev 2>/dev/null || true
}
trap cleanup EXIT
cleanup
ip netns add kkm-app
ip netns add kkm-dev
ip link add kkm-a netns kkm-app type veth peer name kkm-d netns kkm-dev
ip link add kkm-m netns kkm-app type veth peer name kkm-n netns kkm-dev
ip -n kkm-app addr add 10.250.0.2/24 dev kkm-a
ip -n kkm-app addr add 100.64.0.2/24 dev kkm-m
ip -n kkm-dev addr add 10.250.0.3/24 dev kkm-d
for ns in kkm-app kkm-dev; do ip -n $ns link set lo up; done
ip -n kkm-app link set kkm-a up
ip -n kkm-app link set kkm-m up
ip -n kkm-dev link set kkm-d up

mvn -q -o dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt >/dev/null
ip netns exec kkm-dev java -Dhost=10.250.0.3 -cp "target/test-classes:$(cat target/test-cp.txt)" stubs.escpos.EscPosPrinter 6001 > target/netns-printer.log 2>&1 &
printer=$!
sleep 2
ip netns exec kkm-app mvn -B -o -ntp surefire:test -Dtest=FindAddressInNetnsTest -Dsurefire.failIfNoSpecifiedTests=false
