#!/usr/bin/env bash
# Builds the native replacement of stubs/native into $1 (libSuperpoweredLibrary.so, libmp3lame.so).
set -eu
out=$1; src=$(dirname "$0")/../stubs/native
mkdir -p "$out"
[ -d "$src" ] || exit 0
jh=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
inc=(-I"$jh/include" -I"$jh/include/linux")
if [ -f "$src/superpowered.c" ]; then
  gcc -O2 -shared -fPIC "${inc[@]}" -o "$out/libSuperpoweredLibrary.so" "$src/superpowered.c" -lsox -lm
fi
if [ -f "$src/mp3lame.c" ]; then
  gcc -O2 -shared -fPIC "${inc[@]}" -o "$out/libmp3lame.so" "$src/mp3lame.c" -lmp3lame -lm
fi
