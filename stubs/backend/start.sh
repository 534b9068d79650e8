#!/bin/bash
# Stands in for the backend's hosting: gives the backend stand-in (Backend.java) a certificate for
# every backend host name in stubs/hosts, exports it into a trust store for the app's JVM, and starts
# the stand-in in the background (HTTPS 127.0.0.1:443, SNTP 127.0.0.1:123; root, inside the run's
# network namespace).
# Usage: stubs/backend/start.sh <dir>    e.g. target/stubs
# <dir> gets backend.p12 (key pair), backend.crt, truststore.p12 (password changeit), backend.log,
# backend.pid and the stand-in's state files (cleared at each start).
set -e
here=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
mkdir -p "${1:?usage: start.sh <dir>}"
dir=$(cd "$1" && pwd)
java=$(readlink -f "$(command -v java)")
keytool=$(dirname "$java")/keytool
gson=${GSON_JAR:-$HOME/.m2/repository/com/google/code/gson/gson/2.11.0/gson-2.11.0.jar}

if [ ! -f "$dir/backend.p12" ]; then
  # Subject names: every name in stubs/hosts except the NTP pool.
  san=$(awk '!/^#/ {for (i = 2; i <= NF; i++) if ($i !~ /pool\.ntp\.org$/) printf ",dns:%s", $i}' "$here/../hosts")
  "$keytool" -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend-stand-in \
    -ext "SAN=${san#,}" -storetype PKCS12 -keystore "$dir/backend.p12" -storepass changeit -keypass changeit
  "$keytool" -exportcert -rfc -alias backend -keystore "$dir/backend.p12" -storepass changeit -file "$dir/backend.crt"
  rm -f "$dir/truststore.p12"
  "$keytool" -importcert -noprompt -alias backend -file "$dir/backend.crt" \
    -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass changeit
fi

# Each start is a fresh backend: what an earlier run posted is dropped (the data files stay).
rm -f "$dir"/location-*.json "$dir"/*.jsonl
"$java" -cp "$gson" "$here/Backend.java" "$here/data" "$dir/backend.p12" changeit "$dir" >> "$dir/backend.log" 2>&1 &
pid=$!
echo "$pid" > "$dir/backend.pid"

for _ in $(seq 100); do
  if (exec 3<> /dev/tcp/127.0.0.1/443) 2> /dev/null; then
    exit 0
  fi
  if ! kill -0 "$pid" 2> /dev/null; then
    break
  fi
  sleep 0.2
done
kill "$pid" 2> /dev/null || true
echo "backend stand-in did not start; see $dir/backend.log" >&2
tail -n 20 "$dir/backend.log" >&2
exit 1
