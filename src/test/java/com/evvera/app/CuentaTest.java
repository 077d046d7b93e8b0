/*
 * Tests Cuenta's registration, saving, status and removal against the local account service, whose
 * LLAVE account has two device slots and whose SUSPENDIDA account is suspended. Each test starts
 * the service on 18443 in @Before; tests that stop it set the field to null so @After does not
 * stop it again. A second service on 18444 is started only in the test of the fallback route.
 */
package com.evvera.app;

import static com.evvera.app.Android.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvera.stubs.ServicioCuentas;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CuentaTest {

    /**
     * Passed as the second argument of Cuenta.registrar, the one the service checks as the device
     * public key; PantallaTest reuses it.
     */
    static final String CLAVE = "xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=";
    /**
     * directo listens on 18443 and dominio on 18444; either may be null when a test has stopped
     * it.
     */
    private ServicioCuentas directo, dominio;

    @Before
    public void antes() throws Exception {
        Servicios.confiarEnElServicio();
        directo = Servicios.cuentas(18443).start();
    }

    @After
    public void despues() {
        if (directo != null) directo.stop();
        if (dominio != null) dominio.stop();
    }

    /**
     * fail() throws an AssertionError, which is not a Cuenta.Fallo, so a registration that
     * unexpectedly succeeds escapes the catch and fails the test. Both the error code and the
     * message are checked.
     */
    private static void fallo(String llave, String codigo, String mensaje) throws Exception {
        try {
            Cuenta.registrar(llave, CLAVE, "Mi móvil", null);
            fail();
        } catch (Cuenta.Fallo f) {
            assertEquals(codigo, f.codigo);
            assertEquals(mensaje, f.getMessage());
        }
    }

    @Test
    public void registrarGuardaElDispositivoSinLaMascara() throws Exception {
        // The null last argument means no device is being replaced.
        JSONObject r = Cuenta.registrar(Servicios.LLAVE, CLAVE, "Mi móvil", null);
        Cuenta.guardar(app(), r);

        assertTrue(Cuenta.registered(app()));
        assertEquals("10.100.0.2", Store.text(app(), "direccion"));
        assertEquals(r.getString("id"), Store.text(app(), "dispositivo"));
        assertEquals("Mi móvil", Store.text(app(), "nombre_dispositivo"));
        assertEquals(r.getString("token"), Store.getSecret(app(), "token_dispositivo"));
        assertEquals(Cuenta.BIEN, Cuenta.estado(app()));
    }

    @Test
    public void unaDireccionNoValidaNoGuardaNada() throws Exception {
        // 300 is outside the 0–255 octet range, so guardar must refuse it. The asserts after the
        // catch show it checks the address before writing anything: no registration, no token and
        // no device id remain.
        JSONObject r = new JSONObject().put("id", "d9").put("token", "t").put("direccion", "10.100.0.300/32");
        try {
            Cuenta.guardar(app(), r);
            fail();
        } catch (IOException e) {
            assertEquals("el servicio dio una dirección que esta app no entiende", e.getMessage());
        }
        assertFalse(Cuenta.registered(app()));
        assertFalse(Store.hasSecret(app(), "token_dispositivo"));
        assertEquals("", Store.text(app(), "dispositivo"));
    }

    @Test
    public void laDireccionEsUnaIPv4() {
        // 255 is accepted at the top of the range. 256, a missing octet, a prefix suffix, letters,
        // a trailing space, empty and null are all rejected.
        assertTrue(Params.validAddress("10.100.0.255"));
        for (String mala : new String[] {null, "", "10.100.0", "10.100.0.256", "10.100.0.1/32", "a.b.c.d", "10.100.0.1 "}) {
            assertFalse(mala, Params.validAddress(mala));
        }
    }

    @Test
    public void conLaCuentaCompletaSeSustituyeUnDispositivo() throws Exception {
        // The first two registrations fill both slots, the second with an empty name. The third
        // gets HTTP 409, and the error data lists the current devices in registration order.
        // Passing the first device's id as the last argument then replaces it, and the service
        // forgets it.
        String primero = Cuenta.registrar(Servicios.LLAVE, CLAVE, "Tablet", null).getString("id");
        Cuenta.registrar(Servicios.LLAVE, CLAVE, "", null);
        try {
            Cuenta.registrar(Servicios.LLAVE, CLAVE, "Mi móvil", null);
            fail();
        } catch (Cuenta.Fallo f) {
            assertEquals(409, f.http);
            JSONArray lista = f.datos.getJSONArray("dispositivos");
            assertEquals(2, lista.length());
            assertEquals(primero, lista.getJSONObject(0).getString("id"));
            assertEquals("Tablet", lista.getJSONObject(0).getString("nombre"));
        }
        Cuenta.registrar(Servicios.LLAVE, CLAVE, "Mi móvil", primero);
        assertFalse(directo.conoce(primero));
    }

    @Test
    public void llaveMalaCuentaSuspendidaYClaveMalaSonFallosDelServicio() throws Exception {
        // An unknown key and the suspended account each give their own code and message. A key
        // value that is too short ("corta") gives the public-key message; only that message is
        // checked.
        fallo("ABCDE-12345-FGHJK-00000", "llave_no_valida", "La llave no es válida.");
        fallo(Servicios.SUSPENDIDA, "cuenta_suspendida", "La cuenta está suspendida.");
        try {
            Cuenta.registrar(Servicios.LLAVE, "corta", "Mi móvil", null);
            fail();
        } catch (Cuenta.Fallo f) {
            assertEquals("La clave pública del dispositivo no es válida.", f.getMessage());
        }
    }

    @Test
    public void sinLaSendaDirectaRespondeElDominioYSinNingunaFallaLaRed() throws Exception {
        // With 18443 stopped, registration still succeeds through the service on 18444. With both
        // stopped, the error is a plain IOException carrying the connectivity message rather than
        // a Cuenta.Fallo.
        directo.stop();
        directo = null;
        dominio = Servicios.cuentas(18444).start();
        assertTrue(Cuenta.registrar(Servicios.LLAVE, CLAVE, "Mi móvil", null).has("token"));

        dominio.stop();
        dominio = null;
        try {
            Cuenta.registrar(Servicios.LLAVE, CLAVE, "Mi móvil", null);
            fail();
        } catch (IOException e) {
            assertEquals("No se pudo contactar con el servicio. Comprueba la conexión a Internet.", e.getMessage());
        }
    }

    @Test
    public void estadoDeLaCuenta() throws Exception {
        Cuenta.guardar(app(), Cuenta.registrar(Servicios.LLAVE, CLAVE, "Mi móvil", null));
        // The states follow the service: suspending the account gives SUSPENDIDA, removing the
        // device gives NO_REGISTRADO, and an unreachable service gives NO_SE_SABE.
        directo.suspender(Servicios.LLAVE, true);
        assertEquals(Cuenta.SUSPENDIDA, Cuenta.estado(app()));

        directo.quitar(Store.text(app(), "dispositivo"));
        assertEquals(Cuenta.NO_REGISTRADO, Cuenta.estado(app()));

        directo.stop();
        directo = null;
        assertEquals(Cuenta.NO_SE_SABE, Cuenta.estado(app()));
    }

    @Test
    public void bajaOlvidaElDispositivoEnElServicio() throws Exception {
        // With nothing registered, baja reports success. A device the service no longer knows also
        // counts as done; only an unreachable service makes it return false.
        assertTrue(Cuenta.baja(app()));

        Cuenta.guardar(app(), Cuenta.registrar(Servicios.LLAVE, CLAVE, "Mi móvil", null));
        String id = Store.text(app(), "dispositivo");
        assertTrue(Cuenta.baja(app()));
        assertFalse(directo.conoce(id));
        // Ya no lo conoce: también cuenta como hecho.
        assertTrue(Cuenta.baja(app()));

        directo.stop();
        directo = null;
        assertFalse(Cuenta.baja(app()));
    }
}
