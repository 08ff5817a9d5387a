#!/usr/bin/env bash
# Links src/main/res with the libraries' res (unzipped under $out/aar) against Debian's
# framework-res.apk: writes the R classes of the app and of each library into $out/src and
# the compiled resources Robolectric loads into $out/resources.ap_.
set -euo pipefail
out=${1:-target}
cd "$(dirname "$0")/.."
res=(-S src/main/res)
pkgs=(com.altarel.IMP)
# Android 10's aapt knows ids only in their <item type="id"> form.
sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' $out/aar/*/res/values/values.xml 2>/dev/null || true
for d in $out/aar/*/; do
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
    [ -d "$d/res" ] && res+=(-S "$d/res")
done
extra=$(IFS=:; echo "${pkgs[*]}")
mkdir -p $out/src
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J $out/src -F $out/resources.ap_
