#!/usr/bin/env bash
# Run by pom.xml in generate-sources: puts the AARs' classes on the class path, then builds the
# R classes and the resources apk (target/resources.ap_) with aapt, and Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  mkdir -p "$out"
  for aar in "$T/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    [ "$scope" = test ] && [ -f "$T/aar/main/$(basename "$aar")" ] && continue
    d=$T/aar/x/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    # aapt 1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    for xml in "$d"/res/values*/*.xml; do
      [ -f "$xml" ] || continue
      sed -i -E -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\/>/d' "$xml"
    done
  done
done
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T"/aar/x/*/AndroidManifest.xml | sort -u | paste -sd: -)
res=()
for r in "$T"/aar/x/*/res; do [ -d "$r" ] && res+=(-S "$r"); done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$packages" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.sollenia
PROPS
