/*
 * Starts the local account service on port 18443 and the update server on 18480, then lets
 * Robolectric open MainActivity and, when the llave system property is set, signs in with that
 * key. After draining the main looper it prints every text in the view tree and renders the decor
 * view into target/pantalla.png. Both servers are stopped in the finally block, whatever step
 * fails.
 */
package com.evvera.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvera.stubs.ServicioCuentas;
import com.evvera.stubs.ServidorActualizaciones;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * El arranque de la app en este equipo (la orden del README): los servicios sustitutos en
 * 127.0.0.1, y Robolectric crea App y abre MainActivity como lo haría Android. Escribe los textos
 * de la pantalla y una imagen de ella en target/pantalla.png. Con -Dllave=… entra con esa llave.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    @Test
    public void abrirLaApp() throws Exception {
        // Must run before any request, because it gives Cuenta's direct route a socket factory
        // that trusts the local service's certificate.
        Servicios.confiarEnElServicio();
        ServicioCuentas cuentas = Servicios.cuentas(18443).start();
        // A fresh empty temporary folder is served, so the update server has nothing published.
        ServidorActualizaciones actualizaciones = new ServidorActualizaciones(18480,
                Files.createTempDirectory("actualizaciones")).start();
        try {
            // setup() takes the activity through create, start and resume, so the decor view
            // exists before it is searched or drawn.
            MainActivity pantalla = Robolectric.buildActivity(MainActivity.class).setup().get();
            String llave = System.getProperty("llave", "");
            // The property defaults to the empty string, which skips the sign-in entirely.
            if (!llave.isEmpty()) {
                View raiz = pantalla.getWindow().getDecorView();
                PantallaTest.vista(raiz, Idiomas.t("Llave")).setText(llave);
                PantallaTest.vista(raiz, Idiomas.t("Entrar")).performClick();
                // Sign-in counts as finished once the "registering" text is gone, whether it
                // succeeded or failed; esperar gives up with an AssertionError after 1000 rounds
                // of about 10 ms.
                Android.esperar(() -> PantallaTest.vista(raiz, Idiomas.t("Registrando este dispositivo…")) == null);
            }
            // Runs whatever the registration posted to the main thread before the texts are read
            // and the image drawn.
            shadowOf(Looper.getMainLooper()).idle();
            View raiz = pantalla.getWindow().getDecorView();
            escribir(raiz);
            // The bitmap takes the decor view's laid-out size; the NATIVE graphics mode on the
            // class is what lets draw() produce real pixels.
            Bitmap imagen = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
            raiz.draw(new Canvas(imagen));
            try (FileOutputStream png = new FileOutputStream("target/pantalla.png")) {
                imagen.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("imagen de la pantalla: target/pantalla.png");
        } finally {
            cuentas.stop();
            actualizaciones.stop();
        }
    }

    /**
     * Depth-first walk that prints each text view; EditText is tested first because it is also a
     * TextView, and it prints as "[hint: text]". Views that are neither text nor groups print
     * nothing.
     */
    private static void escribir(View v) {
        if (v instanceof EditText) {
            System.out.println("[" + ((EditText) v).getHint() + ": " + ((EditText) v).getText() + "]");
        } else if (v instanceof TextView) {
            System.out.println(((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) escribir(((ViewGroup) v).getChildAt(i));
        }
    }
}
