#!/usr/bin/env bash
# AAR'ları açar: sınıfları target/classes'a, kaynakları aapt'ye; R sınıfları target/gen'e, kaynak paketi target/resources.ap_'ye.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-x $t/gen && mkdir -p $t/aar-x $t/gen $t/classes
res=() pkgs=()
for a in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $t/classes
    done
    if [ -d "$d/res" ]; then
        # aapt2'nin kısa <id name="x"/> biçimini aapt anlamaz.
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"/<item type="id" name="\1"/g' {} +
        res+=(-S "$d/res")
    fi
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J $t/gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
# Bu iki R depoda duruyor.
rm -f $t/gen/tv/renritor/app/R.java $t/gen/androidx/recyclerview/R.java
