/*
 * Turns accelerometer readings into pitch, roll and an elevation angle in degrees, and reports
 * them with a coarse ScreenOrientation to an OrientationListener on every sensor event. start
 * registers this object with the first accelerometer that the SensorManager lists, and keeps the
 * listener only if registration succeeds; stop unregisters it. Each event builds a rotation
 * matrix, remaps its axes for the display rotation captured at construction, and derives the
 * angles from the remapped matrix.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

import java.util.Arrays;
import java.util.List;

/**
 * Derives pitch, roll and elevation from the accelerometer and reports
 * a coarse screen orientation to an {@link OrientationListener}.
 */
public final class OrientationSensor implements SensorEventListener {
    private float lastRoll;
    private float lastElevation;
    /**
     * Starts at 360 and only shrinks: it holds the smallest nonzero change seen in any angle
     * between two consecutive events.
     */
    private float delta = 360.0F;
    private float lastPitch;
    private float pitch;
    private float roll;
    private float elevation;
    private float riSinPitch;
    /**
     * Counts events whose angles changed, capped at 20.
     */
    private float stableCount = 0;

    private OrientationListener listener;
    private ScreenOrientation orientation;
    private SensorManager sensorManager;
    private Sensor sensor;
    private boolean enabled = false;
    private boolean orientationFixed;

    /**
     * getRotationMatrix needs a geomagnetic vector, and only the accelerometer is registered, so
     * this fixed vector is used. The azimuth from getOrientation therefore does not follow the
     * compass.
     */
    private final float[] geomagnetic = new float[]{1f, 1f, 1f};
    private final float[] inclinationMatrix = new float[16];
    private final float[] rotationMatrix = new float[16];
    private final float[] remappedMatrix = new float[16];
    private final float[] angles = new float[3];
    private int rotation;
    Context context = null;

    public OrientationSensor(Activity activity) {
        // The display rotation is read once here; later rotations of the screen are not picked up
        // by this instance.
        rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        this.context = activity;
    }

    private List<Integer> sensorTypes() {
        return Arrays.asList(Sensor.TYPE_ACCELEROMETER);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void start(OrientationListener listener) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        enabled = true;
        for (Integer sensorType : sensorTypes()) {
            List<Sensor> sensors = sensorManager.getSensorList(sensorType);
            if (sensors.size() > 0) {
                sensor = sensors.get(0);
                // The && keeps enabled false once any registration has failed.
                enabled = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL) && enabled;
            }
        }
        if (enabled) {
            this.listener = listener;
        }
    }

    public void stop() {
        enabled = false;
        // The null check and the swallowed exception let stop be called before start or more than
        // once.
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
        } catch (Exception ignored) {
        }
    }

    public void onSensorChanged(SensorEvent event) {

        // The previous angles are saved before they are overwritten so the change between events
        // can be measured.
        lastPitch = pitch;
        lastRoll = roll;
        lastElevation = elevation;


        SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, event.values, geomagnetic);
        // The axes are remapped to match the screen as displayed; for ROTATION_90, the device's Y
        // axis becomes X and its negative X axis becomes Y.
        switch (rotation) {
            case Surface.ROTATION_90:
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, this.remappedMatrix);
                break;
            case Surface.ROTATION_180:
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, this.remappedMatrix);
                break;
            case Surface.ROTATION_270:
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, this.remappedMatrix);
                break;
            default:
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, this.remappedMatrix);
                break;
        }

        SensorManager.getOrientation(remappedMatrix, angles);

        // Entries 8 and 9 are the first two entries of the matrix's third row. Dividing entry 8 by
        // their length gives a ratio in [-1, 1], so asin is defined. For example, 0.3 and 0.4 give
        // a length of 0.5, a ratio of 0.6, and an elevation of about 36.9 degrees; a zero length
        // gives an elevation of 0.
        float riSinRoll = (float) Math.sqrt((this.remappedMatrix[8] * this.remappedMatrix[8]) + (this.remappedMatrix[9] * this.remappedMatrix[9]));
        riSinPitch = riSinRoll != 0 ? this.remappedMatrix[8] / riSinRoll : 0;

        pitch = (float) Math.toDegrees(angles[1]);
        // The roll is negated, which flips its sign relative to the getOrientation angle.
        roll = -(float) Math.toDegrees(angles[2]);
        elevation = (float) Math.toDegrees(Math.asin(riSinPitch));

        // Only increment the stabilizer count if the data has changed.
        if (lastRoll != roll || lastPitch != pitch || lastElevation != elevation) {
            if (lastPitch != pitch) delta = Math.min(delta, Math.abs(pitch - lastPitch));
            if (lastRoll != roll) delta = Math.min(delta, Math.abs(roll - lastRoll));
            if (lastElevation != elevation) delta = Math.min(delta, Math.abs(elevation - lastElevation));

            if (stableCount < 20) stableCount++;
        }

        // Classify the orientation from pitch and roll
        if (!orientationFixed || orientation == null) {
            // Pitch is tested before roll, so pitch -60 with roll 80 gives TOP. The bounds are
            // strict, so a pitch of exactly 45 falls through to the roll tests, and LANDING
            // results when both values are within ±45.
            if ((pitch < -45) && (pitch > -135)) {
                orientation = ScreenOrientation.TOP;
            } else if ((pitch > 45) && (pitch < 135)) {
                orientation = ScreenOrientation.BOTTOM;
            } else if (roll > 45) {
                orientation = ScreenOrientation.RIGHT;
            } else if (roll < -45) {
                orientation = ScreenOrientation.LEFT;
            } else {
                orientation = ScreenOrientation.LANDING;
            }
        }

        // The listener is called on every event, even when the orientation has not changed.
        listener.onOrientationChanged(orientation, pitch, roll, elevation);
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, int accuracy) {

    }
}
