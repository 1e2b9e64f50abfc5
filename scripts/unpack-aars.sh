#!/usr/bin/env bash
# Unpacks each AAR in $1/aars: classes.jar into $1/classes, res/ and AndroidManifest.xml into $1/res-libs/NAME/.
set -eu
target=$1
mkdir -p "$target/classes" "$target/res-libs"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  out="$target/res-libs/$name"
  rm -rf "$out" && mkdir -p "$out"
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml classes.jar -d "$out" 2>/dev/null || true
  if [ -f "$out/classes.jar" ]; then
    unzip -q -o "$out/classes.jar" -x "META-INF/*" -d "$target/classes" >/dev/null
    rm "$out/classes.jar"
  fi
done
