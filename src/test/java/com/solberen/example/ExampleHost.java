/*
 * Runs the sensor and redirect plug-ins end to end inside Robolectric. The test registers a shadow
 * light sensor and a launcher entry for MainActivity, then builds MainActivity, whose onCreate
 * installs the static redirect callback and activates the sensor. It pushes the lux property's
 * values into the shadow sensor manager and prints what LightSensor recorded. It then resolves the
 * uri property as a browsable view intent, launches the matching activity, which calls the
 * callback, and prints which activity that one started next.
 */
package com.solberen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import com.solberen.android.sensor.LightSensor;
import com.solberen.koid.KoidRedirectActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Example host: runs the plug-in in Robolectric, which stands for the Android host, with its
 * shadow sensor manager as the device. Run with
 * mvn -q test -Dtest=ExampleHost -Dlux=12.5,300 -Duri=koid://auth?code=abc
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /** The host app's main activity: what a host does with the plug-in. */
    public static class MainActivity extends Activity {
        LightSensor lightSensor;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The callback is held statically, so it outlives this activity and is what the
            // redirect activity later calls with the URI's parameters.
            KoidRedirectActivity.setManagedCallback(
                    params -> System.out.println("callback reply: \"" + params + "\""));
            lightSensor = new LightSensor(this);
            lightSensor.activateLightSensor();
        }
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowSensorManager device =
                shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        // Added before MainActivity is built, because its onCreate activates the sensor and a
        // device without one gets no listener.
        device.addSensor(light);

        PackageManager packageManager = app.getPackageManager();
        ComponentName main = new ComponentName(app, MainActivity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // MainActivity becomes the launcher activity so the redirect activity has an entry to
        // start when it is done.
        shadowOf(packageManager).addActivityIfNotPresent(main);
        shadowOf(packageManager).addIntentFilterForActivity(main, launcher);
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Each comma-separated value is trimmed and parsed; one that is not a float makes
        // parseFloat throw and fails the run.
        for (String lux : System.getProperty("lux", "12.5,300").split(",")) {
            device.sendSensorEventToListeners(SensorEventBuilder
                    .newBuilder(light, new float[] {Float.parseFloat(lux.trim())})
                    .setTimestamp(System.nanoTime()).build());
        }
        System.out.print("light readings:\n" + host.lightSensor.getLightSensorReadings());
        host.lightSensor.deactivateLightSensor();

        Intent browser = new Intent(Intent.ACTION_VIEW,
                Uri.parse(System.getProperty("uri", "koid://auth?code=abc")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity returns null when nothing matches the URI, which here ends the run with
        // a NullPointerException.
        String handler = packageManager.resolveActivity(browser, 0).activityInfo.name;
        System.out.println("redirect resolved to " + handler);
        // The browser intent is passed so the redirect activity sees the URI when it starts.
        Activity redirect = Robolectric.buildActivity(
                Class.forName(handler).asSubclass(Activity.class), browser).setup().get();
        System.out.println("returned to " + shadowOf(redirect).getNextStartedActivity()
                .getComponent().getClassName());
    }
}
