#!/usr/bin/env bash
# Build step that Maven runs (pom.xml) before compiling: unpacks the classes of the AARs that the
# dependency plugin copied, links the app's resources and assets, with those of the AARs, into a
# resource APK and R classes with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
target=$1
main=$(cd "$(dirname "$0")/../src/main" && pwd)
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=()
packages=()
for scope in main test; do
    out="$target/classes"
    [ "$scope" = main ] || out="$target/test-classes"
    for aar in "$target/aars/$scope"/*.aar; do
        dir="$target/aar/$(basename "$aar" .aar)"
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        (cd "$out" && jar xf "$dir/classes.jar")
        [ "$scope" = main ] || continue
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        if [ -d "$dir/res" ]; then
            # Old aapt reads ids declared only in this form.
            sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/' "$dir"/res/values/*.xml
            res+=(-S "$dir/res")
        fi
    done
done
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" "${res[@]}" \
    -A "$main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_custom_package=com.ralnevex.nosoundsringtones
PROPERTIES
