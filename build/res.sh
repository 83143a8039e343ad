#!/bin/sh
# Unpacks the AARs copied to $T/aar: their classes go into $T/classes (Maven puts no AAR on a
# class path), and Debian's aapt compiles the app's and the libraries' resources: R.java into
# $T/generated-sources/r, the resource table and src/main/assets into $T/resources.ap_, which Robolectric reads
# through com/android/tools/test_config.properties.
set -e
T=${1:-target}; rm -rf $T/aarx $T/generated-sources/r; mkdir -p $T/classes $T/generated-sources/r
S=""; P=""
for a in $T/aar/*.aar; do
  n=$(basename $a .aar); mkdir -p $T/aarx/$n; unzip -q -o $a -d $T/aarx/$n
  [ -f $T/aarx/$n/classes.jar ] && unzip -q -o $T/aarx/$n/classes.jar -d $T/classes -x 'META-INF/*'
  if [ -d $T/aarx/$n/res ]; then S="$S -S $T/aarx/$n/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aarx/$n/AndroidManifest.xml | head -1)"; fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages ${P#:}
# the compiler's exclude of the given androidx/cardview/R.java also drops this generated one: compile it here
javac -nowarn --release 11 -d $T/classes $T/generated-sources/r/androidx/cardview/R.java
mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.zenvilin.proxima\n' "$(cd $T && pwd)/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
