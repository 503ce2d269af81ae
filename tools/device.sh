#!/usr/bin/env bash
# Device console: the stand-in of the phone. The README's start command.
# Builds the app (quietly, to stderr), then boots it under Robolectric at its launcher screen and
# reads commands from standard input, one a line, printing the screen after each:
#   bash tools/device.sh                      # type commands
#   bash tools/device.sh < commands.txt       # or pipe them in
# Settings (environment):
#   ONLINETAXI_SERVER   the server address the app talks to (default http://127.0.0.1/)
#   DEVICE_SKIP_BUILD=1 do not run Maven first (target/ must be built already)
#   DEVICE_LOG=1        the app's android.util.Log output to stderr
# Standard output is the console's alone; Maven and Robolectric write to stderr.
set -euo pipefail
cd "$(dirname "$0")/.."

if [ "${DEVICE_SKIP_BUILD:-}" != "1" ] || [ ! -f target/test.classpath ]; then
  # </dev/null: Maven (and the scripts it runs) must not eat the console's commands on stdin.
  mvn -q -B test-compile </dev/null >&2
  mvn -q -B dependency:build-classpath -DincludeScope=test -DexcludeTypes=aar \
    -Dmdep.outputFile=target/test.classpath </dev/null >&2
fi

props=(-Drobolectric.usePreinstrumentedJars=false "-Donlinetaxi.server=${ONLINETAXI_SERVER:-http://127.0.0.1/}")
# Robolectric's interceptors reach into JDK internals (e.g. FileDescriptor.fd when the app closes a
# ParcelFileDescriptor opened through ContentResolver): Java 17 must open those packages to it.
props+=(--add-opens=java.base/java.io=ALL-UNNAMED --add-opens=java.base/java.lang=ALL-UNNAMED
        --add-opens=java.base/java.util=ALL-UNNAMED --add-opens=java.base/java.nio=ALL-UNNAMED
        --add-opens=java.base/java.net=ALL-UNNAMED)
if [ -f target/stub-server/truststore.p12 ]; then
  props+=("-Djavax.net.ssl.trustStore=$PWD/target/stub-server/truststore.p12"
          -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12)
fi
if [ -n "${DEVICE_LOG:-}" ]; then
  props+=(-Ddevice.log=1)
fi

exec java "${props[@]}" \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" \
  kg.onlinetaxi.stub.console.DeviceConsole
