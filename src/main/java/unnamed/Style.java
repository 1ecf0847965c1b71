package unnamed;

/**
 * How a team's labels are drawn: its colour.
 */
public final class Style
{
    /**
     * Final, so a team's colour cannot change once the style is built.
     */
    final int color;

    Style(final int color) {
        this.color = color;
    }
}
