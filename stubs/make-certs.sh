#!/usr/bin/env bash
# Makes the test TLS material for the account service stand-in (stub.account.AccountServer):
# target/stub-certs/server.p12 (self-signed key pair for 127.0.0.1, alias server) and
# target/stub-certs/trust.p12 (trust store with that certificate). Password: changeit.
# Run from the repo root. Skips work when the files already exist.
set -euo pipefail
dir=target/stub-certs
pw=changeit
mkdir -p "$dir"
if [ ! -f "$dir/server.p12" ]; then
  rm -f "$dir/server.crt" "$dir/trust.p12"
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=127.0.0.1" -ext san=ip:127.0.0.1 \
    -storetype PKCS12 -keystore "$dir/server.p12" -storepass "$pw" -keypass "$pw" -noprompt
fi
if [ ! -f "$dir/server.crt" ]; then
  keytool -exportcert -rfc -alias server -keystore "$dir/server.p12" -storetype PKCS12 \
    -storepass "$pw" -file "$dir/server.crt"
fi
if [ ! -f "$dir/trust.p12" ]; then
  keytool -importcert -noprompt -alias server -file "$dir/server.crt" \
    -storetype PKCS12 -keystore "$dir/trust.p12" -storepass "$pw"
fi
