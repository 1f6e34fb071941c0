// A plain stand-in for the phone's Nokia UI API, so that the game runs in the emulator.
package com.nokia.mid.sound;

/** A sound that stays silent. */
public class Sound {

    public Sound(byte[] data, int type) {
    }

    /**
     * play ignores loops and makes no sound, unlike Nokia's Sound, which plays the data.
     */
    public void play(int loops) {
    }
}
