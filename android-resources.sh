#!/bin/bash
# Usage: android-resources.sh <basedir> <build dir> [extra:R:packages]
# (the project's copy of shared/reference/android-resources.sh, plus the map page's third-party scripts)
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin
# copied the AARs into target/aars/{main,test}/; each is unzipped into a folder beside it.
#  - puts each AAR's classes.jar (and libs/*.jar) into target/classes (test-only AARs: target/test-classes)
#  - aapt2-compiles every AAR's res/ and src/main/res, links them against Android's framework-res.apk
#    into one resources.ap_ plus R.java for the app package and every library package (same ids)
#  - writes com/android/tools/test_config.properties for Robolectric's binary resources mode
set -euo pipefail
BASE=$1; T=$2; APP_EXTRA=${3:-}   # optional: more packages (a:b) that get the app's R, e.g. former library modules
FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
OUT=$T/aapt; GEN=$T/generated-sources/r
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT/flat" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

unjar() { unzip -qqo "$1" -d "$2" && rm -f "$2/module-info.class"; }
for a in "$T"/aars/*/*.aar; do rm -rf "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"; done
for d in "$T"/aars/test/*/; do d=${d%/}
  [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" "$T/test-classes"
done

RES=(); PKGS=()
for d in "$T"/aars/main/*/; do d=${d%/}
  n=$(basename "$d")
  [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$j" "$T/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$OUT/flat/$n.zip"
    RES+=(-R "$OUT/flat/$n.zip")
  fi
  # every library whose R.txt is not empty gets its own R class
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

APP_RES=()
if [ -d "$BASE/src/main/res" ]; then
  aapt2 compile --dir "$BASE/src/main/res" -o "$OUT/flat/app.zip"
  APP_RES=(-R "$OUT/flat/app.zip")
fi

# The map page's published scripts become raw resources: OpenLayers 2.13.1 from Debian's
# libjs-openlayers, jQuery 1.7.2 and the classic Proj4js 0.3.0 from the npm registry.
MAPRES=$T/map-res; NPM=$T/npm
mkdir -p "$MAPRES/raw" "$NPM"
OL=/usr/share/javascript/openlayers
cp "$OL/OpenLayers.min.js" "$MAPRES/raw/openlayers_2_13_1.js"
cp "$OL/OpenLayers.mobile.min.js" "$MAPRES/raw/openlayers_mobile.js"
for p in jquery-1.7.2 proj4js-0.3.0; do
  [ -d "$NPM/$p" ] || { (cd "$NPM" && npm pack -q "${p%-*}@${p##*-}" >/dev/null) && mkdir -p "$NPM/$p" && tar xzf "$NPM/$p.tgz" -C "$NPM/$p"; }
done
# the browser build of jQuery inside the node wrapper
sed -n '/^  \/\*!$/,/^})( window );$/p' "$NPM/jquery-1.7.2/package/lib/node-jquery.js" > "$MAPRES/raw/jquery172.js"
P4=$NPM/proj4js-0.3.0/package/lib
# for the browser: without the package's CommonJS lines and the script tags in its comments
cat "$P4/proj4js.js" "$P4/projCode/tmerc.js" "$P4/projCode/utm.js" "$P4/projCode/merc.js" \
  | sed -e 's/module\.exports = Proj4js;//g' -e "s/var Proj4js = require('[^']*');//g" -e '/<SCRIPT /d' \
  > "$MAPRES/raw/proj4js_compressed.js"
aapt2 compile --dir "$MAPRES" -o "$OUT/flat/map.zip"
APP_RES+=(-R "$OUT/flat/map.zip")
ASSETS=$([ -d "$BASE/src/main/assets" ] && echo "$BASE/src/main/assets" || true)
EXTRA=$(printf '%s\n' "${PKGS[@]}" ${APP_EXTRA//:/ } | sort -u | grep -vx "$APP_PKG" | paste -sd: -)

aapt2 link -I "$FW" --manifest "$BASE/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${RES[@]}" "${APP_RES[@]}" ${ASSETS:+-A "$ASSETS"} \
  --java "$GEN" ${EXTRA:+--extra-packages "$EXTRA"} \
  -o "$OUT/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_merged_assets=$BASE/src/main/assets
android_custom_package=$APP_PKG
PROPS
