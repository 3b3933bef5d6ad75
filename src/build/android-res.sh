#!/usr/bin/env bash
# Unpacks the support library's AARs (classes into target/classes) and runs aapt over the app's and
# their resources: it writes R (self.milara.examapp.R and each library's), the resource apk, and
# the test_config.properties through which Robolectric finds them.
set -euo pipefail
base=$1
framework_res=$2
out=$base/target
rm -rf "$out/aar" "$out/generated-sources/aapt"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/aapt" "$out/test-classes/com/android/tools"
res=()
packages=com.github.fernandodev.easyratingdialog.library
for aar in "$out"/aars/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done
aapt package -f -m --auto-add-overlay --custom-package self.milara.examapp --extra-packages "$packages" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" -I "$framework_res" \
    -J "$out/generated-sources/aapt" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=self.milara.examapp
PROPS
