#!/usr/bin/env bash
# Unpacks each AAR copied to target/aars: classes.jar and libs/*.jar into target/classes (the class
# path the app module gets), res/, assets/, R.txt and the manifest into target/aar/<name>/ for aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf classes aar
mkdir -p classes aar
for f in $(find aars -name '*.aar' | sort); do
  name=$(basename "$f" .aar)
  out=aar/$name
  mkdir -p "$out"
  unzip -qo "$f" -d "$out" 'classes.jar' 'libs/*.jar' 'res/*' 'assets/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || true
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d classes -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 2>/dev/null || true
  done
  rm -rf "$out"/classes.jar "$out"/libs
done
# aapt 10 does not read the <id name="x"/> shorthand of current AndroidX values files.
find aar -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
