package com.evvera.app;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Vpn: estado de la conexión y las órdenes de conectar y desconectar. Usa el Context de la
// aplicación, que App le entrega al arrancar.
final class Vpn {

    // true mientras se está conectando.
    static volatile boolean busy = false;

    private static Context app;
    // El servicio con la interfaz levantada; null sin conexión.
    private static volatile Tunel tunel;
    private static volatile boolean ofuscado;
    private static CountDownLatch arranque;
    private static IOException fallo;

    static void init(Context ctx) {
        app = ctx.getApplicationContext();
    }

    static boolean isUp() {
        return tunel != null;
    }

    // La conexión viva se hizo en modo ofuscado.
    static boolean obfuscated() {
        return tunel != null && ofuscado;
    }

    // Conecta en un hilo aparte. Pase lo que pase, al final busy vuelve a false y corre done.
    static void connect(Context ctx, Runnable done) {
        busy = true;
        new Thread(() -> {
            try {
                conectar();
                Registro.add(ofuscado ? "conectado en modo ofuscado" : "conectado en modo velocidad");
            } catch (Exception e) {
                Registro.add("no se pudo conectar: " + e.getMessage());
            } finally {
                busy = false;
                if (done != null) done.run();
            }
        }, "conectar").start();
    }

    private static void conectar() throws Exception {
        if (!Cuenta.registered(app))
            throw new IOException("este dispositivo aún no está registrado: entra con tu llave");
        if (!Store.hasSecret(app, "clave_privada"))
            throw new IOException("este móvil aún no tiene identidad; abre la app");
        if (VpnService.prepare(app) != null)
            throw new IOException("Android aún no ha dado permiso de VPN a la app: abre EvveRa y pulsa Conectar.");
        CountDownLatch listo = new CountDownLatch(1);
        synchronized (Vpn.class) {
            arranque = listo;
            fallo = null;
        }
        boolean iniciado;
        try {
            // Android crea Tunel y llama a su onStartCommand, que avisa con arrancado().
            iniciado = app.startService(new Intent(app, Tunel.class)) != null
                    && listo.await(10, TimeUnit.SECONDS);
        } catch (RuntimeException e) {
            iniciado = false;
        }
        if (!iniciado)
            throw new IOException("Android no dejó iniciar la VPN. Si hay otra VPN como «siempre activada», desactívala.");
        synchronized (Vpn.class) {
            if (fallo != null) throw fallo;
        }
    }

    // Lo llama Tunel al terminar de levantar la interfaz, con el error si no pudo.
    static synchronized void arrancado(Tunel t, boolean enModoOfuscado, IOException error) {
        if (error == null) {
            ofuscado = enModoOfuscado;
            tunel = t;
        }
        fallo = error;
        if (arranque != null) arranque.countDown();
    }

    // Lo llama Tunel al cerrar la interfaz.
    static synchronized void parado(Tunel t) {
        if (tunel == t) {
            tunel = null;
            Registro.add("VPN desconectada");
        }
    }

    static void disconnect() {
        Tunel t = tunel;
        if (t != null) t.parar();
    }

    private Vpn() { }
}
