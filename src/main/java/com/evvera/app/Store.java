package com.evvera.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

// Store: ajustes y datos de la app en SharedPreferences. Los secretos (token del dispositivo,
// clave privada de la identidad) van en un fichero privado aparte.
final class Store {

    private static SharedPreferences datos(Context c) {
        return c.getSharedPreferences("evvera", Context.MODE_PRIVATE);
    }

    private static SharedPreferences secretos(Context c) {
        return c.getSharedPreferences("evvera_secretos", Context.MODE_PRIVATE);
    }

    static boolean flag(Context c, String clave) {
        return datos(c).getBoolean(clave, false);
    }

    static void flag(Context c, String clave, boolean valor) {
        datos(c).edit().putBoolean(clave, valor).apply();
    }

    // "" cuando no hay valor.
    static String text(Context c, String clave) {
        return datos(c).getString(clave, "");
    }

    static void text(Context c, String clave, String valor) {
        datos(c).edit().putString(clave, valor).apply();
    }

    // Se escribe en el acto (commit); un valor null borra el secreto.
    static void putSecretNow(Context c, String clave, String valor) throws IOException {
        if (!secretos(c).edit().putString(clave, valor).commit())
            throw new IOException("no se pudo guardar en el almacenamiento del móvil");
    }

    static boolean hasSecret(Context c, String clave) {
        return secretos(c).contains(clave);
    }

    // null cuando no hay valor.
    static String getSecret(Context c, String clave) {
        return secretos(c).getString(clave, null);
    }

    private Store() { }
}
