#!/bin/bash
# Unpacks the AARs that Maven copied to $1/aar (main) and $1/aar-test (test runner) onto the
# class paths, then links the app's resources with every AAR's by aapt: R classes and the
# resource package that Robolectric loads (named in test_config.properties).
set -e
T=$1
unpack() {
    for a in "$1"/*.aar; do
        d=${a%.aar}
        mkdir -p "$d" "$2"
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; fi
        done
    done
}
unpack "$T/aar" "$T/classes"
unpack "$T/aar-test" "$T/test-classes"
S=()
P=
for d in "$T"/aar/*/; do
    if [ -d "$d/res" ]; then S+=(-S "$d/res"); fi
    P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${S[@]}" \
    --extra-packages "${P#:}" -J "$T/generated-sources/r" -F "$T/resources.ap_"
echo "android_resource_apk=$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
