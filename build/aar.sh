#!/bin/bash
# Unpacks the AARs listed by dependency:list (target/aars.txt) into target/classes (test scope:
# target/test-classes) and links all resources with Debian's aapt2 into target/android/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target A=target/android GEN=target/generated-sources/r
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/classes $T/test-classes $A $GEN
mkdir -p $T/classes $T/test-classes $A/aar $A/flat $GEN src/main/assets
res=() pkgs=()
while read -r name scope file; do
  d=$A/aar/$name
  unzip -qo "$file" -d $d
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for j in $d/classes.jar $d/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $out
  done
  if [ "$scope" != test ] && [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
    aapt2 compile --dir $d/res -o $A/flat/$name.zip
    res+=(-R $A/flat/$name.zip)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)")
  fi
done < <(sed -nE 's/^ *([^:]+):([^:]+):aar:([^:]+):([a-z]+):([^ ]+).*/\1.\2 \4 \5/p' $T/aars.txt)

# framework-res.apk (API 29) lacks android:attr/lStar (API 31): a tiny "android" package adds it.
L=$A/lstar; mkdir -p $L/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $L/AndroidManifest.xml
cat > $L/res/values/values.xml <<'X'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
X
aapt2 compile --dir $L/res -o $L/res.zip
aapt2 link --manifest $L/AndroidManifest.xml $L/res.zip -o $A/lstar.apk

aapt2 compile --dir src/main/res -o $A/flat/app.zip
aapt2 link -I $FW -I $A/lstar.apk --manifest src/main/AndroidManifest.xml -A src/main/assets \
  "${res[@]}" -R $A/flat/app.zip --auto-add-overlay --java $GEN \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -o $A/resources.ap_
