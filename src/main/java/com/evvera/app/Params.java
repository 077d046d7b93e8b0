package com.evvera.app;

// Params: las constantes de la conexión y la validación de la dirección del dispositivo.
final class Params {

    // Servidor de WireGuard: su dirección, su puerto UDP y su clave pública.
    static final String SERVIDOR = System.getProperty("evvera.servidor", "203.0.113.10");
    static final int PUERTO = 51006;
    static final String CLAVE_SERVIDOR = "xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=";
    // DNS dentro del túnel.
    static final String DNS = "10.100.0.1";

    // Dirección IPv4 del dispositivo dentro de la VPN: cuatro números de 0 a 255.
    static boolean validAddress(String s) {
        if (s == null || !s.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return false;
        for (String parte : s.split("\\.")) {
            if (Integer.parseInt(parte) > 255) return false;
        }
        return true;
    }

    private Params() { }
}
