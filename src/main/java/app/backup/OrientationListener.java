package app.backup;

/**
 * Orientation Listener for the current Android Device
 *
 * A listener of this type is called with the current screen orientation
 * and the measured angles of the device.
 */
public interface OrientationListener {

    /**
     * The method called with the current orientation
     *
     * @param orientation The current orientation of the device
     * @param pitch The pitch in degrees
     * @param roll The roll in degrees
     * @param azimuth The elevation in degrees
     */
    public void onOrientationChanged(ScreenOrientation orientation, float pitch, float roll, float azimuth);
}
