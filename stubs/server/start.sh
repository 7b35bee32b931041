#!/bin/sh
# Starts the recognition stand-in (server.js) in the background on the port of the endpoint in
# src/main/assets/client-config.json. Makes a self-signed localhost key store and the matching trust
# store (for the app's JVM: -Djavax.net.ssl.trustStore=$DIR/truststore.p12) when they are missing.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
CONFIG="$HERE/../../src/main/assets/client-config.json"
DIR=${VANITY_TLS_DIR:-/tmp/vanity-tls}
PASS=${VANITY_TLS_PASSWORD:-changeit}
PORT=$(sed -n 's/.*"endpoint" *: *"https:\/\/localhost:\([0-9]*\).*/\1/p' "$CONFIG")
mkdir -p "$DIR"
if [ ! -f "$DIR/keystore.p12" ] || [ ! -f "$DIR/truststore.p12" ]; then
    rm -f "$DIR/keystore.p12" "$DIR/truststore.p12" "$DIR/server.crt"
    keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=dns:localhost -storetype PKCS12 -keystore "$DIR/keystore.p12" -storepass "$PASS" -keypass "$PASS" 2>/dev/null
    keytool -exportcert -rfc -alias localhost -keystore "$DIR/keystore.p12" -storepass "$PASS" -file "$DIR/server.crt" 2>/dev/null
    keytool -importcert -noprompt -alias localhost -file "$DIR/server.crt" -storetype PKCS12 \
        -keystore "$DIR/truststore.p12" -storepass "$PASS" 2>/dev/null
fi
if node -e "require('net').connect($PORT,'localhost').on('connect',()=>process.exit(0)).on('error',()=>process.exit(1))"; then
    echo "already listening on port $PORT"; exit 0
fi
nohup node "$HERE/server.js" "$CONFIG" "$DIR/keystore.p12" "$PASS" >"$DIR/server.log" 2>&1 &
echo $! >"$DIR/server.pid"
for i in 1 2 3 4 5 6 7 8 9 10; do
    grep -q "recognition stand-in" "$DIR/server.log" 2>/dev/null && { echo "started (pid $(cat "$DIR/server.pid")) on https://localhost:$PORT, trust store $DIR/truststore.p12"; exit 0; }
    sleep 0.5
done
cat "$DIR/server.log"; exit 1
