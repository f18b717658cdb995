#!/bin/bash
# Compiles src/main/res with the AARs' resources into target/resources.ap_ and the R classes;
# unpacks the AARs' classes and assets. Run by Maven (generate-sources).
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/generated-sources/r $T/classes $T/assets $T/test-classes/com/android/tools
S=""; P=""
for a in $T/aar/*.aar; do
  d=$T/aar/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
done
for d in $T/aar/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d $T/classes
  [ -d "$d/assets" ] && cp -r "$d/assets/." $T/assets/
  if [ -d "$d/res" ] && [ -n "$(ls -A $d/res)" ]; then
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
# The R classes the code imports besides com.belroren.mcare.R: one table, several packages.
OWN=com.belroren.mcommons:com.belroren.mobileforms:com.belroren.mcommons.raldatra:app:app.base:app.res:app.mobile.commons:com.app.base:app.questionnaire
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A $T/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$OWN$P" -F $T/resources.ap_
# The libraries' own R classes go to a source root of their own, compiled by javac only; Kotlin
# reads the app's R packages from the copied sources.
rm -rf $T/generated-sources/r-lib; mkdir -p $T/generated-sources/r-lib
for p in ${P//:/ }; do
  d=$T/generated-sources/r/${p//.//}
  if [ -f $d/R.java ]; then mkdir -p $T/generated-sources/r-lib/${p//.//}; mv $d/R.java $T/generated-sources/r-lib/${p//.//}/; fi
done
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.belroren.mcare
EOT
