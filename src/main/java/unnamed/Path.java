package unnamed;

import java.awt.Color;
import java.awt.Graphics;

/**
 * The graphics context units draw on: the phone's screen, here a java.awt.Graphics.
 */
public final class Path
{
    final Graphics g;

    Path(final Graphics g) {
        this.g = g;
    }

    void setColor(final int rgb) {
        this.g.setColor(new Color(rgb));
    }
}
