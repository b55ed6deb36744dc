# Run by Maven: unpacks the AARs, builds resources, R classes, the stand-in's certificate and hosts file.
set -e
cd target && mkdir -p lib gen classes
for aar in aar/*.aar; do
  lib=lib/$(basename "$aar" .aar)
  [ -d "$lib" ] && continue
  unzip -qo "$aar" -d "$lib"
  [ ! -f "$lib/classes.jar" ] || unzip -qo "$lib/classes.jar" -d classes
  [ ! -f "$lib/res/values/values.xml" ] || sed -i 's|<id name=|<item type="id" name=|' "$lib/res/values/values.xml"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $(printf -- '-S %s ' lib/*/res) \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J gen --custom-package androidx.appcompat \
  --extra-packages androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
javac -d classes $(find gen -name R.java)
[ -f site.p12 ] || keytool -genkeypair -keystore site.p12 -storepass changeit -keyalg RSA \
  -dname CN=tasks.larkin.example -ext san=dns:tasks.larkin.example
echo "127.0.0.1 tasks.larkin.example" > hosts
