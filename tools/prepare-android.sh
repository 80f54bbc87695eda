#!/usr/bin/env bash
# Does what the Android build tools would: puts the classes of each unpacked AAR where javac and
# surefire see them, and links src/main/res with the AARs' res through aapt, which writes the R
# classes and the resource APK that Robolectric reads (binary resources).
set -euo pipefail
B=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$B/classes" "$B/generated-sources/r" "$B/test-classes/com/android/tools"

# Each AAR unpacked, and its classes put into the class output (again when it changes)
for aar in "$B"/aar-deps/*.aar; do
  dir="$B/aar/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  fi
done
for dir in "$B"/aar/*/; do
  [ -f "$B/aar-deps/$(basename "$dir").aar" ] || { rm -rf "$dir"; continue; }
  jar="$dir/classes.jar"
  stamp="$dir/.unpacked"
  if [ -f "$jar" ] && [ ! "$stamp" -nt "$jar" ]; then
    (cd "$B/classes" && unzip -qo "$jar") && touch "$stamp"
  fi
  if [ -d "$dir/libs" ]; then
    for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && (cd "$B/classes" && unzip -qo "$lib"); done
  fi
done

# Resources: the app's own, then each AAR that has res, as overlays; R for every package.
# The androidx AARs (easypermissions' side) give classes only: their attributes clash with the
# support library's, which the app uses.
res_args=(-S "$ROOT/src/main/res")
packages=com.veltefen.baselib
for dir in "$B"/aar/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    case "$pkg" in androidx.*|pub.devrel.*) continue ;; esac
    res_args+=(-S "$dir/res")
    packages="$packages:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$ROOT/src/main/AndroidManifest.xml" -I "$FRAMEWORK" "${res_args[@]}" \
  --extra-packages "$packages" -J "$B/generated-sources/r" -F "$B/resources.ap_"

cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_resource_apk=$B/resources.ap_
PROPS
