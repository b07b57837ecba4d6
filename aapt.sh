#!/bin/bash
# Run by Maven (generate-sources) with the build directory as $1 (default target/).
# Input: target/aar/*.aar (maven-dependency-plugin:copy-dependencies).
# Output: AAR classes in target/classes, target/resources.ap_ (app + library resources, Debian aapt v1),
#         R.java for the app and every library package in target/generated-sources/r,
#         target/test-classes/com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-$PWD/target}; X=$T/aar-x G=$T/generated-sources/r
rm -rf "$X" "$G"; mkdir -p "$X" "$G" "$T/classes" "$T/test-classes/com/android/tools"
S=(); P=()
for aar in "$T"/aar/*.aar; do
  d=$X/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && S+=(-S "$d/res")
done
# Make aapt2-era library resources acceptable to aapt v1 + API 29 framework-res:
find "$X"/*/res -maxdepth 1 -type d -regextype egrep -regex '.*-v[3-9][0-9]' -exec rm -rf {} +   # API 30+ qualifiers
grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$X"/*/res > "$T/macros.txt" || true
find "$X"/*/res -name '*.xml' -exec perl -pi -e '
  BEGIN { open M, "<", "'"$T"'/macros.txt"; while (<M>) { $m{$1} = $2 if /name="([^"]+)">([^<]*)</ } }
  s/\@macro\/(\w+)/$m{$1}/g;                                              # inline <macro>
  s/^\s*<macro .*<\/macro>\s*$//;
  s/<id name=("[^"]+")\s*\/>/<item type="id" name=$1\/>/g;                  # <id name=x/> shorthand
  s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;          # re-declared android: attrs
  s/<dimen name="([^"]+)">([-0-9.]+%p?)<\/dimen>/<item name="$1" type="dimen">$2<\/item>/g;  # fraction dimens
  s/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g;         # API 31 attr
  s/"\@id\//"\@+id\//g if $ARGV =~ m{/layout[^/]*/};                      # forward @id refs in layouts
' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" -J "$G"
# Library R classes extend the app's R classes: library bytecode (getstatic androidx/x/R$attr.foo)
# resolves the inherited static field, so every library sees the merged ids.
APP=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml)
R=$G/${APP//.//}/R.java
sed -i 's/public static final class/public static class/' "$R"
TYPES=$(sed -n 's/^ *public static class \([a-z]*\) {.*/\1/p' "$R")
for p in $(printf '%s\n' "${P[@]}" | sort -u | grep -vx "$APP"); do
  mkdir -p "$G/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    for t in $TYPES; do echo "  public static final class $t extends $APP.R.$t {}"; done; echo "}"; } > "$G/${p//.//}/R.java"
done
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP
EOF
