// A plain stand-in for the phone's Nokia UI API, so that the game runs in the emulator.
package com.nokia.mid.ui;

/**
 * Unlike Nokia's, startVibra here accepts any frequency or duration without throwing.
 */
public final class DeviceControl {

    private DeviceControl() {
    }

    /** The emulator has no vibrator: does nothing. */
    public static void startVibra(int freq, long duration) {
    }
}
