package com.evvera.app;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

/**
 * Lo que Robolectric no hace de Android (la parte del anfitrión, no de la app): las sombras que
 * robolectric.properties registra y los pasos que en un móvil da el sistema.
 */
final class Android {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Espera, atendiendo el hilo principal, hasta que se cumpla la condición. */
    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            java.util.concurrent.locks.LockSupport.parkNanos(10_000_000L);
        }
        throw new AssertionError("no se cumplió a tiempo; registro:\n" + Registro.texto());
    }

    /** Un registro guardado, la identidad creada y el permiso de VPN ya dado. */
    static void registrado() throws Exception {
        Identidad.publica(app());
        Store.putSecretNow(app(), "token_dispositivo", "token");
        Store.text(app(), "direccion", "10.100.0.7");
        ShadowVpnService.setPrepareResult(null);
    }

    /** Android crea Tunel cuando la app pidió iniciarlo, y se espera a que acabe la conexión. */
    static Tunel iniciarTunel() throws InterruptedException {
        Intent[] pedido = new Intent[1];
        esperar(() -> (pedido[0] = shadowOf(app()).getNextStartedService()) != null);
        Tunel t = Robolectric.buildService(Tunel.class, pedido[0]).create().startCommand(0, 1).get();
        esperar(() -> !Vpn.busy);
        return t;
    }

    /** La VPN conectada por Vpn.connect, como al pulsar Conectar. */
    static Tunel conectado() throws Exception {
        registrado();
        Vpn.connect(app(), null);
        return iniciarTunel();
    }

    /** Deja la VPN caída y el actualizador en reposo entre pruebas. */
    static void reiniciar() {
        Vpn.disconnect();
        Vpn.busy = false;
        Actualizador.busy = false;
        Actualizador.status = "";
        SombraBuilder.ultimo = null;
        SombraSesion.escrito = null;
        SombraSesion.resultado = null;
    }

    /** VpnService.Builder: las direcciones por texto, la app excluida y la interfaz creada. */
    @Implements(VpnService.Builder.class)
    public static class SombraBuilder {
        static VpnService.Builder ultimo;
        @RealObject VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String direccion, int prefijo) throws Exception {
            ultimo = real;
            return real.addAddress(InetAddress.getByName(direccion), prefijo);
        }

        @Implementation
        protected VpnService.Builder addRoute(String direccion, int prefijo) throws Exception {
            return real.addRoute(InetAddress.getByName(direccion), prefijo);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String direccion) throws Exception {
            return real.addDnsServer(InetAddress.getByName(direccion));
        }

        @Implementation
        protected void verifyApp(String paquete) throws PackageManager.NameNotFoundException {
            app().getPackageManager().getApplicationInfo(paquete, 0);
        }

        /** Como en un móvil, la interfaz creada trae una red con transporte VPN. */
        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            File f = File.createTempFile("tun", null);
            f.deleteOnExit();
            ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
            Network red = ShadowNetwork.newInstance(100);
            shadowOf(cm).addNetwork(red, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
            NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
            shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
            shadowOf(cm).setNetworkCapabilities(red, nc);
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** Network: los nombres se resuelven con el InetAddress de Java. */
    @Implements(Network.class)
    public static class SombraRed extends ShadowNetwork {
        @Implementation
        protected InetAddress[] getAllByName(String host) throws Exception {
            return InetAddress.getAllByName(host);
        }

        @Implementation
        protected InetAddress getByName(String host) throws Exception {
            return InetAddress.getByName(host);
        }
    }

    /** Hace que getPackageArchiveInfo lea el APK con Os.pread. */
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static class SombraIncremental {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            return true;
        }
    }

    /** SigningInfo: los firmantes reales del APK cuando la prueba no los fijó. */
    @Implements(SigningInfo.class)
    public static class SombraFirmas extends ShadowSigningInfo {
        @RealObject SigningInfo real;

        @Implementation
        @Override
        protected Signature[] getApkContentsSigners() {
            Signature[] fijadas = ReflectionHelpers.getField(this, "signatures");
            return fijadas != null ? fijadas : reflector(Firmantes.class, real).getApkContentsSigners();
        }
    }

    @ForType(SigningInfo.class)
    interface Firmantes {
        @Direct
        Signature[] getApkContentsSigners();
    }

    /** PackageInstaller.Session: guarda lo escrito y el IntentSender del resultado. */
    @Implements(android.content.pm.PackageInstaller.Session.class)
    public static class SombraSesion extends ShadowPackageInstaller.ShadowSession {
        static ByteArrayOutputStream escrito;
        static IntentSender resultado;

        @Implementation
        @Override
        protected OutputStream openWrite(String nombre, long desde, long bytes) {
            return escrito = new ByteArrayOutputStream();
        }

        @Implementation
        @Override
        protected void fsync(OutputStream salida) { }

        @Implementation
        @Override
        protected void commit(IntentSender receptor) {
            resultado = receptor;
        }
    }

    private Android() { }
}
