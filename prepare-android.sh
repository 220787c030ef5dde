#!/usr/bin/env bash
# Prepares the Android parts Maven can't: unpacks the AARs onto the class paths, compiles the
# resources with aapt into target/resources.ap_ plus R classes, and writes Robolectric's
# test_config.properties. Called by maven-antrun-plugin with the AAR lists of the main and test scopes.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
unpack() { # $1 aar, $2 class output dir
  local d=$T/aar/$(basename "$1" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    sed -i 's|<id name=|<item type="id" name=|g' "$d"/res/values*/*.xml 2>/dev/null || true
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
}
RES=(); PKGS=()
for a in $1; do unpack "$a" $T/classes; done
for a in ${2:-}; do unpack "$a" $T/test-classes; done
extra=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk ${extra:+--extra-packages "$extra"} \
  -J $T/generated-sources/r -F $T/resources.ap_
find $T/generated-sources/r -name R.java | xargs javac -nowarn --release 17 -d $T/classes
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=tw.com.ixvatia.androidviewer
P
