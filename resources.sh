#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that Maven copied to target/aars (their classes
# into target/classes), patches the libraries' resources where Debian's aapt 10 can't read them,
# and compiles the app's and the libraries' resources into target/resources.ap_ with an R class
# for each library package that its bytecode reads. The app keeps its own R.java.
set -euo pipefail
t=target; out=$t/aar; gen=$t/generated-sources/aapt
rm -rf "$out" "$gen"; mkdir -p "$out" "$gen" $t/classes
res=(); libs=()
for aar in $t/aars/*.aar; do
  d=$out/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $t/classes
  done
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  libs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# aapt 10 (framework API 29) knows no -v30 and newer folders, no lStar, no macros, no <id> tag.
find $out -type d -path '*/res/*' -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -prune -exec rm -rf {} +
find $out -path '*/res/*' -name '*.xml' -exec perl -0pi -e '
  s/<id name=/<item type="id" name=/g;
  s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*" (name="android:)/<attr $1/g;
  s/<attr name="android:lStar"\s*\/>//g; s/\s+android:lStar="[^"]*"//g;
  s/<dimen name="([^"]*)">([^<]*%)<\/dimen>/<item type="dimen" name="$1">$2<\/item>/g;
  s/"\@id\//"\@+id\//g unless $ARGV =~ m{/values[^/]*/};
' {} +
macros=$(find $out -path '*/values/*.xml' -exec grep -ho '<macro name="[^"]*">[^<]*</macro>' {} + || true)
if [ -n "$macros" ]; then
  echo "$macros" | perl -ne 'print "s|\\\@macro/$1\\b|$2|g;\n" if /<macro name="([^"]*)">([^<]*)</' > $t/macros.pl
  find $out -path '*/res/*' -name '*.xml' -exec perl -pi -e 's/<macro name="[^"]*">[^<]*<\/macro>//g' {} +
  grep -rl '@macro/' $out --include='*.xml' | xargs -r perl -pi $t/macros.pl
fi
# Only the packages whose classes read their R class get one.
refs=$(find $t/classes -name '*.class' -not -path "$t/classes/com/ixrevex/*" -print0 |
  xargs -0 grep -aoh '[A-Za-z0-9_/]*/R\$' | sort -u)
pkgs=$(for p in "${libs[@]}"; do grep -qx "${p//.//}/R\\$" <<<"$refs" && echo "$p"; done | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" -J $gen -F $t/resources.ap_
rm $gen/com/ixrevex/app/R.java
# androidx.core reads the lStar index that was dropped above: it stands where lStar does.
find $gen -name R.java -exec perl -pi -e \
  's/^(\s*public static (?:final )?int )ColorStateListItem_lStar\s*=\s*(\d+);/$&\n$1ColorStateListItem_android_lStar=$2;/' {} +
