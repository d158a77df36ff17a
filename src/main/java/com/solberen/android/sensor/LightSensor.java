package com.solberen.android.sensor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Collects up to NUMBER_OF_READINGS light values as text lines. The listener is registered only
 * while the sensor is activated and the device has a light sensor.
 */
public class LightSensor
{
    private static final String LOG_TAG = "LightSensor";

    /**
     * The initial buffer capacity is 8 * 256 = 2048 chars. Longer lines just make the
     * StringBuilder grow.
     */
    private static final int   READINGS_ENTRY_SIZE = 8;
    private static final int   NUMBER_OF_READINGS  = 256;
    private Activity      context;
    private Application   application;
    private SensorManager sensorManager;
    private Sensor        lightSensor;
    private SensorEventListener sensorEventListener;
    
    // Accumulate all values as text lines in this buffer
    private StringBuilder lightSensorReadings;
    private int           readingsCount;

    private boolean isActivated;
    private boolean lightSensorListening;
    private boolean lightSensorAvailable;

    /**
     * Constructs a light sensor instance and creates the
     * SensorEventListener.
     * 
     * @param context
     *            current activity context
     */
    public LightSensor(final Activity context)
    {
        Log.d(LOG_TAG, "Initializing light sensor");

        this.context = context;

        // Returning here leaves lightSensorAvailable false, so toggleSensorListener does nothing
        // and getLightSensorReadings never touches the unset buffer.
        if (context == null) {
            Log.d(LOG_TAG, "current activity is null");
            return;
        }
        application = context.getApplication();
        if (application == null) {
            Log.d(LOG_TAG,
                  "Given context does not have an application to register callbacks to");
            return;
        }
        // keep track of how many readings we'll take:
        readingsCount = 0;

        // create a text (character) buffer to keep all our lightSensor readings
        // in
        lightSensorReadings = new StringBuilder(READINGS_ENTRY_SIZE
                * NUMBER_OF_READINGS);
        isActivated = false;
        lightSensorListening = false;
        lightSensorAvailable = false;
        createSensorEventListener();
    }

    /**
     * Creates the SensorEventListener
     */
    private void createSensorEventListener() {
        if (context == null) {
            Log.d(LOG_TAG,
                  "No context available, can't create light sensor listener");
            return;
        }

        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager == null) {
            Log.d(LOG_TAG, "Could not get sensor service");
            return;
        }

        // The sensor is looked up only once. lightSensorAvailable is set only by this lookup.
        if (lightSensor == null) {
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

            lightSensorAvailable = null != lightSensor;
            if (!lightSensorAvailable) {
                Log.d(LOG_TAG, "Light sensor is not available on this device");
                return;
            }
        }

        // The listener is only created here. It is registered later through toggleSensorListener.
        this.sensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_LIGHT
                        && event.values.length > 0) {
                    // readingsCount is never reset in this class, so after 256 lines every further
                    // event is dropped, even across re-activation.
                    if (readingsCount < NUMBER_OF_READINGS) {
                        // append a row to the readings that reports the
                        // light sensor's reading
                        lightSensorReadings.append("r: " + event.values[0]
                                + "\n");
                        readingsCount++;
                    }
                }
            }

            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
    }

    /**
     * Switches on or off updating from the light sensor
     * 
     * @param on
     *            true to register the listener, false to unregister it
     */
    public void toggleSensorListener(boolean on)
    {
        if (!lightSensorAvailable) {
            return;
        }
        // activateLightSensor must set isActivated before calling here, and deactivateLightSensor
        // must call here before clearing it. Otherwise this check returns early.
        if (!isActivated) {
            return;
        }
        if (sensorManager == null || lightSensor == null
                || sensorEventListener == null) {
            Log.d(LOG_TAG,
                  "sensor manager, sensor event listener, or light sensor is null - can't (un)register!");
            return;
        }

        // The listening flag keeps repeated calls with the same value from registering or
        // unregistering twice.
        if (on && !lightSensorListening) {
            Log.d(LOG_TAG, "registering light sensor");
            sensorManager.registerListener(sensorEventListener, lightSensor,
                                           SensorManager.SENSOR_DELAY_NORMAL);
            lightSensorListening = true;
        }

        if (!on && lightSensorListening) {
            Log.d(LOG_TAG, "unregistering light sensor");
            sensorManager.unregisterListener(sensorEventListener);
            lightSensorListening = false;
        }
    }

    /**
     * Activates the light sensor
     */
    public void activateLightSensor() {
        if (!isActivated) {
            Log.d(LOG_TAG, "Activating light sensor");
            // This is set first because toggleSensorListener ignores calls while not activated.
            isActivated = true;
            toggleSensorListener(true);
        }
    }

    /**
     * Deactivates the light sensor
     */
    public void deactivateLightSensor() {
        if (isActivated) {
            Log.d(LOG_TAG, "Deactivating light sensor");
            // This unregisters before clearing isActivated. In the reverse order the listener
            // would stay registered.
            toggleSensorListener(false);
            isActivated = false;
        }
    }

    /**
     * Gets the light sensor readings collected while the listener was
     * registered
     * 
     * @return light sensor readings string, " " if nothing was recorded yet,
     *         or "No data available" if the light sensor is not available
     */
    public String getLightSensorReadings() {
        if (context == null) {
            Log.d(LOG_TAG, "Light sensor listener was not initialized");
            return "No data available";
        }
        if (!lightSensorAvailable) {
            Log.d(LOG_TAG, "Light sensor is not available on this device");
            return "No data available";
        }
        
        // An empty buffer yields a single space, not an empty string.
        return lightSensorReadings.length() == 0 ? " " : lightSensorReadings
                .toString();
    }
}
