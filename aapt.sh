#!/bin/sh
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies left in target/aar,
# puts their classes into target/classes, and links the app's, Capacitor's and the AARs'
# resources with Debian's aapt into target/resources.ap_ and the libraries' R classes.
set -e
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
res="-S src/main/res -S $cap/res"
pkgs=
mkdir -p $t/classes $t/generated-sources/r $t/lstar/res/values
for aar in $t/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    for jar in "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    if [ -d "$d/res" ]; then
        # aapt v1 does not know the <id name=".."/> shorthand
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"[^/]*/>|<item type="id" name="\1"/>|g' {} +
        res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    fi
done

# android:lStar (API 31) is missing from Debian's framework-res.apk: a tiny include package holds it
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $t/lstar/AndroidManifest.xml
cat > $t/lstar/res/values/values.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
    -A src/main/assets -A $cap/assets -I $framework -I $t/lstar.apk \
    -J $t/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}" \
    -F $t/resources.ap_ 2> $t/aapt.log || { cat $t/aapt.log; exit 1; }
