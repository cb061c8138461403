#!/usr/bin/env bash
# Called by exec-maven-plugin (phase initialize) after maven-dependency-plugin copied the AARs.
# 1. ensure aapt + framework-res  2. unpack AAR manifests + res
# 3. filter AAR res for attrs the API-29 framework-res lacks  4. run aapt -> R.java + resource apk
# 5. write Robolectric's com/android/tools/test_config.properties
set -euo pipefail
BASE=$(cd "${1:-$(dirname "$0")/../app}" && pwd)   # the app module
T="$BASE/target"
SRC=$(cd "${2:-$BASE/src/main}" && pwd)       # the manifest and res
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  echo "[android-prep] installing aapt android-framework-res"
  SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get update -qq && DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq aapt android-framework-res >/dev/null
fi
STAMP="$T/android-prep.stamp"
if [ -f "$STAMP" ] && [ -z "$(find "$SRC/res" "$SRC/AndroidManifest.xml" "$BASE/pom.xml" -newer "$STAMP" 2>/dev/null | head -1)" ] \
   && [ -z "$(find "$T/aars/all" -newer "$STAMP" | head -1)" ] && [ -f "$T/resources.ap_" ]; then
  echo "[android-prep] up to date"; exit 0
fi
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/test-classes" "$T/generated-sources/r"
declare -a RES PKGS
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  x="$T/aar-x/$name"; mkdir -p "$x"
  unzip -q -o "$aar" 'AndroidManifest.xml' 'res/*' -d "$x" 2>/dev/null || true
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then RES+=(-S "$x/res"); PKGS+=("$pkg"); fi
done
# attrs known to the framework-res aapt links against
aapt dump resources "$FW" | sed -n 's/.*android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$T/aar-x/fw-attrs.txt"
python3 - "$T/aar-x" <<'PY'
import os, re, sys
root = sys.argv[1]
known = set(open(os.path.join(root, 'fw-attrs.txt')).read().split())
unk = lambda n: n not in known
n = 0
for d, _, fs in os.walk(root):
    if '/res/' not in d + '/': continue
    for f in fs:
        if not f.endswith('.xml'): continue
        p = os.path.join(d, f); s = open(p, encoding='utf-8').read(); o = s
        # <item name="android:lStar">..</item>, <attr name="android:lStar"/>, android:lStar="..."
        s = re.sub(r'<item\s+name="android:(\w+)"[^>]*?(/>|>.*?</item>)', lambda m: '' if unk(m.group(1)) else m.group(0), s, flags=re.S)
        s = re.sub(r'<attr\s+name="android:(\w+)"[^>]*?(/>|>.*?</attr>)', lambda m: '' if unk(m.group(1)) else m.group(0), s, flags=re.S)
        s = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: '' if unk(m.group(1)) and m.group(1) not in ('id',) else m.group(0), s)
        # aapt2-only syntax -> aapt v1 syntax
        s = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
        s = re.sub(r'<macro\b.*?</macro>', '', s, flags=re.S)
        if s != o:
            open(p, 'w', encoding='utf-8').write(s); n += 1
print('[android-prep] filtered unknown android: attrs in', n, 'files')
PY
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$SRC/AndroidManifest.xml" \
  -S "$SRC/res" "${RES[@]}" \
  -I "$FW" \
  -J "$T/generated-sources/r" \
  --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"
set +x
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$SRC/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.midatec.app
PROPS
touch "$STAMP"
echo "[android-prep] done: $(ls "$T/aars/all" | wc -l) AARs, ${#PKGS[@]} with res"
