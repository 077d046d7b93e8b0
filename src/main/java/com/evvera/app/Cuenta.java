package com.evvera.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trato de la app con el servicio de cuentas por dispositivo.
 */
final class Cuenta {

    /** Estados con los que responde el servicio, sumados a "no se sabe". */
    static final int NO_SE_SABE = -1;
    static final int BIEN = 0;
    static final int NO_REGISTRADO = 1;
    static final int SUSPENDIDA = 2;

    /*
     * Dos sendas: primero la IP, validada con la autoridad certificadora
     * propia; si no hay respuesta, el dominio con la validación del sistema.
     */
    private static final String CONTROL_DIRECTO =
        System.getProperty("evvera.control", "https://203.0.113.10") + "/v1/dispositivos";
    private static final String CONTROL_DOMINIO =
        System.getProperty("evvera.dominio", "https://servicio.example") + "/api/dispositivos";

    /**
     * No instances are made; every member is static.
     */
    private Cuenta() {}

    /**
     * Error con respuesta del servicio, distinto de un corte de red.
     */
    static final class Fallo extends Exception {
        /**
         * This is the HTTP status of the reply. codigo is the "error" field, or "http_" plus the
         * status, e.g. "http_503" for a 503 whose body has no usable JSON.
         */
        final int http;
        final String codigo;
        final JSONObject datos;

        Fallo(int http, String codigo, String mensaje, JSONObject datos) {
            super(mensaje);
            this.http = http;
            this.codigo = codigo;
            this.datos = datos;
        }
    }

    // --- autoridad certificadora propia, para las llamadas por IP ----------
    private static final String PEM =
        "-----BEGIN CERTIFICATE-----\n"
        + "MIIBwjCCAWigAwIBAgIUGubq6VWbIbu1stvDBvKJbH/TV1gwCgYIKoZIzj0EAwIw\n"
        + "LTETMBEGA1UECgwKQ3Jpc3RhbFZQTjEWMBQGA1UEAwwNQ3Jpc3RhbFZQTiBDQTAe\n"
        + "Fw0yNjEyMDUwODM0MDFaFw0zNjEyMDIwODM0MDFaMC0xEzARBgNVBAoMCkNyaXN0\n"
        + "YWxWUE4xFjAUBgNVBAMMDUNyaXN0YWxWUE4gQ0EwWTATBgcqhkjOPQIBBggqhkjO\n"
        + "PQMBBwNCAASFO4zZtPf45kmqjcRzBLW0h8fW4BvV2jz2XjXQ3UXTMqrVpzRZcL/e\n"
        + "8LMP2tE+QhnI83ufAWdCHQRmYSxdct2Zo2YwZDAdBgNVHQ4EFgQUXBJ4rE2vFF6B\n"
        + "2qfYX/IDHWQL2wowHwYDVR0jBBgwFoAUXBJ4rE2vFF6B2qfYX/IDHWQL2wowEgYD\n"
        + "VR0TAQH/BAgwBgEB/wIBADAOBgNVHQ8BAf8EBAMCAQYwCgYIKoZIzj0EAwIDSAAw\n"
        + "RQIgX5Z6QAgN6SZ1pkV3FmClsYaDvbWj6daptHbFWet0Iz4CIQDg8UY7jg8YFHFm\n"
        + "ksu/7WKVk38gTzVDfZkamO3GTe6y3g==\n"
        + "-----END CERTIFICATE-----\n";

    /**
     * It is built once on first use and then shared. The lock on own() guards it.
     */
    private static SSLSocketFactory own;

    private static synchronized SSLSocketFactory own() throws Exception {
        if (own == null) {
            // The keystore starts empty and holds only the embedded certificate. The IP path
            // therefore accepts only chains ending at it, not the system authorities.
            final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            ks.setCertificateEntry("evvera",
                CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(PEM.getBytes(StandardCharsets.US_ASCII))));
            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            final SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            own = ctx.getSocketFactory();
        }
        return own;
    }

    private static JSONObject call(final String metodo, final String url, final JSONObject cuerpo,
            final String token, final boolean own) throws Exception {
        return call(metodo, url, cuerpo, token, own, null);
    }

    /**
     * Con {@code sobre} no nulo, la conexión se abre por esa red.
     */
    private static JSONObject call(final String metodo, final String url, final JSONObject cuerpo,
            final String token, final boolean own, final Network sobre) throws Exception {
        // When sobre is given, the socket is bound to that network whatever the default route is.
        final HttpsURLConnection http = (HttpsURLConnection)
            (sobre == null ? new URL(url).openConnection() : sobre.openConnection(new URL(url)));
        if (own) {
            http.setSSLSocketFactory(Cuenta.own());
        }
        http.setRequestMethod(metodo);
        // Connecting may take 8 s and each read 15 s, so a dead path fails before the next one is
        // tried.
        http.setConnectTimeout(8000);
        http.setReadTimeout(15000);
        http.setUseCaches(false);
        // Redirects are not followed. A 3xx comes back as a non-error status, and its body is
        // parsed like a success.
        http.setInstanceFollowRedirects(false);
        http.setRequestProperty("Accept", "application/json");
        if (token != null) {
            http.setRequestProperty("Authorization", "Bearer " + token);
        }
        try {
            if (cuerpo != null) {
                final byte[] datos = cuerpo.toString().getBytes(StandardCharsets.UTF_8);
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                // This sends Content-Length up front and streams the body without the connection
                // buffering it.
                http.setFixedLengthStreamingMode(datos.length);
                try (OutputStream o = http.getOutputStream()) {
                    o.write(datos);
                }
            }
            final int codigo = http.getResponseCode();
            // For 400 and up the body comes from the error stream. That stream can be null, and
            // null is read as an empty body.
            final InputStream flujo = codigo >= 400 ? http.getErrorStream() : http.getInputStream();
            final String crudo = flujo == null ? "" : read(flujo);
            JSONObject respuesta;
            try {
                // An empty or blank body counts as an empty object, so a 204 returns {}.
                respuesta = crudo.trim().isEmpty() ? new JSONObject() : new JSONObject(crudo);
            } catch (JSONException e) {
                // Un 4xx con cuerpo ilegible es un error sin detalle; un 2xx, una respuesta inesperada.
                if (codigo < 400) {
                    throw new IOException("respuesta inesperada del servicio");
                }
                respuesta = new JSONObject();
            }
            // Every status of 400 or more becomes a Fallo, and the parsed body is kept in datos.
            if (codigo >= 400) {
                throw new Fallo(codigo, respuesta.optString("error", "http_" + codigo),
                    respuesta.optString("mensaje", "El servicio respondió " + codigo + "."), respuesta);
            }
            return respuesta;
        } finally {
            // This runs on every outcome, including a thrown Fallo.
            http.disconnect();
        }
    }

    /** Lee la respuesta con un tope de 256 KiB. */
    private static String read(final InputStream in) throws IOException {
        final ByteArrayOutputStream sal = new ByteArrayOutputStream();
        final byte[] buf = new byte[4096];
        int n;
        // Reading stops once 262144 bytes are held. The limit is checked before each write, so the
        // result stays under 262144 + 4096 bytes.
        while ((n = in.read(buf)) > 0 && sal.size() < (256 << 10)) {
            sal.write(buf, 0, n);
        }
        return new String(sal.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Crea la cuenta. `sustituir` solo se envía si no es null.
     */
    static JSONObject registrar(final String llave, final String clavePublica, final String nombre,
            final String sustituir) throws Exception {
        final JSONObject cuerpo = new JSONObject()
            .put("llave", llave)
            .put("clave_publica", clavePublica)
            .put("nombre", nombre);
        if (sustituir != null) {
            cuerpo.put("sustituir", sustituir);
        }
        /*
         * Un Fallo es una respuesta del servicio y no se repite por el
         * dominio; cualquier otro error sí.
         */
        try {
            // The direct IP address with the embedded authority is tried first.
            return call("POST", CONTROL_DIRECTO, cuerpo, null, true);
        } catch (Fallo e) {
            throw e;
        } catch (Exception e) {
            try {
                // This is reached only when the direct call failed without a service reply. The
                // domain path uses the system's certificate validation.
                return call("POST", CONTROL_DOMINIO, cuerpo, null, false);
            } catch (Fallo e2) {
                throw e2;
            } catch (Exception e2) {
                // The reported cause is the direct call's error, not the domain's.
                throw new IOException("No se pudo contactar con el servicio. Comprueba la conexión a Internet.", e);
            }
        }
    }

    /**
     * Guarda la respuesta del registro. Valida la dirección antes de guardar
     * nada: falla cerrado.
     */
    static void guardar(final Context c, final JSONObject respuesta) throws Exception {
        // getString throws if the field is missing, and that happens before anything is stored.
        String direccion = respuesta.getString("direccion");
        final int barra = direccion.indexOf('/');
        if (barra >= 0) {
            direccion = direccion.substring(0, barra);
        }
        // The address is checked before any write, so a rejected reply leaves stored data as it
        // was.
        if (!Params.validAddress(direccion)) {
            throw new IOException("el servicio dio una dirección que esta app no entiende");
        }
        Store.putSecretNow(c, "token_dispositivo", respuesta.getString("token"));
        Store.text(c, "dispositivo", respuesta.getString("id"));
        Store.text(c, "nombre_dispositivo", respuesta.optString("nombre", ""));
        Store.text(c, "direccion", direccion);
    }

    /** Hay cuenta: el registro dio destino y token. */
    static boolean registered(final Context c) {
        // Both parts are required. An address without a token, or a token without an address,
        // counts as not registered.
        return Params.validAddress(Store.text(c, "direccion"))
            && Store.hasSecret(c, "token_dispositivo");
    }

    /**
     * Estado de la cuenta. Se pregunta primero por la ruta por defecto y,
     * si no hay respuesta, por cada red con Internet que no sea VPN.
     * `NO_SE_SABE` si por ninguna hubo respuesta.
     */
    static int estado(final Context c) {
        // The default route is asked first; a null network means no binding.
        int estado = estado(c, null);
        if (estado != NO_SE_SABE) {
            return estado;
        }
        try {
            final ConnectivityManager cm = (ConnectivityManager)
                c.getSystemService(Context.CONNECTIVITY_SERVICE);
            // VPN transports are skipped so the query does not go through the tunnel. The first
            // network that gets an answer decides the result.
            for (final Network red : cm.getAllNetworks()) {
                final NetworkCapabilities caps = cm.getNetworkCapabilities(red);
                if (caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    estado = estado(c, red);
                    if (estado != NO_SE_SABE) {
                        return estado;
                    }
                }
            }
        } catch (final Throwable e) {
            // Any failure while listing networks gives NO_SE_SABE rather than an error.
            return NO_SE_SABE;
        }
        return NO_SE_SABE;
    }

    private static int estado(final Context c, final Network sobre) {
        try {
            // Only the direct path with the embedded authority is tried here; there is no domain
            // fallback.
            call("GET", CONTROL_DIRECTO + "/" + Store.text(c, "dispositivo"), null,
                Store.getSecret(c, "token_dispositivo"), true, sobre);
            // Any status below 400 counts as BIEN.
            return BIEN;
        } catch (Fallo e) {
            if ("no_registrado".equals(e.codigo)) {
                return NO_REGISTRADO;
            }
            if ("cuenta_suspendida".equals(e.codigo)) {
                return SUSPENDIDA;
            }
            // Otro error del servicio no dice nada de la cuenta.
            return NO_SE_SABE;
        } catch (final Throwable e) {
            return NO_SE_SABE;
        }
    }

    /**
     * Da de baja el dispositivo en el servicio. `true` si el servicio ya no
     * lo conoce o no había nada que borrar; `false` si no se pudo confirmar.
     */
    static boolean baja(final Context c) {
        try {
            final String dispositivo = Store.text(c, "dispositivo");
            final String token = Store.getSecret(c, "token_dispositivo");
            // With no stored id or token there is nothing to delete. No request is made, and that
            // counts as success.
            if (!dispositivo.isEmpty() && token != null) {
                call("DELETE", CONTROL_DIRECTO + "/" + dispositivo, null, token, true);
            }
            return true;
        } catch (Fallo e) {
            // If the service no longer knows the device, that counts as done. Any other service
            // error does not.
            return "no_registrado".equals(e.codigo);
        } catch (final Throwable e) {
            // A network failure leaves the removal unconfirmed.
            return false;
        }
    }
}
