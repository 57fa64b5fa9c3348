#!/usr/bin/env bash
# Run by the parent pom before the app module builds: unpacks each AAR that Maven fetched, makes
# R.java and the resource APK with Debian's aapt from the app's resources and every AAR's, compiles
# the native panorama stand-in, and writes the config through which Robolectric finds them.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
out=$1
for file in "$out"/aar/*.aar; do
    dir=${file%.aar}
    [ "$file" -nt "$dir" ] || continue
    rm -rf "$dir"
    python3 -m zipfile -e "$file" "$dir"
done
res=(-S "$root/src/main/res")
packages=()
for aar in "$out"/aar/*/; do
    [ -d "$aar/res" ] || continue
    res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$out/generated-sources/r" "$out/native" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
    -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    "$root/stubs/native/panorama.c" -o "$out/native/libpanorama.so"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.calrorex.sensor
PROPS
