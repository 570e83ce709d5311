#!/bin/sh
# Unpacks each AAR in $1/aar: classes.jar into $1/classes, res/ and AndroidManifest.xml into $1/aar-res/<name>/.
set -e
out=$1
mkdir -p "$out/classes" "$out/aar-res"
for aar in "$out"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar-res/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' 'libs/*.jar' -d "$dir" 2>/dev/null || true
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes" -x 'META-INF/MANIFEST.MF'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes" -x 'META-INF/MANIFEST.MF'; done
    rm -rf "$dir/classes.jar" "$dir/libs"
    # aapt 1 knows neither <id name="x"/> nor a format on a framework attribute
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' -e 's|\(<attr name="android:[^"]*"\) format="[^"]*"|\1|g' {} +
done
# SmartRefreshLayout and PagerSlidingTabStrip are built on the support library
python3 "$(dirname "$0")/jetify.py" $(grep -rla 'android/support/' "$out/classes/com/scwang" "$out/classes/com/astuetz")
exit 0
