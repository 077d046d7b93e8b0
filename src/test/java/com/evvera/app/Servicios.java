package com.evvera.app;

import com.evvera.stubs.ServicioCuentas;

import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Los servicios sustitutos de stubs/ para las pruebas y el arranque, en 127.0.0.1. */
final class Servicios {

    static final String LLAVE = "ABCDE-12345-FGHJK-67890";
    static final String SUSPENDIDA = "ZZZZZ-12345-FGHJK-67890";
    static final Path PRUEBAS = Path.of(System.getProperty("evvera.pruebas"));
    private static final String CLAVE = "evvera-pruebas";

    /** Una cuenta de dos dispositivos y otra suspendida. */
    static ServicioCuentas cuentas(int puerto) throws Exception {
        return new ServicioCuentas(puerto, PRUEBAS.resolve("servicio.p12").toString(), CLAVE)
                .cuenta(LLAVE, 2, false).cuenta(SUSPENDIDA, 1, true);
    }

    /**
     * La autoridad propia de Cuenta no firmó el certificado del sustituto: se le da a Cuenta,
     * desde fuera, la confianza en ese certificado para la senda directa.
     */
    static void confiarEnElServicio() throws Exception {
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(PRUEBAS.resolve("servicio.p12").toFile())) {
            almacen.load(in, CLAVE.toCharArray());
        }
        KeyStore confianza = KeyStore.getInstance(KeyStore.getDefaultType());
        confianza.load(null, null);
        confianza.setCertificateEntry("servicio", almacen.getCertificate("servicio"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(confianza);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        ReflectionHelpers.setStaticField(Cuenta.class, "own", tls.getSocketFactory());
    }

    private Servicios() { }
}
