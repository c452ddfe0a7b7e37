#!/usr/bin/env bash
# Called by Maven (generate-sources). Needs: bash, unzip, sed, Debian's aapt (+ android-framework-res).
#  1. unpack every AAR that maven-dependency-plugin copied to target/aar-files/
#  2. classes.jar (+ libs/*.jar) -> target/classes  (test-only AARs -> target/test-classes)
#  3. aapt: app res + all library res -> target/resources.ap_, R.java for every library package
#  4. com/android/tools/test_config.properties for Robolectric
set -euo pipefail
base=$1 out=$2
framework=/usr/share/android-framework-res/framework-res.apk
gen=$out/generated-sources/aapt
manifest=$base/src/main/AndroidManifest.xml
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
# AAR classes live in target/classes, which kotlinc also sees as a class path entry: start from an empty
# dir on every build so stale app classes can never shadow the sources being compiled.
rm -rf "$out/classes" "$out/test-classes" "$gen"
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$gen"
res_args=() pkgs=()
for aar in "$out"/aar-files/*.aar; do
  name=$(basename "$aar" .aar) d=$out/aars/$name dest=$out/classes
  case $name in monitor|espresso-*) dest=$out/test-classes ;; esac   # test-only AARs that Robolectric brings
  rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 fixes: no <id name=".."/> shorthand; framework-res.apk is API 29 (no android:lStar, API 31)
    sed -i -E -e 's|<id name="([^"]*)"/>|<item name="\1" type="id"/>|g' \
        -e 's|<attr name="android:lStar"/>||' "$d"/res/values*/*.xml
    res_args+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay \
  -M "$manifest" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$gen" -F "$out/resources.ap_"
rm -f "$gen/${app_pkg//.//}/R.java"   # the app's R.java is hand-written (ids pinned by res/values/public.xml)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
PROPS
