package com.calvavel.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registrar los plugins propios antes del onCreate de Capacitor.
        registerPlugin(AlmacenLocalPlugin.class);
        registerPlugin(AvisosPlugin.class);
        // super.onCreate starts the bridge, so the plugins must be registered before it runs.
        super.onCreate(savedInstanceState);
    }
}
