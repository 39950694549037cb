#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that maven-dependency-plugin copied into
# target/aar, and makes R.java and the resource apk with Debian's aapt. Robolectric reads the apk
# through com/android/tools/test_config.properties, written here too.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")" && pwd)
gen=$target/generated-sources/r
resdirs=$target/aar-res

# Copies a jar's classes into a folder; service files are appended, not overwritten.
unpack_jar() {
  local jar=$1 dest=$2 tmp
  tmp=$(mktemp -d)
  unzip -q -o "$jar" -d "$tmp"
  if [ -d "$tmp/META-INF/services" ]; then
    mkdir -p "$dest/META-INF/services"
    for f in "$tmp"/META-INF/services/*; do
      cat "$f" >> "$dest/META-INF/services/$(basename "$f")"
    done
    rm -rf "$tmp/META-INF/services"
  fi
  mkdir -p "$dest"
  cp -a "$tmp/." "$dest/"
  rm -rf "$tmp"
}

# Unpacks each AAR of a folder: classes (and libs) into dest, res of the main ones into resdirs.
unpack_aars() {
  local from=$1 dest=$2 keep_res=$3 aar name tmp jar
  for aar in "$from"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    tmp=$(mktemp -d)
    unzip -q -o "$aar" -d "$tmp"
    for jar in "$tmp/classes.jar" "$tmp"/libs/*.jar; do
      [ -f "$jar" ] && unpack_jar "$jar" "$dest"
    done
    if [ "$keep_res" = yes ] && [ -d "$tmp/res" ] && [ -s "$tmp/R.txt" ]; then
      mkdir -p "$resdirs/$name"
      cp -a "$tmp/res" "$resdirs/$name/res"
      sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -n 1 > "$resdirs/$name/package"
    fi
    rm -rf "$tmp"
  done
}

stamp=$target/aar/.unpacked
if [ ! -f "$stamp" ] || [ "$base/pom.xml" -nt "$stamp" ]; then
  rm -rf "$resdirs"
  unpack_aars "$target/aar/main" "$target/classes" yes
  unpack_aars "$target/aar/test" "$target/test-classes" no
  # aapt 10 reads neither aapt2's <id name=".."/> nor the API 31 attribute android:lStar.
  find "$resdirs" -name '*.xml' -path '*/values*' -print0 | xargs -0 sed -i \
    -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g'
  touch "$stamp"
fi

args=(-S "$base/src/main/res")
packages=()
for dir in "$resdirs"/*/; do
  args+=(-S "$dir/res")
  packages+=("$(cat "$dir/package")")
done
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${args[@]}" -A "$base/src/main/assets" \
  -I "$framework" -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.renmetor.bczh
EOF
