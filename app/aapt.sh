#!/usr/bin/env bash
# Makes R for the app and for each library with resources, and the resources apk, with Debian's aapt;
# then points Robolectric at them (test_config.properties). Args: src/main, the AARs folder, target.
set -e
main=$1; aars=$2; out=$3
rm -rf "$out/aar-res" "$out/generated-sources/r"
mkdir -p "$out/aar-res" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
args=(); pkgs=()
for d in "$aars"/*; do
  [ -d "$d/res" ] || continue
  n=$(basename "$d")
  cp -r "$d/res" "$out/aar-res/$n"
  # this aapt rejects <id name="x"/> in values files
  find "$out/aar-res/$n" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  args+=(-S "$out/aar-res/$n")
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" "${args[@]}" -A "$main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" -F "$out/res.apk" \
  --extra-packages "$extra"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$out/res.apk
android_custom_package=com.obrenia.phoneworks
PROPS
