#!/usr/bin/env bash
# Runs at generate-sources: copies the sources that ../excluded.txt does not list to target/src,
# links the app's and the libraries' resources with aapt into R classes and target/resources.ap_,
# and writes the test config through which Robolectric finds the manifest, resources and assets.
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$app")
t=$app/target
libs=$root/libs/target/aar
mkdir -p "$t"

# Sources: every file but the excluded ones (one path under src/main/java a line, reason after #).
sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' "$root/excluded.txt" | sort -u > "$t/excluded.list"
(cd "$root/src/main/java" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort) > "$t/all.list"
comm -23 "$t/all.list" "$t/excluded.list" > "$t/included.list"
rm -rf "$t/src" "$t/classes" && mkdir -p "$t/src"
(cd "$root/src/main/java" && xargs -a "$t/included.list" -r cp --parents -t "$t/src")

# A compile-time package "android" that declares attr/lStar (API 31) with its real id: aapt 10's
# framework-res.apk (API 29) lacks it and AndroidX core's resources use it.
framework=/usr/share/android-framework-res/framework-res.apk
lstar=$t/lstar
if [ ! -f "$lstar/lstar.apk" ]; then
  mkdir -p "$lstar/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
  echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$lstar/res/values/attrs.xml"
  aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -F "$lstar/lstar.apk"
fi

# Resources: the app's first, then each library's; the libraries' R classes through --extra-packages.
args=(-S "$root/src/main/res")
extra=()
rm -rf "$t/assets" && mkdir -p "$t/assets"
[ -d "$root/src/main/assets" ] && cp -r "$root/src/main/assets/." "$t/assets/"
for d in "$libs"/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -rn "$d/assets/." "$t/assets/"
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
set -o pipefail
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${args[@]}" -A "$t/assets" \
  -I "$framework" -I "$lstar/lstar.apk" --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" 2>&1 | { grep -v 'is beyond type entryCount' || true; }

# Robolectric's test config.
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=tv.mitalin.iptv
PROPS
