// A plain stand-in for the phone's Nokia UI API, so that the game runs in the emulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/** Image drawing with flips. */
public interface DirectGraphics {

    /**
     * The flip values match Nokia's; its rotation constants and other drawing methods are absent.
     */
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
