#!/usr/bin/env bash
# Compiles src/main/res with the libraries' res into R.java (target/generated-sources/r) and target/resources.ap_.
set -eu
app=$1; root=$app/..; libs=$root/android-libs/target/res-libs
args=(); pkgs=()
for d in "$libs"/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
done
mkdir -p "$app/target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$app/target/generated-sources/r" -F "$app/target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
