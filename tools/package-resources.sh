#!/bin/sh
# Build step (run by the pom in generate-sources): unpacks the AARs that Maven copied into
# target/aar, packages the app's res, assets and manifest with Debian's aapt against
# framework-res.apk, generates R (and the AARs' R classes) and points Robolectric at the result.
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x
mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=""
PKGS=""
for a in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar)
  mkdir -p "$d"
  (cd "$d" && unzip -qo "../../../$a")
  if [ -f "$d/classes.jar" ]; then
    (cd $T/classes && unzip -qo "../aar-x/$(basename "$d")/classes.jar" -x 'META-INF/*')
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Debian's aapt can't read <id name="x"/> in values
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  $ASSETS -I $FRAMEWORK -J $T/generated-sources/r -F $T/app.ap_ \
  ${PKGS:+--extra-packages ${PKGS#:}}
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.solvavex.solitaire\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.ap_" > $T/test-classes/com/android/tools/test_config.properties
