#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of every AAR on the class path
# (compile-scope ones in target/classes, test-scope ones in target/test-classes) and links the app's
# and the AARs' resources with Debian's aapt into target/app.apk, writing the library R classes.
# The checked-in R classes of com.galtebex.lectopa and androidx.fragment stay the ones compiled.
set -euo pipefail
cd "$(dirname "$0")"
T=target
OUT=$T/generated-sources/aapt
rm -rf "$T/aar/x" "$OUT"
mkdir -p "$T/aar/x" "$OUT" "$T/classes" "$T/test-classes"
res=()
pkgs=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/x/$name
  unzip -q -o "$aar" -d "$dir"
  dest=$T/test-classes
  [ -f "$T/aar/main/$name.aar" ] && dest=$T/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt1 reads neither aapt2's <id name=.../> nor android:lStar (not in API 29).
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res+=(-S "$dir/res")
  fi
  pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -s "$dir/R.txt" ] && [ -n "$pkg" ] && [ "$pkg" != androidx.fragment ]; then
    pkgs+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$OUT" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay --non-constant-id \
  --extra-packages "$extra" -F "$T/app.apk"
rm -f "$OUT/com/galtebex/lectopa/R.java" "$OUT/androidx/fragment/R.java"
