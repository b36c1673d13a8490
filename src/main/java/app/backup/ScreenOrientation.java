package app.backup;

/**
 * Coarse position of the device, as classified by {@link OrientationSensor}
 * from pitch and roll; LANDING means lying flat.
 */
public enum ScreenOrientation {
    TOP, BOTTOM, RIGHT, LEFT, LANDING
}
