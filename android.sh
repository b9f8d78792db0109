#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the classes of the AARs that
# maven-dependency-plugin copied, and runs Debian's aapt to make R.java and the resource
# package that Robolectric reads (see src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
unpack() { # aar dir, class folder
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar/x/$(basename "$aar" .aar)"
        mkdir -p "$dir" "$2"
        (cd "$dir" && jar xf "$aar")
        if [ -f "$dir/classes.jar" ]; then (cd "$2" && jar xf "$dir/classes.jar"); fi
    done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-aar-classes"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" \
    -S "$target/aar/x/recyclerview-v7-28.0.0/res" \
    -S "$target/aar/x/support-compat-28.0.0/res" \
    --extra-packages android.support.v7.recyclerview:android.support.compat \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    -F "$target/app-resources.apk"
