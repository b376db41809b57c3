#!/usr/bin/env bash
# Unzips each copied AAR into target/aar/<name>, merges its classes.jar into target/classes
# (keeping META-INF/*.kotlin_module) and rewrites the two things in AAR resources that
# Debian's aapt v1 rejects.
set -euo pipefail
target="$1"
mkdir -p "$target/aar" "$target/classes"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -x 'META-INF/MANIFEST.MF' -d "$target/classes" || [ $? -eq 11 ]
  fi
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$target/classes" || [ $? -eq 11 ]; }
  done
  if [ -d "$dir/res/values" ]; then
    for f in "$dir"/res/values*/*.xml; do
      sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"\s*\/>/d' "$f"
    done
  fi
done
