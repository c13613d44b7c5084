#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aars, puts their classes on the class path (target/classes), links the app's and the
# libraries' resources with Debian's aapt into target/app.ap_ and writes the R classes to
# target/generated-sources/r. Usage: bash build/aars.sh <applicationId>
set -euo pipefail
app_id=$1
T=target
X=$T/aar
rm -rf "$X" $T/generated-sources/r
mkdir -p "$X" $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res_args=()
packages=()
for aar in $T/aars/*.aar; do
  d=$X/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d $T/classes -x 'META-INF/*'
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Debian's aapt (v1) reads no <id name=".."/> tags, and its framework-res.apk (API 29) has no
    # android:lStar attribute.
    find "$d/res" -path '*/values*/*.xml' -exec perl -0pi -e \
      's/<id( [^>]*?)\/>/<item type="id"$1\/>/g; s/<id( [^>]*?)>(.*?)<\/id>/<item type="id"$1>$2<\/item>/gs; s/\s*<attr name="android:lStar"\s*\/>//g' {} +
    res_args+=(-S "$d/res")
    packages+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$d/AndroidManifest.xml")")
  fi
done
sed "s/\${applicationId}/$app_id/g" src/main/AndroidManifest.xml > $T/AndroidManifest.xml
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/app.ap_ \
  --extra-packages "$extra"
# Robolectric reads the linked resources and the manifest from here.
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=$app_id
PROPS
