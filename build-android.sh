#!/usr/bin/env bash
# Android build steps Maven cannot do itself. Maven runs it (exec-maven-plugin, generate-sources)
# after maven-dependency-plugin has copied the AARs to target/aar-deps/{main,test}:
#  1. npm ci: @capacitor/android's Java, res and assets come from node_modules
#  2. each AAR's classes.jar (+ libs/*.jar) unpacked into target/classes (main) or target/test-classes (test)
#  3. aapt: app res + capacitor res + AAR res -> target/android/resources.ap_ (+ manifest, assets)
#     and the library R classes -> target/generated-sources/aapt
#  4. Robolectric's target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk   # API 29, Debian's

if [ ! -d "$CAP" ]; then npm ci --no-audit --no-fund --loglevel=error >/dev/null; fi
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "build-android.sh: needs Debian's aapt and android-framework-res" >&2; exit 1
fi

rm -rf "$T/aar" "$T/android" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/android/assets" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"

res=(-S src/main/res -S "$CAP/res")   # first -S wins on duplicates
pkgs=()
for scope in main test; do
  dest=$T/classes; if [ $scope = test ]; then dest=$T/test-classes; fi
  for aar in "$T"/aar-deps/$scope/*.aar; do
    if [ ! -f "$aar" ]; then continue; fi
    d=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" '*.class' -d "$dest" || [ $? -eq 11 ]; fi   # 11: no .class in it
    done
    if [ -d "$d/res" ]; then
      # aapt (v1) knows <item type="id" name=".."/> but not the newer <id name=".."/>;
      # android:lStar (API 31) is unknown to the API 29 framework-res.apk: a local attr named
      # android_lStar keeps R.styleable.ColorStateListItem_android_lStar, which androidx.core reads
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
      res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then   # a library with resources gets its R class, in its manifest's package
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

cp -r "$CAP/assets/." src/main/assets/. "$T/android/assets/"

# The app keeps its hand-written com.garmevan.timebeat.R (ids pinned by res/values/public.xml):
# --custom-package makes aapt write the main R in capacitor's package instead.
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  "${res[@]}" -A "$T/android/assets" -F "$T/android/resources.ap_" \
  -m -J "$T/generated-sources/aapt" --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# Robolectric takes resources and assets from the .ap_; the manifest path makes it register the receivers
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$T/android/resources.ap_" \
  "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
