package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.StartTest.hold;
import static unnamed.StartTest.run;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Choosing, aiming and firing from the keypad on the shipped level, and what a blast does. */
class WeaponsTest
{
    static final int UP = 0x1;
    static final int FIRE = 0x10;
    static final int FUSE = 0x40000;
    static final int WEAPON = 0x20000;
    static final int TAKE = 0x4000;

    Unit worm;

    @BeforeEach
    void start() throws Exception {
        this.worm = StartTest.startLevel();
        // Wind is static, so it is cleared before each test; shots that need wind set it
        // themselves.
        Game.wind = 0;
    }

    /** Steps the weapon menu to the order and takes it. */
    static void choose(final Unit worm, final int order) {
        // At most 40 presses, so an order the menu never reaches ends at the assertion below
        // instead of looping forever. If the order is already current, nothing is pressed.
        for (int i = 0; i < 40 && Game.menuOrder != order; i++) {
            hold(WEAPON, 1);
        }
        hold(TAKE, 1);
        // Taking an order records it in stats[15] of the worm.
        assertEquals(order, worm.stats[15]);
    }

    static int solidPixels() {
        int n = 0;
        for (final byte b : Battlefield.terrain) {
            // Tests only compare sums taken before and after a shot, so a smaller sum means ground
            // was carved away.
            n += b;
        }
        return n;
    }

    static boolean live(final Unit u) {
        // Counts a unit only while its slot state is 1 and its type is not 0.
        return Battlefield.slotStates[u.index] == 1 && u.type != 0;
    }

    @Test
    void aBazookaShotDriftsWithTheWindCarvesAndHurts() {
        final Unit mate = StartTest.unitAt(1, 270);
        choose(this.worm, 0);
        hold(UP, 40);
        Game.wind = 4000;
        hold(FIRE, 12);
        run(200);
        // fired straight up at two thirds of full power, the wind carries it onto the worm 90 px
        // to the right
        assertTrue(mate.counters2[9] > 0 || mate.health < 100);
        assertEquals(0, this.worm.counters2[9]);
        // A stock of -1 is not counted down by firing.
        assertEquals(-1, Game.teamStock[0][0]);

        // fired level with no wind, it falls short into the ground and leaves a crater
        StartTest.run(300);
        Game.startTurn(this.worm);
        Game.wind = 0;
        choose(this.worm, 0);
        hold(0x2, 30);
        // Sampled after aiming and before firing, so only the shot can change the count.
        final int solid = solidPixels();
        hold(FIRE, 10);
        run(60);
        assertTrue(solidPixels() < solid);
    }

    @Test
    void aGrenadeWaitsForItsFuse() {
        choose(this.worm, 1);
        hold(FUSE, 1);
        hold(FUSE, 1);
        assertEquals(5, Game.fuseSeconds);
        hold(UP, 10);
        hold(FIRE, 4);
        final int solid = solidPixels();
        // The messages take 90 steps as 4.5 s, which is 20 steps a second. The 5 s fuse, 100
        // steps, ends between the two checks.
        run(90);
        assertEquals(solid, solidPixels(), "still ticking after 4.5 s");
        run(30);
        assertTrue(solidPixels() < solid, "blown at 5 s");
        // fuseSeconds is static, so it is put back to 3 for the tests that follow.
        Game.fuseSeconds = 3;
    }

    @Test
    void theShotgunHitsAWormInLineAndFiresTwice() {
        final Unit mate = StartTest.unitAt(1, 150);
        hold(StartTest.LEFT, 1);
        choose(this.worm, 12);
        hold(FIRE, 1);
        run(100);
        assertTrue(mate.counters2[9] > 0);
        assertEquals(3, this.worm.mode, "a second shot is left");
        assertEquals(2, Game.gameState);
        final int first = mate.counters2[9];
        hold(FIRE, 1);
        run(5);
        assertTrue(mate.counters2[9] > first);
        assertEquals(5, Game.gameState);
    }

    @Test
    void minesArmOnContactAndExplode() {
        final Unit mine = StartTest.unitAt(13, 405);
        final Unit barrel = StartTest.unitAt(12, 390);
        final Unit mate = StartTest.unitAt(1, 290);
        // Positions are 16.16 fixed point: 395 << 16 = 25886720 is x = 395 px. This puts the mate
        // on the ground 10 px from the mine.
        mate.setPosition(395 << 16, mate.findGround(395, 300, false) << 16);
        run(5);
        assertNotEquals(0, mine.mode, "armed");
        run(80);
        assertFalse(live(mine));
        assertTrue(mate.counters2[9] > 0);
        // the blast set the barrel beside it off, which burns
        assertFalse(live(barrel));
    }

    @Test
    void barrelsBurnPropsVanishTargetsDie() {
        // a bazooka shell fired level bursts beside a barrel and sets it off
        final Unit barrel = StartTest.unitAt(12, 390);
        barrel.setPosition(240 << 16, barrel.findGround(240, 200, false) << 16);
        choose(this.worm, 0);
        // the flames fall on random columns: a seed that gives some
        Game.rng.setSeed(1);
        hold(FIRE, 10);
        run(5);
        assertFalse(live(barrel));
        assertTrue(StartTest.unitAt(27, 240) != null, "it burns");

        final Unit prop = StartTest.unitAt(14, 300);
        Battlefield.applyBlast(0, 40, 300 << 16, 300 << 16);
        assertFalse(live(prop));

        final Unit target = StartTest.unitAt(19, 66);
        assertEquals(1, Battlefield.remainingTargets);
        Battlefield.applyBlast(0, 40, 66 << 16, 320 << 16);
        // Unlike the prop, the target needs steps after the blast before it is gone.
        run(40);
        assertFalse(live(target));
        assertEquals(0, Battlefield.remainingTargets);
    }

    @Test
    void cratesAndCoinsArePickedUp() {
        final Unit crate = StartTest.unitAt(9, 140);
        final Unit coin = StartTest.unitAt(31, 240);
        // a jump lands on the health crate
        hold(StartTest.LEFT, 10);
        hold(StartTest.JUMP_A, 1);
        run(40);
        assertEquals(125, this.worm.health);
        assertFalse(live(crate));
        // walking takes the crate of order 17 and the coin
        hold(StartTest.RIGHT, 60);
        assertEquals(2, Game.teamStock[0][17]);
        assertFalse(live(coin));
        assertEquals(10, Game.score);
    }

    @Test
    void aBlastReachesItsRangeAndPushesAway() {
        final Unit left = this.worm;
        final Unit right = StartTest.unitAt(1, 290);
        Battlefield.applyBlast(0, 60, 225 << 16, 300 << 16);
        assertTrue(left.counters2[9] > 0);
        assertTrue(right.counters2[9] > 0);
        assertTrue(left.dx < 0 && right.dx > 0, "thrown away from the centre");
        assertTrue(left.dy < 0 && right.dy < 0, "and up");
        assertEquals(12, left.mode);
        // farther from the centre, less damage; out of range, none
        assertTrue(left.counters2[9] > right.counters2[9]);
        assertEquals(0, StartTest.unitAt(1, 100).counters2[9]);
    }

    @Test
    void damageKinds() {
        final Unit mate = StartTest.unitAt(1, 290);
        // the melee kind takes half the health
        mate.takeHit(12, 3);
        assertEquals(50, mate.counters2[9]);
        // mines ride out blasts
        final Unit mine = StartTest.unitAt(13, 680);
        Battlefield.applyBlast(0, 40, 680 << 16, 300 << 16);
        assertTrue(live(mine));
        assertEquals(0, mine.mode);
    }

    @Test
    void aTeamsStockRunsOut() {
        assertEquals(1, Game.teamStock[0][25]);
        // The stock starts at 1, so this one shot empties it.
        choose(this.worm, 25);
        hold(FIRE, 4);
        run(100);
        assertEquals(0, Game.teamStock[0][25]);
        Game.startTurn(this.worm);
        assertFalse(this.worm.tryOrder((byte) 25));
        for (int i = 0; i < 36; i++) {
            hold(WEAPON, 1);
            assertNotEquals(25, Game.menuOrder);
        }
    }
}
