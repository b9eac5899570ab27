#!/usr/bin/env bash
# Android build steps that Maven has no plugin for; pom.xml runs this in target/ at generate-sources.
# Unpacks the AARs that copy-dependencies put in aars/: their classes go to classes/ (Robolectric's
# androidx.test ones to test-classes/), their res/ stays for aapt. Then Debian's aapt writes R.java
# and the resource APK, and test_config.properties tells Robolectric where they are.
set -e
base=$(cd .. && pwd)
mkdir -p aar classes test-classes/com/android/tools generated-sources/r
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  [ -f "$d/.done" ] && continue
  mkdir -p "$d" && (cd "$d" && jar xf "../../$a")
  out=classes; case "$a" in aars/androidx.test.*) out=test-classes;; esac
  if [ -f "$d/classes.jar" ]; then (cd "$out" && jar xf "../$d/classes.jar"); fi
  touch "$d/.done"
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" \
  -S aar/com.android.support.appcompat-v7-*/res -S aar/com.android.support.coordinatorlayout-*/res \
  -S aar/com.android.support.support-compat-*/res \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
  -J generated-sources/r -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_custom_package=com.obsalio.chunghyeon.ble_carrier_header
END
