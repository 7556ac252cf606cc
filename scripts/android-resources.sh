#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin would: unpacks the aar libraries (classes into
# target/classes, test-only ones into target/test-classes), compiles the app's and the libraries'
# resources with Debian's aapt into target/resources.ap_, compiles the libraries' R classes and
# writes Robolectric's test_config.properties. The app's own R class is src/main/java's R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
rm -rf target/aar target/r-src
mkdir -p target/aar target/r-src target/assets target/classes target/test-classes/com/android/tools
res_args=()
packages=()
for aar in target/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=target/aar/$name
    unzip -q -o "$aar" -d "$dir"
    dest=target/test-classes
    [ -e "target/aars/main/$name.aar" ] && dest=target/classes
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # Android 10's aapt knows neither aapt2's <id name="x"/> shorthand, android:lStar, nor the
        # system colours of API 31+ (those folders' names stand unqualified too).
        rm -rf "$dir"/res/*-v3[1-9]*
        find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e 's/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g' {} +
        res_args+=(-S "$dir/res")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^$' | paste -sd:)
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res_args[@]}" \
    -F target/resources.ap_ -m -J target/r-src --extra-packages "$extra"
rm -f target/r-src/com/seldavik/updater/R.java
find target/r-src -name '*.java' > target/r-src/files.txt
javac -nowarn -d target/classes @target/r-src/files.txt
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/resources.ap_
android_merged_assets=$root/target/assets
android_custom_package=com.seldavik.updater
PROPS
