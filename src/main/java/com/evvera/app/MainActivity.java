/*
 * Builds the app's one screen in code and rebuilds it from scratch on every change. pintar empties
 * the root layout, lays out either the key entry form or the registered view, and then adds the
 * latest notice. Registering, checking the account, searching for and installing updates, and
 * signing out each run on a new thread started by trabajo. Each result comes back through
 * runOnUiThread, where it sets fields such as aviso, estadoCuenta or nueva and repaints.
 * Connecting first asks Android for VPN permission and continues in onActivityResult when the user
 * has to answer.
 */
package com.evvera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;

import java.io.File;

// La pantalla de la app: entrar con la llave y, ya registrado, conectar, ajustes, actualizaciones,
// cerrar sesión y el registro de la sesión. Las vistas se crean en código y cada texto es una
// entrada en español de Idiomas, mostrada en el idioma del móvil. El trabajo va en hilos aparte y
// vuelve a la vista con runOnUiThread.
public final class MainActivity extends Activity {

    /**
     * Request code that lets onActivityResult pick out the VPN permission answer; results with any
     * other code are ignored there.
     */
    private static final int PERMISO_VPN = 1;

    /**
     * Vertical container inside a ScrollView. pintar empties and refills it, so a view added here
     * only lasts until the next repaint.
     */
    private LinearLayout raiz;
    /**
     * Points at the update status line from the latest repaint, so download progress can change
     * that text without rebuilding the whole screen.
     */
    private TextView estadoActualizacion;
    /**
     * Created once in pintarEntrada and reused across repaints; both stay null until the entry
     * form has been shown.
     */
    private EditText llave, nombre;
    // Último resultado que se enseña al usuario, en español.
    private String aviso = "";
    /**
     * Account state from the last Cuenta.estado query, checked against NO_REGISTRADO and
     * SUSPENDIDA to show a warning; it is set to BIEN right after a successful registration.
     */
    private int estadoCuenta = Cuenta.NO_SE_SABE;
    /**
     * Newer release found by the last search, or null when there is none; while it is set, the
     * screen offers to download and install it.
     */
    private Actualizador.Info nueva;

    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);
        // Only the empty container is set up here; its content comes from pintar in onResume,
        // which Android calls after onCreate.
        raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setPadding(32, 32, 32, 32);
        ScrollView desplazable = new ScrollView(this);
        desplazable.addView(raiz);
        setContentView(desplazable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paints at once from stored data. For a registered device, a second repaint follows once
        // the background account query answers.
        pintar();
        if (Cuenta.registered(this)) {
            trabajo(() -> {
                int estado = Cuenta.estado(this);
                // The query runs off the main thread; the field is set and the screen repainted
                // back on the UI thread.
                runOnUiThread(() -> { estadoCuenta = estado; pintar(); });
            });
        }
    }

    private void pintar() {
        // Every view is rebuilt, so buttons pick up the current busy flags and connection state
        // each time.
        raiz.removeAllViews();
        if (Cuenta.registered(this)) pintarRegistrado(); else pintarEntrada();
        // The notice goes last, under either layout; an empty aviso adds nothing.
        if (!aviso.isEmpty()) texto(aviso);
    }

    private void pintarEntrada() {
        titulo("Entra con tu llave");
        texto("La llave es tu cuenta: no hay correo ni contraseña. Al escribirla, este móvil queda registrado como uno de tus dispositivos. La app no la guarda.");
        // Los campos se crean una vez, para que lo escrito siga ahí al repintar.
        if (llave == null) {
            llave = campo("Llave", "");
            nombre = campo("Nombre de este dispositivo", Idiomas.t("Mi móvil"));
        }
        raiz.addView(llave);
        raiz.addView(nombre);
        // Passing null as the device to replace makes this a plain registration; only the choice
        // dialog passes an id.
        boton("Entrar", v -> entrar(llave.getText().toString().trim(),
                nombre.getText().toString().trim(), null));
    }

    private void pintarRegistrado() {
        // Read from Store on each repaint; Store.text gives an empty string for a missing key.
        texto("Este móvil está registrado como «" + Store.text(this, "nombre_dispositivo")
                + "». Su dirección dentro de la VPN es " + Store.text(this, "direccion") + ".");
        if (estadoCuenta == Cuenta.NO_REGISTRADO)
            texto("Este móvil ya no está en tu cuenta: alguien lo quitó desde la web. Pulsa Desconectar, cierra sesión abajo y entra otra vez con tu llave.");
        if (estadoCuenta == Cuenta.SUSPENDIDA)
            texto("La cuenta está suspendida, por eso el servidor no responde.");
        // The title, the mode line and the button label all follow Vpn.isUp(), which is true while
        // a Tunel service is attached.
        titulo(Vpn.isUp() ? "Protegido" : "Sin protección");
        if (Vpn.isUp())
            texto(Vpn.obfuscated() ? "Conexión ofuscada" : "Conexión directa, a toda velocidad");
        // While an attempt runs, the button reads Conectando… and is disabled, so a second attempt
        // can't be started; the callback given to Vpn.connect repaints when the attempt ends.
        boton(Vpn.busy ? "Conectando…" : Vpn.isUp() ? "Desconectar" : "Conectar", v -> conectar())
                .setEnabled(!Vpn.busy);
        casilla("Ofuscación", "ofuscacion");
        casilla("Conectar al encender el móvil", "al_encender");

        titulo("Actualizaciones");
        // Disabled while Actualizador.busy is set; instalar sets it before downloading.
        boton("Buscar actualización", v -> buscar()).setEnabled(!Actualizador.busy);
        if (nueva != null) {
            // Copied to a local so the click handler keeps this release even if a later search
            // replaces nueva.
            Actualizador.Info info = nueva;
            texto("Hay una versión nueva: " + info.name);
            boton("Descargar e instalar " + info.name, v -> instalar(info))
                    .setEnabled(!Actualizador.busy);
        }
        // Actualizador.status goes through Idiomas.t like every other text, so the status is
        // written in Spanish wherever it is set.
        estadoActualizacion = texto(Actualizador.status);

        titulo("Tu cuenta");
        // Signing out asks for confirmation first, because the key has to be typed again
        // afterwards.
        boton("Cerrar sesión", v -> new AlertDialog.Builder(this)
                .setMessage(Idiomas.t("Este móvil se desconecta y deja de contar como dispositivo de tu cuenta. Para volver a usarlo tendrás que escribir la llave otra vez. ¿Cerrar sesión?"))
                .setPositiveButton(Idiomas.t("Cerrar sesión"), (d, w) -> cerrarSesion())
                .setNegativeButton(Idiomas.t("Cancelar"), null)
                .show());

        titulo("Registro de esta sesión");
        texto("Solo existe en la memoria de la app, para ayudarte si algo falla. Se borra al cerrarla.");
        String registro = Registro.texto();
        // Registro keeps its lines only in memory, so a new process shows the placeholder.
        texto(registro.isEmpty() ? "Sin actividad todavía." : registro);
    }

    // --- acciones ---------------------------------------------------------------------------

    private void entrar(String llave, String nombre, String sustituir) {
        // The notice shows at once while registration runs in the background.
        mostrar("Registrando este dispositivo…");
        trabajo(() -> {
            try {
                // Identidad.publica creates the key pair on first use, so the first registration
                // also generates it. The answer from Cuenta.registrar is passed straight to
                // Cuenta.guardar.
                Cuenta.guardar(this, Cuenta.registrar(llave, Identidad.publica(this), nombre, sustituir));
                Registro.add("dispositivo registrado como " + nombre);
                // mostrar("") clears the notice and repaints.
                runOnUiThread(() -> { estadoCuenta = Cuenta.BIEN; mostrar(""); });
            } catch (Cuenta.Fallo f) {
                // A Fallo that carries a dispositivos list opens the replacement dialog and clears
                // the notice; a Fallo without that list shows its message instead.
                JSONArray dispositivos = f.datos.optJSONArray("dispositivos");
                runOnUiThread(() -> {
                    if (dispositivos != null) elegirSustituido(llave, nombre, dispositivos);
                    mostrar(dispositivos != null ? "" : f.getMessage());
                });
            } catch (Exception e) {
                // Any other exception shows only its message as the notice.
                runOnUiThread(() -> mostrar(e.getMessage()));
            }
        });
    }

    // La cuenta está completa: el usuario elige a qué dispositivo sustituye este.
    private void elegirSustituido(String llave, String nombre, JSONArray dispositivos) {
        // The two arrays share indexes, so the item picked in the dialog maps back to its id.
        String[] ids = new String[dispositivos.length()];
        String[] nombres = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = dispositivos.optJSONObject(i).optString("id");
            nombres[i] = dispositivos.optJSONObject(i).optString("nombre");
            // A device with an empty name still gets a readable entry.
            if (nombres[i].isEmpty()) nombres[i] = Idiomas.t("Sin nombre");
        }
        // Picking an item retries entrar with the same key and name plus that device's id; Cancel
        // leaves the entry form as it was.
        new AlertDialog.Builder(this)
                .setTitle(Idiomas.t("La cuenta está completa. ¿A cuál sustituye este dispositivo?"))
                .setItems(nombres, (d, i) -> entrar(llave, nombre, ids[i]))
                .setNegativeButton(Idiomas.t("Cancelar"), null)
                .show();
    }

    private void conectar() {
        // The same button disconnects when a tunnel is up. Tunel.parar runs here on the UI thread
        // and clears Vpn's tunnel, so this repaint already shows the disconnected state.
        if (Vpn.isUp()) {
            Vpn.disconnect();
            pintar();
            return;
        }
        // Android pregunta al usuario la primera vez; después prepare() da null.
        Intent permiso = VpnService.prepare(this);
        // When Android returns a consent intent, connecting waits for the answer in
        // onActivityResult.
        if (permiso != null) startActivityForResult(permiso, PERMISO_VPN);
        else arrancar();
    }

    @Override
    protected void onActivityResult(int peticion, int resultado, Intent datos) {
        super.onActivityResult(peticion, resultado, datos);
        if (peticion != PERMISO_VPN) return;
        // Only a granted permission goes on to connect; a refusal leaves a notice explaining why
        // the tunnel can't be created.
        if (resultado == RESULT_OK) arrancar();
        else mostrar("No se dio el permiso de VPN; sin él Android no deja crear el túnel. Si no llegó a salir la pregunta, hay otra VPN marcada como «siempre activada».");
    }

    private void arrancar() {
        // The old notice is cleared. The outcome appears in Registro and in the protected or
        // unprotected title instead.
        aviso = "";
        // The callback runs on the connect thread once the attempt ends, whether it worked or not,
        // so the repaint is posted back to the UI thread.
        Vpn.connect(this, () -> runOnUiThread(this::pintar));
        // This repaint already sees Vpn.busy, which connect sets before starting its thread, so it
        // shows the disabled Conectando… button.
        pintar();
    }

    private void buscar() {
        mostrar("Buscando…");
        trabajo(() -> {
            try {
                Actualizador.Info info = Actualizador.check(this);
                // A release counts as new only when its code is strictly greater than the
                // installed code. For example, code 2 against installed 1 is offered, while equal
                // codes report that the app is up to date.
                boolean hay = info.code > Actualizador.installedCode(this);
                runOnUiThread(() -> {
                    // nueva is replaced after every successful search, so a later search that
                    // finds nothing newer hides the install button.
                    nueva = hay ? info : null;
                    mostrar(hay ? "" : "Tienes la última versión.");
                });
            } catch (Exception e) {
                runOnUiThread(() -> mostrar("No se pudo buscar la actualización: " + e.getMessage()));
            }
        });
    }

    private void instalar(Actualizador.Info info) {
        // busy is set before repainting, so both update buttons are disabled while the download
        // runs.
        Actualizador.busy = true;
        aviso = "";
        pintar();
        trabajo(() -> {
            try {
                // The progress callback runs on the download thread; it rewrites the status and
                // posts only that text change to the UI thread. For example, 512 of 2048 bytes
                // gives 512*100/2048 = 25 %.
                File apk = Actualizador.download(this, info, (hasta, total) -> {
                    Actualizador.status = "Descargando la versión " + info.name + "… "
                            + (hasta * 100 / total) + " %";
                    runOnUiThread(() -> estadoActualizacion.setText(Idiomas.t(Actualizador.status)));
                });
                // Verification comes before the hand-off, so a file that fails it never reaches
                // install.
                Actualizador.verify(this, apk);
                Actualizador.status = "Entregando la versión " + info.name + " a Android…";
                // InstalacionReceiver recoge la respuesta del instalador y deja busy en false.
                Actualizador.install(this, apk);
            } catch (Exception e) {
                // On failure busy is cleared here, since no installer answer will come to clear
                // it.
                Actualizador.status = "No se pudo instalar la actualización: " + e.getMessage();
                Actualizador.busy = false;
            }
            // Repaints after either path to show the final status and to re-enable the buttons if
            // busy is already false.
            runOnUiThread(this::pintar);
        });
    }

    private void cerrarSesion() {
        mostrar("Cerrando sesión…");
        trabajo(() -> {
            // The tunnel is stopped before the sign-out request runs.
            Vpn.disconnect();
            // The result of Cuenta.baja decides whether local data is removed. If it fails, the
            // device stays signed in and a connection notice is shown.
            boolean hecho = Cuenta.baja(this);
            try {
                if (hecho) {
                    // Writing null deletes the device token. putSecretNow commits at once and
                    // throws IOException if the write fails, which the catch below shows as the
                    // notice.
                    Store.putSecretNow(this, "token_dispositivo", null);
                    Store.text(this, "direccion", "");
                    Registro.add("sesión cerrada");
                }
                runOnUiThread(() -> mostrar(hecho ? ""
                        : "No se pudo contactar con el servicio. Comprueba la conexión a Internet."));
            } catch (Exception e) {
                runOnUiThread(() -> mostrar(e.getMessage()));
            }
        });
    }

    // --- vistas -----------------------------------------------------------------------------

    private void mostrar(String texto) {
        // null becomes an empty notice so pintar can test it with isEmpty.
        aviso = texto == null ? "" : texto;
        pintar();
    }

    private static void trabajo(Runnable r) {
        // Each call starts a new thread named pantalla.
        new Thread(r, "pantalla").start();
    }

    /**
     * Every text arrives in Spanish and is translated here by Idiomas.t. The view is added to raiz
     * and returned so callers can restyle it or keep it.
     */
    private TextView texto(String es) {
        TextView v = new TextView(this);
        v.setText(Idiomas.t(es));
        v.setPadding(0, 8, 0, 8);
        raiz.addView(v);
        return v;
    }

    private void titulo(String es) {
        // A title is a text line drawn at a larger size.
        texto(es).setTextSize(20);
    }

    /**
     * Unlike the other helpers, this one doesn't add the field to raiz, so pintarEntrada can keep
     * the same instances and add them again.
     */
    private EditText campo(String pista, String valor) {
        EditText e = new EditText(this);
        e.setHint(Idiomas.t(pista));
        e.setText(valor);
        e.setSingleLine(true);
        return e;
    }

    /**
     * Returned so callers can set the enabled state after the button is added.
     */
    private Button boton(String es, View.OnClickListener accion) {
        Button b = new Button(this);
        b.setText(Idiomas.t(es));
        b.setOnClickListener(accion);
        raiz.addView(b);
        return b;
    }

    private void casilla(String es, String clave) {
        CheckBox c = new CheckBox(this);
        c.setText(Idiomas.t(es));
        // The starting state comes from Store, where a missing flag reads as false.
        c.setChecked(Store.flag(this, clave));
        c.setOnCheckedChangeListener((v, marcada) -> Store.flag(this, clave, marcada));
        raiz.addView(c);
    }
}
