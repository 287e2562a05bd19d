#!/bin/bash
# Starts the stand-ins of the app's outside servers in the background (run from the repo root):
#   provider  http://localhost:8090   (stubs/provider, Xtream-style IPTV server)
#   panel     https://panel.example   (stubs/panel, port 443; admin/photos/discovery.example too)
# Logs and pid files go to stubs/run/. On the first run it makes a self-signed certificate
# (stubs/run/panel.p12) and a trust store holding it (stubs/run/truststore.p12, password changeit).
# Clients resolve the panel hosts through stubs/hosts:
#   java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/run/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit ...
set -e
cd "$(dirname "$0")/.."
RUN=stubs/run
mkdir -p $RUN
if [ ! -f $RUN/panel.p12 ] || [ ! -f $RUN/truststore.p12 ]; then
    rm -f $RUN/panel.p12 $RUN/truststore.p12 $RUN/panel.crt
    keytool -genkeypair -alias panel -keyalg RSA -keysize 2048 -validity 3650 -dname CN=panel.example \
        -ext SAN=dns:panel.example,dns:admin.example,dns:photos.example,dns:discovery.example,dns:localhost \
        -keystore $RUN/panel.p12 -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
    keytool -exportcert -rfc -alias panel -keystore $RUN/panel.p12 -storepass changeit -file $RUN/panel.crt 2>/dev/null
    keytool -importcert -noprompt -alias panel -file $RUN/panel.crt -keystore $RUN/truststore.p12 \
        -storetype PKCS12 -storepass changeit 2>/dev/null
fi

start() {
    local name=$1; shift
    if [ -f $RUN/$name.pid ] && kill -0 "$(cat $RUN/$name.pid)" 2>/dev/null; then return; fi
    setsid nohup java "$@" > $RUN/$name.log 2>&1 < /dev/null &
    echo $! > $RUN/$name.pid
}
start provider stubs/provider/Provider.java 8090 stubs/provider/data
start panel stubs/panel/Panel.java 443 stubs/panel/data $RUN/panel.p12 changeit

for i in $(seq 1 60); do
    if curl -s -o /dev/null http://localhost:8090/ && curl -s -o /dev/null --cacert $RUN/panel.crt \
        --resolve panel.example:443:127.0.0.1 https://panel.example/; then
        echo "stubs up: provider http://localhost:8090 (pid $(cat $RUN/provider.pid)), panel https://panel.example (pid $(cat $RUN/panel.pid))"
        exit 0
    fi
    for name in provider panel; do
        if ! kill -0 "$(cat $RUN/$name.pid)" 2>/dev/null; then echo "$name did not start:"; cat $RUN/$name.log; exit 1; fi
    done
    sleep 0.5
done
echo "stubs did not answer in 30 s; see $RUN/*.log"
exit 1
