#!/bin/sh
# Run by the build (pom.xml) after Maven copied the AARs: unpacks them, puts their classes on the class
# paths, makes R with Debian's aapt and tells Robolectric where the manifest and the resources are.
set -e
t=target
rm -rf $t/aar-x $t/r-lib $t/r-app
mkdir -p $t/aar-x $t/classes $t/test-aar $t/r-lib $t/r-app/bg/pelvalix/izidabeacon
res="" pkgs=""
for a in $t/aar/all/*.aar; do
    d=$t/aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    # test-scope AARs (not in main/) go to the folder that surefire adds to the test class path
    out=$t/classes; [ -f "$t/aar/main/$(basename "$a")" ] || out=$t/test-aar
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $out -x 'META-INF/*' 2>/dev/null
    done
    [ $out = $t/classes ] && [ -d "$d/res" ] || continue
    # aapt v1 rejects some of what newer AARs write: patch the unpacked copies only
    find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
        -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
        -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res="$res -S $d/res"
    [ -s "$d/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/r-lib -F $t/resources.ap_ \
    --extra-packages "${pkgs#:}" -S src/main/res $res
# Kotlin is given the app's own R only; javac compiles the libraries' R classes after it
mv $t/r-lib/bg/pelvalix/izidabeacon/R.java $t/r-app/bg/pelvalix/izidabeacon/
mkdir -p $t/test-aar/com/android/tools
cat > $t/test-aar/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=bg.pelvalix.izidabeacon
EOF
