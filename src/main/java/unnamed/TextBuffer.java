package unnamed;

/**
 * The text of a HUD label, built anew for each draw.
 */
public final class TextBuffer
{
    final StringBuilder text = new StringBuilder();

    void clear() {
        // Setting the length to 0 keeps the builder's capacity, so the label rebuilt on each draw
        // reuses its storage.
        this.text.setLength(0);
    }

    void append(final String s) {
        this.text.append(s);
    }

    void append(final int n) {
        this.text.append(n);
    }
}
