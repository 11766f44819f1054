#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the AARs' classes, makes R and the resource apk with
# Debian's aapt, writes Robolectric's test config, and makes the hosts file and certificate that
# point the server names the code fixes at the stand-in server on this machine.
# Arguments: java.home, the loopback address the stand-in server listens on.
set -euo pipefail
cd "$(dirname "$0")"
T=target; A=$T/aars; RES=$A/res; JAVA_HOME_DIR=$1
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $RES
rm -rf $RES/*
pkgs=()
for kind in main test; do
  out=$T/classes; [[ $kind == test ]] && out=$T/test-classes
  for aar in $A/$kind/*.aar; do
    [[ -f $aar ]] || continue
    name=$(basename "$aar" .aar); dir=$A/x/$name
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [[ -f $jar ]] && unzip -qo "$jar" -d $out; done
    [[ $kind == test ]] && continue
    if [[ -d $dir/res ]]; then
      cp -r "$dir/res" "$RES/$name"
      find "$RES/$name" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\).*' -exec rm -rf {} +
      find "$RES/$name" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    fi
    # Both croppers ship layout/crop_image_view: edmodo's is kept under its own name (see below).
    [[ $name == cropper-* && -f $RES/$name/layout/crop_image_view.xml ]] && mv "$RES/$name/layout/crop_image_view.xml" "$RES/$name/layout/edmodo_crop_image_view.xml"
    if [[ -s $dir/R.txt ]]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"); fi
  done
done
resargs=(-S src/main/res); for d in $RES/*/; do resargs+=(-S "$d"); done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml "${resargs[@]}" --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/acecasino.apk
# The edmodo cropper's own R points its crop_image_view at its renamed layout.
er=$T/generated-sources/r/com/edmodo/cropper/R.java
v=$(grep -o 'edmodo_crop_image_view=0x[0-9a-f]*' $er | cut -d= -f2)
sed -i "s/ crop_image_view=0x[0-9a-f]*;/ crop_image_view=$v;/" $er
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/acecasino.apk
android_custom_package=com.taldevik.acecasino
EOF
# Names the code fixes, resolved to this machine for the stand-in server (stubs/host).
names="config-host.example game-server.example casino.example"
printf '%s localhost %s\n' "$2" "$names" > $T/hosts
if [[ ! -f $T/server.p12 ]]; then
  san="dns:localhost,ip:127.0.0.1"; for n in $names; do san="$san,dns:$n"; done
  "$JAVA_HOME_DIR/bin/keytool" -genkeypair -keystore $T/server.p12 -storetype PKCS12 -storepass standin \
    -alias server -keyalg EC -groupname secp256r1 -dname CN=localhost -ext "SAN=$san" -validity 3650 >/dev/null 2>&1
fi
