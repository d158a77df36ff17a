/*
 * Drives LightSensor against Robolectric's shadow sensor manager, which plays the device. Each
 * test builds a fresh activity with one light sensor, feeds readings through send, and checks
 * either the recorded text or the shadow's listener list. A reading counts only while a listener
 * is registered, so the tests pin down when activating, pausing and deactivating add or remove it,
 * the "r: value" line format, the 256-reading cap and the output when no light sensor exists.
 */
package com.solberen.android.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class LightSensorTest {
    private Activity activity;
    private ShadowSensorManager sensors;
    private Sensor light;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        // The sensor must exist before any LightSensor is built; deviceWithoutLightSensorHasNoData
        // removes it to model a device without one.
        sensors.addSensor(light);
    }

    private void send(float lux) {
        // Events reach only the listeners registered at that moment, so a reading sent while
        // paused or deactivated is lost, not queued.
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(light, new float[] {lux}).setTimestamp(1).build());
    }

    @Test
    public void activatedSensorRecordsEachReading() {
        LightSensor sensor = new LightSensor(activity);
        // Before activation the expected text is a single space, unlike the "No data available"
        // expected when the device has no light sensor.
        assertEquals(" ", sensor.getLightSensorReadings());
        sensor.activateLightSensor();
        send(12.5f);
        send(300f);
        assertEquals("r: 12.5\nr: 300.0\n", sensor.getLightSensorReadings());
    }

    @Test
    public void pauseResumeAndStopSwitchTheListener() {
        LightSensor sensor = new LightSensor(activity);
        // Resuming before activation must not register a listener.
        sensor.toggleSensorListener(true);
        assertTrue(sensors.getListeners().isEmpty());

        sensor.activateLightSensor();
        sensor.toggleSensorListener(false);
        assertTrue(sensors.getListeners().isEmpty());
        send(1f);
        sensor.toggleSensorListener(true);
        send(2f);
        sensor.deactivateLightSensor();
        assertTrue(sensors.getListeners().isEmpty());
        send(3f);
        // Of the readings 1, 2 and 3, only 2 arrived while the listener was registered.
        assertEquals("r: 2.0\n", sensor.getLightSensorReadings());
    }

    @Test
    public void readingsStopAt256() {
        LightSensor sensor = new LightSensor(activity);
        sensor.activateLightSensor();
        for (int i = 0; i < 300; i++) {
            send(i);
        }
        String readings = sensor.getLightSensorReadings();
        // split drops the trailing empty string, so 256 pieces means 256 lines: readings 0 through
        // 255 are kept and 256 through 299 are dropped.
        assertEquals(256, readings.split("\n").length);
        assertTrue(readings.endsWith("r: 255.0\n"));
    }

    @Test
    public void deviceWithoutLightSensorHasNoData() {
        sensors.removeSensor(light);
        LightSensor sensor = new LightSensor(activity);
        sensor.activateLightSensor();
        assertTrue(sensors.getListeners().isEmpty());
        assertEquals("No data available", sensor.getLightSensorReadings());
    }
}
