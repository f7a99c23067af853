#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the AARs that the dependency plugin
# copied to $T/aars, then runs Debian's aapt over the app's manifest and resources and the
# AARs' resources. It writes R (app and libraries) to $T/generated-sources/r, the resource
# package that Robolectric loads to $T/nautilus.ap_, and Robolectric's test_config.properties.
set -euo pipefail
T="$1"
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
GEN="$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$GEN" "$T/aar"
res=() pkgs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar) dir="$T/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  fi
  # test-only AARs (androidx.test) go beside the tests; the rest beside the app's classes
  case "$name" in androidx.*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$out" && jar xf "$j")
  done
  rm -rf "$out/META-INF"
  case "$name" in androidx.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
# the in-tree share library (com.obratec.share.library) takes its R from the app's resources
pkgs+=(com.obratec.share.library)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${res[@]}" \
  -A "$ROOT/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$GEN" -F "$T/nautilus.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CONF
android_resource_apk=$T/nautilus.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_custom_package=com.gallatia.nautilus
CONF
