package unnamed;

import java.awt.Graphics;
import java.util.Arrays;

/**
 * A sprite sheet: frames with their boxes, and sequences of frames with a delay per step. The
 * phone's art is missing, so each frame is drawn as a blank placeholder box of its bounds.
 */
public final class Animation
{
    /** Palette for the next draws (a unit's rank), -1 for none. */
    static int palette = -1;
    /** Order held by the worm being drawn, -1 for none. */
    static int heldOrder = -1;
    private static Graphics target;

    /** Per frame: left, top, right, bottom in pixels from the hotspot. */
    private final int[][] frames;
    /** Per sequence: frame ids. */
    private final int[][] sequences;
    /** Per sequence: ticks each step is shown. */
    private final int[][] delays;

    Animation(final int[][] frames, final int[][] sequences, final int[][] delays) {
        this.frames = frames;
        this.sequences = sequences;
        this.delays = delays;
    }

    /**
     * A sheet of the missing art: every frame a 12 by 12 box standing on its hotspot, every
     * sequence sixteen frames of a tick each (the code waits for frames up to 12).
     */
    static Animation placeholder() {
        final int[][] frames = new int[300][];
        // Arrays.fill stores the same array in every slot, so a write into one frame's box changes
        // them all. Replace an entry instead of editing it.
        Arrays.fill(frames, new int[] { -6, -12, 6, 0 });
        final int[][] sequences = new int[256][];
        // Sequences and delays likewise share one array each.
        Arrays.fill(sequences, new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 });
        final int[][] delays = new int[256][];
        Arrays.fill(delays, new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 });
        return new Animation(frames, sequences, delays);
    }

    static void setPalette(final int palette) {
        Animation.palette = palette;
    }

    static void bind(final Graphics g) {
        Animation.target = g;
    }

    int getFrame(final int seq, final int i) {
        // An out-of-range sequence or step gives -1, which drawFrame ignores.
        if (seq < 0 || seq >= this.sequences.length || i < 0 || i >= this.sequences[seq].length) {
            return -1;
        }
        return this.sequences[seq][i];
    }

    /** Writes the frame's box to {@link Game#frameBounds}. */
    void loadFrame(final int frame, final int unused, final int flags) {
        // Mirroring negates and swaps left and right, so left -2, right 8 becomes left -8, right
        // 2. Top and bottom stay the same.
        final int[] box = this.frames[frame];
        final boolean mirror = (flags & 1) != 0;
        Game.frameBounds[0] = mirror ? -box[2] : box[0];
        Game.frameBounds[1] = box[1];
        Game.frameBounds[2] = mirror ? -box[0] : box[2];
        Game.frameBounds[3] = box[3];
    }

    int frameCount(final int seq) {
        // frameCount and frameDelay do no range check; the indices must be valid.
        return this.sequences[seq].length;
    }

    int frameDelay(final int seq, final int i) {
        return this.delays[seq][i];
    }

    void drawFrame(final int frame, final int x, final int y, final int flags) {
        // Nothing is drawn until bind has given a target.
        if (Animation.target == null || frame < 0 || frame >= this.frames.length) {
            return;
        }
        this.loadFrame(frame, 0, flags);
        final int[] b = Game.frameBounds;
        // Width and height are at least 1, so a zero-size box still shows.
        Animation.target.drawRect(x + b[0], y + b[1], Math.max(1, b[2] - b[0]), Math.max(1, b[3] - b[1]));
    }

    void drawAnimationFrame(final int seq, final int i, final int x, final int y, final int flags) {
        this.drawFrame(this.getFrame(seq, i), x, y, flags);
    }
}
