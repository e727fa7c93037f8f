#!/usr/bin/env bash
# Turns the AARs that Maven copied into target/aar into what the JVM build needs: their classes
# in target/classes, their res with the app's through aapt into target/res.apk and the library
# R classes, and the config that tells Robolectric where these are.
set -euo pipefail
T=$1; BASE=$(cd "$T/.." && pwd); A=$T/aar; GEN=$T/generated-sources/r
for f in "$A"/*.aar; do d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"; done
# Resource forms that Debian's aapt v1 refuses, mended on the unpacked copies
find "$A" -path '*/res/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
find "$A/material/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
mkdir -p "$T/classes" "$GEN"
for j in "$A"/*/classes.jar "$A"/*/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
RES=(); PKGS=()
for d in $(ls -d "$A"/*/ | sort); do
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$BASE/src/main/res" "${RES[@]}" \
  -J "$GEN" -F "$T/res.apk" --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
# The app's own R stays the hand-written one; public.xml keeps the two in step
rm -f "$GEN/com/quavinia/thadmin/R.java"
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.quavinia.thadmin\n' \
  "$T/res.apk" "$BASE/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
