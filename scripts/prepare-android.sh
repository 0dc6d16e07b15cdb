#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs onto the class paths, links the
# resources with Debian's aapt (R classes and target/resources.ap_ for Robolectric), and makes the
# stand-in server's certificate, trust store and hosts file under target/stub.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar/x $T/generated-sources/r $T/stub

# 1. AARs: classes to target/classes (test-only ones to target/test-classes), resources kept aside.
unpack() { # $1 aar, $2 classes dir
  local name; name=$(basename "$1" .aar)
  local dir=$T/aar/x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    # aapt v1 reads neither API 30+ folders nor some forms the newer AARs use.
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} + 2>/dev/null || true
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' \
        -e 's#<attr format="[^"]+" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]+"#<attr name="\1"#g' {} +
      find "$dir/res" -name '*.xml' ! -path '*values*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    fi
  fi
  [ -f "$dir/classes.jar" ] && (cd "$2" && unzip -qo "$OLDPWD/$dir/classes.jar" -x 'META-INF/*')
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && (cd "$2" && unzip -qo "$OLDPWD/$j" -x 'META-INF/*'); done
  return 0
}
RES_ARGS=()
PKGS=()
for a in $T/aar/main/*.aar; do
  unpack "$a" $T/classes
  dir=$T/aar/x/$(basename "$a" .aar)
  [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && PKGS+=("$pkg")
done
for a in $T/aar/all/*.aar; do
  [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" $T/test-classes
done

# 2. Resources: one aapt call for the app and every AAR; the app's own res comes first.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -I $FW -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.alrelix.tools.ozbargainfree
PROPS

# 3. The stand-in server's names, certificate and trust store (made once per build folder).
S=$T/stub
HOSTS="www.ozbargain.com.au ozbargain.com.au reports.example service.ozdeals.example service.vendor.example localhost"
: > $S/hosts
for h in $HOSTS; do echo "127.0.0.1 $h" >> $S/hosts; done
if [ ! -f $S/truststore.p12 ]; then
  SAN=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub.local \
    -ext "SAN=${SAN%,}" -keystore $S/keystore.p12 -storetype PKCS12 -storepass changeit -keypass changeit -noprompt
  keytool -exportcert -alias stub -keystore $S/keystore.p12 -storepass changeit -file $S/stub.crt
  keytool -importcert -alias stub -file $S/stub.crt -keystore $S/truststore.p12 -storetype PKCS12 \
    -storepass changeit -noprompt
fi
