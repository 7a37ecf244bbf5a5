#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes (androidx.test's,
# which Robolectric brings, to target/test-libs), their res folders and packages to Debian's aapt,
# which makes R for the app and each AAR package, and the resource package that Robolectric loads.
set -euo pipefail
out=target
rm -rf $out/aar $out/generated-sources/r
mkdir -p $out/aar $out/classes $out/test-libs $out/test-classes/com/android/tools $out/generated-sources/r $out/assets
res=(-S src/main/res)
pkgs=()
for aar in $(cd $out/aars && find * -name '*.aar' | sort); do
  dir=$out/aar/${aar%.aar}; mkdir -p "$dir"
  unzip -qo "$out/aars/$aar" -d "$dir"
  if [[ $aar == androidx/test/* ]]; then
    unzip -qo "$dir/classes.jar" -d $out/test-libs -x 'META-INF/*'
    continue
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out/classes -x 'META-INF/*'
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r \
  -F $out/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
base=$(pwd)
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$out/resources.ap_
android_merged_assets=$base/$out/assets
android_custom_package=com.lannoro.vis.eagvisentertainment
PROPS
