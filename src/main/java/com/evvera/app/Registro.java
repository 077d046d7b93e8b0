package com.evvera.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Registro de esta sesión: solo existe en la memoria de la app y se borra al cerrarla.
final class Registro {

    private static final StringBuilder lineas = new StringBuilder();

    static synchronized void add(String linea) {
        lineas.append(new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date()))
                .append("  ").append(linea).append('\n');
    }

    static synchronized String texto() {
        return lineas.toString();
    }

    private Registro() { }
}
