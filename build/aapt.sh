#!/usr/bin/env bash
# Makes R with Debian's aapt from the manifest, src/main/res and each AAR's res/, packages the
# resources and src/main/assets, and writes the test_config.properties through which Robolectric
# reads them.
# Arguments: <unpacked AARs> <R sources dir> <target dir> <framework-res.apk> <extra R packages>
set -e
aars=$1; gen=$2; target=$3; framework=$4; packages=$5
base=$(cd "$(dirname "$0")/.." && pwd)
res_args=(-S "$base/src/main/res")
for r in "$aars"/*/res; do
    [ -d "$r" ] && res_args+=(-S "$r")
done
mkdir -p "$gen" "$target/generated-test-resources/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -J "$gen" -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$base/src/main/assets" \
    -I "$framework" --extra-packages "$packages" -F "$target/resources.ap_"
cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.selroria.bimview4phone
PROPS
