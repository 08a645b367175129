#!/usr/bin/env bash
# Stands in for the Android Gradle plugin under Maven: unpacks the AARs that maven-dependency-plugin
# copied, compiles the app's and the libraries' resources with Debian's aapt, compiles the library
# R classes and tells Robolectric where the manifest and the resources are.
set -euo pipefail
target=$1
root=$(cd "$target/.." && pwd)
work=$target/aar/unpacked
rm -rf "$work" && mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # aar, classes folder
  local dir=$work/$(basename "$1" .aar)
  python3 -m zipfile -e "$1" "$dir"
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && python3 -m zipfile -e "$j" "$2"
  done
  rm -rf "$2/META-INF/MANIFEST.MF"
  echo "$dir"
}

res_args=() packages=()
for aar in "$target"/aar/main/*.aar; do
  dir=$(unpack "$aar" "$target/classes")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
for aar in "$target"/aar/test/*.aar; do
  [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes" >/dev/null
done

# aapt v1 doesn't know aapt2's <id/> shorthand nor API 31's android:lStar.
find "$work" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
  -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

# The app's own R.java stays hand-written in src/main/java; its ids are pinned by public.xml.
rm "$target/generated-sources/r/com/eldatec/tv/R.java"
find "$target/generated-sources/r" -name R.java > "$target/aar/r-sources.txt"
javac -nowarn -d "$target/classes" @"$target/aar/r-sources.txt"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.eldatec.tv
EOF
