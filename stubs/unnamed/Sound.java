package unnamed;

/**
 * Stand-in for the phone's sound device, which this program does not rebuild: it plays nothing
 * and only keeps the id of the last sound, music or speech sample asked for.
 */
final class Sound
{
    static int last = -1;

    static void play(final int id) {
        Sound.last = id;
    }
}
