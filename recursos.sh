#!/usr/bin/env bash
# Called by Maven (generate-sources): puts the classes of the AARs copied to target/aar in
# target/classes, and builds with Debian's aapt the resources apk and the libraries' R classes.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-x target/assets
mkdir -p target/aar-x target/classes target/assets target/generated-sources/r
cp -r $cap/assets/. src/main/assets/. target/assets/
res=() paquetes=()
for aar in target/aar/*.aar; do
  d=target/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d target/classes
  paquetes+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -A target/assets -I /usr/share/android-framework-res/framework-res.apk -F target/recursos.apk -m \
  -J target/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${paquetes[*]}")"
