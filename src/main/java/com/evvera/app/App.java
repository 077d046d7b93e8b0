package com.evvera.app;

import android.app.Application;

// Application: enlaza la VPN a su Context lo primero de todo, antes que ninguna Activity.
public final class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any Activity, Service or receiver is created.
        Vpn.init(this);
    }
}
