#!/usr/bin/env bash
# Makes R.java (one per package: the app's and each AAR's) and the resource package Robolectric reads,
# with Debian's aapt against its framework-res.apk. Args: MAIN_DIR AAR_RES_DIR R_OUT_DIR AP_FILE
set -euo pipefail
main=$1 aars=$2 out=$3 ap=$4
args=() pkgs=()
# design's res first, then appcompat's, then the rest (with -S the first one wins)
for d in "$aars"/*design-*/ "$aars"/*appcompat-v7-*/ $(ls -d "$aars"/*/ | grep -v -e design- -e appcompat-v7-); do
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && args+=(-S "$d/res")
  [ -f "$d/AndroidManifest.xml" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p "$out"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$main/res" "${args[@]}" \
  -J "$out" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F "$ap"
