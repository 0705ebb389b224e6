#!/usr/bin/env bash
# Turns the AARs that Maven copied into class files and resources, then runs Debian's aapt:
# R.java for the app and every library package with resources, and the resources apk that
# Robolectric reads (through test_config.properties).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/android"

unpack() {   # unpack <aar folder> <classes folder>: each AAR's classes.jar and libs/*.jar
    for aar in $(find "$target/aars/$1" -name '*.aar' | sort); do
        dir="$target/aar-unpacked/$1/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
            for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
                [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
            done
            # aapt v1 takes no <id name="x"/> in values
            find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
        fi
    done
}
[ -d "$target/aars/main" ] && unpack main "$target/classes"
[ -d "$target/aars/test" ] && unpack test "$target/test-classes"

# android:lStar (used by androidx.core) is missing from the API-29 framework-res: a tiny apk declares it.
lstar="$target/android/lstar.apk"
if [ ! -f "$lstar" ]; then
    mkdir -p "$target/android/lstar/res/values"
    cat > "$target/android/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
    cat > "$target/android/lstar/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
    aapt package -f -x -M "$target/android/lstar/AndroidManifest.xml" -S "$target/android/lstar/res" \
        -I "$framework" -F "$lstar"
fi

res=(-S "$base/src/main/res")
packages=()
for dir in $(find "$target/aar-unpacked/main" -mindepth 1 -maxdepth 1 -type d | sort); do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
    -I "$framework" -I "$lstar" "${res[@]}" "${assets[@]}" -J "$target/generated-sources/r" \
    -F "$target/android/resources.ap_" ${extra:+--extra-packages "$extra"}

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/android/resources.ap_
android_custom_package=com.miviria.divestory
PROPS
