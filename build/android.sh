#!/usr/bin/env bash
# The Android part of the Maven build (pom.xml runs it): puts the unpacked AndroidX classes on the class path,
# links the resources with aapt into the R classes and the resource table that Robolectric loads,
# and builds the app's native synth glue (libmidisynth) against Debian's libfluidsynth.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
if [ "${1:-}" = test ]; then
    for a in $t/test-aar/*.aar; do unzip -p "$a" classes.jar > $t/test-aar/classes.jar && unzip -qo $t/test-aar/classes.jar -d $t/test-classes; done
    mkdir -p $t/test-classes/com/android/tools
    cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=net.raltenix.midi_looper
PROPS
    exit 0
fi
res=() packages=net.raltenix.filedialog:net.raltenix.files_dialogs:net.raltenix.quit_confirm
for a in $t/aar/*.aar; do
    d=${a%.aar}
    rm -rf "$d" && unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    [ -d "$d/res" ] || continue
    # aapt v1 does not read aapt2's <id name="x"/>
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    res+=(-S "$d/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
mkdir -p $t/generated-res/raw $t/generated-sources/r $t/native
cp -u /usr/share/sounds/sf2/TimGM6mb.sf2 $t/generated-res/raw/default_soundfont.sf2
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res -S $t/generated-res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$packages"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" src/main/jni/midisynth.c \
    -o $t/native/libmidisynth.so $(pkg-config --cflags --libs fluidsynth) -lpthread
