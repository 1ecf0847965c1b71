package unnamed;

/**
 * The layer that HUD popups draw on.
 */
public final class Overlay
{
    static Path target;

    static void bind(final Path path) {
        Overlay.target = path;
    }
}
