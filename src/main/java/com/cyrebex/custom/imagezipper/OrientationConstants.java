package com.cyrebex.custom.imagezipper;

/**
 * Contains the constants used to determine image orientation.
 */
public class OrientationConstants {
    /**
     * Rotation angles in degrees, limited to the three non-zero right-angle turns.
     */
    public static final int ORIENTATION_90 = 90;

    public static final int ORIENTATION_270 = 270;

    public static final int ORIENTATION_180 = 180;
}
