#!/usr/bin/env bash
# Explodes the AARs that maven-dependency-plugin copied, puts their classes on the class path,
# and runs Debian's aapt (v10) over app + Capacitor + AAR resources.
# Usage: android-res.sh BASEDIR BUILD_DIR APP_PACKAGE EXTRA_PACKAGES(colon-separated, may be empty)
set -euo pipefail
BASE=$1; T=$2; APP_PKG=$3; EXTRA=${4:-}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
CAP=$BASE/node_modules/@capacitor/android/capacitor/src/main
A=$T/android                     # work dir
rm -rf "$A/aar" "$A/assets" "$T/generated-sources/r"
mkdir -p "$A/aar" "$A/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }
[ -d "$CAP" ] || { echo "$CAP missing: run npm install" >&2; exit 1; }

# MainActivity adds Capacitor's injected script itself (its "patchJSInjection" step): Bridge keeps
# getJSInjector() and JSInjector package-private, so open both up in the sources that are compiled
sed -i -e 's/^    private JSInjector getJSInjector()/    public JSInjector getJSInjector()/' "$CAP/java/com/getcapacitor/Bridge.java"
sed -i -e 's/^class JSInjector /public class JSInjector /' "$CAP/java/com/getcapacitor/JSInjector.java"

explode() { # $1 = aar file, $2 = classes destination
  local n; n=$(basename "$1" .aar); mkdir -p "$A/aar/$n"
  unzip -q -o "$1" -d "$A/aar/$n"
  if [ -f "$A/aar/$n/classes.jar" ]; then unzip -q -o "$A/aar/$n/classes.jar" -d "$2"; fi
  if [ -d "$A/aar/$n/libs" ]; then for j in "$A/aar/$n"/libs/*.jar; do unzip -q -o "$j" -d "$2"; done; fi
}
# main AARs -> target/classes (javac sees them there; surefire too)
for f in "$A"/aar-main/*.aar; do explode "$f" "$T/classes"; done
# test-only AARs (androidx.test:monitor etc.) -> target/test-classes
for f in "$A"/aar-test/*.aar; do
  [ -f "$A/aar-main/$(basename "$f")" ] || explode "$f" "$T/test-classes"
done

# aapt 10 + framework-res API 29 does not know android:lStar (API 31), declared by androidx.core >= 1.5
find "$A/aar" -path '*/res/values*/*.xml' -print0 | xargs -0 -r grep -l 'android:lStar' | while read -r f; do
  sed -i -e 's#<attr name="android:lStar"/>##g' -e 's#<attr name="android:lStar" */>##g' "$f"
done

# aapt 10 does not know aapt2's <id name="x"/> shorthand (androidx activity, savedstate, lifecycle)
find "$A/aar" -path '*/res/values*/*.xml' -print0 | xargs -0 -r grep -l '<id ' | while read -r f; do
  sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' "$f"
done

# resource dirs: app first (wins), then Capacitor, then AARs (sorted for a stable order)
RES_ARGS=(-S "$BASE/src/main/res" -S "$CAP/res")
PKGS=com.getcapacitor.android
for d in $(ls -d "$A"/aar/*/ | sort); do
  d=${d%/}
  [ -f "$A/aar-main/$(basename "$d").aar" ] || continue      # test-only AARs: no resources
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS="$PKGS:$p"
  fi
done
[ -n "$EXTRA" ] && PKGS="$PKGS:$EXTRA"

# A minimal manifest merge: AAR manifests are not merged, but Firebase finds its components
# through <meta-data> under ComponentDiscoveryService. Replace the marker line in the app
# manifest with all of those found in the AARs' manifests.
REG=$(grep -h -o 'android:name="com.google.firebase.components:[^"]*"' "$A"/aar/*/AndroidManifest.xml | sort -u \
      | sed 's#.*#            <meta-data & android:value="com.google.firebase.components.ComponentRegistrar" />#' || true)
awk -v reg="$REG" '/@FIREBASE_COMPONENTS@/ { print reg; next } { print }' \
    "$BASE/src/main/AndroidManifest.xml" > "$A/AndroidManifest.xml"

# assets: Capacitor's native-bridge.js + the app's
cp -r "$CAP/assets/." "$A/assets/"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$A/assets/"

set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$A/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${RES_ARGS[@]}" \
  -A "$A/assets" \
  -J "$T/generated-sources/r" \
  --custom-package "$APP_PKG" \
  --extra-packages "$PKGS" \
  -F "$A/resources.ap_"
