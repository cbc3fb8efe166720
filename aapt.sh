#!/bin/bash
# Android resources for the Maven build. Run by exec-maven-plugin (generate-sources) right after
# dependency:build-classpath has listed every AAR in $1/aars.txt  ($1 = ${project.build.directory}).
# Needs Debian's aapt + android-framework-res (API 29), unzip and perl.
#  - unpacks each AAR to $1/aapt/aar/<name>/, and its classes.jar (+ libs/*.jar) into $1/classes
#  - compiles src/main/res + every AAR's res/ with aapt into $1/aapt/resources.apk
#  - writes R.java for the app and for each AAR package into $1/aapt/r (added as a source root)
#  - writes Robolectric's com/android/tools/test_config.properties into $1/test-classes
set -euo pipefail
target=$(cd "$1" && pwd)
out=$target/aapt
framework=/usr/share/android-framework-res/framework-res.apk
manifest=$PWD/src/main/AndroidManifest.xml
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }

rm -rf "$out"
mkdir -p "$out/r" "$out/aar" "$target/classes"
res=()                  # leftmost -S wins: the app first, then the AARs in Maven's order
if [ -d src/main/res ]; then res+=(-S src/main/res); fi
if [ -d stubs/res ]; then res+=(-S stubs/res); fi   # resources of the stand-ins in stubs/
if [ -d src/main/assets ]; then res+=(-A src/main/assets); fi
libs=()                 # AARs whose classes use an R class (non-empty R.txt)
IFS=: read -r -a aars < "$target/aars.txt" || true   # the file has no final newline
for aar in "${aars[@]}"; do
  d=$out/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
  done
  # the old support library (GraphView's) repeats androidx.core's attrs in other formats: its R takes androidx's
  case "$aar" in */com/android/support/*) ;; *) if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi ;; esac
  if [ -s "$d/R.txt" ]; then libs+=("$d"); fi
done

# AARs are built for aapt2 and a newer framework; make their res/ acceptable to aapt (v1) + API 29:
# drop resources qualified for API 30+ (they would only apply on API 30+), then rewrite
#   <id name="x"/>                        -> <item type="id" name="x"/>
#   <attr format="f" name="android:x"/>   -> <attr name="android:x"/>   (no re-typing framework attrs)
#   <attr name="android:lStar"/>          -> local attr android_lStar    (API 31 attr in androidx.core >= 1.7;
#                                            keeps the R field ColorStateListItem_android_lStar)
#   <dimen name="x">30%</dimen>           -> <item type="dimen" format="fraction" ...>
#   <macro name="x">v</macro>, @macro/x   -> v inlined, definition dropped  (material >= 1.7)
#   "@id/x" before its "@+id/x" (layouts) -> "@+id/x"
find "$out/aar" -mindepth 3 -maxdepth 3 -type d -path '*/res/*' \
  -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])$' -exec rm -rf {} +
find "$out/aar" -path '*/res/*' -name '*.xml' | perl -e '
  chomp(my @files = <STDIN>);
  my %macro;
  sub slurp { open my $h, "<", $_[0] or die "$_[0]: $!"; local $/; <$h> }
  for (@files) { my $s = slurp($_); $macro{$1} = $2 while $s =~ m{<macro name="([^"]+)">([^<]*)</macro>}g }
  for my $f (@files) {
    my $s = slurp($f); my $orig = $s;
    if ($f =~ m{/res/values[^/]*/[^/]+$}) {
      $s =~ s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
      $s =~ s{<attr (?:format="[^"]*" )?name="(android:[^"]+)"(?: format="[^"]*")?}{<attr name="$1"}g;
      $s =~ s{<attr name="android:lStar"\s*/>}{<attr name="android_lStar" format="float"/>}g;
      $s =~ s{<dimen name="([^"]+)">(-?[0-9.]+%p?)</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
      $s =~ s{\s*<macro name="[^"]+">[^<]*</macro>}{}g;
    } else {
      $s =~ s{"\@id/}{"\@+id/}g;
    }
    $s =~ s{\@macro/([A-Za-z0-9_.]+)}{$macro{$1} // die "$f: unknown macro $1\n"}ge;
    if ($s ne $orig) { open my $w, ">", $f or die "$f: $!"; print $w $s }
  }'

# the material-about-library stand-in's code and the app read its ids through its own R
aapt package -f -m --auto-add-overlay --extra-packages com.danielstone.materialaboutlibrary -M "$manifest" -I "$framework" "${res[@]}" \
  -J "$out/r" --output-text-symbols "$out" -F "$out/resources.apk"

# Each AAR's classes use its own <package>.R: give it the symbols its R.txt lists, with aapt's IDs.
for d in "${libs[@]}"; do
  pkg=$(package_of "$d/AndroidManifest.xml")
  mkdir -p "$out/r/${pkg//.//}"
  awk -v pkg="$pkg" '
    NR == FNR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); id[$2 " " $3] = v; next }
    ($2 " " $3) in id { f[$2] = f[$2] "    public static final " $1 " " $3 " = " id[$2 " " $3] ";\n" }
    END {
      printf "package %s;\n\npublic final class R {\n", pkg
      for (t in f) printf "  public static final class %s {\n%s  }\n", t, f[t]
      print "}"
    }' "$out/R.txt" "$d/R.txt" > "$out/r/${pkg//.//}/R.java"
done

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$out/resources.apk
android_custom_package=$(package_of "$manifest")
PROPS
