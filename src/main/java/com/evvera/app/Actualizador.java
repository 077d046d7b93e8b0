package com.evvera.app;

import android.content.Context;
import android.net.Network;
import android.os.Build;

import java.io.IOException;

// Actualizador: comprueba si hay una versión nueva de la propia app publicada en el servidor de
// actualizaciones, la descarga e instala. Toda la operación viaja por el túnel VPN ya levantado.
//
// El servidor anuncia 'version.txt' con el tamaño del APK, su huella SHA-256 y un código de
// build. Antes de abrir el instalador oficial se verifica la descarga: huella igual a la
// anunciada, el mismo nombre de paquete que la app instalada, un código más alto y la misma
// firma (el paquete de Android ya impide mezclar firmas al actualizar; esta comprobación
// falla antes, con un mensaje claro).
final class Actualizador {

    // Progreso de las operaciones largas para la vista. volatile: lo escribe el hilo de
    // trabajo y lo leen otros hilos.
    static volatile String status = "";
    static volatile boolean busy = false;

    // Descripción de una versión publicada: qué instalar y cómo comprobarlo.
    static final class Info {
        String name;      // versión visible, p. ej. "1.1"
        int code;         // código comparable, p. ej. 2
        String file;      // fichero a bajar, p. ej. "evvera-1.1.apk"
        long bytes;       // tamaño exacto del APK
        String sha256;    // huella hex del APK (64 dígitos)
        String notes = "";
    }

    // Error con el código HTTP de la respuesta del servidor, para que el llamador distinga
    // un rechazo del servidor del resto de fallos.
    static final class Rechazo extends IOException {
        final int code;
        Rechazo(int code) { super("el servidor respondió " + code); this.code = code; }
    }

    // Servidor de actualizaciones, dentro del túnel.
    private static final String SERVIDOR =
            System.getProperty("evvera.actualizaciones", "http://10.100.0.1:8480/");

    // GET al servidor de actualizaciones por el túnel: exige la VPN conectada en modo
    // velocidad y una respuesta 200.
    private static java.net.HttpURLConnection open(Context ctx, String url)
            throws IOException {
        // The mode check throws before the tunnel network is looked up, so no connection is
        // attempted outside speed mode.
        if (!Vpn.isUp() || Vpn.obfuscated())
            throw new IOException("hace falta la VPN conectada en modo velocidad");
        Network tunel = tunnel(ctx);
        if (tunel == null) throw new IOException("la VPN no está conectada");
        java.net.HttpURLConnection con =
                (java.net.HttpURLConnection) tunel.openConnection(
                        new java.net.URL(SERVIDOR + url));
        // Timeouts are in milliseconds and per read, not total: 6 s to connect, 15 s for each read
        // to return.
        con.setConnectTimeout(6000);
        con.setReadTimeout(15000);
        con.setUseCaches(false);
        // A 3xx is not followed but rejected like any non-200, so requests never leave this host.
        con.setInstanceFollowRedirects(false);
        // The first getResponseCode() sends the request; the second call reads the stored code.
        if (con.getResponseCode() != 200) {
            int res = con.getResponseCode(); con.disconnect();
            throw new IOException("el servidor de actualizaciones respondió " + res);
        }
        return con;
    }

    // POST dentro del túnel (6 s de conexión, 10 s de lectura). Una respuesta distinta de 200
    // se lanza como Rechazo; la respuesta se corta si pasa de maxRespuesta bytes.
    static byte[] post(Context ctx, String url, byte[] cuerpo, int maxRespuesta) throws IOException {
        if (!Vpn.isUp() || Vpn.obfuscated())
            throw new IOException("hace falta la VPN conectada en modo velocidad");
        Network tunel = tunnel(ctx);
        if (tunel == null) throw new IOException("la VPN no está conectada");
        java.net.HttpURLConnection con =
                (java.net.HttpURLConnection) tunel.openConnection(new java.net.URL(url));
        try {
            con.setConnectTimeout(6000);
            con.setReadTimeout(10000);
            con.setUseCaches(false);
            con.setInstanceFollowRedirects(false);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            // The body is sent with Content-Length equal to cuerpo.length and without buffering;
            // writing a different number of bytes fails.
            con.setFixedLengthStreamingMode(cuerpo.length);
            con.setRequestProperty("Content-Type", "application/octet-stream");
            try (java.io.OutputStream out = con.getOutputStream()) { out.write(cuerpo); }
            int res = con.getResponseCode();
            // Thrown before the body is read; the finally block still disconnects.
            if (res != 200) throw new Rechazo(res);
            var buf = new java.io.ByteArrayOutputStream();
            try (java.io.InputStream in = con.getInputStream()) {
                var tmp = new byte[2048];
                // read() returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(tmp)) > 0; ) {
                    buf.write(tmp, 0, n);
                    // Checked after each write, so a response of exactly maxRespuesta bytes passes
                    // and one byte more throws.
                    if (buf.size() > maxRespuesta) throw new IOException("respuesta demasiado larga");
                }
            }
            return buf.toByteArray();
        } finally {
            con.disconnect();
        }
    }

    /**
     * Version code as a long: from Android 9 getLongVersionCode(), before that the int
     * versionCode.
     */
    private static long code(android.content.pm.PackageInfo pi) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode()
                : pi.versionCode;
    }

    // Código de versión de la app instalada. Si no se puede consultar, se devuelve el máximo:
    // ninguna versión publicada parecerá más nueva.
    static long installedCode(Context ctx) {
        try {
            // Throwable covers NameNotFoundException and any runtime failure, all mapped to the
            // maximum.
            return code(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0));
        } catch (Throwable t) {
            return Long.MAX_VALUE;
        }
    }

    private static android.net.Network tunnel(Context ctx) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns the first network with the VPN transport, or null when there is none.
        for (android.net.Network n : cm.getAllNetworks()) {
            var nc = cm.getNetworkCapabilities(n);
            if (nc != null && nc.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN))
                return n;
        }
        return null;
    }

    // Tope duro del tamaño anunciado: un servidor que anuncie un número absurdo no puede
    // llenar el caché.
    private static final long MAX_APK = 64L << 20;
    /**
     * Limit for version.txt as read by check(): 4096 bytes. MAX_APK above is 64 << 20 = 67,108,864
     * bytes.
     */
    private static final int MAX_DESCRIPTION = 4096;

    // El texto viajó por HTTP y es una entrada no confiable: se analiza con tope de tamaño,
    // con cada campo validado y reducido a un tipo concreto, de modo que el resto de la app
    // no trabaja nunca con un texto crudo de red.
    static Info parse(String txt) {
        var info = new Info();
        // Split on '\n' only; trim() removes a trailing '\r' from CRLF lines. A repeated key
        // overwrites the earlier value.
        for (String line : txt.split("\n")) {
            int eq = line.indexOf('=');
            // Lines without '=' or starting with it are ignored.
            if (eq <= 0) continue;
            String key = line.substring(0, eq).trim(), val = line.substring(eq + 1).trim();
            try {
                switch (key) {
                    case "version" -> info.name = val;
                    // A value outside the int range also throws NumberFormatException and rejects
                    // the whole text.
                    case "codigo" -> info.code = Integer.parseInt(val);
                    case "fichero" -> info.file = val;
                    case "bytes" -> info.bytes = Long.parseLong(val);
                    // Lower-cased so uppercase hex still matches the lowercase hex built in
                    // download().
                    case "sha256" -> info.sha256 = val.toLowerCase(java.util.Locale.ROOT);
                    case "notas" ->
                            info.notes = val.length() > 300 ? val.substring(0, 300) : val;
                    default -> { }
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("la descripción de la versión trae un número que no lo es");
            }
        }
        // Allowlists estrictas: si algún campo no cuadra, la descarga no arranca.
        if (info.code <= 0 || info.bytes <= 0
                || info.bytes > MAX_APK
                || info.name == null || !info.name.matches("[0-9][0-9A-Za-z.\\-]{0,20}")
                || info.file == null
                || !info.file.matches("[A-Za-z0-9][A-Za-z0-9._\\-]{0,80}\\.apk")
                || info.sha256 == null || !info.sha256.matches("[0-9a-f]{64}"))
            throw new IllegalArgumentException("la descripción de la versión no es válida");
        // The file pattern has no '/' and must start with a letter or digit, so info.file stays a
        // single name under "android/". Missing fields stay null or 0 and fail the checks above.
        return info;
    }

    // Pide al servidor la descripción de la versión publicada (con tope de tamaño) y la analiza.
    static Info check(Context ctx) throws Exception {
        var con = open(ctx, "android/version.txt");
        try (java.io.InputStream in = con.getInputStream()) {
            var buf = new java.io.ByteArrayOutputStream();
            var tmp = new byte[1024];
            // Stops at end of stream (-1).
            for (int n; (n = in.read(tmp)) > 0; ) {
                buf.write(tmp, 0, n);
                // Exactly 4096 bytes are accepted; one more byte throws.
                if (buf.size() > MAX_DESCRIPTION)
                    throw new IOException("la descripción de la versión es demasiado larga");
            }
            // Malformed UTF-8 becomes replacement characters rather than an error; those then fail
            // the field patterns.
            return parse(new String(buf.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
        } finally {
            con.disconnect();
        }
    }

    // Progreso de la descarga para la vista.
    interface Progress { void at(long hasta, long total); }

    // Baja el APK al caché y lo devuelve solo si pasa las verificaciones de tamaño y huella.
    // Cualquier fallo borra el fichero: el caché no acumula código medio verificado.
    static java.io.File download(Context ctx, Info info, Progress progress) throws Exception {
        // Fixed name: each download truncates and replaces the previous file.
        var apk = new java.io.File(ctx.getCacheDir(), "actualizacion.apk");
        var digest = java.security.MessageDigest.getInstance("SHA-256");
        long total = 0;
        var con = open(ctx, "android/" + info.file);
        try (var in = con.getInputStream();
             var out = new java.io.FileOutputStream(apk)) {
            var tmp = new byte[65536];
            for (int n; (n = in.read(tmp)) > 0; ) {
                total += n;
                // Checked before writing, so the file never grows past the announced size.
                if (total > info.bytes) throw new IOException("el fichero es mayor de lo anunciado");
                digest.update(tmp, 0, n);
                out.write(tmp, 0, n);
                // The callback runs on the downloading thread, once per chunk of up to 64 KiB.
                if (progress != null) progress.at(total, info.bytes);
            }
        } catch (Exception e) {
            apk.delete();
            throw e;
        } finally {
            con.disconnect();
        }
        var hex = new StringBuilder();
        // Two lowercase hex digits per byte; 32 bytes give the 64 characters parse() requires. A
        // byte of -1 becomes 255 and then "ff".
        for (byte b : digest.digest()) hex.append(String.format(java.util.Locale.ROOT, "%02x", b & 0xff));
        // The loop only catches oversize; a stream that ends early leaves total below info.bytes
        // and is rejected here.
        if (total != info.bytes || !hex.toString().equals(info.sha256)) {
            apk.delete();
            throw new IOException("la descarga no coincide con la versión publicada (tamaño o huella)");
        }
        return apk;
    }

    // Firmantes del paquete: desde Android 9 los de signingInfo, antes el campo signatures.
    private static android.content.pm.Signature[] signers(android.content.pm.PackageInfo pi) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            var si = pi.signingInfo;
            // Null signingInfo yields null signers.
            return si == null ? null : si.getApkContentsSigners();
        }
        @SuppressWarnings("deprecation")
        android.content.pm.Signature[] signers = pi.signatures;
        return signers;
    }

    // Comprueba paquete, versión y firma del APK descargado antes de dejar que el
    // instalador oficial lo vea.
    static void verify(Context ctx, java.io.File apk) throws Exception {
        var pm = ctx.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
                : android.content.pm.PackageManager.GET_SIGNATURES;
        // Reads the APK's manifest without installing it; null when the file is not a valid
        // package.
        var archive = pm.getPackageArchiveInfo(apk.getPath(), flags);
        var installed = pm.getPackageInfo(ctx.getPackageName(), flags);
        if (archive == null || !ctx.getPackageName().equals(archive.packageName))
            throw new IOException("el fichero descargado no es esta aplicación");
        // Strictly greater: the same code as the installed version is rejected.
        if (code(archive) <= code(installed))
            throw new IOException("el fichero descargado no es más nuevo que la versión instalada");
        var archSigs = signers(archive);
        var instSigs = signers(installed);
        if (archSigs != null && instSigs != null && archSigs.length > 0 && instSigs.length > 0
                && !archSigs[0].equals(instSigs[0]))
            throw new IOException("el fichero descargado no lleva la firma de esta aplicación");
    }

    // Sesión de instalación oficial del sistema. El resultado llega a InstalacionReceiver.
    static void install(android.app.Activity act, java.io.File apk) throws Exception {
        var installer = act.getPackageManager().getPackageInstaller();
        var params = new android.content.pm.PackageInstaller.SessionParams(
                android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(act.getPackageName());
        // Declares the total size to the installer before any bytes are written.
        params.setSize(apk.length());
        int id = installer.createSession(params);
        var session = installer.openSession(id);
        try {
            try (var in = new java.io.FileInputStream(apk);
                 var out = session.openWrite("evvera.apk", 0, apk.length())) {
                var tmp = new byte[65536];
                for (int n; (n = in.read(tmp)) > 0; ) out.write(tmp, 0, n);
                // Flushes to storage before the stream closes, so commit() sees every byte.
                session.fsync(out);
            }
            // From Android 12 a PendingIntent must declare its mutability; it is mutable so the
            // installer can add the status extras.
            int flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? android.app.PendingIntent.FLAG_MUTABLE : 0);
            var intent = new android.content.Intent(act, InstalacionReceiver.class);
            // The session id as request code gives each session its own PendingIntent instead of
            // updating one shared one.
            var pending = android.app.PendingIntent.getBroadcast(act, id, intent, flags);
            session.commit(pending.getIntentSender());
        } catch (Exception e) {
            // Abandoning discards the staged data when the copy or commit fails.
            session.abandon();
            throw e;
        } finally {
            // Closing only releases this handle; a committed session goes on in the system.
            session.close();
        }
    }

    /**
     * Only static members; no instances.
     */
    private Actualizador() { }
}
