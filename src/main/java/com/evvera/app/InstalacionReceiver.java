/*
 * Handles the result broadcast that PackageInstaller sends for an install session. It turns the
 * reported status into user-facing text in Actualizador.status and opens Android's confirmation
 * screen when the user must approve. Failures are also logged to Registro, and Actualizador.busy
 * is cleared at the end.
 */
package com.evvera.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Recoge la respuesta de PackageInstaller y actualiza el estado del actualizador.
 */
public final class InstalacionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A missing status extra counts as STATUS_FAILURE, so such an intent takes the failure
        // branch.
        final int estado = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE);

        if (estado == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            final Intent confirmar = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            try {
                // The receiver has no activity, so the confirmation intent needs
                // FLAG_ACTIVITY_NEW_TASK. A null or unstartable intent lands in the catch, which
                // leaves a retry hint.
                context.startActivity(confirmar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Actualizador.status = "Confirma la instalación en la ventana de Android.";
            } catch (final Throwable e) {
                Actualizador.status = "Android no abrió la confirmación."
                    + " Vuelve a pulsar el botón con la app en pantalla.";
            }
        } else if (estado == PackageInstaller.STATUS_SUCCESS) {
            Actualizador.status = "Actualización instalada.";
        } else {
            final String motivo = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Actualizador.status = "No se instaló la actualización"
                + (motivo == null || motivo.isEmpty() ? "." : ": " + motivo);
            Registro.add("actualización no instalada (estado " + estado + "): " + motivo);
        }
        // This runs after every branch, including pending confirmation, so the updater is marked
        // idle as soon as any result arrives.
        Actualizador.busy = false;
    }
}
