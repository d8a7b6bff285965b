#!/usr/bin/env bash
# Starts the stand-in for the radio API server that can't be had (stubs/server/server.js) on
# 127.0.0.1:443, after making stubs/.run/: a self-signed cert for stations.example, a Java trust
# store (truststore.p12, password changeit) and a JDK hosts file for every host the data uses.
# STUB_DATA_DIR names another data folder (default stubs/data). Stop: kill "$(cat stubs/.run/server.pid)"
set -euo pipefail
cd "$(dirname "$0")"
DATA_DIR="$(cd "${STUB_DATA_DIR:-data}" && pwd)"
RUN="$PWD/.run"
mkdir -p "$RUN"

npm ci --prefix server --no-audit --no-fund --loglevel=error

if [ -f "$RUN/server.pid" ]; then # stop the previous one
  old="$(cat "$RUN/server.pid")"
  if kill "$old" 2>/dev/null; then for _ in $(seq 50); do kill -0 "$old" 2>/dev/null || break; sleep 0.1; done; fi
  rm -f "$RUN/server.pid"
fi

openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=stations.example" \
  -addext "subjectAltName=DNS:stations.example,DNS:*.stations.example" \
  -keyout "$RUN/key.pem" -out "$RUN/cert.pem" 2>/dev/null
rm -f "$RUN/truststore.p12"
keytool -importcert -noprompt -alias stations.example -file "$RUN/cert.pem" \
  -keystore "$RUN/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
STUB_DATA_DIR="$DATA_DIR" node server/server.js --hosts > "$RUN/hosts"

STUB_DATA_DIR="$DATA_DIR" STUB_RUN_DIR="$RUN" nohup node server/server.js >> "$RUN/server.log" 2>&1 &
echo $! > "$RUN/server.pid"

for _ in $(seq 100); do
  code="$(curl -s -o /dev/null -w '%{http_code}' --cacert "$RUN/cert.pem" --resolve stations.example:443:127.0.0.1 https://stations.example/get-radio-list-songs || true)"
  if [ "$code" != "000" ]; then
    echo "stand-in radio API server running, pid $(cat "$RUN/server.pid"), log $RUN/server.log"
    exit 0
  fi
  kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null || break
  sleep 0.2
done
echo "stand-in radio API server did not start; see $RUN/server.log" >&2
tail -n 20 "$RUN/server.log" >&2 || true
exit 1
