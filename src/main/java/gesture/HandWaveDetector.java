/*
 * Turns proximity readings into two gestures while the phone lies near flat: a long cover of the
 * sensor calls onGesture and a shorter one calls onWave. start registers for proximity and
 * accelerometer events, and stopHandWaveDetection unregisters both. onSensorChanged stores the
 * accelerometer tilt and marks the time a cover begins. On the next proximity reading it measures
 * how long the cover lasted against the two gaps. The state carried between readings is the last
 * proximity value and the cover's start time.
 */
package gesture;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.callaza.horizon.Utility;

/**
 * Detects a "hand wave over the phone" using the proximity and accelerometer sensors.
 */
public class HandWaveDetector implements SensorEventListener {
    private static final String TAG = "HandWaveDetector";

    private final SensorManager mSensorManager;
    private final Sensor mProximitySensor, mAccelSensor;
    /**
     * Stays 0 without a proximity sensor.
     */
    private float mProximityMax = 0.0f;
    /**
     * True only after start found a proximity sensor; while it is false, no reading counts as a
     * cover start.
     */
    private boolean mStartProxComparison;
    public float mProximityValue = 0.0f;
    /**
     * Zero means no cover is running.
     */
    private long lastBlockedTimestamp = 0L;
    private long gapPlayPause = 0;
    private long gapNext = 0;
    private Listener cb = null;

    /*
    * Actions triggered by a detected wave.
     */
    public interface Listener {
        void onGesture();
        void onWave();
        /** Sets the number of waves counted towards a double wave (0 once one has been acted on). */
        void setWaveCount(int waveCount);
    }

    /**
     * Last accelerometer x and y readings. They are static, so all instances share them. Proximity
     * events only count while both stay inside (-4, 4) m/s², which means the device is lying close
     * to flat.
     */
    private static float mAccelX = 0.0f;
    private static float mAccelY = 0.0f;

    /**
     * Gaps are in milliseconds and are compared with uptimeMillis differences. With playPauseGap
     * 1000 and nextGap 200, a 1500 ms cover triggers onGesture, a 500 ms cover triggers
     * onWave, and a 100 ms cover does nothing.
     */
    public HandWaveDetector(Context ctxt,Listener cb, long playPauseGap, long nextGap) {
        this.cb = cb;
        this.gapPlayPause = playPauseGap;
        this.gapNext = nextGap;
        mSensorManager = (SensorManager) ctxt.getSystemService(Context.SENSOR_SERVICE);
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mAccelSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Cover starts are recognised by comparing readings with this maximum.
        if (mProximitySensor != null) mProximityMax = mProximitySensor.getMaximumRange();

        // Starting at max range makes the first near reading count as the start of a cover.
        mProximityValue = mProximityMax;
        Utility.log(TAG, "Proximity value " + mProximityValue);

    }

    /**
     * Start listening for wave via the proximity sensor
     */
    public void start() {
        // mSensorManager is set once in the constructor, so this guards only against
        // getSystemService having returned null.
        if (mSensorManager == null) return;
        // proximity sensor
        if (mProximitySensor != null) {
            mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_UI);
            // The accelerometer is registered only together with proximity; without a proximity
            // sensor, neither is listened to.
            mSensorManager.registerListener(this, mAccelSensor, SensorManager.SENSOR_DELAY_UI);
            mStartProxComparison = true;
        } else {
            mStartProxComparison = false;
        }
    }

    /**
     * Stop listening for wave via the proximity sensor
     */
    public void stopHandWaveDetection() {
        if (mSensorManager == null) return;
        if (mProximitySensor != null) {
            // Both are unregistered together, mirroring start.
            mSensorManager.unregisterListener(this, mProximitySensor);
            mSensorManager.unregisterListener(this, mAccelSensor);
        }
    }

    public SensorManager getSensorManager() {
        return mSensorManager;
    }

    /** The proximity sensor, or null if the device has none. */
    public Sensor getPrimarySensor() {
        return mProximitySensor;
    }

    /** The accelerometer, which tells whether the device lies flat. */
    public Sensor getSecondarySensor() {
        return mAccelSensor;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Empty
    }

    public void onSensorChanged(SensorEvent event) {

        long now = 0;
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Updated on every accelerometer event, so the tilt check always uses the latest
            // reading.
            mAccelX = event.values[0];
            mAccelY = event.values[1];
        }

        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // A tilt beyond 4 m/s² on x or y, such as a phone held upright with y near 9.8, makes
            // the reading count for nothing except being stored.
            if (mAccelX > -4.00f && mAccelX < 4.00f && mAccelY > -4.00f && mAccelY < 4.00f) {

                // A cover starts only if the previous reading was max range and the new distance
                // is below it.
                if (mStartProxComparison && mProximityValue == mProximityMax
                        && event.values[0] < mProximityMax) {
                    // uptimeMillis does not jump with wall-clock changes, so the difference
                    // measures the cover's length.
                    lastBlockedTimestamp = SystemClock.uptimeMillis();
                } else {
                    now = SystemClock.uptimeMillis();
                    Utility.log(TAG,"wave detected " + ( now - lastBlockedTimestamp));
                    // A timestamp of 0 means no cover is in progress, so an uncover without a
                    // recorded start fires nothing.
                    if (lastBlockedTimestamp != 0){
                        long timeDiff = now - lastBlockedTimestamp;
                        // onGesture needs strictly more than gapPlayPause and onWave at least
                        // gapNext; with gaps 1000 and 200, exactly 1000 ms and exactly 200 ms both
                        // give onWave.
                        if (timeDiff > gapPlayPause){
                            if (null != cb)
                                cb.onGesture();}
                        else if (timeDiff >= gapNext){
                            if (null != cb)
                                cb.onWave();}}
                    // Cleared after every reading that is not a cover start, so each gesture fires
                    // at most once.
                    lastBlockedTimestamp = 0;
                }
        }
            // Kept, also while tilted, so the next event can tell whether the sensor was
            // uncovered before it.
            mProximityValue = event.values[0];
    }
}
}
