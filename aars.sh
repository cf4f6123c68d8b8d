#!/usr/bin/env bash
# Run by the build (pom.xml, generate-sources) with every resolved AAR: puts their classes on the
# class path, and has Debian's aapt make R for the app and each library with resources, and the
# resources apk that Robolectric loads.
set -e
rm -rf target/aar target/r
mkdir -p target/aar target/r target/classes
res=() pkgs=()
for aar in "$@"; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
    if [ -d "$dir/res" ] && [[ "$aar" != */com/google/android/gms/* ]]; then
        sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$dir"/res/values/values.xml 2>/dev/null || true
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/oac2022.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d target/classes $(find target/r -name R.java)
