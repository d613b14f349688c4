#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (see pom.xml). Does, in this order:
#  1. unzips every AAR that Maven resolved (lists written by dependency:build-classpath in initialize)
#     into target/aar/<group-tail>_<artifact>_<version>/
#  2. extracts each AAR's classes.jar (+ libs/*.jar) into target/classes (compile/runtime AARs)
#     or target/test-classes (test-only AARs, e.g. androidx.test:monitor), so they are on javac's,
#     kotlinc's and surefire's class path without Maven knowing about them
#  3. patches AAR resources that aapt v1 cannot compile against the API-29 framework-res.apk
#  4. runs aapt: R.java for the app and every AAR package that has resources, and the resource APK (.ap_)
set -euo pipefail
B=$1            # ${project.build.directory}
BASE=$2         # ${project.basedir}
AAPT=$3         # /usr/bin/aapt
FW=$4           # framework-res.apk (API 29, Debian android-framework-res)
MANIFEST=$5     # src/main/AndroidManifest.xml
APPRES=$6       # src/main/res
command -v unzip >/dev/null || { echo "android-res.sh: 'unzip' is required (apt-get install unzip)" >&2; exit 1; }
[ -x "$AAPT" ] || { echo "android-res.sh: $AAPT missing (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FW" ] || { echo "android-res.sh: $FW missing (apt-get install android-framework-res)" >&2; exit 1; }

runtime_list=$(cat "$B/aars-runtime.txt" 2>/dev/null || true)
all_list=$(cat "$B/aars-test.txt")
mkdir -p "$B/aar" "$B/classes" "$B/test-classes"

res_args=()
pkgs=()      # packages of AARs that have resources
rtxt=()      # package=path/R.txt
nortxt=()    # packages of AARs with resources but no R.txt
# R_MODE=rtxt (default): library R classes hold only the symbols of each AAR's R.txt (small);
# R_MODE=extra-packages: aapt --extra-packages writes the full R into every library package (large)
R_MODE=${R_MODE:-rtxt}
IFS=':' read -r -a all <<< "$all_list"
for aar in "${all[@]}"; do
  [ -n "$aar" ] || continue
  v=$(dirname "$aar"); a=$(dirname "$v"); g=$(dirname "$a")
  name="$(basename "$g")_$(basename "$a")_$(basename "$v")"
  d="$B/aar/$name"
  case ":$runtime_list:" in *":$aar:"*) dest="$B/classes" ;; *) dest="$B/test-classes" ;; esac
  stamp="$dest/.aar-stamps/$name"      # redone if the AAR changes or target/classes was wiped
  if [ ! -f "$stamp" ] || [ "$aar" -nt "$stamp" ]; then
    rm -rf "$d"; mkdir -p "$d" "$dest/.aar-stamps"
    unzip -q -o "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$dest"; fi
    for l in "$d"/libs/*.jar; do if [ -f "$l" ]; then unzip -q -o "$l" -d "$dest"; fi; done
    # --- patches so that aapt v1 with the API-29 framework-res.apk accepts AAR resources ---
    if [ -d "$d/res" ]; then
      # a) <id name="x"/> (aapt2 shorthand, activity/lifecycle/savedstate) -> <item type="id" name="x"/>
      # b) format="..." on an android: attr inside declare-styleable (constraintlayout Transform):
      #    aapt1 takes it as a redefinition ("Attribute android:translationX has already been defined")
      # c) android:lStar (API 31, androidx.core ColorStateListItem) -> app attr android_lStar, so the
      #    generated field R.styleable.ColorStateListItem_android_lStar still exists for core's code
      # g) <dimen name="x">30%</dimen> (material m3_fab_corner_size): aapt1 "Fraction types not allowed"
      #    -> <item name="x" type="dimen" format="fraction">30%</item>
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:\([^"]*\)"#<attr name="android:\1"#g' \
        -e 's#<attr name="android:\([^"]*\)" format="[^"]*"#<attr name="android:\1"#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
        -e 's#<dimen name="\([^"]*\)">\([-0-9.]*%p\{0,1\}\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
      # e) resource folders for API > 29 (e.g. material's color-v31 with android:lStar and
      #    @android:color/system_*) cannot compile against API-29 framework-res: drop them
      find "$d/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended \
        -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
      # f) layouts that use @id/x before the @+id/x that defines it (material): aapt1 wants @+id
      find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
      # d) <macro> (aapt2 only, material 1.11): inline every @macro/name and drop the definitions
      macros=$(grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$d/res" || true)
      if [ -n "$macros" ]; then
        printf '%s\n' "$macros" | sed -E 's%<macro name="([^"]+)">([^<]*)</macro>%s|@macro/\1(["<])|\2\\1|g%' > "$d/macros.sed"
        grep -rl '@macro/' "$d/res" | xargs sed -i -E -f "$d/macros.sed"
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i '/<macro name=/d' {} +
      fi
    fi
    touch "$stamp"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    pkgs+=("$p")
    if [ -f "$d/R.txt" ]; then rtxt+=("$p=$d/R.txt"); else nortxt+=("$p"); fi
  fi
done

# the app's assets: src/main/assets plus the outside page scripts from webjars (unpacked by
# dependency:unpack in initialize), packed by aapt into the resource APK
ASSETS_SRC="$BASE/src/main/assets"
JQUERY="$B/webjars/META-INF/resources/webjars/jquery/3.4.1/jquery.min.js"
[ -f "$JQUERY" ] || { echo "android-res.sh: $JQUERY missing (dependency:unpack of org.webjars:jquery)" >&2; exit 1; }
# skip aapt when nothing changed, so that javac's incremental check sees the same R.java files
if [ -f "$B/resources.ap_" ] && [ -d "$B/generated-sources/r" ] && \
   [ -z "$(find "$APPRES" "$MANIFEST" "$B/aars-test.txt" "$0" "$ASSETS_SRC" "$JQUERY" -newer "$B/resources.ap_" -print -quit)" ]; then
  echo "android-res.sh: resources up to date"
  exit 0
fi
rm -rf "$B/generated-sources/r"; mkdir -p "$B/generated-sources/r"
rm -rf "$B/assets"; mkdir -p "$B/assets"
cp -R "$ASSETS_SRC"/. "$B/assets/"
cp "$JQUERY" "$B/assets/jquery-3.4.1.min.js"
cp "$JQUERY" "$B/assets/epub3jquery.jss"      # the jQuery of the fixed-layout EPUB 3 pages
# the glasses SDK's R classes come from the app's resource table
if [ "$R_MODE" = extra-packages ]; then extra_pkgs=("${pkgs[@]}"); else extra_pkgs=("${nortxt[@]}"); fi
extra_pkgs+=(com.htc.viveglass.sdk.simulator com.htc.viveglasses.sdk)
extra_args=()
if [ ${#extra_pkgs[@]} -gt 0 ]; then extra_args=(--extra-packages "$(IFS=:; echo "${extra_pkgs[*]}")"); fi
mkdir -p "$B/r-txt"
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FW" -A "$B/assets" \
  -S "$APPRES" "${res_args[@]}" \
  --custom-package com.cyvoria.eReader \
  "${extra_args[@]}" \
  --output-text-symbols "$B/r-txt" \
  -J "$B/generated-sources/r" \
  -F "$B/resources.ap_"
{ set +x; } 2>/dev/null
if [ "$R_MODE" != extra-packages ]; then
  rm -f "$B"/r-txt/lib-*.txt
  for e in "${rtxt[@]}"; do
    p=${e%%=*}; f=${e#*=}
    cat "$f" >> "$B/r-txt/lib-$p.txt"     # AARs sharing a package: symbols are merged
  done
  for e in "${rtxt[@]}"; do
    p=${e%%=*}; out="$B/generated-sources/r/${p//.//}/R.java"
    [ -f "$out" ] && continue
    [ -s "$B/r-txt/lib-$p.txt" ] || continue          # empty R.txt: the AAR's code uses no R
    mkdir -p "$(dirname "$out")"
    awk -v pkg="$p" -f "$BASE/scripts/lib-r.awk" "$B/r-txt/R.txt" "$B/r-txt/lib-$p.txt" > "$out"
  done
  rm -f "$B"/r-txt/lib-*.txt
fi
# R is compiled here, not as a source root: the first commit's R files, which stay out of the build,
# stand at the same paths under src/main/java, and the compiler's excludes match paths in every root
find "$B/generated-sources/r" -name '*.java' > "$B/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$B/classes" @"$B/r-sources.txt"
# the app's classes hold R's values inlined: new ids mean a full compile
rm -rf "$B/maven-status/maven-compiler-plugin/compile"
