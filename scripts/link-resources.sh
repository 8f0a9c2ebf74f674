#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied to target/aars (their classes go on the class path)
# and links their resources with the project's by Debian's aapt, which writes the R classes and
# the resource package Robolectric reads (target/app.ap_, named in test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
GEN=$T/generated-sources/r
rm -rf "$T/aar-unpacked" "$GEN"
mkdir -p "$T/aar-unpacked" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

res_args=()
packages=()
unpack() { # aar, class folder
  local aar=$1 dir="$T/aar-unpacked/$(basename "$1" .aar)"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
  if [ -d "$dir/res" ] && [ -f "$dir/R.txt" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
}
for aar in "$T"/aars/main/*.aar; do unpack "$aar" "$T/classes"; done
# Test-only AARs (Robolectric's androidx.test:monitor) go on the test class path alone.
for aar in "$T"/aars/all/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" \
  -J "$GEN" -F "$T/app.ap_" \
  --extra-packages "$extra"
# The committed com/valvidex/game/R.java stays out of compilation (see pom.xml); this one is compiled.
mkdir -p "$GEN/app"
mv "$GEN/com/valvidex/game/R.java" "$GEN/app/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.valvidex.game
PROPS
