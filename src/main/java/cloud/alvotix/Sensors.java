package cloud.alvotix;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

/**
 * Reads the step-count and heart-rate sensors and exposes the latest values
 * via getSteps / getHeartRate.
 */
public final class Sensors {
    private Sensors() {}

    private static SensorManager manager;
    /**
     * -1 means no event yet. Volatile so readers see the listener's latest write without taking
     * the class lock.
     */
    private static volatile float rawSteps = -1f;
    private static volatile float heartRate = -1f;
    /**
     * Set even when no SensorManager or sensor was found, so later start calls never retry
     * registration.
     */
    private static boolean started = false;

    private static final String PREFS = "perceptron_sensors";
    private static final String KEY_BASE = "step_base";       // cumulative steps at day start
    private static final String KEY_BASE_DAY = "step_base_day"; // days-since-epoch of base
    private static final String KEY_LAST_RAW = "step_last_raw"; // last cumulative reading
    private static final String KEY_LAST_DAY = "step_last_day"; // day of last reading
    private static SharedPreferences prefs;

    private static final SensorEventListener STEP_LISTENER = new SensorEventListener() {
        // TYPE_STEP_COUNTER reports steps since boot as a float.
        @Override public void onSensorChanged(SensorEvent e) { rawSteps = e.values[0]; }
        @Override public void onAccuracyChanged(Sensor s, int a) {}
    };
    private static final SensorEventListener HEART_LISTENER = new SensorEventListener() {
        @Override public void onSensorChanged(SensorEvent e) { heartRate = e.values[0]; }
        @Override public void onAccuracyChanged(Sensor s, int a) {}
    };

    public static synchronized void start(Context context) {
        if (started) return;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (manager != null) {
            Sensor stepSensor = manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            Log.i("PerceptronSensors", "step sensor=" + (stepSensor != null));
            if (stepSensor != null) {
                boolean ok = manager.registerListener(STEP_LISTENER, stepSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
                Log.i("PerceptronSensors", "step register=" + ok);
            }
            Sensor hrSensor = manager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
            Log.i("PerceptronSensors", "hr sensor=" + (hrSensor != null));
            if (hrSensor != null) {
                // A throw here is logged, and the step listener registered above stays active.
                try {
                    boolean ok = manager.registerListener(HEART_LISTENER, hrSensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
                    Log.i("PerceptronSensors", "hr register=" + ok);
                } catch (Exception e) { Log.w("PerceptronSensors", "hr register threw: " + e); }
            }
        } else Log.w("PerceptronSensors", "no SensorManager");
        started = true;
    }

    public static String[] requiredPermissions() {
        // BODY_SENSORS gates TYPE_HEART_RATE; ACTIVITY_RECOGNITION gates the
        // step counter on Android 10+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[] {Manifest.permission.BODY_SENSORS,
                Manifest.permission.ACTIVITY_RECOGNITION};
        }
        return new String[] {Manifest.permission.BODY_SENSORS};
    }

    /**
     * Days since the epoch in UTC, so the count rolls over at UTC midnight, not local midnight.
     */
    private static long dayIndex() { return System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS; }

    /** Day-resetting step count. TYPE_STEP_COUNTER is cumulative-since-boot; we
     *  subtract a stored per-day base and reset it on rollover or reboot. */
    public static synchronized int getSteps() {
        // Returns 0 before start has run or before the first step event.
        if (rawSteps < 0f || prefs == null) return 0;
        long raw = (long) rawSteps;
        long today = dayIndex();
        long base = prefs.getLong(KEY_BASE, -1);
        long baseDay = prefs.getLong(KEY_BASE_DAY, -1);
        if (baseDay != today) {
            // New day: base = last reading if it was from yesterday, else current
            // raw (yields 0 now). Also treat a drop in raw as a reboot → new base.
            long lastRaw = prefs.getLong(KEY_LAST_RAW, -1);
            long lastDay = prefs.getLong(KEY_LAST_DAY, -1);
            // Example: yesterday's last reading was 12000 and raw is now 12500, so base is 12000
            // and today shows 500. An older last reading, or one above raw (a reboot), makes base
            // equal raw and starts today at 0.
            if (lastDay == today - 1 && lastRaw >= 0 && lastRaw <= raw) base = lastRaw;
            else base = raw;
            baseDay = today;
        } else if (base < 0 || raw < base) {
            base = raw; // first ever, or counter reset (reboot) mid-day
        }
        // Written on every call. Steps taken after yesterday's last call are credited to today.
        prefs.edit().putLong(KEY_BASE, base).putLong(KEY_BASE_DAY, baseDay)
            .putLong(KEY_LAST_RAW, raw).putLong(KEY_LAST_DAY, today).apply();
        // Each branch above leaves base at or below raw, so delta is never negative.
        long delta = raw - base;
        return delta > 0 ? (int) delta : 0;
    }

    public static int getHeartRate() {
        // Truncates, so 72.9 reads as 72. A result of 0 means no reading yet.
        return heartRate < 0f ? 0 : (int) heartRate;
    }
}
