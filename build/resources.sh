#!/usr/bin/env bash
# Maven's generate-sources step: puts the AndroidX AARs' classes on the class path, builds the
# resource table with Debian's aapt2 (keeping the ids of the committed R.java files), writes the
# libraries' R classes and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
A=$T/aapt
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$A" "$T/generated-sources/r"
mkdir -p "$A/res" "$A/flat" "$A/gen" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

# Classes of each AAR (test-only ones onto the test class path), with their META-INF.
unpack() { # aar, destination
    local d; d=$(mktemp -d)
    unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi; done
    rm -rf "$d"
}
for aar in $T/aar/main/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/aar/test/*.aar; do [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes; done

# Each library's resources, compiled; framework-res is API 29, so android:lStar is taken out.
packages=()
for aar in $T/aar/main/*.aar; do
    name=$(basename "$aar" .aar)
    mkdir -p "$A/res/$name"
    unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$A/res/$name" 2>/dev/null || true
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$A/res/$name/AndroidManifest.xml" | head -1)")
    [ -d "$A/res/$name/res" ] || continue
    { grep -rl 'android:lStar' "$A/res/$name/res" || true; } | xargs -r sed -i '/<attr name="android:lStar"/d'
    aapt2 compile --dir "$A/res/$name/res" -o "$A/flat/$name.zip"
done
aapt2 compile --dir src/main/res -o "$A/flat/app.zip"

# The ids an R.java file names, as "kind name id" (styleables are not resources).
r_ids() {
    python3 - "$1" <<'PY'
import re, sys
kind = None
for line in open(sys.argv[1]):
    m = re.match(r"\s*public static (?:final )?class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.match(r"\s*public static (?:final )?int (\w+) ?= ?(0x7f[0-9a-f]{6});", line)
    if m and kind != "styleable":
        print(kind, m.group(1), m.group(2))
PY
}
COMMITTED="src/main/java/site/syvitro/app/R.java src/main/java/androidx/recyclerview/R.java"

# Stable ids from the committed R.java files (a style's dots are underscores there).
for r in $COMMITTED; do r_ids "$r"; done |
    awk '{ if ($1 == "style") gsub("_", ".", $2); print "site.syvitro.app:" $1 "/" $2 " = " $3 }' > "$A/stable-ids.txt"

libs=()
for z in "$A"/flat/*.zip; do [ "$(basename "$z")" = app.zip ] || libs+=(-R "$z"); done
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^androidx.recyclerview$' | sort -u | paste -sd:)
aapt2 link -o "$A/resources.ap_" --manifest src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    --auto-add-overlay "${libs[@]}" -R "$A/flat/app.zip" -A src/main/assets \
    --stable-ids "$A/stable-ids.txt" --java "$A/gen" --extra-packages "$extra"

# Every committed id that is packaged keeps its value (R.java also names resources no job uses).
r_ids "$A/gen/site/syvitro/app/R.java" > "$A/made-ids.txt"
for r in $COMMITTED; do r_ids "$r"; done | awk 'NR == FNR { made[$1 " " $2] = $3; next }
    ($1 " " $2) in made && made[$1 " " $2] != $3 { print "resource id moved: " $0 " != " made[$1 " " $2]; bad = 1 }
    END { exit bad }' "$A/made-ids.txt" -

# The libraries' R classes (never a second app or recyclerview R), with android:lStar put back.
(cd "$A/gen" && find . -name R.java ! -path './site/syvitro/app/*' ! -path './androidx/recyclerview/*' \
    -exec cp --parents {} "../../generated-sources/r/" \;)
python3 - <<'PY'
import re
p = "target/generated-sources/r/androidx/core/R.java"
s = open(p).read()
m = re.search(r"public static (?:final )?int\[\] ColorStateListItem=\{\s*([^}]*)\}", s)
vals = [v.strip() for v in m.group(1).split(",") if v.strip()]
vals.insert(2, "0x01010647")
s = s[:m.start(1)] + ", ".join(vals) + s[m.end(1):]
for name in ("alpha", "lStar"):
    s = re.sub(r"(ColorStateListItem_%s=)(\d+)" % name, lambda x: x.group(1) + str(int(x.group(2)) + 1), s)
s = re.sub(r"(public static (?:final )?int ColorStateListItem_alpha=\d+;)",
           r"\1\n    public static final int ColorStateListItem_android_lStar=2;", s)
open(p, "w").write(s)
PY

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$A/resources.ap_
android_custom_package=site.syvitro.app
EOF
