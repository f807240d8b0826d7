#!/bin/bash
# usage: aapt-gen.sh <app-manifest> <app-res-dir> <extract-root-of-main-aars> <gen-dir> <resource-apk> <classes-out> [framework-res.apk]
# Links app res + all library res with aapt (v1), writes R.java for the app package and
# (--extra-packages) every library package, compiles them into <classes-out>, and writes the
# resource apk that Robolectric loads via test_config.properties.
set -euo pipefail
manifest=$1; appres=$2; aars=$3; gen=$4; apk=$5; out=$6
fw=${7:-/usr/share/android-framework-res/framework-res.apk}
stage=$(dirname "$gen")/res-staged
rm -rf "$gen" "$stage"; mkdir -p "$gen" "$stage" "$(dirname "$apk")" "$out"
args=(); pkgs=()
[ -d "$appres" ] && args+=(-S "$appres")
for d in "$aars"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 + API-29 framework-res: rewrite aapt2-only <id name=".."/> and the API-31 attr android:lStar
    # (kept as a local attr named android_lStar so R.styleable.*_android_lStar still exists)
    s="$stage/$(basename "$d")"; rm -rf "$s"; cp -r "$d/res" "$s"
    find "$s" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    args+=(-S "$s")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" -I "$fw" "${args[@]}" \
  --extra-packages "$extra" -J "$gen" -F "$apk"
# the app's own R.java (src/main/java) holds the numbers the code uses; aapt's copy of it is not compiled
rm -f "$gen/com/lanvinix/marketpulse/R.java"
javac -nowarn -d "$out" $(find "$gen" -name R.java)
