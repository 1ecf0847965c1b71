package unnamed;

/**
 * Constants of the phone's screen and of the worms' falls and ground probes, shared by every
 * unit. Distances marked 16.16 are fixed point, where 65536 is one pixel.
 */
public interface Actor
{
    /** Screen size in pixels. */
    int SCREEN_WIDTH = 240;
    int SCREEN_HEIGHT = 320;
    /** A drop of this length (16.16) or less does no harm. */
    int FALL_THRESHOLD = 24 << 16;
    /** A drop of this length (16.16) or more gives the most fall damage. */
    int FALL_MAX = 120 << 16;
    /** Ground probes below a unit's feet (16.16): a fall starts when the feet are free, and is
     *  a long one when no ground lies within the far probe. */
    int PROBE_NEAR = 1 << 16;
    int PROBE_FAR = 24 << 16;
    /** Icon shown when a unit has no icon of its own. */
    int FALLBACK_IMAGE = 0;
    int tileSize = 16;
    /**
     * Per order: 0 sends the computer back to command 43 (walk up to the foe), 1 or 2 on to
     * command 45 (aim and fire). The close-range orders 3, 15 and 21 walk up first.
     */
    int[] firesFromRange = {
        1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1,
    };
    /**
     * Per entry of Unit.humanWormSlots (at most 16: settings entries 3 to 18), which member pair of team
     * 1 (first) or of the other computer team (second) has claimed that worm (1 or 2).
     */
    int[] firstTeamClaims = new int[16];
    /**
     * Both arrays are static and outlive a level; Battlefield.load zeroes them before any unit is
     * read.
     */
    int[] secondTeamClaims = new int[16];
}
