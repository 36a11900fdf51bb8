#!/usr/bin/env bash
# Unpacks the AARs (the cropper's res and classes, androidx.test monitor's classes for the tests) and the
# PullToRefresh apklib (its res, and its src for the build, less the WebView views that need the removed
# android.util.FloatMath), then makes R.java (with the cropper's and PullToRefresh's R) and the resource APK
# that Robolectric reads.
set -euo pipefail
target=$1; android=$2
base=$(cd "$(dirname "$0")/.." && pwd)
for aar in cropper.aar monitor.aar pulltorefresh.apklib; do
  mkdir -p "$target/aar/${aar%.*}" && (cd "$target/aar/${aar%.*}" && jar xf ../$aar)
done
mkdir -p "$target/generated-sources/r" "$target/classes"
(cd "$target/classes" && jar xf "$target/aar/cropper/classes.jar")
ptr="$target/generated-sources/pulltorefresh"
rm -rf "$ptr" && cp -r "$target/aar/pulltorefresh/src" "$ptr"
rm "$ptr/com/handmark/pulltorefresh/library/PullToRefreshWebView.java" \
  "$ptr/com/handmark/pulltorefresh/library/extras/PullToRefreshWebView2.java"
aapt package -f -m --auto-add-overlay --extra-packages com.edmodo.cropper:com.handmark.pulltorefresh.library \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -S "$target/aar/cropper/res" \
  -S "$target/aar/pulltorefresh/res" -A "$base/src/main/assets" -I "$android" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
