#!/usr/bin/env bash
# Puts the AndroidX AARs' classes into target/classes and packs the app's resources with
# Debian's aapt into target/resources.ap_, the package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
rm -rf "$target/aar" "$target/aapt" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/aapt" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
    done
done
rm -f "$target/classes/META-INF/MANIFEST.MF"

# aapt 1 knows no android:lStar (API 31); core's copy gets a local attribute in its place.
sed -i 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' \
    "$target"/aar/core-1.*/res/values/values.xml

# aapt 1 knows no specialUse service type; Robolectric reads the real manifest.
sed 's/ *android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > "$target/aapt/AndroidManifest.xml"

# The app ships no assets of its own; the tests' assets stand as the app's for Robolectric.
res() { echo -S "$target/aar/$1"/res; }
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$target/aapt/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res $(res core-1.*) $(res cardview-*) $(res recyclerview-*) $(res customview-poolingcontainer-*) \
    -A src/test/assets \
    -J "$target/generated-sources/r" \
    --custom-package androidx.core \
    --extra-packages androidx.cardview:androidx.recyclerview:androidx.customview.poolingcontainer \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.dorbetix.tablet
PROPS
