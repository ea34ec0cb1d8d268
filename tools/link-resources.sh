#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AARs that target/aar holds (their classes into
# target/classes, their res into target/libres), links the app's and the libraries' resources with
# Debian's aapt v1 into target/app.ap_, writes the libraries' R.java files, and points Robolectric
# at the linked resources. The committed R.java stays the app's R: its numbers are pinned through a
# generated public.xml, for the resources that exist.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/libres" "$t/pins" "$t/generated-sources/r"
mkdir -p "$t/libres" "$t/pins/values" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

resargs=(-S "$base/src/main/res" -S "$t/pins")
resdirs=("$base/src/main/res")
packages=""
for aar in "$t"/aar/*.aar; do
  dir=$t/libres/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$t/classes"; fi
  for jar in "$dir"/libs/*.jar; do if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$t/classes"; fi; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 wants <item type="id"> and no format= on android: attrs inside declare-styleable.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*" \(name="android:[^"]*"\)/<attr \1/g' {} +
    resargs+=(-S "$dir/res")
    resdirs+=("$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages=${packages:+$packages:}$pkg
  fi
done

# Every @+id in any layout is declared, since aapt v1 wants it declared before an @id refers to it.
{
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "${resdirs[@]}" 2>/dev/null | sed 's/@+id\///' | sort -u |
    sed 's/.*/  <item type="id" name="&"\/>/'
  echo '</resources>'
} > "$t/pins/values/ids.xml"

# "type name" of each resource that exists: files, then values (styles with '.' read as '_').
{
  for d in "${resdirs[@]}"; do
    for sub in "$d"/*/; do
      type=$(basename "$sub"); type=${type%%-*}
      [ "$type" = values ] && continue
      ls "$sub" | sed -e 's/\..*//' -e "s/^/$type /"
    done
    grep -rhoE '<(string|color|dimen|style|bool|integer) name="[^"]+"' "$d"/values* 2>/dev/null |
      sed -E 's/<([a-z]+) name="([^"]+)"/\1 \2/' | tr '.' '_' || true
  done
  sed -n 's/.*name="\([^"]*\)".*/id \1/p' "$t/pins/values/ids.xml"
} | sort -u > "$t/existing-resources.txt"

# public.xml from R.java, for the resources that exist.
awk -v existing="$t/existing-resources.txt" '
  BEGIN { while ((getline line < existing) > 0) have[line] = 1; print "<resources>" }
  /static final class/ { type = $5 }
  /static final int/ { name = $5; id = $7; sub(/;/, "", id)
    if ((type " " name) in have) printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, name, id }
  END { print "</resources>" }
' "$base/src/main/java/com/zalmefen/tuaround/R.java" > "$t/pins/values/public.xml"
# Styles are named with '.', R with '_': the pin takes the name that the values file gives.
for style in $(sed -n 's/.*type="style" name="\([^"]*\)".*/\1/p' "$t/pins/values/public.xml"); do
  real=$(grep -rhoE "<style name=\"${style//_/[._]}\"" "$base/src/main/res"/values* | head -n 1 | sed 's/.*name="\([^"]*\)"/\1/')
  [ -n "$real" ] && sed -i "s/type=\"style\" name=\"$style\"/type=\"style\" name=\"$real\"/" "$t/pins/values/public.xml"
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${resargs[@]}" \
  -I "$fw" -J "$t/generated-sources/r" --extra-packages "$packages" -F "$t/app.ap_"
# The committed R.java is the app's R.
rm -f "$t/generated-sources/r/com/zalmefen/tuaround/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.zalmefen.tuaround
EOF
