#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs' classes (test-only AARs into test-classes),
# then has aapt write R for the app and the libraries, and the resource package with the assets
# that Robolectric reads through test_config.properties.
# Usage: build/aapt.sh TARGET_DIR FRAMEWORK_RES_APK
set -e
t=$1
mkdir -p $t/classes $t/test-classes/com/android/tools $t/aar/res $t/generated-sources/r
res="-S src/main/res"
pkgs=""
for f in $t/aar/all/*.aar; do
    n=$(basename $f .aar)
    out=$t/test-classes
    [ -f $t/aar/main/$n.aar ] && out=$t/classes
    unzip -qo $f classes.jar -d $t/aar/tmp
    unzip -qo $t/aar/tmp/classes.jar -x 'META-INF/*' -d $out
    [ $out = $t/classes ] || continue
    if unzip -l $f 'res/*' > /dev/null 2>&1; then
        rm -rf $t/aar/res/$n
        unzip -qo $f 'res/*' -d $t/aar/res/$n
        res="$res -S $t/aar/res/$n/res"
        pkgs="$pkgs:$(unzip -p $f AndroidManifest.xml | grep -o 'package="[^"]*' | cut -d'"' -f2)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -A src/main/assets \
    -I $2 -J $t/generated-sources/r --extra-packages ${pkgs#:} -F $t/app.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' $t/app.ap_ $PWD/src/main/AndroidManifest.xml \
    > $t/test-classes/com/android/tools/test_config.properties
