# Unpacks the aars (Maven leaves them off the classpath), adds dsbridge.js from npm, makes R and the apk with aapt.
set -e
cd target
rm -rf aar gen assets && mkdir -p aar gen classes test-classes/com/android/tools && cp -r ../src/main/assets assets
[ -f dsbridge-3.1.4.tgz ] || npm pack -q dsbridge@3.1.4
tar xzf dsbridge-3.1.4.tgz -O package/dist/dsbridge.js > assets/dsbridge.js
res= pkgs=
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  case "$d" in aar/androidx.*) unzip -qo "$d/classes.jar" -d test-classes; continue ;; esac
  unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] && res="$res -S $d/res"
  pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res $res -A assets -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=cn.welvono.adcar\n' \
  "$PWD/app.apk" "$(dirname "$PWD")/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
