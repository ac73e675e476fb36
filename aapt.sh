#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that it copied to target/aars, puts their classes
# in target/classes, and links the resources with Debian's aapt into R classes and target/app.ap_,
# the resource apk that Robolectric reads.
set -e
cd target
rm -rf aar && mkdir -p aar classes generated-sources/r
cap=../node_modules/@capacitor/android/capacitor/src/main
res=(-S $cap/res) pkgs=com.getcapacitor.android
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    # aapt 1 rejects <id name=…> in values
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r --extra-packages $pkgs -F app.ap_
