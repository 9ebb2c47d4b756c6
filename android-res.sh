#!/bin/sh
# Called by pom.xml at generate-sources: unpacks the AARs that maven-dependency-plugin copied
# (classes into target/classes or target/test-classes, resources kept apart), then links the app's
# resources with every library's through aapt into target/resources.ap_ and the libraries' R classes.
set -e
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
res="-S src/main/res"
pkgs=""
for a in $T/aars/*.aar $T/test-aars/*.aar; do
  d=$T/aar/$(basename $a .aar)
  unzip -qo $a -d $d
  case $a in $T/test-aars/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out
  if [ -d $d/res ] && [ $out = $T/classes ]; then
    # aapt v1 reads no <id name="x"/> in values; it takes the older <item type="id"> form.
    find $d/res -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' {} +
    res="$res -S $d/res"
    [ -s $d/R.txt ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -I $T/android-all-14.jar \
  -F $T/resources.ap_ -J $T/generated-sources/r --extra-packages ${pkgs#:}
# The app's own R is the committed src/main/java/com/dalrarel/app/R.java.
rm $T/generated-sources/r/com/dalrarel/app/R.java
