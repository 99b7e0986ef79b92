#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and makes R classes and resources.ap_ with Debian's aapt
# (no Android SDK or Gradle here). Argument: the build directory (target).
set -euo pipefail
out=${1:-target}
base=$(cd "$(dirname "$0")/.." && pwd)
x=$out/aar/x
mkdir -p "$x" "$out/classes" "$out/test-classes" "$out/generated-sources/r"
res_args=() packages=()
for scope in main test; do
  dest=$out/classes; [ $scope = test ] && dest=$out/test-classes
  for aar in "$out/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$x/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      unzip -qo "$aar" -d "$dir"
      # aapt2's <id name=".."/> and the API 31 attribute android:lStar are unknown to Debian's aapt.
      [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec \
        sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
    for lib in "$dir"/libs/*.jar; do [ -e "$lib" ] && unzip -qo "$lib" -d "$dest"; done
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -F "$out/resources.ap_" -J "$out/generated-sources/r"
# The app's own R.java is checked in (src/main/java/com/dortezo/R.java).
rm -rf "$out/generated-sources/r/com/dortezo"
# core's ColorStateListItem lost android:lStar above: put its id back where the library expects it.
core_r=$out/generated-sources/r/androidx/core/R.java
if [ -f "$core_r" ] && ! grep -q ColorStateListItem_android_lStar "$core_r"; then
  perl -0pi -e 's/(ColorStateListItem\s*=\s*\{\s*0x010101a5,\s*0x0101031f),/$1, 0x01010647,/;
    s/(ColorStateListItem_alpha\s*=\s*)(\d+)/$1.($2+1)/e; s/(ColorStateListItem_lStar\s*=\s*)(\d+)/$1.($2+1)/e;
    s/(public static (?:final )?int ColorStateListItem_alpha\b)/public static final int ColorStateListItem_android_lStar = 2;\n        $1/' "$core_r"
fi
