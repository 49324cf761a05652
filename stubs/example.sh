#!/usr/bin/env bash
# Starts the example host (stubs/crushftp/Example.java) in a JVM of its own, against the local CA.
# Usage: bash stubs/example.sh action=load_directory acme_url=localhost
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
cd "$ROOT"
bash stubs/ca.sh >/dev/null
mvn -q -B -Dstyle.color=never compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
exec java -Djavax.net.ssl.trustStore="$ROOT/.ca/truststore.jks" -Djavax.net.ssl.trustStorePassword=changeit \
  -Dcrushftp.prefs="$ROOT/target/host/" -Dcrushftp.web="$ROOT/target/host/" \
  -cp "target/classes:$(cat target/classpath.txt)" crushftp.Example "$@"
