#!/bin/sh
# Unpacks the support library AARs onto the class paths and makes R and the resource package with aapt.
set -e
for a in target/aar/*.aar; do d=${a%.aar}; mkdir -p "$d"; (cd "$d" && unzip -qo "../$(basename "$a")"); [ -f "$d/classes.jar" ] && (cd target/classes && unzip -qo "../../$d/classes.jar"); done
for a in target/aar-test/*.aar; do [ -f "target/aar/$(basename "$a")" ] || (cd target/test-classes && unzip -qo "../../$a" classes.jar && unzip -qo classes.jar && rm classes.jar); done
S=""; for d in target/aar/*/res; do [ -d "$d" ] && S="$S -S $d"; done
P=$(for m in target/aar/*/AndroidManifest.xml; do sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m"; done | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $S $([ -d src/main/assets ] && echo -A src/main/assets) \
  --extra-packages "$P" -J target/generated-sources/r -F target/resources.ap_
mkdir -p target/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=net.mivorio.dev341420.app396730\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
