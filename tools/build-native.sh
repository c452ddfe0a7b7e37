#!/usr/bin/env bash
# Builds the project's own JNI library pty_jni (src/main/cpp/pty_jni.c) for this machine into <outdir>.
# Called by Maven (generate-sources). Needs: gcc and a JDK (JAVA_HOME, or the one behind javac).
set -euo pipefail
out=$1
src=$(cd "$(dirname "$0")/.." && pwd)/src/main/cpp/pty_jni.c
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libpty_jni.so" "$src" -lutil
