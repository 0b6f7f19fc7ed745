#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aars, puts its classes on the class path
# (target/classes), and runs Debian's aapt once: R for the app and for every library package,
# the resources .ap_, and the test_config.properties that tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
top=$(pwd)
out=target
mkdir -p $out/classes $out/generated-sources/r $out/test-classes/com/android/tools
res=() packages=()
for aar in $out/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out/classes
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $out/generated-sources/r -F $out/resources.ap_
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$out/resources.ap_
android_custom_package=com.belvozo.cre.agedperfect
PROPS
