package com.evvera.app;

import android.content.Context;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;

// Identidad de WireGuard de esta instalación: un par de claves X25519 que se crea una sola vez.
// La clave privada se guarda como secreto y solo la usa el túnel; la pública, en base64, es la
// que se envía al registrar el dispositivo.
final class Identidad {

    static synchronized String publica(Context c) throws Exception {
        if (!Store.hasSecret(c, "clave_privada") || Store.text(c, "clave_publica").isEmpty()) {
            KeyPair par = KeyPairGenerator.getInstance("X25519").generateKeyPair();
            // Las codificaciones X.509 y PKCS#8 de una clave X25519 terminan en sus 32 bytes.
            Store.putSecretNow(c, "clave_privada", ultimos32(par.getPrivate().getEncoded()));
            Store.text(c, "clave_publica", ultimos32(par.getPublic().getEncoded()));
        }
        return Store.text(c, "clave_publica");
    }

    private static String ultimos32(byte[] codificada) {
        return Base64.getEncoder().encodeToString(
                Arrays.copyOfRange(codificada, codificada.length - 32, codificada.length));
    }

    private Identidad() { }
}
