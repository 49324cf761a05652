#!/usr/bin/env bash
# The local certificate authority for the tests and the example (a stand-in for the real CA's hosts):
# Debian's pebble with real validation, a second pebble that requires external account binding,
# pebble-challtestsrv as the DNS server, and nginx on 443 (the CAs) and 5002 (the host's WebInterface/).
# Usage: bash stubs/ca.sh [start|stop]. Its files go to .ca/; the stand-in host's home is target/host/.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
D=$ROOT/.ca
HOST=$ROOT/target/host
EAB_KID=kid-1
EAB_HMAC=cGViYmxlLWxvY2FsLWVhYi1obWFjLWtleS1mb3ItdGVzdHMtb25seQ

alive() { [ -f "$D/$1.pid" ] && kill -0 "$(cat "$D/$1.pid")" 2>/dev/null; }

if [ "${1:-start}" = stop ]; then
  for p in nginx pebble pebble-eab challtestsrv; do
    if alive $p; then kill "$(cat "$D/$p.pid")"; fi
    rm -f "$D/$p.pid"
  done
  exit 0
fi

if ! command -v pebble >/dev/null || ! command -v pebble-challtestsrv >/dev/null || ! command -v nginx >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq pebble nginx-light >/dev/null
fi
mkdir -p "$D/tmp" "$HOST/WebInterface" "$HOST/jobs"
cp "$ROOT"/stubs/jobs/* "$HOST/jobs/"

if [ ! -f "$D/truststore.jks" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Local test CA" \
    -keyout "$D/ca.key" -out "$D/ca.pem" 2>/dev/null
  openssl req -newkey rsa:2048 -nodes -subj "/CN=localhost" -keyout "$D/server.key" -out "$D/server.csr" 2>/dev/null
  printf 'subjectAltName=DNS:localhost,IP:127.0.0.1,IP:127.0.0.2\n' > "$D/san.ext"
  openssl x509 -req -in "$D/server.csr" -CA "$D/ca.pem" -CAkey "$D/ca.key" -CAcreateserial -days 3650 \
    -extfile "$D/san.ext" -out "$D/server.pem" 2>/dev/null
  keytool -importcert -noprompt -alias localca -file "$D/ca.pem" -keystore "$D/truststore.jks" -storepass changeit >/dev/null
fi

pebble_config() { # name port eab
  cat > "$D/$1.json" <<JSON
{"pebble": {"listenAddress": "127.0.0.1:$2", "managementListenAddress": "127.0.0.1:$(($2 + 1000))",
  "certificate": "$D/server.pem", "privateKey": "$D/server.key", "httpPort": 5002, "tlsPort": 5001,
  "ocspResponderURL": "", "externalAccountBindingRequired": $3,
  "externalAccountMACKeys": {"$EAB_KID": "$EAB_HMAC"}}}
JSON
}

if ! alive challtestsrv; then
  pebble-challtestsrv -defaultIPv6 "" -http01 "" -https01 "" -tlsalpn01 "" \
    -dns01 127.0.0.1:8053 -management 127.0.0.1:8055 > "$D/challtestsrv.log" 2>&1 &
  echo $! > "$D/challtestsrv.pid"
fi
for p in pebble:14000:false pebble-eab:14001:true; do
  IFS=: read -r name port eab <<< "$p"
  if ! alive "$name"; then
    pebble_config "$name" "$port" "$eab"
    PEBBLE_VA_NOSLEEP=1 pebble -config "$D/$name.json" -dnsserver 127.0.0.1:8053 > "$D/$name.log" 2>&1 &
    echo $! > "$D/$name.pid"
  fi
done

if ! alive nginx; then
  cat > "$D/nginx.conf" <<CONF
daemon on;
user root;
pid $D/nginx.pid;
error_log $D/nginx-error.log;
events {}
http {
  access_log off;
  client_body_temp_path $D/tmp; proxy_temp_path $D/tmp;
  fastcgi_temp_path $D/tmp; uwsgi_temp_path $D/tmp; scgi_temp_path $D/tmp;
  ssl_certificate $D/server.pem;
  ssl_certificate_key $D/server.key;
  proxy_set_header Host \$host;
  server {
    listen 443 ssl default_server;
    server_name localhost;
    location = /directory { proxy_pass https://127.0.0.1:14000/dir; }
    location / { proxy_pass https://127.0.0.1:14000; }
  }
  server {
    listen 443 ssl;
    server_name 127.0.0.2;
    location = /directory { proxy_pass https://127.0.0.1:14001/dir; }
    location / { proxy_pass https://127.0.0.1:14001; }
  }
  server {
    listen 5002;
    $(grep -qs ' lo$' /proc/net/if_inet6 && echo 'listen [::1]:5002;')
    root $HOST/WebInterface;
  }
}
CONF
  nginx -c "$D/nginx.conf" -p "$D/"
fi

for x in $(seq 1 30); do
  if curl -sf --cacert "$D/ca.pem" https://localhost/directory >/dev/null \
     && curl -sf --cacert "$D/ca.pem" https://127.0.0.2/directory >/dev/null; then
    echo "local CA ready: https://localhost/directory, https://127.0.0.2/directory (EAB $EAB_KID)"
    exit 0
  fi
  sleep 1
done
echo "local CA did not start; see $D/*.log" >&2
exit 1
