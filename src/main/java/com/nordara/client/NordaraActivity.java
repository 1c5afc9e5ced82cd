package com.nordara.client;

import android.content.Context;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

// Activity SDL: carica la libreria nativa "main".
public class NordaraActivity extends SDLActivity {
    @Override
    protected String[] getLibraries() {
        // SDL loads each name with System.loadLibrary, so "main" resolves to libmain.so, and the
        // array order is the load order.
        return new String[]{"main"};
    }
    // Sensori (accelerometro/giroscopio) non usati: enableSensor è sovrascritto con un no-op.
    @Override
    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context) {
            @Override
            protected void enableSensor(int sensorType, boolean enable) {
                // no-op deliberato: niente SensorManager
            }
        };
    }
}
