/*
 * Tests the app's update flow under Robolectric against a local update server. It covers reading
 * the published version description, downloading and checking the APK, verifying its package and
 * signature, handing it to the package installer, and turning installer answers into status text.
 * Before each test the Android fake is reset, and a temporary folder gets nueva.apk published as
 * version 2.0 with its real size and SHA-256. ServidorActualizaciones then serves that folder on
 * port 18480. After each test the servers stop and the fake is reset again. Helpers publish
 * altered descriptions, hash files, sign the installed app with the test key and assert exact
 * exception messages.
 */
package com.evvera.app;

import static com.evvera.app.Android.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.evvera.stubs.ServidorActualizaciones;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ActualizadorTest {

    /**
     * Temporary folder served by the update server; tests rewrite its android/version.txt through
     * publicar.
     */
    private Path carpeta;
    private ServidorActualizaciones servidor;
    /**
     * Extra HTTP server, started only by postPorElTunel and stopped after the test when set.
     */
    private HttpServer otro;

    /** Publica el APK de prueba como versión 2.0, con su tamaño y su huella. */
    static void publicar(Path carpeta, String apk, long bytes, String huella) throws Exception {
        // The folder holds an android/ directory with the APK and a version.txt whose lines give
        // version, codigo, fichero, bytes, sha256 and notas.
        Files.createDirectories(carpeta.resolve("android"));
        Files.copy(Servicios.PRUEBAS.resolve(apk), carpeta.resolve("android/evvera-2.0.apk"),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // bytes and huella are written as given, so a test can announce a size or hash that
        // differs from the copied file.
        Files.writeString(carpeta.resolve("android/version.txt"), "version=2.0\ncodigo=2\n"
                + "fichero=evvera-2.0.apk\nbytes=" + bytes + "\nsha256=" + huella + "\nnotas=Mejoras\n");
    }

    static String huella(Path f) throws Exception {
        // Lowercase hex of the SHA-256 of the whole file, 64 characters, in the same form the
        // tests compare with info.sha256.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f)));
    }

    /** La app instalada lleva la firma de la clave de las pruebas. */
    static void firmarInstalada() throws Exception {
        // Sets the installed package's signing info to the certificate in app.der, so verify has
        // this signer to compare the downloaded APK against.
        SigningInfo si = new SigningInfo();
        shadowOf(si).setSignatures(new Signature[] {
            new Signature(Files.readAllBytes(Servicios.PRUEBAS.resolve("app.der")))});
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .signingInfo = si;
    }

    @Before
    public void antes() throws Exception {
        // Android.reiniciar runs both before and after each test, keeping state from one test out
        // of the next.
        Android.reiniciar();
        carpeta = Files.createTempDirectory("actualizaciones");
        Path nueva = Servicios.PRUEBAS.resolve("nueva.apk");
        // By default the description matches nueva.apk exactly, so check and download succeed
        // unless a test republishes.
        publicar(carpeta, "nueva.apk", Files.size(nueva), huella(nueva));
        servidor = new ServidorActualizaciones(18480, carpeta).start();
    }

    @After
    public void despues() {
        servidor.stop();
        if (otro != null) otro.stop(0);
        Android.reiniciar();
    }

    private static void falla(String texto, Callable<?> accion) {
        // fail() throws an AssertionError, which is not an Exception, so it escapes the catch.
        // Only a thrown Exception with exactly the expected message passes.
        try {
            accion.call();
            fail();
        } catch (Exception e) {
            assertEquals(texto, e.getMessage());
        }
    }

    @Test
    public void buscarDevuelveLaVersionAnunciada() throws Exception {
        // The fake VPN connection is brought up first, since the other tests show check refuses to
        // contact the server without it.
        Android.conectado();
        Actualizador.Info info = Actualizador.check(app());

        assertEquals("2.0", info.name);
        assertEquals(2, info.code);
        assertEquals("evvera-2.0.apk", info.file);
        assertEquals(Files.size(Servicios.PRUEBAS.resolve("nueva.apk")), info.bytes);
        assertEquals("Mejoras", info.notes);
        // The installed app reports code 1 here, so the published code 2 counts as newer.
        assertEquals(1, Actualizador.installedCode(app()));
    }

    @Test
    public void sinVpnOEnModoOfuscadoNoSePregunta() throws Exception {
        falla("hace falta la VPN conectada en modo velocidad", () -> Actualizador.check(app()));
        Store.flag(app(), "ofuscacion", true);
        Android.conectado();
        falla("hace falta la VPN conectada en modo velocidad", () -> Actualizador.check(app()));
        assertEquals(0, servidor.peticiones());
    }

    @Test
    public void unFicheroQueNoEstaEsUn404() throws Exception {
        // Without the description file, the server answers 404, and check turns that into an
        // exception with the status.
        Files.delete(carpeta.resolve("android/version.txt"));
        Android.conectado();
        falla("el servidor de actualizaciones respondió 404", () -> Actualizador.check(app()));
    }

    @Test
    public void descargarComprobarEInstalar() throws Exception {
        Android.conectado();
        firmarInstalada();
        Actualizador.Info info = Actualizador.check(app());
        // Holds the last (hasta, total) pair the callback saw; after the download, both must equal
        // the announced size.
        long[] progreso = new long[2];
        File apk = Actualizador.download(app(), info, (hasta, total) -> {
            progreso[0] = hasta;
            progreso[1] = total;
        });
        assertEquals(info.bytes, apk.length());
        assertEquals(info.sha256, huella(apk.toPath()));
        assertArrayEquals(new long[] {info.bytes, info.bytes}, progreso);

        // verify passes because the installed app carries the test key's signature.
        Actualizador.verify(app(), apk);
        MainActivity pantalla = Robolectric.buildActivity(MainActivity.class).create().get();
        // install needs an Activity. The shadow session records the bytes written and the result
        // sender, so the test can check that the whole APK was written and a result target was
        // set.
        Actualizador.install(pantalla, apk);
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Android.SombraSesion.escrito.toByteArray());
        assertTrue(Android.SombraSesion.resultado != null);
    }

    @Test
    public void unaDescargaQueNoCuadraSeBorra() throws Exception {
        Android.conectado();
        Path nueva = Servicios.PRUEBAS.resolve("nueva.apk");
        // Where the download would be saved; each failed download must leave no file there.
        File apk = new File(app().getCacheDir(), "actualizacion.apk");
        // Republishing with a hash that doesn't match the file makes download reject the finished
        // file and delete it.
        publicar(carpeta, "nueva.apk", Files.size(nueva), "0".repeat(64));
        Actualizador.Info info = Actualizador.check(app());
        falla("la descarga no coincide con la versión publicada (tamaño o huella)",
                () -> Actualizador.download(app(), info, null));
        assertFalse(apk.exists());

        // Announcing one byte less than the real size makes download fail once the file outgrows
        // it, with a different message, and the partial file is deleted as well.
        publicar(carpeta, "nueva.apk", Files.size(nueva) - 1, huella(nueva));
        Actualizador.Info corta = Actualizador.check(app());
        falla("el fichero es mayor de lo anunciado", () -> Actualizador.download(app(), corta, null));
        assertFalse(apk.exists());
    }

    @Test
    public void soloPasaUnApkMasNuevoDeEstaAppConSuFirma() throws Exception {
        // With the test signature installed, nueva.apk passes, and each of the other APKs fails
        // with its own message: not newer, another package or another signature.
        firmarInstalada();
        Actualizador.verify(app(), Servicios.PRUEBAS.resolve("nueva.apk").toFile());
        falla("el fichero descargado no es más nuevo que la versión instalada",
                () -> { Actualizador.verify(app(), Servicios.PRUEBAS.resolve("igual.apk").toFile()); return null; });
        falla("el fichero descargado no es esta aplicación",
                () -> { Actualizador.verify(app(), Servicios.PRUEBAS.resolve("otro-paquete.apk").toFile()); return null; });
        falla("el fichero descargado no lleva la firma de esta aplicación",
                () -> { Actualizador.verify(app(), Servicios.PRUEBAS.resolve("otra-firma.apk").toFile()); return null; });
    }

    /**
     * Simulates the installer's answer. It sets busy, sends an intent with the status and message
     * through the result sender that install registered, and idles the main looper so the answer
     * is handled. Every answer must clear busy.
     */
    private static void responder(int estado, Intent extra) throws Exception {
        Actualizador.busy = true;
        Intent respuesta = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, estado)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "sin espacio");
        if (extra != null) respuesta.putExtra(Intent.EXTRA_INTENT, extra);
        Android.SombraSesion.resultado.sendIntent(app(), 0, respuesta, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Actualizador.busy);
    }

    @Test
    public void laRespuestaDelInstaladorLlegaAlEstado() throws Exception {
        MainActivity pantalla = Robolectric.buildActivity(MainActivity.class).create().get();
        Actualizador.install(pantalla, Servicios.PRUEBAS.resolve("nueva.apk").toFile());

        // A pending user action carries Android's confirmation intent, which must be started, and
        // the status then asks the user to confirm.
        Intent confirmar = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        responder(PackageInstaller.STATUS_PENDING_USER_ACTION, confirmar);
        assertEquals("Confirma la instalación en la ventana de Android.", Actualizador.status);
        assertEquals(confirmar.getAction(), shadowOf(app()).getNextStartedActivity().getAction());

        responder(PackageInstaller.STATUS_SUCCESS, null);
        assertEquals("Actualización instalada.", Actualizador.status);

        // A failure status adds the installer's message, here sin espacio, to the status text.
        responder(PackageInstaller.STATUS_FAILURE_STORAGE, null);
        assertEquals("No se instaló la actualización: sin espacio", Actualizador.status);
    }

    @Test
    public void postPorElTunel() throws Exception {
        // Captures the request body that the local server received.
        byte[][] recibido = new byte[1][];
        otro = HttpServer.create(new InetSocketAddress("127.0.0.1", 18481), 0);
        otro.createContext("/", ex -> {
            recibido[0] = ex.getRequestBody().readAllBytes();
            byte[] r = ("eco " + new String(recibido[0], StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // The server echoes the body with eco in front; the /no path answers 503 instead of
            // 200.
            int codigo = ex.getRequestURI().getPath().equals("/no") ? 503 : 200;
            ex.sendResponseHeaders(codigo, r.length);
            ex.getResponseBody().write(r);
            ex.close();
        });
        otro.start();
        Android.conectado();

        // The last argument is the largest response accepted. eco hola is 8 bytes, so a limit of
        // 100 passes and a limit of 7 fails with respuesta demasiado larga.
        byte[] r = Actualizador.post(app(), "http://127.0.0.1:18481/si", "hola".getBytes(), 100);
        assertEquals("hola", new String(recibido[0], StandardCharsets.UTF_8));
        assertEquals("eco hola", new String(r, StandardCharsets.UTF_8));
        try {
            Actualizador.post(app(), "http://127.0.0.1:18481/no", "hola".getBytes(), 100);
            fail();
        } catch (Actualizador.Rechazo e) {
            // The 503 answer comes back as a Rechazo that carries its status code.
            assertEquals(503, e.code);
        }
        falla("respuesta demasiado larga",
                () -> Actualizador.post(app(), "http://127.0.0.1:18481/si", "hola".getBytes(), 7));
    }

    @Test
    public void laDescripcionSeValidaCampoACampo() {
        // A valid description: the uppercase hash and the trailing CRLF still parse, and the
        // result stores the hash in lowercase.
        String buena = "version=1.1\ncodigo=2\nfichero=evvera-1.1.apk\nbytes=10\nsha256=" + "A".repeat(64) + "\r\n";
        Actualizador.Info info = Actualizador.parse(buena);
        assertEquals("a".repeat(64), info.sha256);
        // Each bad value replaces only its own field's line in the valid text, so each case tests
        // one rule. The cases are a version not in number form, code 0, a path or a non-.apk file
        // name, a zero size, one byte over 64 MiB (67108865) and a short hash.
        for (String mala : new String[] {"version=v1", "codigo=0", "fichero=../x.apk", "fichero=x.zip",
                "bytes=0", "bytes=" + ((64L << 20) + 1), "sha256=abc"}) {
            String campo = mala.substring(0, mala.indexOf('='));
            // (?m) makes ^ and $ match at each line, so only that field's line is rewritten.
            String texto = buena.replaceAll("(?m)^" + campo + "=.*$", mala);
            falla("la descripción de la versión no es válida", () -> Actualizador.parse(texto));
        }
        // Appending codigo=dos to an otherwise valid text fails with the message for a value that
        // isn't a number.
        falla("la descripción de la versión trae un número que no lo es",
                () -> Actualizador.parse(buena + "codigo=dos\n"));
    }
}
