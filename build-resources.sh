#!/usr/bin/env bash
# Run by Maven before compiling: installs Capacitor's Android library from npm, unpacks the AARs that Maven copied to
# target/aar (classes into target/classes), links every resource with Debian's aapt into target/resources.ap_ with an
# R class for each library package, and writes Robolectric's test config.
set -eu
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
capacitor=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$capacitor/res")
packages=()
mkdir -p target/classes target/generated-sources/r target/test-classes/com/android/tools
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "../$(basename "$aar")")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd target/classes && jar xf "../../$jar" && rm -rf META-INF); fi
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt v1 reads ids only in the <item type="id"> form.
    sed -i 's/<id name=/<item type="id" name=/' "$dir"/res/values/values.xml
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$capacitor/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_ \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=app.telsarix.simmytronicsencryptdebug
PROPERTIES
