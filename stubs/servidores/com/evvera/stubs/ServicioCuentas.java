/*
 * Stand-in for EvveRa's account service, which cannot be had here. Written from how the app's
 * Cuenta calls it: HTTPS and JSON, served both at the direct path (/v1/dispositivos) and at the
 * domain path (/api/dispositivos).
 *   POST   .../dispositivos       {llave, clave_publica, nombre, sustituir?} -> {id, token, direccion, nombre}
 *   GET    .../dispositivos/{id}  Authorization: Bearer token -> {id, nombre, direccion}
 *   DELETE .../dispositivos/{id}  Authorization: Bearer token -> {}
 * Errors are 4xx with "error" and a Spanish "mensaje". It keeps real state in memory: the accounts
 * given at start (llave, device limit, suspended or not) and their devices, each with a token and
 * an address inside the VPN handed out in order.
 *
 * From the command line: ServicioCuentas PORT KEYSTORE.p12 PASSWORD LLAVE:LIMIT[:suspendida]...
 */
package com.evvera.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServicioCuentas {

    private static final class Cuenta {
        final int limite;
        boolean suspendida;
        final List<Dispositivo> dispositivos = new ArrayList<>();

        Cuenta(int limite, boolean suspendida) {
            this.limite = limite;
            this.suspendida = suspendida;
        }
    }

    private static final class Dispositivo {
        String id, nombre, token, direccion;
        Cuenta cuenta;
    }

    /** An answer that ends the request: its status and its JSON body. */
    private static final class Respuesta extends Exception {
        final int http;
        final JSONObject cuerpo;

        Respuesta(int http, JSONObject cuerpo) {
            this.http = http;
            this.cuerpo = cuerpo;
        }

        static Respuesta error(int http, String error, String mensaje) {
            try {
                return new Respuesta(http, new JSONObject().put("error", error).put("mensaje", mensaje));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final Map<String, Cuenta> cuentas = new HashMap<>();
    private final Map<String, Dispositivo> dispositivos = new HashMap<>();
    private final SecureRandom azar = new SecureRandom();
    private final HttpsServer servidor;
    private int siguiente = 1;

    public ServicioCuentas(int puerto, String almacen, String clave) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(almacen)) {
            ks.load(in, clave.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, clave.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(tls));
        servidor.createContext("/v1/dispositivos", this::atender);
        servidor.createContext("/api/dispositivos", this::atender);
    }

    public synchronized ServicioCuentas cuenta(String llave, int limite, boolean suspendida) {
        cuentas.put(llave, new Cuenta(limite, suspendida));
        return this;
    }

    /** The account is suspended or lifted, as its owner's state changes at the service. */
    public synchronized void suspender(String llave, boolean suspendida) {
        cuentas.get(llave).suspendida = suspendida;
    }

    /** The device is removed from its account, as from the account's web page. */
    public synchronized void quitar(String id) {
        Dispositivo d = dispositivos.remove(id);
        if (d != null) d.cuenta.dispositivos.remove(d);
    }

    public synchronized boolean conoce(String id) {
        return dispositivos.containsKey(id);
    }

    public ServicioCuentas start() {
        servidor.start();
        return this;
    }

    public void stop() {
        servidor.stop(0);
    }

    private void atender(HttpExchange ex) throws IOException {
        int http;
        JSONObject cuerpo;
        try {
            synchronized (this) {
                cuerpo = responder(ex);
            }
            http = "POST".equals(ex.getRequestMethod()) ? 201 : 200;
        } catch (Respuesta r) {
            http = r.http;
            cuerpo = r.cuerpo;
        }
        byte[] datos = cuerpo.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(http, datos.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(datos);
        }
    }

    private JSONObject responder(HttpExchange ex) throws Respuesta, IOException {
        String ruta = ex.getRequestURI().getPath();
        String resto = ruta.substring(ex.getHttpContext().getPath().length());
        try {
            if (resto.isEmpty() && "POST".equals(ex.getRequestMethod())) {
                return registrar(new JSONObject(new String(ex.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)));
            }
            if (resto.matches("/[^/]+")) {
                Dispositivo d = autenticar(resto.substring(1),
                        ex.getRequestHeaders().getFirst("Authorization"));
                if ("GET".equals(ex.getRequestMethod())) {
                    return new JSONObject().put("id", d.id).put("nombre", d.nombre)
                            .put("direccion", d.direccion);
                }
                if ("DELETE".equals(ex.getRequestMethod())) {
                    quitar(d.id);
                    return new JSONObject();
                }
            }
        } catch (JSONException e) {
            throw Respuesta.error(400, "peticion_no_valida", "Petición no válida.");
        }
        throw Respuesta.error(400, "peticion_no_valida", "Petición no válida.");
    }

    private JSONObject registrar(JSONObject p) throws Respuesta, JSONException {
        Cuenta cuenta = cuentas.get(p.getString("llave"));
        if (cuenta == null) throw Respuesta.error(403, "llave_no_valida", "La llave no es válida.");
        if (cuenta.suspendida)
            throw Respuesta.error(403, "cuenta_suspendida", "La cuenta está suspendida.");
        if (!clavePublicaValida(p.getString("clave_publica")))
            throw Respuesta.error(400, "clave_no_valida", "La clave pública del dispositivo no es válida.");
        Dispositivo sustituido = null;
        if (p.has("sustituir")) {
            sustituido = dispositivos.get(p.getString("sustituir"));
            if (sustituido == null || sustituido.cuenta != cuenta)
                throw Respuesta.error(404, "no_existe", "No existe ese dispositivo.");
        } else if (cuenta.dispositivos.size() >= cuenta.limite) {
            JSONArray lista = new JSONArray();
            for (Dispositivo d : cuenta.dispositivos) {
                lista.put(new JSONObject().put("id", d.id).put("nombre", d.nombre));
            }
            Respuesta r = Respuesta.error(409, "cuenta_completa",
                    "La cuenta ya tiene el máximo de dispositivos. Quita uno para añadir este.");
            r.cuerpo.put("dispositivos", lista);
            throw r;
        }
        if (sustituido != null) quitar(sustituido.id);
        Dispositivo d = new Dispositivo();
        int n = ++siguiente;
        d.id = "d" + n;
        d.nombre = p.optString("nombre", "");
        d.token = aleatorio();
        d.direccion = "10.100." + (n >> 8) + "." + (n & 0xff);
        d.cuenta = cuenta;
        cuenta.dispositivos.add(d);
        dispositivos.put(d.id, d);
        return new JSONObject().put("id", d.id).put("token", d.token)
                .put("direccion", d.direccion + "/32").put("nombre", d.nombre);
    }

    private Dispositivo autenticar(String id, String autorizacion) throws Respuesta {
        Dispositivo d = dispositivos.get(id);
        if (d == null || !("Bearer " + d.token).equals(autorizacion))
            throw Respuesta.error(401, "no_registrado", "Este dispositivo no está registrado.");
        if (d.cuenta.suspendida)
            throw Respuesta.error(403, "cuenta_suspendida", "La cuenta está suspendida.");
        return d;
    }

    /** A WireGuard public key: 32 bytes in base64. */
    private static boolean clavePublicaValida(String clave) {
        try {
            return Base64.getDecoder().decode(clave).length == 32;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private String aleatorio() {
        byte[] b = new byte[24];
        azar.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    public static void main(String[] args) throws Exception {
        ServicioCuentas s = new ServicioCuentas(Integer.parseInt(args[0]), args[1], args[2]);
        for (int i = 3; i < args.length; i++) {
            String[] c = args[i].split(":");
            s.cuenta(c[0], Integer.parseInt(c[1]), c.length > 2 && "suspendida".equals(c[2]));
        }
        s.start();
        System.out.println("servicio de cuentas en https://127.0.0.1:" + args[0]);
    }
}
