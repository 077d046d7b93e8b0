package com.evvera.app;

import static com.evvera.app.Android.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.LinkAddress;
import android.net.RouteInfo;
import android.os.Looper;

import com.android.internal.net.VpnConfig;
import com.wireguard.android.backend.GoBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {

    @Before
    public void antes() {
        Android.reiniciar();
    }

    @After
    public void despues() {
        Android.reiniciar();
    }

    /**
     * setPackage limits the boot broadcast to this app's receivers, and idling the main looper
     * runs them before the caller asserts anything.
     */
    private static void encender() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alEncenderConectaElTunelConLaDireccionYElMotor() throws Exception {
        // The device must be registered and the "al_encender" option on; the test below shows that
        // without either one nothing starts.
        Android.registrado();
        Store.flag(app(), "al_encender", true);
        encender();
        Tunel t = Android.iniciarTunel();

        assertTrue(Vpn.isUp());
        assertFalse(Vpn.obfuscated());
        // The builder's address and route lists are private, so they are read by reflection from
        // the last builder the service used.
        List<LinkAddress> direcciones = ReflectionHelpers.getField(Android.SombraBuilder.ultimo, "mAddresses");
        assertEquals("10.100.0.7/32", direcciones.get(0).toString());
        List<RouteInfo> rutas = ReflectionHelpers.getField(Android.SombraBuilder.ultimo, "mRoutes");
        assertEquals("0.0.0.0/0", rutas.get(0).getDestination().toString());
        // The Tunel's "motor" field holds the engine handle; GoBackend.wgGetConfig gives back the
        // settings the tunnel was started with, and passing them as the message shows them whole
        // if the check fails.
        String ajustes = GoBackend.wgGetConfig(ReflectionHelpers.getField(t, "motor"));
        assertTrue(ajustes, ajustes.contains("endpoint=127.0.0.1:51006\n"));
        assertTrue(ajustes.contains("allowed_ip=0.0.0.0/0"));
        // El broadcast siguió vivo con goAsync() y su resultado pendiente se terminó.
        ShadowBroadcastReceiver receptor = shadowOf(shadowOf(app()).getReceiversForIntent(
                new Intent(Intent.ACTION_BOOT_COMPLETED)).get(0));
        assertTrue(receptor.wentAsync());
        ShadowBroadcastPendingResult pendiente = Shadow.extract(receptor.getOriginalPendingResult());
        assertTrue(pendiente.getFuture().isDone());
        assertTrue(Registro.texto().contains("móvil encendido: conectando"));
    }

    @Test
    public void alEncenderNoConectaSinLaOpcionSinPermisoNiConOtraAccion() throws Exception {
        // Case one: the device is registered but the option is off, so booting must start no
        // service.
        Android.registrado();
        encender();
        assertNull(shadowOf(app()).getNextStartedService());

        Store.flag(app(), "al_encender", true);
        // setClass delivers the intent straight to BootReceiver, so the receiver itself must turn
        // it away by its action.
        app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setClass(app(), BootReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedService());

        // A non-null prepare intent means Android has not yet granted VPN consent; the option is
        // still on from the step above, so only the missing consent blocks the connection.
        ShadowVpnService.setPrepareResult(new Intent());
        encender();
        assertNull(shadowOf(app()).getNextStartedService());
        // busy must be reset after the refusal, or a later connect attempt would find the VPN
        // still marked busy.
        assertFalse(Vpn.busy);
        assertTrue(Registro.texto().contains("al encender: Android aún no ha dado permiso de VPN a la app"));
    }

    @Test
    public void enModoOfuscadoLaAppQuedaFueraDelTunel() throws Exception {
        Store.flag(app(), "ofuscacion", true);
        Android.conectado();

        assertTrue(Vpn.obfuscated());
        VpnConfig config = ReflectionHelpers.getField(Android.SombraBuilder.ultimo, "mConfig");
        assertEquals(List.of(app().getPackageName()), config.disallowedApplications);
    }

    @Test
    public void sinRegistroNoConectaYLoDice() throws Exception {
        // No registration is set up here; the latch waits up to five seconds for Vpn.connect's
        // completion callback and fails the test if it never runs.
        CountDownLatch hecho = new CountDownLatch(1);
        Vpn.connect(app(), hecho::countDown);

        assertTrue(hecho.await(5, TimeUnit.SECONDS));
        assertFalse(Vpn.busy);
        assertFalse(Vpn.isUp());
        assertTrue(Registro.texto().contains(
                "no se pudo conectar: este dispositivo aún no está registrado: entra con tu llave"));
    }

    @Test
    public void alRetirarAndroidLaVpnSeCae() throws Exception {
        // onRevoke is what Android calls when it takes the VPN away, so the tunnel must then
        // report down.
        Android.conectado().onRevoke();

        assertFalse(Vpn.isUp());
    }
}
