#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aar: puts each AAR's
# classes on the class path (target/classes) and links the app's, Capacitor's and the AARs'
# resources and assets with Debian's aapt into target/resources.ap_, with their R classes.
set -eu
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
rm -rf target/assets target/generated-sources/r
mkdir -p target/classes target/assets target/generated-sources/r
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects the short form <id name="..."/>.
    grep -rlZ '<id name=' "$dir/res" | xargs -0r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$dir/res")
  fi
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
cp -r src/main/assets/. "$cap/assets/." target/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A target/assets \
  -J target/generated-sources/r --extra-packages "$pkgs" -F target/resources.ap_
# The app's own R is src/main/java/app/evlelin/social/R.java.
rm target/generated-sources/r/app/evlelin/social/R.java
