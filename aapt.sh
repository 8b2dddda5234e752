#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar-files (Maven puts no AAR on a
# class path): their classes go into target/aar-jars/aar-classes.jar, androidx.test:monitor's into
# target/test-monitor.jar. Then compiles the manifest and resources with Debian's aapt into R.java
# for the app and for each AAR's package (constant ids), the resource package (.ap_, with the app's
# assets) and Robolectric's test config.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/aar-classes && mkdir -p $T/aar $T/aar-classes $T/aar-jars $T/generated-sources/r \
  $T/generated-test-resources/robolectric/com/android/tools
res=(-S src/main/res)
pkgs=()
for f in $T/aar-files/*.aar; do
  n=$(basename "$f" .aar); a=$T/aar/$n
  unzip -qo "$f" -d "$a"
  if [ "$n" = test-monitor ]; then cp "$a/classes.jar" $T/test-monitor.jar; continue; fi
  for j in "$a"/classes.jar "$a"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/aar-classes; done
  [ -d "$a/res" ] && res+=(-S "$a/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
rm -rf $T/aar-classes/META-INF
jar cf $T/aar-jars/aar-classes.jar -C $T/aar-classes .
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $T/generated-test-resources/robolectric/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=ru.talrolor.kino.hd
P
