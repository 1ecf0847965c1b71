package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.StartTest.hold;
import static unnamed.StartTest.run;
import static unnamed.StartTest.unitAt;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The computer team's turns on the shipped level. */
class AiTest
{
    /**
     * Taken once when the class loads, before any test replaces these statics.
     */
    static final byte[] WEAPONS = Game.team1Weapons;
    static final int TURN_TIME = Game.turnTime;

    Unit worm;

    @BeforeEach
    void start() throws Exception {
        // Game's statics outlive a test, so the values an earlier test changed are put back before
        // the level starts.
        Game.team1Weapons = WEAPONS;
        Game.turnTime = TURN_TIME;
        this.worm = StartTest.startLevel();
    }

    /** The human worm skips its go with the keys; the computer's worm is then current. */
    Unit skipToTheComputer() {
        // Order 34 skips the go, as teamOrders in OrdersTest shows.
        WeaponsTest.choose(Game.currentWorm, 34);
        hold(WeaponsTest.FIRE, 1);
        // Waits at most 20 frames for stats[3] to become 1, the value the computer's worm carries.
        for (int i = 0; i < 20 && Game.currentWorm.stats[3] == 0; i++) {
            run(1);
        }
        // No wind, so the shots these tests expect to hit are not pushed off course.
        Game.wind = 0;
        assertEquals(1, Game.currentWorm.stats[3]);
        // -1 means no worm takes the keys while the computer plays.
        assertEquals(-1, Game.controlledIndex);
        return Game.currentWorm;
    }

    @Test
    void theComputerPlaysItsTurnAndHandsItBack() {
        final Unit ai = skipToTheComputer();
        final int x = ai.posX;
        boolean acted = false;
        // Up to 600 frames, stopping as soon as the turn leaves the computer's worm.
        for (int i = 0; i < 600 && Game.currentWorm == ai; i++) {
            run(1);
            // it walks, shoots (a shot flies, or the gun's burst), or gives up (skips its go)
            acted |= ai.posX != x || StartTest.unitAt(2, 0) != null || ai.mode == 5 || ai.stats[15] == 34;
        }
        assertTrue(acted);
        assertEquals(0, Game.currentWorm.stats[3], "the turn came back");
    }

    @Test
    void aPlannedBazookaShotHits() throws Exception {
        // only the bazooka, at a worm down in the valley; then on a pillar there, its top 150 px
        // above the water line
        for (final boolean pillar : new boolean[] { false, true }) {
            // Each pass restarts the level, so the first pass's damage and terrain do not carry
            // into the second.
            start();
            Game.team1Weapons = new byte[] { 0, 1, 1, 0, 0, 0 };
            final Unit target = unitAt(1, 310);
            Battlefield.removeUnit(unitAt(13, 405).index);
            // This runs only when pillar is true. It fills a 16 px wide column, x 372 to 387, from
            // waterLevel - 149 down to y 379.
            for (int x = 372; pillar && x < 388; x++) {
                for (int y = Battlefield.waterLevel - 149; y < 380; y++) {
                    Battlefield.terrain[y * Battlefield.mapWidth + x] = 1;
                }
            }
            // x 380 is near the middle of the column, so the target stands on the pillar top or on
            // the valley floor.
            target.setPosition(380 << 16, target.findGround(380, 200, false) << 16);
            final Unit ai = skipToTheComputer();
            run(300);
            assertTrue(target.health < 100 || !Game.isLiveWorm(target), "pillar " + pillar);
            // counters2[9] holds damage still to come off, so 0 means the shot spared its own
            // shooter.
            assertEquals(0, ai.counters2[9]);
        }
    }

    @Test
    void theComputerRevivesATeammateUnderItsMarker() {
        Game.team1Weapons = new byte[] { 1, 1, 0, 0, 24, 0 };
        final Unit dead = unitAt(1, 650);
        // Two of the computer's teammates die. The marker is expected over the one at x 650.
        dead.health = 0;
        unitAt(1, 720).health = 0;
        // 20 frames let the deaths register before the turn changes.
        run(20);
        skipToTheComputer();
        run(1);
        // The type 4 unit must lie within 1 px of the dead worm's x.
        assertEquals(dead.posX >> 16, unitAt(4, 650).posX >> 16, 1);
        run(60);
        assertTrue(Game.isLiveWorm(dead));
        // A revived worm comes back with 30 health.
        assertEquals(30, dead.health);
    }

    @Test
    void aFoeWithinReachOnTheGroundIsWalkedTo() {
        // a human worm 60 px along the same ground: the computer goes to it rather than shooting
        Game.team1Weapons = new byte[] { 1, 1, 0, 0, 15, 0 };
        final Unit near = unitAt(1, 310);
        near.setPosition(620 << 16, near.findGround(620, 200, false) << 16);
        final Unit ai = skipToTheComputer();
        run(2);
        // stats[15] holds the order chosen. Here it is 15, the close strike in team1Weapons.
        assertEquals(15, ai.stats[15]);
        // Facing right, toward larger x, as a RIGHT key press sets in StartTest.
        assertEquals(1, ai.stats[5], "turned to the foe");
        run(60);
        assertTrue(ai.posX > 560 << 16, "walked toward it");
    }

    @Test
    void aFoeOutOfReachIsShotAt() {
        Game.team1Weapons = new byte[] { 1, 1, 0, 0, 15, 0 };
        final Unit ai = skipToTheComputer();
        run(2);
        // Out of reach, the worm picks order 0 instead of 15.
        assertEquals(0, ai.stats[15]);
    }

    @Test
    void aFoeBesideIsStruck() {
        Game.team1Weapons = new byte[] { 1, 1, 0, 0, 15, 0 };
        final Unit foe = unitAt(1, 310);
        foe.setPosition(545 << 16, foe.findGround(545, 200, false) << 16);
        final Unit ai = skipToTheComputer();
        final int x = foe.posX;
        run(100);
        assertEquals(15, ai.stats[15]);
        // 50 damage still to come off, half of the foe's 100 health.
        assertEquals(50, foe.counters2[9], "half its health");
        assertEquals(x, foe.posX, "not thrown");
        assertEquals(0, ai.counters2[9]);
    }

    /** The computer's target, which only Unit holds. */
    static int target() throws Exception {
        // The field is private to Unit and is read by name, so renaming it breaks this test.
        final java.lang.reflect.Field f = Unit.class.getDeclaredField("aiTargetIndex");
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    void theSettingsRecordPicksTeamOnesTargetingStrategy() throws Exception {
        final byte[] level = Game.class.getResourceAsStream("/level.dat").readAllBytes();
        // The settings record's entries are the file's last 19 bytes, so this is the index of
        // entry 0.
        final int entries = level.length - 19;
        for (int strategy = 1; strategy <= 3; strategy++) {
            // entry 1: team 1's strategy; entries 3 on: the human worms' slots 3, 4, 5, 6, 1, 2
            level[entries + 1] = (byte) strategy;
            for (int i = 0; i < 6; i++) {
                // For i = 0..5, (i + 2) % 6 + 1 gives 3, 4, 5, 6, 1, 2.
                level[entries + 3 + i] = (byte) ((i + 2) % 6 + 1);
            }
            // Replaces the start made in @BeforeEach with the patched level.
            this.worm = StartTest.startLevel(level);
            // short turns: each computer worm picks its target, then its time is up
            Game.turnTime = 200;
            Unit ai = skipToTheComputer();
            for (int turn = 0; turn < 10; turn++) {
                run(1);
                // 1: the first listed; 2: worm 1, which has worm 2 30 px away; 3: the first
                // listed for the team's first pair of worms, the next one for its third worm
                assertEquals(strategy == 2 ? 1 : strategy == 3 && ai.index == 9 ? 4 : 3, target(), "turn " + turn);
                // Up to 40 frames to get past the rest of this turn and any human turn in between.
                for (int i = 0; i < 40 && (Game.currentWorm == ai || Game.currentWorm.stats[3] == 0); i++) {
                    run(1);
                }
                assertTrue(Game.currentWorm != ai && Game.currentWorm.stats[3] == 1, "the next computer turn");
                ai = Game.currentWorm;
            }
            Game.turnTime = TURN_TIME;
        }
    }
}
