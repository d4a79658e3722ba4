#!/bin/bash
# Makes the stand-in server's https key (stub-server.p12) for the services' host names and a
# trust store (stub-trust.p12) holding its certificate, which the test JVM trusts by setting.
set -euo pipefail
T=$1; mkdir -p "$T"; cd "$T"
[ -f stub-trust.p12 ] && exit 0
rm -f stub-server.p12 stub-server.cer
keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
  -ext SAN=dns:api.citizen-tips.example,dns:mobile.tipservice.example,dns:mobile.service.example,dns:localhost \
  -keystore stub-server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore stub-server.p12 -storepass changeit -file stub-server.cer
keytool -importcert -noprompt -alias stub -file stub-server.cer -keystore stub-trust.p12 -storetype PKCS12 -storepass changeit
