package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The shipped level, started as the program starts it, played through the keypad. */
class StartTest
{
    /**
     * These are key bits for Clock.key. place also uses 0x2 to move toward larger y and 0x1 to
     * move toward smaller y.
     */
    static final int LEFT = 0x4;
    static final int RIGHT = 0x8;
    static final int JUMP_A = 0x100;
    static final int JUMP_B = 0x400;

    static void run(final int frames) {
        for (int i = 0; i < frames; i++) {
            // Each call runs one frame of the game.
            Game.step();
        }
    }

    /** Holds the keys down for the frames, then lets them go. */
    static void hold(final int keys, final int frames) {
        // After the held frames the keys are released and one more frame runs, so the release is
        // seen before the next hold.
        Clock.key(keys, true);
        run(frames);
        Clock.key(keys, false);
        run(1);
    }

    /** The live unit of the type nearest to x. */
    static Unit unitAt(final int type, final int x) {
        Unit best = null;
        // Only slots whose state is 1 count as live. On equal distance the lower slot wins, and
        // the result is null when no unit matches.
        for (int i = 0; i < Battlefield.capacity; i++) {
            final Unit u = Battlefield.units[i];
            if (Battlefield.slotStates[i] == 1 && u.type == type
                    && (best == null || Math.abs((u.posX >> 16) - x) < Math.abs((best.posX >> 16) - x))) {
                best = u;
            }
        }
        return best;
    }

    /** Moves the placement cursor with the keys and confirms it there. */
    static void place(final int x, final int y) {
        // The cursor is held for |dx| / 4 frames, taking 4 px a frame. Up to 3 px can be left
        // over, and hold runs one frame even for 0.
        hold(Battlefield.cursorX < x ? RIGHT : LEFT, Math.abs(Battlefield.cursorX - x) / 4);
        // Screen y grows downward, so 0x2 moves the cursor down toward the ground.
        hold(Battlefield.cursorY < y ? 0x2 : 0x1, Math.abs(Battlefield.cursorY - y) / 4);
        hold(WeaponsTest.FIRE, 1);
    }

    /** The program's start (then the patched copy of the level, if given), the parked worms placed. */
    static Unit startLevel(final byte... level) throws Exception {
        Game.start();
        if (level.length > 0) {
            // The given bytes are loaded after the normal start.
            Battlefield.load(new java.io.ByteArrayInputStream(level));
        }
        // just above the ground, so that the drop does no harm
        for (final int x : new int[] { 150, 290, 100, 270, 310 }) {
            place(x, Game.currentWorm.findGround(x, 200, false) - 16);
        }
        // 60 frames for the placed worms to drop onto the ground.
        run(60);
        return Game.currentWorm;
    }

    /**
     * Standing means the worm's own pixel is empty and the pixel just below it is blocked.
     */
    static boolean standing(final Unit u) {
        return Battlefield.blockedAt(u.posX >> 16, u.posY >> 16) == 0
            && Battlefield.blockedAt(u.posX >> 16, (u.posY >> 16) + 1) != 0;
    }

    Unit worm;

    @BeforeEach
    void start() throws Exception {
        this.worm = startLevel();
    }

    @Test
    void theLevelStandsOnTheGround() {
        int worms = 0;
        for (int i = 0; i < Battlefield.capacity; i++) {
            final Unit u = Battlefield.units[i];
            // Type 16 is the settings record, as LevelRecordTest shows.
            if (Battlefield.slotStates[i] == 1 && u.type != 7 && u.type != 16) {
                if (u.type == 1) {
                    worms++;
                    assertEquals(1, u.mode);
                    assertEquals(100, u.health);
                }
                if (u.type == 1 || u.type == 12 || u.type == 19) {
                    assertTrue(standing(u), "unit " + u + " stands");
                }
            }
        }
        // 9 worms in all: 6 on team 0 and 3 on team 1.
        assertEquals(9, worms);
        assertEquals(6, Game.aliveCounts[0]);
        assertEquals(3, Game.aliveCounts[1]);
        assertEquals(Battlefield.firstWorm, this.worm.index);
        assertEquals(1, this.worm.stats[12]);
    }

    @Test
    void theWormTurnsWalksAndClimbsSmallStepsOnly() {
        final int x = this.worm.posX;
        hold(LEFT, 1);
        // A single frame of LEFT only turns the worm; it does not move it.
        assertEquals(-1, this.worm.stats[5]);
        assertEquals(x, this.worm.posX);
        hold(RIGHT, 1);
        assertEquals(1, this.worm.stats[5]);
        final int y = this.worm.posY >> 16;
        hold(RIGHT, 100);
        // up the 4 px step at x 230, then stopped by the 10 px one at x 262
        assertEquals(y - 4, this.worm.posY >> 16);
        // The worm stops at x 260, short of the 10 px step at x 262.
        assertEquals(260, this.worm.posX >> 16);
        assertTrue(standing(this.worm));
        run(20);
        assertEquals(1, this.worm.mode);
    }

    @Test
    void bothJumpKeysJumpTheWayTheWormFaces() {
        final int x = this.worm.posX >> 16;
        final int y = this.worm.posY >> 16;
        hold(JUMP_B, 1);
        run(20);
        assertEquals(10, this.worm.mode);
        assertTrue(this.worm.posY >> 16 < y);
        run(40);
        final int forward = this.worm.posX >> 16;
        assertTrue(forward > x + 10, "forward jump lands ahead");
        assertTrue(standing(this.worm));
        hold(JUMP_A, 1);
        run(70);
        assertTrue(this.worm.posX >> 16 < forward, "backflip lands behind");
        assertTrue(standing(this.worm));
        assertEquals(1, this.worm.mode);
        assertEquals(0, this.worm.counters2[9]);
    }

    @Test
    void aHighFallHurts() {
        this.worm.setPosition(320 << 16, this.worm.findGround(320, 200, false) << 16);
        hold(RIGHT, 10);
        run(100);
        // off the 76 px ledge at x 330: the landing hurts and ends the turn
        assertEquals(380 - 1, this.worm.posY >> 16);
        assertTrue(this.worm.health < 100);
        assertEquals(0, this.worm.counters2[9]);
        assertEquals(1, Game.currentWorm.stats[3]);
    }

    @Test
    void theSeaDrowns() {
        this.worm.setPosition(80 << 16, this.worm.findGround(80, 200, false) << 16);
        hold(LEFT, 20);
        run(60);
        // Mode 14 is the worm in the water.
        assertEquals(14, this.worm.mode);
        final int y = this.worm.posY;
        run(5);
        assertTrue(this.worm.posY > y, "it sinks");
    }

    @Test
    void terrainQueries() {
        // findGround drops onto the first solid row, from above or from inside the sky
        final Unit barrel = unitAt(12, 390);
        // findGround returns 379, the last empty row above the solid row at 380.
        assertEquals(379, barrel.findGround(390, 100, false));
        assertTrue(barrel.isTerrainSolid(390 << 16, 380 << 16));
        assertFalse(barrel.isTerrainSolid(390 << 16, 379 << 16));
        assertTrue(Battlefield.isEmpty(390, 379));
        // a ray stops at the first solid pixel
        assertTrue(Battlefield.castRay(390 << 16, 300 << 16, 390 << 16, 400 << 16, false, 0) != 0);
        // rayHitY is in 16.16, and the first solid row it reports is 380.
        assertEquals(380, Battlefield.rayHitY >> 16);
        // A ray that ends at y 370 never reaches the ground, so it returns 0.
        assertEquals(0, Battlefield.castRay(390 << 16, 300 << 16, 390 << 16, 370 << 16, false, 0));
        // a crater empties its circle and makes the worms near it check their footing
        Battlefield.carveCrater(this.worm.posX >> 16, (this.worm.posY >> 16) + 1, 10);
        assertFalse(this.worm.isTerrainSolid(this.worm.posX, this.worm.posY + 65536));
        assertTrue((this.worm.flags & 0x400) != 0);
        run(30);
        assertTrue(standing(this.worm));
    }
}
