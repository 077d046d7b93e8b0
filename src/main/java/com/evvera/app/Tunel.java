package com.evvera.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.wireguard.android.backend.GoBackend;

import java.io.IOException;
import java.util.Base64;

// Tunel: el VpnService que crea la interfaz de la VPN y se la entrega al motor de WireGuard.
public final class Tunel extends VpnService {

    private ParcelFileDescriptor interfaz;
    private int motor = -1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean ofuscado = Store.flag(this, "ofuscacion");
        IOException error = null;
        try {
            levantar(ofuscado);
        } catch (IOException e) {
            error = e;
            parar();
        }
        Vpn.arrancado(this, ofuscado, error);
        return START_NOT_STICKY;
    }

    private void levantar(boolean ofuscado) throws IOException {
        Builder b = new Builder().setSession("EvveRa")
                .addAddress(Store.text(this, "direccion"), 32)
                .addRoute("0.0.0.0", 0)
                .addDnsServer(Params.DNS);
        if (ofuscado) {
            // En modo ofuscado la app queda fuera del túnel.
            try {
                b.addDisallowedApplication(getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                throw new IOException(e);
            }
        }
        interfaz = b.establish();
        if (interfaz == null)
            throw new IOException("Android no creó la interfaz de VPN (¿otra VPN siempre activada, o permiso retirado?).");
        motor = GoBackend.wgTurnOn("evvera", interfaz.getFd(), ajustes());
        if (motor < 0)
            throw new IOException("El motor de WireGuard no arrancó. Cierra la app del todo y vuelve a abrirla.");
    }

    // Ajustes del motor en el formato de configuración de WireGuard (claves en hexadecimal).
    private String ajustes() {
        String privada = Store.getSecret(this, "clave_privada");
        return "private_key=" + hex(privada == null ? "" : privada) + "\n"
                + "public_key=" + hex(Params.CLAVE_SERVIDOR) + "\n"
                + "endpoint=" + Params.SERVIDOR + ":" + Params.PUERTO + "\n"
                + "allowed_ip=0.0.0.0/0\n";
    }

    private static String hex(String base64) {
        StringBuilder s = new StringBuilder();
        for (byte b : Base64.getDecoder().decode(base64)) s.append(String.format("%02x", b & 0xff));
        return s.toString();
    }

    // Android o el usuario retiraron la VPN.
    @Override
    public void onRevoke() {
        Registro.add("Android retiró el permiso de VPN");
        parar();
    }

    // Para el motor, cierra la interfaz y termina el servicio.
    void parar() {
        if (motor >= 0) GoBackend.wgTurnOff(motor);
        motor = -1;
        try {
            if (interfaz != null) interfaz.close();
        } catch (IOException ignorado) {
            // La interfaz ya estaba cerrada.
        }
        interfaz = null;
        Vpn.parado(this);
        stopSelf();
    }
}
