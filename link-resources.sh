#!/bin/bash
# Run by Maven before compiling: unzips each AAR that it copied to target/aar, puts the classes of
# the app's ones in target/classes, and links their res/ with src/main/res into the R classes and
# target/resources.ap_, which Robolectric reads.
set -e
cd "$(dirname "$0")"
mkdir -p target/classes target/generated-sources/r
res=(-S src/main/res)
packages=
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    # androidx.test comes with Robolectric: surefire puts its classes.jar on the test class path.
    case $dir in */androidx.test.*) continue ;; esac
    unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d target/classes
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    --extra-packages "${packages#:}" -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_
