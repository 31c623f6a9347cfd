#!/usr/bin/env bash
# Unpacks the AARs and links the resources with aapt v1 (run by Maven in generate-sources).
set -euo pipefail
x=target/aar/x r=target/generated-sources/r
rm -rf $x $r && mkdir -p $x/test $r target/classes target/test-classes
res=() pk=()
for a in target/aar/main/*.aar; do
  d=$x/$(basename $a .aar)
  unzip -qo $a -d $d && unzip -qo $d/classes.jar -d target/classes
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
    res+=(-S $d/res) && pk+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
  fi
done
for a in target/aar/test/*.aar; do
  unzip -qo $a classes.jar -d $x/test && unzip -qo $x/test/classes.jar -d target/test-classes
done
find $x -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
  -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' {} +
aapt package -f --auto-add-overlay -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -J $r \
  --extra-packages "$(IFS=:; echo "${pk[*]}")"
rm $r/com/sytetro/trac/R.java
