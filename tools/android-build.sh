#!/usr/bin/env bash
# The Android build steps Maven has no plugin for, run in generate-sources:
# the AARs' classes go onto the class path (target/classes), their res and the app's are linked by
# aapt into the resource apk Robolectric reads and the R classes, the engine stand-in's JNI library
# is built for this machine, and a certificate is made for the loopback HTTPS servers.
# Usage: android-build.sh <target dir> <java home>
set -euo pipefail
target=$1
java_home=$2
base=$(cd "$target/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/generated-sources/r" "$target/native" "$target/classes/com/android/tools"

res=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        if [ -f "$dir/classes.jar" ]; then
            (cd "$target/classes" && jar xf "$dir/classes.jar")
        fi
        # aapt links against API 29's framework, which lacks API 31's android:lStar (core 1.6+).
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i '/<attr name="android:lStar"/d' {} +
        fi
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
    # The AAR's classes read their ids from an R class of their own package.
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I "$framework" -F "$target/resources.ap_" -J "$target/generated-sources/r" \
    ${extra:+--extra-packages "$extra"}

cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.midara.stars.slots
PROPS

gcc -shared -fPIC -O1 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libClawApp.so" "$base/stubs/jni/ClawApp.c"

# The self-signed certificate of the loopback HTTPS servers in stubs/java/loopback.
keystore=$target/classes/loopback/loopback.p12
if [ ! -f "$keystore" ]; then
    mkdir -p "$(dirname "$keystore")"
    "$java_home/bin/keytool" -genkeypair -alias loopback -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=localhost -ext SAN=ip:127.0.0.1,dns:localhost -storetype PKCS12 \
        -keystore "$keystore" -storepass loopback -keypass loopback
fi
