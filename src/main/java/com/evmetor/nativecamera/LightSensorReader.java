/*
 * Registers itself for the device's default light sensor and keeps the latest reading in
 * mCurrentLux, which callers poll. startSensor must run before pauseSensor or stopSensor, since
 * both use the sensor manager it fetches. stopSensor clears both references, so a later
 * resumeSensor does nothing until startSensor runs again.
 */
package com.evmetor.nativecamera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.List;

public class LightSensorReader implements SensorEventListener {

    private static final String LOG_TAG = LightSensorReader.class.getSimpleName();
    private SensorManager mSensorManager;
    private Sensor mLightSensor;

    public float mCurrentLux = -1f;

    public void startSensor(Activity parentActivity) {
        // Kept from an earlier call, so repeated starts reuse the manager and sensor.
        if (mSensorManager == null) {
            mSensorManager =  (SensorManager) parentActivity.getSystemService(Context.SENSOR_SERVICE);
        }

        if (mLightSensor == null) {
            mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        }

        // With no light sensor nothing is registered and mCurrentLux stays -1; the names of all
        // sensors are logged instead.
        if (mLightSensor == null) {
            Log.e(LOG_TAG, "No Light Sensor found");
            String sensorsAvail = "";
            List<Sensor> avSens = mSensorManager.getSensorList(Sensor.TYPE_ALL);
            for (Sensor s : avSens) {
                sensorsAvail += s.getName() + "; ";
            }

            Log.e(LOG_TAG, "Available sensors: " + sensorsAvail);
        } else {
            mSensorManager.registerListener(this, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void pauseSensor() {
        mSensorManager.unregisterListener(this);
    }

    public void resumeSensor() {
        if ((mLightSensor != null) && (mSensorManager != null)) {
            mSensorManager.registerListener(this, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stopSensor() {
        mSensorManager.unregisterListener(this);
        mSensorManager = null;
        mLightSensor = null;
    }


    public final void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * For a light sensor the first value is illuminance in lux.
     */
    public final void onSensorChanged(SensorEvent event) {
        mCurrentLux = event.values[0];
    }
}
