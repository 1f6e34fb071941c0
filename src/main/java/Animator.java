/**
 * Tracks one key for the game loop. handleKey feeds it the phone's press and release events;
 * pressCount counts the presses that no consume method has taken yet, pressed tells whether the
 * key is held. A release takes effect only at an update after the one that first saw the key
 * held, so a short tap is still seen as held for one frame.
 */
public final class Animator
{
    public boolean pressed;
    public int pressCount;
    /**
     * A release not yet applied; a later press clears it, so the key stays held.
     */
    private boolean released;
    /**
     * True once an update has run while the key was held; a press clears it, so a release can end
     * pressed only at a later update.
     */
    private boolean seen;

    public void setPressed(boolean down)
    {
        if (down) {
            pressCount++;
            pressed = true;
            released = false;
            seen = false;
        } else {
            released = true;
        }
    }

    /**
     * Clears only the counted presses; pressed and any waiting release are left for update.
     */
    public void reset()
    {
        pressCount = 0;
    }

    public void update()
    {
        if (released && seen) {
            pressed = false;
            released = false;
        }
        seen = pressed;
    }
}
