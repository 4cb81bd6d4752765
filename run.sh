#!/usr/bin/env bash
# Starts the MIDlet Digicont in MicroEmulator, in a window. Where there is no display, it starts
# Xvfb first (Debian package xvfb) and prints the display it uses. Extra JVM options go in JAVA_OPTS.
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests package
mvn -B -q dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile=target/host.classpath
if [ -z "${DISPLAY:-}" ]; then
    export DISPLAY=:77
    if ! xdpyinfo -display "$DISPLAY" >/dev/null 2>&1; then
        Xvfb "$DISPLAY" -screen 0 1024x768x24 >/dev/null 2>&1 &
        sleep 2
    fi
    echo "display: $DISPLAY"
fi
exec java ${JAVA_OPTS:-} -cp "$(cat target/host.classpath):target/classes" org.microemu.app.Main \
    --impl org.microemu.cldc.file.FileSystem Digicont --propertiesjad target/digicont.jad "$@"
