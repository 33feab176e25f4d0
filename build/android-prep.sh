#!/bin/bash
# Android build prep for a plain Maven build (run by exec-maven-plugin in generate-sources):
#  1. extract each AAR copied by maven-dependency-plugin (target/aar-files/{main,test}/*.aar)
#     into target/aar/{main,test}/<name>/ and put its classes.jar (+ libs/*.jar) contents into
#     target/classes (main) or target/test-classes (test-only AARs, e.g. androidx.test:monitor);
#  2. aapt (v1): src/main/res + the res/ of every main AAR -> resources.ap_ and R.java for the
#     app package and each library package;
#  3. write Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
BASE="$(cd "$1" && pwd)"
T="$BASE/target"
PKG="$(grep -o 'package="[^"]*"' "$BASE/src/main/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
OUT_R="$T/generated-sources/r"
OUT_RES="$T/generated-resources"
CFG="$T/generated-test-resources/robolectric/com/android/tools"
rm -rf "$T/aar" "$OUT_R"
mkdir -p "$OUT_R" "$OUT_RES" "$CFG" "$T/classes" "$T/test-classes"

command -v unzip >/dev/null || { echo "android-prep: needs unzip (apt-get install unzip)" >&2; exit 1; }
command -v aapt  >/dev/null || { echo "android-prep: needs aapt (apt-get install aapt android-framework-res)" >&2; exit 1; }
unz() { # unz ZIP DESTDIR [entry patterns / -x excludes...]; unzip exit 11 = no matching entries
  local z="$1" d="$2"; shift 2; mkdir -p "$d"
  unzip -qo "$z" "$@" -d "$d" 2>/dev/null || [ $? -eq 11 ]
}

for scope in main test; do
  dest=classes; [ $scope = test ] && dest=test-classes
  for aar in "$T/aar-files/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d="$T/aar/$scope/$(basename "$aar" .aar)"
    unz "$aar" "$d" classes.jar 'libs/*' AndroidManifest.xml 'res/*'
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unz "$j" "$T/$dest" -x 'META-INF/MANIFEST.MF'
    done
  done
done

S=(); X=()
for d in "$T"/aar/main/*/; do
  d="${d%/}"
  [ -d "$d/res" ] || continue
  # Debian's aapt v1 rejects <id name="x"/> in values; rewrite to the <item type="id"> form.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
  S+=(-S "$d/res")
  X+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
EXTRA="$(printf '%s\n' "${X[@]}" | sort -u | paste -sd:)"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${S[@]}" -A "$BASE/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$OUT_R" -F "$OUT_RES/resources.ap_" --extra-packages "$EXTRA"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT_RES/resources.ap_
android_merged_assets=$BASE/src/main/assets
android_custom_package=$PKG
PROPS
echo "android-prep: $(ls "$T"/aar-files/main | wc -l) main AARs, $(ls "$T"/aar-files/test | wc -l) test AARs, $(find "$OUT_R" -name R.java | wc -l) R.java; packages $PKG:$EXTRA"
