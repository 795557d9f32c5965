#!/usr/bin/env bash
# Certificates for the APNs stand-in (pushy's MockApnsServer) and MGS's APNs client.
# Usage: stubs/apns-certs.sh DIR TOPIC PASSWORD
#   DIR/server.pem, server.key  the stand-in's TLS certificate for localhost
#   DIR/client.pem, client.p12  MGS's client certificate, subject UID=TOPIC (PKCS#12 with PASSWORD)
#   DIR/trust.p12               a trust store holding server.pem (password PASSWORD)
set -euo pipefail
dir=$1 topic=$2 pass=$3
mkdir -p "$dir"
cd "$dir"
openssl req -x509 -newkey rsa:2048 -nodes -days 365 -keyout server.key -out server.pem \
    -subj "/CN=localhost" -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" 2>/dev/null
openssl req -x509 -newkey rsa:2048 -nodes -days 365 -keyout client.key -out client.pem \
    -subj "/UID=$topic/CN=Apple Development IOS Push Services: $topic/C=KR" 2>/dev/null
openssl pkcs12 -export -in client.pem -inkey client.key -out client.p12 -passout "pass:$pass"
rm -f trust.p12
keytool -importcert -noprompt -storetype PKCS12 -keystore trust.p12 -storepass "$pass" \
    -alias apns -file server.pem >/dev/null 2>&1
