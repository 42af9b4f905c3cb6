#!/bin/bash
# Key and certificate of the HTTPS stand-ins (WebKassa, CRPT, log upload) for the host names the app
# fixes, and a trust store holding that certificate for the JVM that runs the app
# (-Djavax.net.ssl.trustStore). Idempotent: does nothing when both files exist.
# Usage: certs.sh [outdir]   (default: target/stubs beside this script's parent)
set -e
out="${1:-$(dirname "$0")/../target/stubs}"
mkdir -p "$out"
ks="$out/stubs.p12"; ts="$out/truststore.p12"; pw=changeit
[ -s "$ks" ] && [ -s "$ts" ] && exit 0
rm -f "$ks" "$ts" "$out/stubs.crt"
san="dns:kkm.webkassa.kz,dns:devkkm.webkassa.kz,dns:cdn.crpt.ru,dns:markirovka.sandbox.crptech.ru,dns:logs.example,dns:localhost,ip:127.0.0.1"
keytool -genkeypair -keystore "$ks" -storetype PKCS12 -storepass $pw -keypass $pw -alias stubs \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stubs" -ext "SAN=$san" -noprompt
keytool -exportcert -rfc -keystore "$ks" -storetype PKCS12 -storepass $pw -alias stubs -file "$out/stubs.crt"
keytool -importcert -keystore "$ts" -storetype PKCS12 -storepass $pw -alias stubs -file "$out/stubs.crt" -noprompt
