/*
 * Drives MainActivity in Spanish under Robolectric against the local account service on 18443.
 * vista finds views by visible text or hint, pulsar clicks them, and ver waits through
 * Android.esperar until a text appears. Android.reiniciar runs before and after each test to clear
 * static VPN, updater and shadow state that tests share.
 */
package com.evvera.app;

import static com.evvera.app.Android.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvera.stubs.ServicioCuentas;
import com.evvera.stubs.ServidorActualizaciones;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class PantallaTest {

    private ServicioCuentas servicio;
    private MainActivity pantalla;

    @Before
    public void antes() throws Exception {
        // Clears static VPN and updater flags that might have been left behind before this test
        // starts.
        Android.reiniciar();
        Servicios.confiarEnElServicio();
        servicio = Servicios.cuentas(18443).start();
    }

    @After
    public void despues() {
        servicio.stop();
        Android.reiniciar();
    }

    /** La vista de la pantalla con ese texto, o null. */
    static TextView vista(View v, String texto) {
        // The search is depth-first and returns the first match in child order. An EditText is
        // also matched by its hint, since an empty field shows only the hint.
        if (v instanceof TextView && texto.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof EditText && texto.equals(String.valueOf(((EditText) v).getHint()))) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = vista(((ViewGroup) v).getChildAt(i), texto);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * esperar throws after about 10 seconds, so once it returns, the second lookup finds the view.
     */
    private TextView ver(String texto) throws InterruptedException {
        Android.esperar(() -> vista(pantalla.getWindow().getDecorView(), texto) != null);
        return vista(pantalla.getWindow().getDecorView(), texto);
    }

    private void pulsar(String texto) throws InterruptedException {
        ver(texto).performClick();
        // Runs the work the click posted to the main thread before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void abrir() {
        // Each call builds a new activity, so state saved beforehand (e.g. by Android.registrado)
        // is what the screen shows when it opens.
        pantalla = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void entrar() throws InterruptedException {
        abrir();
        // The key field is found through its "Llave" hint.
        ver("Llave").setText(Servicios.LLAVE);
        pulsar("Entrar");
    }

    @Test
    public void conUnaLlaveBuenaQuedaRegistrado() throws Exception {
        entrar();
        ver("Este móvil está registrado como «Mi móvil». Su dirección dentro de la VPN es 10.100.0.2.");
        ver("Sin protección");
        assertTrue(Cuenta.registered(app()));
    }

    @Test
    public void conLaCuentaCompletaSeEligeAQuienSustituir() throws Exception {
        // Both slots are filled before signing in, so the screen's registration gets the 409 and
        // offers a list. An empty name shows as "Sin nombre". Picking item 0 replaces the tablet,
        // and the new device gets the third address handed out, 10.100.0.4.
        String tablet = Cuenta.registrar(Servicios.LLAVE, CuentaTest.CLAVE, "Tablet", null).getString("id");
        Cuenta.registrar(Servicios.LLAVE, CuentaTest.CLAVE, "", null);
        entrar();
        Android.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Tablet", "Sin nombre"), Arrays.asList(
                shadowOf(dialogo).getItems()).stream().map(String::valueOf).toList());
        shadowOf(dialogo).clickOnItem(0);
        ver("Este móvil está registrado como «Mi móvil». Su dirección dentro de la VPN es 10.100.0.4.");
        assertFalse(servicio.conoce(tablet));
    }

    @Test
    public void conectarConPermisoLevantaLaVpn() throws Exception {
        // registrado makes VpnService.prepare return null (permission already given), and
        // iniciarTunel performs the system's step of creating Tunel.
        Android.registrado();
        abrir();
        pulsar("Conectar");
        Android.iniciarTunel();
        ver("Protegido");
        ver("Conexión directa, a toda velocidad");
        assertTrue(Vpn.isUp());
        pulsar("Desconectar");
        assertFalse(Vpn.isUp());
    }

    @Test
    public void sinPermisoLoDice() throws Exception {
        Android.registrado();
        // A non-null prepare result makes the screen ask for permission; answering with
        // RESULT_CANCELED must show the message and clear Vpn.busy.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PERMISO"));
        abrir();
        pulsar("Conectar");
        shadowOf(pantalla).receiveResult(shadowOf(pantalla).getNextStartedActivityForResult().intent,
                MainActivity.RESULT_CANCELED, null);
        ver("No se dio el permiso de VPN; sin él Android no deja crear el túnel. Si no llegó a salir la pregunta, hay otra VPN marcada como «siempre activada».");
        assertFalse(Vpn.busy);
    }

    @Test
    public void lasCasillasGuardanLoQueLeenElArranqueYLaVpn() throws Exception {
        Android.registrado();
        abrir();
        pulsar("Ofuscación");
        pulsar("Conectar al encender el móvil");
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Android.iniciarTunel();
        assertTrue(Vpn.obfuscated());
    }

    @Test
    public void buscarDescargarEInstalarLaVersionNueva() throws Exception {
        Path carpeta = Files.createTempDirectory("actualizaciones");
        Path nueva = Servicios.PRUEBAS.resolve("nueva.apk");
        // Publishes nueva.apk with its real size and hash. The VPN is connected first, and the
        // flow counts as complete once the installer session's commit receives its result
        // IntentSender.
        ActualizadorTest.publicar(carpeta, "nueva.apk", Files.size(nueva), ActualizadorTest.huella(nueva));
        ServidorActualizaciones servidor = new ServidorActualizaciones(18480, carpeta).start();
        try {
            Android.conectado();
            ActualizadorTest.firmarInstalada();
            abrir();
            pulsar("Buscar actualización");
            ver("Hay una versión nueva: 2.0");
            pulsar("Descargar e instalar 2.0");
            ver("Entregando la versión 2.0 a Android…");
            Android.esperar(() -> Android.SombraSesion.resultado != null);
        } finally {
            servidor.stop();
        }
    }

    @Test
    public void cerrarSesionVuelveALaEntrada() throws Exception {
        entrar();
        String id = Store.text(app(), "dispositivo");
        // Signing out asks for confirmation; the positive button must send the screen back to
        // sign-in and forget the device both locally and on the service.
        pulsar("Cerrar sesión");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ver("Entra con tu llave");
        assertFalse(Cuenta.registered(app()));
        assertFalse(servicio.conoce(id));
    }

    @Test
    @Config(qualifiers = "en")
    public void unMovilEnInglesLaVeEnIngles() throws Exception {
        abrir();
        String[] es = Idiomas.es(), en = Idiomas.de("en");
        // With English qualifiers, each expected text is the English entry at the index of its
        // Spanish original.
        ver(en[Arrays.asList(es).indexOf("Entra con tu llave")]);
        ver(en[Arrays.asList(es).indexOf("Entrar")]);
    }
}
