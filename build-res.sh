#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR libraries, joins their classes to the
# build, runs aapt once for R (the app's and each library package's) and the .ap_ Robolectric loads.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes/META-INF/services $T/test-classes/com/android/tools $T/generated-sources/r
rm -f $T/classes/META-INF/services/*
RES=() PKGS=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  dest=$T/classes
  case "$d" in */monitor-*) dest=$T/test-classes ;; esac
  if [ -f "$d/classes.jar" ]; then
    unzip -qo "$d/classes.jar" -d "$dest" -x 'META-INF/*'
    unzip -qo "$d/classes.jar" 'META-INF/services/*' -d "$d/jar" 2>/dev/null || true
    for s in "$d"/jar/META-INF/services/*; do
      [ -f "$s" ] && { cat "$s"; echo; } >> "$T/classes/META-INF/services/$(basename "$s")"
    done
  fi
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${RES[@]}" --auto-add-overlay --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=brabenix.mobileblog
END
