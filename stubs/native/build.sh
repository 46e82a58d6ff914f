#!/bin/sh
# Builds the JNI driver stand-ins in this folder into lib<name>.so in the folder given (default target/native).
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-target/native}
if [ -z "$JAVA_HOME" ]; then
	JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
for name in ti_UARTApi ti_USBApi ti_pbapi_PBAPI gpibjni; do
	gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
		-o "$out/lib$name.so" "$here/$name.c"
done
