#!/usr/bin/env bash
# Stages the Android parts Maven can't handle: unpacks the AARs (classes onto the class paths, resources for aapt),
# rewrites library resources so that Debian's aapt v1 (framework API 29) accepts them, and runs aapt once to make
# R.java for the app, its second package and each library, plus the resource package Robolectric loads.
# Usage: android-stage.sh <basedir> <target> <app package> [extra app package...]
set -euo pipefail
base=$1; target=$2; app=$3; shift 3
extra_app=("$@")
framework=/usr/share/android-framework-res/framework-res.apk
staged=$target/aar-staged

stamp_now=$( { ls "$target"/aars/main "$target"/aars/test 2>/dev/null; find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" -type f -printf '%p %s %T@\n' | sort; md5sum "$0"; } | md5sum | cut -d' ' -f1)
if [ -f "$target/stage.stamp" ] && [ "$(cat "$target/stage.stamp")" = "$stamp_now" ] && [ -f "$target/resources.ap_" ]; then
  echo "android-stage: up to date"; exit 0
fi

rm -rf "$staged" "$target/generated-sources/r"
mkdir -p "$staged" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

aapt1_compat() {  # $1 = a staged library res dir
  local res=$1
  find "$res" -regextype posix-extended -type d -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -prune -exec rm -rf {} +
  find "$res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<attr name="android:lStar"[^/]*/>#<attr name="android_lStar" format="float"/>#g' \
    -e 's# android:lStar="[^"]*"##g' \
    -e 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr [^>]*)format="[^"]*" (name="android:[^"]*")#\1\2#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g'
  # inline <macro name="x">value</macro> (material >= 1.7)
  local macros
  macros=$(grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$res" || true)
  if [ -n "$macros" ]; then
    local script=$staged/macros.sed
    : > "$script"
    while IFS= read -r m; do
      local name val
      name=$(sed -E 's#<macro name="([^"]+)">.*#\1#' <<<"$m")
      val=$(sed -E 's#<macro name="[^"]+">([^<]*)</macro>#\1#' <<<"$m" | sed -e 's/[&#\\]/\\&/g')
      printf 's#@macro/%s([<"])#%s\\1#g\n' "$name" "$val" >> "$script"
    done <<<"$macros"
    find "$res" -name '*.xml' -print0 | xargs -0 -r sed -i -E -f "$script"
    find "$res" -name '*.xml' -print0 | xargs -0 -r sed -i -E '/<macro name=/d'
  fi
  # forward id references in layouts and other non-values xml
  find "$res" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}

lib_res=()
packages=("${extra_app[@]}")
for kind in main test; do
  dest=$target/classes; [ $kind = test ] && dest=$target/test-classes
  for aar in "$target/aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ -d "$staged/$name" ] && continue
    mkdir -p "$staged/$name"
    unzip -q -o "$aar" -d "$staged/$name"
    [ -f "$staged/$name/classes.jar" ] && unzip -q -o "$staged/$name/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
    for j in "$staged/$name"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$dest" -x 'META-INF/*' 2>/dev/null || true; done
    if [ -s "$staged/$name/R.txt" ]; then
      pkg=$(grep -oE 'package="[^"]+"' "$staged/$name/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      packages+=("$pkg")
      if [ -d "$staged/$name/res" ]; then
        aapt1_compat "$staged/$name/res"
        lib_res+=(-S "$staged/$name/res")
      fi
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${lib_res[@]}" \
  -I "$framework" \
  -J "$target/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$target/resources.ap_"
echo "$stamp_now" > "$target/stage.stamp"
echo "android-stage: R for $app:$extra"
