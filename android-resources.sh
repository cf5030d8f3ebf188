#!/bin/sh
# Unpacks the AAR dependencies (copied to target/aar by Maven), puts their classes into
# target/classes and makes R and the resource package (target/wordsoup.ap_) with aapt.
set -e
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/aar-unpacked"
res=""
packages=""
for aar in "$T"/aar/*.aar; do
    dir="$T/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$T/classes" && jar xf "$dir/classes.jar")
    fi
    if [ -d "$dir/res" ]; then
        res="$res -S $dir/res"
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # R classes that the sources already hold keep their own values
    if [ ! -f "src/main/java/$(echo "$package" | tr . /)/R.java" ]; then
        packages="$packages:$package"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "${packages#:}" -J "$T/generated-sources/r" -F "$T/wordsoup.ap_"
