#!/usr/bin/env bash
# Unpacks each AAR (classes to the class path, res/ to aapt) and builds R and the resources APK with Debian's aapt.
# Usage: resources.sh AAR_DIR CLASSES_DIR GENERATED_DIR RESOURCES_APK MANIFEST APP_RES FRAMEWORK_RES
set -euo pipefail
aars=$1 classes=$2 generated=$3 apk=$4 manifest=$5 appres=$6 framework=$7
res=() pkgs=()
for f in "$aars"/*.aar; do
  d=${f%.aar}
  unzip -qo "$f" classes.jar 'res/*' AndroidManifest.xml -d "$d" || true
  unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$classes"
  if [ -d "$d/res" ]; then
    # Debian's framework-res is API 29 and does not know android:lStar (API 31); its aapt reads ids
    # declared as <item type="id">, not as the newer <id> tag.
    find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$generated"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages "$extra" \
  -M "$manifest" -I "$framework" -S "$appres" "${res[@]}" -J "$generated" -F "$apk"
