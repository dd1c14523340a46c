#!/usr/bin/env bash
# Copies the sources (../src/main/java, ../stubs) less the excluded files ($1, paths under a source root) to
# target/src; unpacks the AARs that the libs module copied and makes R with aapt; writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/src target/aar target/ares target/gen; mkdir -p target/src target/aar target/gen target/classes
for root in ../src/main/java ../stubs; do [ -d "$root" ] && cp -r "$root"/. target/src/; done
for f in ${1:-}; do rm -f "target/src/$f"; done
RES=(); PK="com.callaza.horizon"
for f in ../libs/target/aars/*.aar; do
  n=$(basename "$f" .aar); d=target/aar/$n; mkdir -p "$d"; unzip -q -o -d "$d" "$f"
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    mkdir -p target/ares/$n; cp -r "$d/res" target/ares/$n/
    find target/ares/$n/res -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    RES+=(-S target/ares/$n/res); PK="$PK:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
  fi
done
ASSETS=(); [ -d ../src/main/assets ] && ASSETS=(-A ../src/main/assets)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${RES[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/gen --extra-packages "$PK" -F target/resources.ap_
mkdir -p target/classes/com/android/tools
cat > target/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.callaza.horizon.pro
P
