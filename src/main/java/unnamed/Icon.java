package unnamed;

/**
 * The icon drawn over a unit (its rank or state).
 */
public final class Icon
{
    /**
     * Starts at -1, the same value reset() restores.
     */
    int image = -1;

    void reset() {
        this.image = -1;
    }

    void setImage(final int image) {
        this.image = image;
    }
}
