#!/usr/bin/env bash
# Run by Maven before compiling: unpacks each AAR that it copied to target/aar, puts the classes
# beside the library's, and has Debian's aapt make the AARs' R classes and the resource apk that
# Robolectric reads, with the example app's manifest.
set -euo pipefail
cd "$(dirname "$0")/.."
res=() packages=()
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")")
    if [ -f "$dir/classes.jar" ]; then (mkdir -p target/classes && cd target/classes && jar xf "../../$dir/classes.jar"); fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M example/AndroidManifest.xml "${res[@]}" \
    -J target/generated-sources/r -F target/resources.ap_ \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
