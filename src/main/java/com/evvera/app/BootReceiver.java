package com.evvera.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// BootReceiver: al encender el móvil, reconecta la VPN solo si la opción está marcada Y el
// permiso ya se dio antes (prepare() == null). Si Android todavía no lo dio, no hay diálogo que
// enseñar desde el arranque: se espera a que lo pida la app la primera vez.
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Any broadcast delivered to this receiver arrives here, so other actions are ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        // Also skipped while a connection is starting or already up.
        if (!Store.flag(ctx, "al_encender") || Vpn.busy || Vpn.isUp()) return;
        try {
            if (android.net.VpnService.prepare(ctx) != null) {
                Registro.add("al encender: Android aún no ha dado permiso de VPN a la app");
                return;
            }
            // goAsync() alarga la vida del receiver hasta que termina la conexión.
            Registro.add("móvil encendido: conectando");
            // goAsync() runs now, inside onReceive where it is allowed. Its finish is passed on as
            // the callback for when connecting ends.
            Vpn.connect(ctx, goAsync()::finish);
        } catch (Throwable t) {
            Registro.add("no se pudo conectar al encender: " + t);
        }
    }
}
