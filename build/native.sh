#!/bin/bash
# Builds target/native/libnativeurl.so for this machine (x86_64 or aarch64) with the JDK's JNI headers.
set -e
cd "$(dirname "$0")/.."
JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" src/main/cpp/nativeurl.c -o target/native/libnativeurl.so
