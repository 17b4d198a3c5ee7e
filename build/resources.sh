#!/usr/bin/env bash
# Called by the Maven build (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path, writes BuildConfig, and runs Debian's aapt to make R and the
# resource package that Robolectric loads.  Usage: resources.sh VERSION_NAME API_ENDPOINT BUILD_DIR
set -euo pipefail
version=$1 endpoint=$2 build=$3
cd "$(dirname "$0")/.."
mkdir -p "$build/aar" "$build/classes" "$build/assets" "$build/generated-sources/app/com/alsalio/checkid" \
  "$build/test-classes/com/android/tools"
res_args=() packages=()
# aapt v1 wants every @id that a res folder refers to declared before the file that creates it
ids_of() {
  echo '<resources>'
  { grep -rhoE '@\+?id/[A-Za-z0-9_.]+' "$1" --include='*.xml' || true; } | sed -E 's#@\+?id/##' | sort -u | sed -E 's#.*#<item type="id" name="&"/>#'
  echo '</resources>'
}
for aar in "$build"/aars/*.aar; do
  dir="$build/aar/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    rm -rf "$dir.part" && unzip -q -o "$aar" -d "$dir.part" && mv "$dir.part" "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$build/classes"
    done
    # AAR values are written for aapt2: make them readable for aapt v1
    for values in "$dir"/res/values*/*.xml; do
      [ -f "$values" ] && sed -i -E -e 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' "$values"
    done
    [ -d "$dir/res" ] && mkdir -p "$dir/res/values" && ids_of "$dir/res" > "$dir/res/values/aapt_ids.xml"
  fi
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$build/assets/"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
cat > "$build/generated-sources/app/com/alsalio/checkid/BuildConfig.kt" <<KT
package com.alsalio.checkid

object BuildConfig {
    const val VERSION_NAME = "$version"
    const val API_ENDPOINT = "$endpoint"
}
KT
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -A "$build/assets" \
  -J "$build/generated-sources/app" -F "$build/resources.ap_"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$build/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$build/assets
android_custom_package=com.alsalio.checkid
PROPS
