// A plain stand-in for the phone's Nokia UI API, so that the game runs in the emulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A canvas that fills the whole screen. */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        // addCommand still works here, whereas Nokia's FullCanvas throws IllegalStateException for
        // it.
        setFullScreenMode(true);
    }
}
