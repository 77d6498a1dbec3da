#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AndroidX AARs onto the class path and
# makes every R class and the resource package with Debian's aapt, then tells Robolectric where
# the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=me.dm7.barcodescanner.zbar

# unpack LIST DEST: each AAR of LIST goes to target/aar, its jars' classes to DEST
unpack() {
    local list=$1 dest=$2 aar dir
    for aar in $(tr ':' ' ' < "$list"); do
        dir="$target/aar/$(basename "$aar" .aar)"
        [ -d "$dir" ] && continue
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
        done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # Debian's aapt rejects <id name="x"/> in values files.
            find "$dir/res" -path '*values*' -name '*.xml' \
                -exec sed -i 's|<id name="\([^"]*\)"[ ]*/>|<item type="id" name="\1"/>|g' {} +
            res_args+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
        fi
    done
}

unpack "$target/aars-main.txt" "$target/classes"
# Test-only AARs (androidx.test:monitor for Robolectric) go to the test class path.
tr ':' '\n' < "$target/aars-main.txt" | sort > "$target/aars-main.sorted"
tr ':' '\n' < "$target/aars-test.txt" | sort | comm -23 - "$target/aars-main.sorted" | paste -sd: > "$target/aars-test-only.txt"
unpack "$target/aars-test-only.txt" "$target/test-classes"

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I "$framework" \
    -S src/main/res "${res_args[@]}" \
    -J "$target/generated-sources/r" \
    --custom-package com.evvotec.android \
    --extra-packages "$packages" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.evvotec.android
EOF
