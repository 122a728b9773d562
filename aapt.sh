#!/usr/bin/env bash
# Run by Maven before compiling. Puts the classes of the support library's aars on the classpath
# (Robolectric's own aars on the test classpath), then has Debian's aapt make R for the app and for
# each library package, and the resource apk that Robolectric loads (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
mkdir -p "$t/generated-sources/r"
res=() packages=()
for aar in "$t"/aars/*/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    case $aar in
        */test/*) out=$t/test-classes ;;
        *) out=$t/classes
           [ -d "$dir/res" ] && res+=(-S "$dir/res")
           packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")") ;;
    esac
    mkdir -p "$out"
    (cd "$out" && jar xf "$dir/classes.jar")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
