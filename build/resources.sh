#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AARs that Maven copied to target/aar-files,
# puts their classes on the class path (target/classes), links the app's and the libraries'
# resources with Debian's aapt (v1) into target/kineflix.ap_, pins the app's ids to the values
# of src/main/java/com/tortevik/kineflixplayer/R.java, and writes the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target A=target/aar RES=target/app-res GEN=target/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$A" "$RES" "$GEN" target/r-full && mkdir -p "$A" "$GEN" target/classes target/r-full

libres=() packages=()
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d="$A/$n"
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d target/classes -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt v1 does not read some syntax of newer AARs: rewrite the unpacked copies.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    libres+=(-S "$d/res")
  fi
done

# The app's resources, with its ids pinned to R.java's values.
cp -r src/main/res "$RES"
# Only what src/main/res defines is pinned (aapt refuses a public name that nothing defines).
{ find "$RES" -mindepth 2 -type f ! -path '*/values*' | sed -E 's#.*/([a-z]+)(-[^/]*)?/([^/.]+)\..*#\1/\3#'
  grep -rhoE '<(string|color|dimen|style) name="[^"]+"' "$RES"/values* | sed -E 's#<([a-z]+) name="([^"]+)"#\1/\2#'
} > target/defined-resources.txt
awk -v pub="$RES/values/public.xml" -v ids="$RES/values/ids.xml" '
  BEGIN { print "<resources>" > pub; print "<resources>" > ids }
  FILENAME != "-" && FNR == NR { defined[$0] = 1; next }
  /static final class/ { type = $5; next }
  /public static int/ {
    name = $4; id = $6; sub(/;/, "", id)
    if (type == "style") gsub(/_/, ".", name)
    if (type != "id" && !((type "/" name) in defined)) next
    printf "    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id > pub
    if (type == "id") printf "    <item type=\"id\" name=\"%s\"/>\n", name > ids
  }
  END { print "</resources>" > pub; print "</resources>" > ids }' target/defined-resources.txt src/main/java/com/tortevik/kineflixplayer/R.java

aapt package -f --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S "$RES" "${libres[@]}" -I "$FRAMEWORK" \
  --custom-package res.merged -J target/r-full -F "$T/kineflix.ap_"

# One full R with classes open to extension, and a small R for each library package.
sed "s/public static final class/public static class/" "$(find target/r-full -name R.java)" > "$GEN/R.java.tmp"
mkdir -p "$GEN/res/merged" && mv "$GEN/R.java.tmp" "$GEN/res/merged/R.java"
classes=$(sed -n 's/^ *public static class \([a-z]*\) {/\1/p' "$GEN/res/merged/R.java")
for p in $(printf '%s\n' "${packages[@]}" | sort -u); do
  dir="$GEN/${p//.//}" && mkdir -p "$dir"
  { echo "package $p;"; echo "public final class R {"
    for c in $classes; do echo "    public static final class $c extends res.merged.R.$c {}"; done
    echo "}"; } > "$dir/R.java"
done
