#!/bin/bash
# Unpacks every AAR that Maven copied to target/aar-files (see pom.xml) under target/aar and puts
# the classes of its classes.jar into target/classes. Then links the app's res/ with the res/ of
# every AAR through Debian's aapt: writes the R classes of the app and of each library package with
# one id set, the resource table Robolectric loads, and the test_config.properties that points
# Robolectric at it.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/generated-sources/r" "$target/res-overlay"
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools" "$target/res-overlay" "$target/aar" \
    "$target/classes"

for file in "$target"/aar-files/*.aar; do
    aar="$target/aar/$(basename "$file" .aar)"
    if [ ! -d "$aar" ]; then
        unzip -qo "$file" -d "$aar"
        unzip -qo "$aar/classes.jar" -d "$target/classes" || true
    fi
done

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aar/*/; do
    name=$(basename "$aar")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
    [ -d "$aar/res" ] || continue
    # Debian's aapt knows the attributes of API 29 only, and no <id> tag: a copy leaves out the newer
    # attribute (android:lStar) and writes each <id name="x"/> as <item type="id" name="x"/>.
    cp -r "$aar/res" "$target/res-overlay/$name"
    find "$target/res-overlay/$name" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$target/res-overlay/$name")
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'ru.zenlevio.master' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" \
    -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ru.zenlevio.master
PROPS
