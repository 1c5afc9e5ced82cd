// Stand-in for SDL's Java layer (org.libsdl.app.SDLActivity), which is not in this repository and
// no registry serves: only the members that the app calls, doing their work in the plainest form.
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.os.Bundle;

public class SDLActivity extends Activity {
    private static Activity mSingleton;
    private SDLSurface mSurface;

    // Librerie caricate con System.loadLibrary, nell'ordine dell'array.
    protected String[] getLibraries() {
        // SDL's real SDLActivity also loads its own SDL library before "main"; this stub loads
        // only "main".
        return new String[]{"main"};
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    public static Activity getContext() {
        return mSingleton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (final String lib : getLibraries()) {
            System.loadLibrary(lib);
        }
        mSingleton = this;
        mSurface = createSDLSurface(this);
        setContentView(mSurface);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSurface.enableSensor(Sensor.TYPE_ACCELEROMETER, true);
    }

    @Override
    protected void onPause() {
        mSurface.enableSensor(Sensor.TYPE_ACCELEROMETER, false);
        super.onPause();
    }
}
