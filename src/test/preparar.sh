#!/usr/bin/env bash
# Lo que las pruebas necesitan y no se guarda en git: el certificado del servicio de cuentas
# sustituto (SAN IP:127.0.0.1) y los APK firmados para las pruebas de actualización.
# Uso: preparar.sh CARPETA framework-res.apk
set -euo pipefail
dir=$1 res=$2 pass=evvera-pruebas
[ -f "$dir/listo" ] && exit 0
rm -rf "$dir" && mkdir -p "$dir"
clave() { # alias fichero
  keytool -genkeypair -alias "$1" -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$1" \
    -ext SAN=IP:127.0.0.1,DNS:localhost -storetype PKCS12 -keystore "$dir/$2" \
    -storepass $pass -keypass $pass 2>/dev/null
}
clave servicio servicio.p12
clave app app.p12
clave otra otra.p12
keytool -exportcert -alias app -keystore "$dir/app.p12" -storepass $pass -file "$dir/app.der" 2>/dev/null
apk() { # nombre paquete código clave alias
  mkdir -p "$dir/$1"
  cat > "$dir/$1/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$2"
    android:versionCode="$3" android:versionName="$3.0"><application/></manifest>
XML
  aapt package -f -M "$dir/$1/AndroidManifest.xml" -I "$res" -F "$dir/$1/u.apk"
  apksigner sign --ks "$dir/$4" --ks-pass pass:$pass --key-pass pass:$pass --ks-key-alias "$5" \
    --v1-signing-enabled true --v2-signing-enabled true --v4-signing-enabled false \
    --out "$dir/$1.apk" "$dir/$1/u.apk"
}
apk nueva com.evvera.app 2 app.p12 app
apk igual com.evvera.app 1 app.p12 app
apk otro-paquete com.example.otra 2 app.p12 app
apk otra-firma com.evvera.app 2 otra.p12 otra
touch "$dir/listo"
