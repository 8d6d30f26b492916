/*
 * Tests Sensors against Robolectric's shadow SensorManager. setUp resets Sensors' static fields by
 * reflection, clears its perceptron_sensors preferences and registers a fake step counter and
 * heart-rate sensor. Each test starts Sensors and pushes readings through send. The step tests fix
 * the counting rules: the first reading of a day is the baseline, a new day starts from
 * yesterday's last raw reading, and a raw value that falls marks a reboot and becomes the new
 * baseline.
 */
package cloud.alvotix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
    private Application app;
    private ShadowSensorManager sensors;
    /**
     * newInstance only makes a Sensor of that type; setUp's addSensor lets SensorManager hand it
     * to Sensors.
     */
    private final Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    private final Sensor heartRate = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);

    @Before public void setUp() throws Exception {
        // Sensors keeps its state in statics, which outlive a test in Robolectric's sandbox.
        set("started", false);
        set("rawSteps", -1f);
        set("heartRate", -1f);
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so stored baselines from an earlier test cannot leak into
        // this one.
        app.getSharedPreferences("perceptron_sensors", 0).edit().clear().commit();
        sensors = shadowOf(app.getSystemService(SensorManager.class));
        sensors.addSensor(stepCounter);
        sensors.addSensor(heartRate);
    }

    /**
     * Throws NoSuchFieldException if Sensors renames one of these fields. Passing null as the
     * target works only because the fields are static.
     */
    private static void set(String field, Object value) throws Exception {
        java.lang.reflect.Field f = Sensors.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    private void send(Sensor sensor, float value) {
        // Reaches only listeners registered for this sensor, so events sent before Sensors.start
        // are ignored.
        sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(sensor, new float[] {value}).build(), sensor);
    }

    private int steps(float raw) {
        send(stepCounter, raw);
        return Sensors.getSteps();
    }

    @Test public void heartRateIsTruncatedAndZeroBeforeAReading() {
        Sensors.start(app);
        // heartRate starts at -1, which reads as 0 until the first event.
        assertEquals(0, Sensors.getHeartRate());
        send(heartRate, 72.9f);
        // The float is truncated, not rounded: 72.9 gives 72.
        assertEquals(72, Sensors.getHeartRate());
    }

    @Test public void stepsCountFromTheFirstEventOfTheDay() {
        assertEquals(0, Sensors.getSteps());
        Sensors.start(app);
        assertEquals(0, Sensors.getSteps());
        // The first event of the day, 5000, becomes the base, so 5000 gives 0 and 5120 gives 120.
        assertEquals(0, steps(5000));
        assertEquals(120, steps(5120));
    }

    @Test public void newDayStartsFromYesterdaysLastReading() {
        long today = System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS;
        // The stored days are epoch days counted in UTC. On a new day the base becomes yesterday's
        // last raw value, 12000, so 12500 gives 500 rather than 3500 from the old base of 9000.
        app.getSharedPreferences("perceptron_sensors", 0).edit()
            .putLong("step_base", 9000).putLong("step_base_day", today - 1)
            .putLong("step_last_raw", 12000).putLong("step_last_day", today - 1).commit();
        Sensors.start(app);
        assertEquals(500, steps(12500));
    }

    @Test public void rebootRestartsTheCountFromZero() {
        Sensors.start(app);
        steps(5000);
        assertEquals(100, steps(5100));
        // A raw 30, below the previous 5100, is treated as a reset and becomes the base: 30 gives
        // 0, then 50 gives 20.
        assertEquals(0, steps(30));
        assertEquals(20, steps(50));
    }

    @Test public void requiredPermissionsOnSdk35() {
        // assertArrayEquals also checks order, so the permissions must come back in exactly this
        // order.
        assertArrayEquals(new String[] {Manifest.permission.BODY_SENSORS,
            Manifest.permission.ACTIVITY_RECOGNITION}, Sensors.requiredPermissions());
    }
}
