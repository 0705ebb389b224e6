/*
 * Listens to the device's step counter sensor and reports the steps counted since the first
 * reading it receives. registerFitnessDataListener starts delivery and unregisterFitness stops it.
 * initCallback should be called first: readings that arrive with no callback are dropped, although
 * the first one still sets the base.
 */
package com.miviria.divestory.services;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Live step count of the day from the phone's step counter, handed to a callback. The counter
 * reports steps since boot, so the first reading is the base.
 */
public class FitnessStepCounter implements SensorEventListener {

    public interface StepCallback {
        void onSteps(long steps);
    }

    private final SensorManager sensorManager;
    private StepCallback callback;
    /**
     * -1 marks that no reading has arrived yet; the base is never reset, so after re-registering,
     * the count continues from the first base.
     */
    private long baseSteps = -1;

    public FitnessStepCounter(Activity activity, GoogleSignInAccount account) {
        this.sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    public void initCallback(StepCallback callback) {
        this.callback = callback;
    }

    public void registerFitnessDataListener() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // A device without a step counter sensor gets no registration and so no readings, and no
        // error is raised.
        if (sensor != null)
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void unregisterFitness() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long total = (long) event.values[0];
        if (baseSteps < 0) baseSteps = total;
        // Example: a first reading of 10500 sets the base to 10500 and reports 0; a later reading
        // of 10620 reports 120.
        if (callback != null) callback.onSteps(total - baseSteps);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
