#!/bin/sh
# Makes R and the resource table with aapt.
set -e
out=$1; aars=$2
base=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$out/generated-sources/r" && mkdir -p "$out/generated-sources/r"
res=""; pkgs="com.tencent.jasmine.camera"
for d in "$aars"/*/; do
    [ -d "$d/res" ] && res="$res -S $d/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    case "$pkg" in ""|androidx.cardview|androidx.lifecycle.ktx|androidx.lifecycle.viewmodel.ktx) ;; *) [ -d "$d/res" ] && pkgs="$pkgs:$pkg";; esac
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
