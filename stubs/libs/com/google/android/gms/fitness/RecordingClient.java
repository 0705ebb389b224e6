// Stand-in for Google Fit (no registry serves it): only the members the app calls.
// Once subscribed, it records the phone's step-counter deltas with their times, as Fit keeps them on
// the phone; HistoryClient answers from these records.
package com.google.android.gms.fitness;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class RecordingClient {

    /** The recorded deltas: {time in ms, steps}. */
    private static final List<long[]> STEPS = new ArrayList<>();
    private static long lastCount;
    private static final SensorEventListener RECORDER = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            long count = (long) event.values[0];
            if (lastCount >= 0 && count > lastCount) STEPS.add(new long[]{System.currentTimeMillis(), count - lastCount});
            lastCount = count;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private final SensorManager sensorManager;

    RecordingClient(Activity activity) {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    public Task<Void> subscribe(DataType dataType) {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (sensor != null) {
            sensorManager.unregisterListener(RECORDER);
            lastCount = -1;
            sensorManager.registerListener(RECORDER, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        return Tasks.forResult(null);
    }

    /** The steps recorded from startMs (inclusive) to endMs (exclusive). */
    static long steps(long startMs, long endMs) {
        long sum = 0;
        for (long[] step : STEPS) if (step[0] >= startMs && step[0] < endMs) sum += step[1];
        return sum;
    }
}
