package unnamed;

import java.awt.Graphics;

/**
 * The layer that HUD popups draw on.
 */
public final class Overlay
{
    /**
     * Popups draw on whatever was bound last. Null until the first bind.
     */
    static Graphics target;

    static void bind(final Graphics g) {
        Overlay.target = g;
    }
}
