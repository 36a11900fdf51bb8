#!/usr/bin/env bash
# The start: builds, then runs the app's launcher activity Main under Robolectric (its host here) against
# the backend stand-in (src/host/java/.../host/Start.java). With "backend", runs only the backend stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/run.classpath
cp="target/test-classes:target/classes:$(cat target/run.classpath):target/aar/monitor/classes.jar"
main=com.ixvofen.chepm.host.Start
[ "${1:-}" = backend ] && main=server.Backend
exec java -Djdk.net.hosts.file=config/hosts -Djavax.net.ssl.trustStore=config/trust.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit -Drobolectric.usePreinstrumentedJars=false \
  -Dfile.encoding=UTF-8 -cp "$cp" "$main"
