/*
 * Stand-in for EvveRa's update server, reached inside the VPN: plain files over HTTP from a folder
 * (android/version.txt, android/<file>.apk). A file that is not there answers 404.
 *
 * From the command line: ServidorActualizaciones PORT FOLDER
 */
package com.evvera.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ServidorActualizaciones {

    private final Path carpeta;
    private final HttpServer servidor;
    private volatile int peticiones;

    public ServidorActualizaciones(int puerto, Path carpeta) throws IOException {
        this.carpeta = carpeta.toAbsolutePath().normalize();
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext("/", this::atender);
    }

    public ServidorActualizaciones start() {
        servidor.start();
        return this;
    }

    public void stop() {
        servidor.stop(0);
    }

    /** How many requests have reached the server. */
    public int peticiones() {
        return peticiones;
    }

    private void atender(HttpExchange ex) throws IOException {
        peticiones++;
        Path f = carpeta.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
        if (!"GET".equals(ex.getRequestMethod()) || !f.startsWith(carpeta) || !Files.isRegularFile(f)) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, Files.size(f));
        try (OutputStream o = ex.getResponseBody()) {
            Files.copy(f, o);
        }
    }

    public static void main(String[] args) throws IOException {
        new ServidorActualizaciones(Integer.parseInt(args[0]), Path.of(args[1])).start();
        System.out.println("servidor de actualizaciones en http://127.0.0.1:" + args[0] + "/");
    }
}
