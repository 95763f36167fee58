#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the AARs' classes on the class path, then links the
# app's and the AARs' resources with Debian's aapt into R sources and the resource apk that Robolectric reads.
set -euo pipefail
out=$1
root=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-config/com/android/tools"
res=(-S "$root/src/main/res")
pkgs=()
for file in "$out"/aars/*.aar; do
    aar=${file%.aar}
    if [ ! -d "$aar" ] || [ "$file" -nt "$aar" ]; then
        rm -rf "$aar" && unzip -qo "$file" 'classes.jar' 'AndroidManifest.xml' 'res/*' -d "$aar" >/dev/null 2>&1 || [ -f "$aar/AndroidManifest.xml" ]
    fi
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$out/classes"
    [ -d "$aar/res" ] || continue
    # aapt reads neither <id name="x"/> in values nor format= on android: attrs
    find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name=#<item type="id" name=#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    res+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=zenvedor.snowfalllivewallpaper
PROPS
