#!/bin/sh
# Run by mvn (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# has copied every AAR to target/aar/<scope>/. It
#  1. unpacks each AAR and puts its classes.jar (+ libs/*.jar) into target/classes
#     (test-scoped AARs: target/test-classes), since Maven puts no AAR on a class path;
#  2. compiles the app's res/ plus every AAR's res/ with Debian's aapt into target/app.ap_,
#     with R.java for the app package and every AAR package, compiled into target/classes;
#  3. writes com/android/tools/test_config.properties for Robolectric's binary resources.
set -eu
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  echo "aapt.sh: needs Debian packages: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
APP_PKG=$(pkg_of src/main/AndroidManifest.xml)

rm -rf "$T/aar/x" "$T/r-src"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/r-src"
res_args=""
pkgs=""
for aar in "$T"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  d="$T/aar/x/$(basename "$aar" .aar)"
  mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  if [ "$scope" = test ]; then out="$T/test-classes"; else out="$T/classes"; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$out" && jar xf "$j"); fi
  done
  if [ "$scope" != test ]; then
    if [ -d "$d/res" ]; then res_args="$res_args -S $d/res"; fi
    pkgs="$pkgs $(pkg_of "$d/AndroidManifest.xml")"
  fi
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"

extra=$(printf '%s\n' $pkgs | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
assets=""
if [ -d src/main/assets ]; then assets="-A src/main/assets"; fi
# app res first: leftmost -S wins; --auto-add-overlay lets the AAR res dirs add new resources
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $res_args $assets \
  -I "$FW" --extra-packages "$extra" \
  -J "$T/r-src" -F "$T/app.ap_"
javac -nowarn -encoding UTF-8 --release 8 -d "$T/classes" $(find "$T/r-src" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=$APP_PKG
PROPS
