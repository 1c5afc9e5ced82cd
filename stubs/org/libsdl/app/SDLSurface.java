// Stand-in for SDL's Java layer (org.libsdl.app.SDLSurface), which is not in this repository and
// no registry serves: the surface the game draws on; here it only handles the sensor listener.
package org.libsdl.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView implements SensorEventListener {
    public SDLSurface(Context context) {
        super(context);
    }

    protected void enableSensor(int sensorType, boolean enable) {
        final SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (enable) {
            sm.registerListener(this, sm.getDefaultSensor(sensorType), SensorManager.SENSOR_DELAY_GAME);
        } else {
            sm.unregisterListener(this, sm.getDefaultSensor(sensorType));
        }
    }

    /**
     * Empty here; SDL's real surface passes accelerometer readings on to native code.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
