package unnamed;

/**
 * The game's time in milliseconds, which each frame moves on by one frame's length, and the
 * keypad: the keys held now and the keys newly pressed this frame, as bit masks (see the README
 * for the bits).
 */
public final class Clock
{
    static int held;
    static int pressed;
    private static int down;
    private static long time;

    public static long now() {
        return Clock.time;
    }

    /** True when any key of the mask is down. */
    public static boolean isHeld(final int mask) {
        return (Clock.held & mask) != 0;
    }

    /** True when any key of the mask went down since the last frame. */
    public static boolean isPressed(final int mask) {
        return (Clock.pressed & mask) != 0;
    }

    /** Records a key event; the frame loop sees it at the next {@link #poll()}. */
    static synchronized void key(final int mask, final boolean isDown) {
        if (isDown) {
            Clock.down |= mask;
            // Only keys not already held count as pressed, so key repeat while a key is held gives
            // no new press.
            Clock.pressed |= mask & ~Clock.held;
        } else {
            Clock.down &= ~mask;
        }
    }

    /** Start of a frame of the given length: the held keys become those down now. */
    static synchronized void poll(final int ms) {
        // Time moves on by the nominal frame length, not by wall-clock time.
        Clock.time += ms;
        // Presses join held, so a key pressed and let go within one frame still reads as held for
        // that frame.
        Clock.held = Clock.down | Clock.pressed;
    }

    /** End of a frame: the presses have been seen. */
    static synchronized void endFrame() {
        Clock.pressed = 0;
    }
}
