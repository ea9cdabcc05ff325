#!/usr/bin/env bash
# Builds the stand-in for the native transcoder library (see transcoder_stub.c) into
# native/libtranscoderstub.so of the build folder given as the argument. Needs gcc and a JDK (the JNI headers
# are taken from the javac found).
set -eu
here=$(cd "$(dirname "$0")" && pwd)
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
out="$1/native"
mkdir -p "$out"
gcc -std=gnu99 -O2 -Wall -fPIC -shared \
	-I"$jdk/include" -I"$jdk/include/linux" \
	-o "$out/libtranscoderstub.so" "$here/transcoder_stub.c" -lpthread
echo "$out/libtranscoderstub.so"
