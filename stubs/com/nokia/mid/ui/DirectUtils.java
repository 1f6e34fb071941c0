// A plain stand-in for the phone's Nokia UI API, so that the game runs in the emulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    private DirectUtils() {
    }

    /** A mutable image filled with the colour; MIDP mutable images are opaque, so alpha is dropped. */
    public static Image createImage(int w, int h, int argb) {
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        // Only the RGB bits reach setColor, so even a fully transparent argb paints an opaque
        // rectangle, where Nokia's gives a transparent image.
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, w, h);
        return img;
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean v = (manipulation & FLIP_VERTICAL) != 0;
                // Only the two flip bits pick a transform; the rotation bits that Nokia's
                // drawImage applies are ignored here.
                int transform = h && v ? Sprite.TRANS_ROT180
                        : h ? Sprite.TRANS_MIRROR
                        : v ? Sprite.TRANS_MIRROR_ROT180
                        : Sprite.TRANS_NONE;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
