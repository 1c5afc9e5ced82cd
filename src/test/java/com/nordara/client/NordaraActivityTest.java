/*
 * Checks under Robolectric that the package's launch intent resolves to NordaraActivity, and that
 * starting the activity from that intent puts an SDLSurface at the root of the content view,
 * leaves no sensor listener registered, and makes SDLActivity.getContext() return the new
 * activity.
 */
package com.nordara.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

// Job 1: avvio dell'app come lo fa Android, dall'activity LAUNCHER del manifest.
@RunWith(RobolectricTestRunner.class)
public class NordaraActivityTest {
    @Test
    public void launcherStartsWithLibMainAndNoSensor() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added first so the empty listener list below shows the activity
        // chose not to register one, not that no sensor existed.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(NordaraActivity.class.getName(), launch.getComponent().getClassName());

        // setup() runs create, start, postCreate, resume and visible, so onResume has already run
        // when the listeners are read.
        final Activity act = Robolectric.buildActivity(NordaraActivity.class, launch).setup().get();
        final ViewGroup content = act.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof SDLSurface);
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        assertSame(act, SDLActivity.getContext());
    }
}
