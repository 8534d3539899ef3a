#!/bin/bash
# Unzips the AARs' classes into target/classes; Debian's aapt links their res/ with the app's: target/r (R.java), target/app.ap_.
set -euo pipefail
shopt -s nullglob
mkdir -p target/classes target/r
S=() P=()
for f in target/aars/*.aar; do
  d=${f%.aar}
  rm -rf $d && unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do unzip -qo $j -d target/classes; done
  [ -d $d/res ] || continue
  # aapt v1 reads ids only as <item type="id" name="x"/>
  for v in $d/res/values*/*.xml; do sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' $v; done
  S+=(-S $d/res)
  P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml -S ../src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${P[*]}")" -J target/r -F target/app.ap_
