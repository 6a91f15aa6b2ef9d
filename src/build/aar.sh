#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes go into target/classes), then makes R and the
# resource APK with Debian's aapt, and tells Robolectric where they are (test_config.properties).
set -euo pipefail
out=target
x=$out/aar
gen=$out/generated-sources/r
cfg=$out/test-classes/com/android/tools
rm -rf "$x" "$gen"
mkdir -p "$x" "$gen" "$out/classes" "$cfg"
res=()
pkgs=()
for aar in $(ls "$out"/aars/*.aar | sort); do
    dir=$x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J "$gen" -F "$out/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$cfg/test_config.properties" <<CFG
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.bravovex.rainmusic
CFG
