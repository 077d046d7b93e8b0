/*
 * Checks the translation tables in Idiomas against the Spanish one, and checks that Idiomas.t
 * picks its output from the JVM default locale. It runs as plain JUnit without Robolectric, and
 * the default locale is restored after each test.
 */
package com.evvera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

import java.util.Locale;

public class IdiomasTest {

    /**
     * Captured once when the class loads, because tests change the process-wide default locale.
     */
    private static final Locale ANTES = Locale.getDefault();

    @After
    public void despues() {
        Locale.setDefault(ANTES);
    }

    /**
     * Counts the "{}" placeholders. The -1 limit keeps trailing empty pieces, so "a{}b{}" splits
     * into "a", "b", "" and gives 3 - 1 = 2.
     */
    private static int huecos(String s) {
        return s.split("\\{\\}", -1).length - 1;
    }

    @Test
    public void cadaTablaCasaConLaEspanola() {
        String[] es = Idiomas.es();
        // Each table must have the same length as the Spanish one, index by index. Every entry
        // must keep the same number of placeholders and must mention servicio.example exactly
        // where the Spanish entry does.
        for (String codigo : new String[] {"en", "fr", "de", "it", "pt", "pl", "nl"}) {
            String[] tabla = Idiomas.de(codigo);
            assertEquals(codigo, es.length, tabla.length);
            for (int i = 0; i < es.length; i++) {
                assertEquals(codigo + " " + i + ": " + tabla[i], huecos(es[i]), huecos(tabla[i]));
                // La web de la cuenta es la misma en todos los idiomas.
                assertEquals(codigo + " " + i + ": " + tabla[i], es[i].contains("servicio.example"),
                        tabla[i].contains("servicio.example"));
            }
        }
        // Spanish has no table because it is the source language; an unsupported code also yields
        // null.
        assertNull(Idiomas.de("es"));
        assertNull(Idiomas.de("ja"));
    }

    @Test
    public void traduceEntradasYPlantillasConSusValores() {
        Locale.setDefault(Locale.ENGLISH);
        String[] en = Idiomas.de("en");
        // Entries line up by index, so the English text at index 32 is the translation of that
        // Spanish sentence. Text with no entry, such as "Hay algo nuevo", comes back unchanged.
        assertEquals(en[32], Idiomas.t("Tienes la última versión."));
        assertEquals("Could not check for the update: the VPN is not connected",
                Idiomas.t("No se pudo buscar la actualización: la VPN no está conectada"));
        assertEquals("Hay algo nuevo", Idiomas.t("Hay algo nuevo"));

        // Spanish and an unsupported locale such as Japanese both return the Spanish text as it
        // is.
        Locale.setDefault(new Locale("es"));
        assertEquals("Tienes la última versión.", Idiomas.t("Tienes la última versión."));
        Locale.setDefault(Locale.JAPANESE);
        assertEquals("Tienes la última versión.", Idiomas.t("Tienes la última versión."));
    }
}
