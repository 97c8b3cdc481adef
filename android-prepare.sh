#!/usr/bin/env bash
# The Android part of the build, run by Maven (exec-maven-plugin, phase generate-sources) after
# maven-dependency-plugin has copied the AARs to target/aar/{main,test}.
#   1. unpacks each AAR's classes.jar (+ libs/*.jar) into target/classes (main AARs) or
#      target/test-classes (test AARs): kotlinc, javac and surefire all read those;
#   2. Debian's aapt over the app's res + every AAR's res -> target/android/resources.ap_
#      (for Robolectric's binary resource mode) and R.java for every library package
#      (--extra-packages, same ids as the apk) -> target/generated-sources/r;
#      the assets (src/main/assets + Blockly's browser files from npm) go into the apk too;
#   3. writes com/android/tools/test_config.properties on the test class path;
#   4. links src/main/java, less the files that build-excludes.txt (and an untracked
#      build-excludes.local.txt, for a narrower build while working) name, into target/src-staged
#      (the pom's source directory): the parts of the first commit that don't compile stay out.
# Needs: apt-get install -y unzip aapt android-framework-res   (perl, sed, grep: Debian base)
# usage: android-prepare.sh <project basedir> <project build dir>
set -euo pipefail
base=$1
build=$2
manifest=$base/src/main/AndroidManifest.xml
framework=/usr/share/android-framework-res/framework-res.apk   # API 29: what aapt v10 links against
command -v unzip >/dev/null && command -v aapt >/dev/null && [ -f "$framework" ] ||
  { echo "android-prepare: needs 'apt-get install -y unzip aapt android-framework-res'" >&2; exit 1; }
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)

x=$build/aar/x        # exploded AARs
res=$build/aar/res    # their res dirs, filtered for aapt v10
gen=$build/generated-sources/r
out=$build/android
rm -rf "$x" "$res" "$gen" "$out"
mkdir -p "$x" "$res" "$gen" "$out"

# --- 1. classes -------------------------------------------------------------------------------
pkgs=() res_args=() test_manifests=()
for scope in main test; do
  dest=$build/classes
  [ $scope = test ] && dest=$build/test-classes
  mkdir -p "$dest/META-INF"
  for f in "$build/aar/$scope"/*.aar; do
    n=$(basename "$f" .aar)
    d=$x/$n
    unzip -q -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -q -o "$j" -d "$dest" -x 'META-INF/*.kotlin_module' 'META-INF/MANIFEST.MF' 2>&1 |
        { grep -v '^caution: excluded filename not matched' || true; } >&2
      # kotlinc finds top-level functions through META-INF/<module>.kotlin_module; two AARs of the
      # same module name would overwrite each other's in one folder, so each gets its AAR's name
      for m in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null); do
        unzip -p "$j" "$m" > "$dest/META-INF/$n-$(basename "$m")"
      done
    done
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$app_pkg" ] && pkgs+=("$p")
    [ $scope = test ] && test_manifests+=("$d/AndroidManifest.xml")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      cp -r "$d/res" "$res/$n"
      res_args+=(-S "$res/$n")
    fi
  done
done

# --- 2. resources -----------------------------------------------------------------------------
# aapt v1 knows no <id name="x"/> (aapt2 syntax; activity, savedstate, lifecycle use it)
grep -rlE '<id name=' "$res" | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
# android: attributes newer than the API 29 framework (androidx.core's android:lStar) can't be
# linked: drop the <attr>/<item>/xml attribute naming them
known=$(aapt dump resources "$framework" 2>/dev/null | grep -oE 'android:attr/[A-Za-z0-9_]+' | sed 's#android:attr/##' | sort -u)
used=$(grep -rhoE '(name="android:[A-Za-z0-9_]+"|android:[A-Za-z0-9_]+=)' "$res" |
  sed -E 's/name="android:([A-Za-z0-9_]+)"/\1/; s/android:([A-Za-z0-9_]+)=/\1/' | sort -u)
dropped=$(comm -23 <(echo "$used") <(echo "$known"))
for a in $dropped; do
  for f in $(grep -rlE "(name=\"android:$a\"|android:$a=)" "$res"); do
    echo "android-prepare: aapt v10 has no android:$a, dropped it from ${f#$res/}" >&2
    sed -i -E "/<attr name=\"android:$a\"[[:space:]]*\/>/d; /<item name=\"android:$a\">.*<\/item>/d; s/[[:space:]]android:$a=\"[^\"]*\"//g" "$f"
  done
done

# manifest for the tests, as AGP merges one for unit tests: the app's + the <activity> elements of
# test-scope AARs (ui-test-manifest's androidx.activity.ComponentActivity for createComposeRule())
ACTS=$(for m in "${test_manifests[@]}"; do
  perl -0777 -ne 'print "        $1\n" while /(<activity\b[^>]*?\/>|<activity\b.*?<\/activity>)/gs' "$m"
done | sed -E 's/[[:space:]]tools:[A-Za-z]+="[^"]*"//g') \
  perl -0777 -pe 's#(\s*)</application>#\n$ENV{ACTS}$1</application>#' "$manifest" > "$out/AndroidManifest.xml"

# assets: src/main/assets + the browser files of the pinned Blockly (npm registry, fetched once into
# target/) next to the automation page assets/blockly/index.html
blockly=13.3.0
assets=$build/assets
rm -rf "$assets"
mkdir -p "$assets"
cp -r "$base/src/main/assets/." "$assets/"
bk=$build/npm/blockly-$blockly
if [ ! -f "$bk/package/blockly_compressed.js" ]; then
  command -v npm >/dev/null || { echo "android-prepare: needs npm (the Blockly package)" >&2; exit 1; }
  mkdir -p "$bk"
  npm pack --silent --pack-destination "$bk" "blockly@$blockly" >/dev/null
  tar xzf "$bk/blockly-$blockly.tgz" -C "$bk"
fi
mkdir -p "$assets/blockly/msg"
cp "$bk/package/blockly_compressed.js" "$bk/package/blocks_compressed.js" "$assets/blockly/"
cp "$bk/package/msg/en.js" "$bk/package/msg/zh-hans.js" "$assets/blockly/msg/"
cp -r "$bk/package/media" "$assets/blockly/"

# com.talvifen.hub.ui.R (strings read by ui/screens/timeline) is made by aapt like a library's
pkgs+=("$app_pkg.ui")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$out/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$assets" \
  --extra-packages "$extra" -J "$gen" -F "$out/resources.ap_"

# the app's R is hand-written (its fixed ids are pinned by res/values/public.xml): drop aapt's
rm -f "$gen/${app_pkg//.//}/R.java"
# keep library bytecode linkable: a dropped styleable index Foo_android_X becomes an alias of the
# library's own Foo_X (androidx.core ColorStateListInflaterCompat reads ColorStateListItem_android_lStar)
for a in $dropped; do
  grep -rlE "public static int [A-Za-z0-9_]+_$a = " "$gen" | xargs -r perl -pi -e \
    's/^(\s*)public static int (\w+?)(?<!_android)_'"$a"' = (\d+);$/$&\n$1public static int $2_android_'"$a"' = $3;/'
done

# --- 3. Robolectric: binary resources from our apk ----------------------------------------------
mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$out/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$app_pkg
EOF
# --- 4. sources --------------------------------------------------------------------------------
staged=$build/src-staged
rm -rf "$staged"
mkdir -p "$staged"
(cd "$base/src/main/java" && find . -type f | sed 's#^\./##' | sort) |
  awk 'NR==FNR { sub(/#.*/, ""); if (NF) ex[++n] = $1; next }
       { for (i = 1; i <= n; i++) if (index($0, ex[i]) == 1) next; print }' \
      <(cat "$base/build-excludes.txt" "$base/build-excludes.local.txt" 2>/dev/null) - |
  while read -r f; do
    mkdir -p "$staged/$(dirname "$f")"
    ln -s "$base/src/main/java/$f" "$staged/$f"
  done

echo "android-prepare: $(find "$staged" -type l | wc -l) source files staged, $(ls "$build/aar/main" | wc -l) main + $(ls "$build/aar/test" | wc -l) test AARs unpacked, R.java for $(echo "$extra" | tr : '\n' | wc -l) library packages, $out/resources.ap_"
