#!/usr/bin/env bash
# Unpacks the AARs (the cropper's res and classes, androidx.test monitor's classes for the tests),
# then makes R.java (with the cropper's R) and the resource APK that Robolectric reads.
set -euo pipefail
target=$1; android=$2
base=$(cd "$(dirname "$0")/.." && pwd)
for aar in cropper monitor; do
  mkdir -p "$target/aar/$aar" && (cd "$target/aar/$aar" && jar xf ../$aar.aar)
done
mkdir -p "$target/generated-sources/r" "$target/classes"
(cd "$target/classes" && jar xf "$target/aar/cropper/classes.jar")
aapt package -f -m --auto-add-overlay --extra-packages com.edmodo.cropper \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -S "$target/aar/cropper/res" \
  -A "$base/src/main/assets" -I "$android" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
