#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): Maven puts no AAR on a classpath and
# there is no Android SDK here. This unpacks each AAR listed in target/aars.txt (its classes into
# target/classes), makes R for the app and every AAR with one run of Debian's aapt, and writes the
# test_config.properties through which Robolectric finds the manifest and the compiled resources.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
rm -rf "$aars" "$target/r"
mkdir -p "$aars" "$target/r" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
IFS=: read -ra files < "$target/aars.txt" || true  # the file has no newline
for aar in "${files[@]}"; do
    dir=$aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 rejects <id name="x"/> in values files.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/r" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -F "$target/resources.ap_"
javac -nowarn -d "$target/classes" $(find "$target/r" -name R.java)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zendefen.mpesal400enc
PROPS
