#!/usr/bin/env bash
# Starts the MIDlet Digicont in MicroEmulator, in a window, with the shop's server stand-in on
# 127.0.0.1:8380. Where there is no display, it starts Xvfb first (Debian package xvfb) and prints
# the display it uses. Extra JVM options (system properties for a try) go in JAVA_OPTS.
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
# The phone's music folder in the emulator's file system (root "root1"): a few tagged WAV files and a
# video file, made on the first start.
music="$HOME/.microemulator/filesystem/root1/music"
[ -d "$music" ] || java -cp target/test-classes MusicFiles "$music"
# Where the machine has no sound card, a virtual one (see .ci/run): a PulseAudio null sink.
if [ ! -e /dev/snd ] && command -v pulseaudio >/dev/null && ! pulseaudio --check 2>/dev/null; then
    [ -f "$HOME/.asoundrc" ] || printf 'pcm.!default { type pulse }\nctl.!default { type pulse }\n' > "$HOME/.asoundrc"
    pulseaudio -D --exit-idle-time=-1 -n --load=module-null-sink --load=module-native-protocol-unix
fi
java -cp target/classes shop.ShopServer 8380 stubs/shop/pages > target/shop-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
# The app's classes and stubs/ come first: the stand-ins take the place of the host's own classes.
# The phone's identity (its IMSI, a test-network one) and its microphone are system properties, as
# on the phone.
java -DIMSI=001010123456789 -Dsupports.audio.capture=true ${JAVA_OPTS:-} -cp "target/classes:$(cat target/host.classpath)" org.microemu.app.Main \
    --impl org.microemu.cldc.file.FileSystem Digicont --propertiesjad target/digicont.jad "$@"
