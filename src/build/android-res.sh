#!/bin/bash
# Unzips the AARs onto the class paths, links the resources with aapt v1, writes the R classes and
# Robolectric's test_config.properties.  usage: android-res.sh BASEDIR APP_PACKAGE EXTRA_PACKAGES(colon-separated)
set -e
BASE="$1"; APP_PKG="$2"; EXTRA="$3"
T="$BASE/target"
rm -rf "$T/generated-sources/r" "$T/android" "$T/aar-unpacked"
mkdir -p "$T/android/assets" "$T/aar-unpacked" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
RES_ARGS=(); RES_DIRS=(); UNPACKED=()
unjar() {
  unzip -qqo "$1" -d "$2" -x META-INF/MANIFEST.MF 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' module-info.class 'META-INF/versions/*' 2>/dev/null || [ $? -eq 11 ]
}
unpack() {
  local aar="$1" dest="$2" dir="$T/aar-unpacked/$(basename "$1" .aar)"
  unzip -qqo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unjar "$dir/classes.jar" "$dest"; fi
  for j in "$dir"/libs/*.jar; do if [ -f "$j" ]; then unjar "$j" "$dest"; fi; done
  if [ -d "$dir/res" ]; then RES_ARGS+=(-S "$dir/res"); RES_DIRS+=("$dir/res"); fi
  if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$T/android/assets/"; fi
  UNPACKED+=("$dir")
}
for a in "$T"/aar/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aar-test/*.aar; do
  if [ ! -f "$T/aar/$(basename "$a")" ]; then unpack "$a" "$T/test-classes"; fi
done
python3 "$BASE/src/build/aapt1-compat.py" "$T/android/ids-res" "$BASE/src/main/res" "${RES_DIRS[@]}"
if [ -d "$BASE/src/main/assets" ]; then cp -r "$BASE/src/main/assets/." "$T/android/assets/"; fi
mkdir -p "$T/android/aapt-gen"
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" -S "$T/android/ids-res" \
  -A "$T/android/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -m -J "$T/android/aapt-gen" --output-text-symbols "$T/android" \
  -F "$T/android/resources.ap_"
python3 "$BASE/src/build/gen-r.py" "$T/android/R.txt" "$T/generated-sources/r" "$APP_PKG:$EXTRA" "${UNPACKED[@]}"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
android_custom_package=$APP_PKG
PROPS
