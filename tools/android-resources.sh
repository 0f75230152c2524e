#!/usr/bin/env bash
# Android resource + AAR step of the Maven build (exec-maven-plugin, phase generate-sources):
#   android-resources.sh <basedir> <target> <framework-res.apk>
# Needs only bash, unzip, python3 and Debian's aapt (apt-get install aapt android-framework-res).
#
# Input: target/aars/{main,test}/<groupId>.<artifactId>.aar, copied there by maven-dependency-plugin
# (prependGroupId: androidx.core:core and androidx.test:core would both be core.aar otherwise).
#  0. explodes each AAR into target/aars/<kind>/<name>/ (classes.jar, libs/, res/, R.txt, manifest)
#  1. patches the AAR res for aapt 1 (API 29 framework-res): drops android:lStar, rewrites <id name=/>
#  2. aapt package: src/main/res + every AAR's res -> target/app-res.apk (binary resources for
#     Robolectric); R.java of every library package (--extra-packages) -> target/generated-sources/aapt
#  3. checks the hand-written src/main/java/<pkg>/R.java against aapt's ids (public.xml pins them),
#     then deletes aapt's own app R.java (the hand-written one is the one compiled)
#  4. unzips AAR classes.jar + libs/*.jar into target/classes (main) / target/test-classes (test);
#     this is the ONLY place AAR classes reach the class path
#  5. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
export LC_ALL=C   # glob + sort order = aapt -S order = overlay precedence and ids of unpinned resources
BASE=$1; T=$2; FW=$3
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
[ -n "$APP_PKG" ] || { echo "android-resources: no package= in $MANIFEST" >&2; exit 1; }
command -v aapt >/dev/null || { echo "android-resources: aapt missing (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FW" ] || { echo "android-resources: $FW missing (apt-get install android-framework-res)" >&2; exit 1; }
GEN=$T/generated-sources/aapt
rm -rf "$GEN"; mkdir -p "$GEN" "$T/classes" "$T/test-classes/com/android/tools" "$T/merged"

# --- 0. explode the AARs
for kind in main test; do
  for a in "$T"/aars/$kind/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}
    if [ ! -f "$d/.stamp" ] || [ "$a" -nt "$d/.stamp" ]; then
      rm -rf "$d"; mkdir -p "$d"
      # unzip exits 11 when one of the patterns has no match (e.g. no libs/)
      unzip -qo "$a" 'classes.jar' 'libs/*' 'R.txt' 'AndroidManifest.xml' 'res/*' -d "$d" 2>/dev/null || [ $? -eq 11 ]
      touch "$d/.stamp"
    fi
  done
done

# --- 1. patch AAR res for aapt 1 (Android 10 framework):
#  a) android:lStar (API 31) is unknown to framework-res.apk -> drop the attr and the items using it
#  b) aapt 1 does not know the <id name=".."/> tag (aapt2 does) -> <item type="id" name=".."/>
for f in $(grep -rlE 'android:lStar|<id ' "$T"/aars/*/*/res 2>/dev/null || true); do
  sed -i -E -e '/<attr name="android:lStar"\s*\/>/d' -e '/<item name="android:lStar">/d' \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)"\s*>\s*</id>#<item type="id" name="\1"/>#g' "$f"
done

# --- 2. aapt
RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for d in "$T"/aars/main/*/ "$T"/aars/test/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && PKGS+=("$p")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
# aapt's framework-res (API 29) lacks android:localeConfig (API 33): aapt reads a copy without it
mkdir -p "$T/aapt"; sed 's/ *android:localeConfig="[^"]*"//' "$MANIFEST" > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/aapt/AndroidManifest.xml" -I "$FW" \
  "${RES_ARGS[@]}" \
  -F "$T/app-res.apk" -J "$GEN" --extra-packages "$EXTRA"

# --- 3. hand-written R must match aapt's ids (res/values/public.xml pins them)
APP_R_DIR=$GEN/$(echo "$APP_PKG" | tr . /)
python3 - "$BASE/src/main/java/$(echo "$APP_PKG" | tr . /)/R.java" "$APP_R_DIR/R.java" <<'PY'
import re,sys
def parse(f):
    out={};typ=None
    for line in open(f):
        m=re.search(r'class (\w+)\s*\{',line)
        if m: typ=m.group(1); continue
        m=re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);',line)
        if m: out[(typ,m.group(1))]=int(m.group(2),0)
    return out
hand,gen=parse(sys.argv[1]),parse(sys.argv[2])
bad=[(k,v,gen.get(k)) for k,v in hand.items() if k[0]!='R' and gen.get(k)!=v]
for k,v,g in bad: print(f"R mismatch {k[0]}.{k[1]}: hand-written 0x{v:08x} aapt {g if g is None else hex(g)}",file=sys.stderr)
print(f"android-resources: {len(hand)-len(bad)}/{len(hand)} hand-written R ids match aapt",file=sys.stderr)
sys.exit(1 if bad else 0)
PY
rm -f "$APP_R_DIR/R.java"

# --- 4. AAR classes onto the class path (a stamp per jar skips the unzip on incremental builds)
unpack() { # <jar> <dest>
  local stamp="$2/META-INF/aar-stamps/$(echo "$1" | md5sum | cut -c1-16)"
  [ -f "$stamp" ] && [ "$stamp" -nt "$1" ] && return 0
  # exit 11 = an -x pattern matched nothing ("caution: excluded filename not matched", filtered out)
  unzip -qo "$1" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' \
    'META-INF/versions/*' 'module-info.class' 2> >(grep -v 'excluded filename not matched' >&2) || [ $? -eq 11 ]
  mkdir -p "${stamp%/*}"; touch "$stamp"
}
for j in "$T"/aars/main/*/classes.jar "$T"/aars/main/*/libs/*.jar; do [ -f "$j" ] && unpack "$j" "$T/classes"; done
for j in "$T"/aars/test/*/classes.jar "$T"/aars/test/*/libs/*.jar; do [ -f "$j" ] && unpack "$j" "$T/test-classes"; done

# --- 5. Robolectric "build system API" config (what AGP writes for unit tests)
cp "$MANIFEST" "$T/merged/AndroidManifest.xml"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/merged/AndroidManifest.xml
android_resource_apk=$T/app-res.apk
android_custom_package=$APP_PKG
PROPS
echo "android-resources: ${#RES_ARGS[@]} res args, ${#PKGS[@]} library R packages"
