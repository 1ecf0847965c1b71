package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.StartTest.hold;
import static unnamed.StartTest.run;
import static unnamed.StartTest.unitAt;
import static unnamed.WeaponsTest.FIRE;
import static unnamed.WeaponsTest.live;
import static unnamed.WeaponsTest.solidPixels;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The orders besides the guns and thrown weapons, chosen and fired from the keypad. */
class OrdersTest
{
    Unit worm;

    @BeforeEach
    void start() throws Exception {
        this.worm = StartTest.startLevel();
        Game.wind = 0;
    }

    /** Takes the order, with enough stock for the test. */
    void take(final int order) {
        // A stock of -1 lets the order be chosen for any test without running out.
        Game.teamStock[0][order] = -1;
        WeaponsTest.choose(this.worm, order);
    }

    /** A foe moved to stand at x. */
    static Unit foeAt(final int x) {
        // The foe nearest x 560 is moved. The 5 frames let it settle on the ground.
        final Unit foe = unitAt(1, 560);
        foe.setPosition(x << 16, foe.findGround(x, 200, false) << 16);
        run(5);
        return foe;
    }

    @Test
    void cursorStrikesAndDropsLandWhereTheCursorIs() throws Exception {
        for (final int order : new int[] { 5, 11, 17, 28 }) {
            // Restarted on each pass because the previous order has carved the terrain.
            start();
            take(order);
            assertTrue(Game.cursorVisible);
            final Unit foe = unitAt(1, 560);
            final int solid = solidPixels();
            StartTest.place(560, 293);
            // The strike takes its target from the cursor at the moment it is confirmed.
            assertEquals(Battlefield.cursorX, Unit.targetX);
            run(300);
            assertTrue(solidPixels() < solid, "order " + order + " carves");
            assertTrue(foe.counters2[9] > 0 || foe.health < 100 || !Game.isLiveWorm(foe), "order " + order + " hurts the foe");
            // The striker, far from x 560, stays at full health.
            assertEquals(100, this.worm.health);
        }
        // napalm from the left leaves flames around the cursor
        start();
        take(11);
        hold(StartTest.RIGHT, 110);
        StartTest.place(560, 293);
        assertEquals(-1, Unit.strikeDirection);
        run(60);
        // Flames of type 27 must land within 30 px of x 560.
        assertEquals(560, unitAt(27, 560).posX >> 16, 30);
    }

    @Test
    void theHomingMissileFindsTheCursor() {
        final Unit foe = unitAt(1, 560);
        take(6);
        StartTest.place(560, 290);
        // Confirming the target hides the cursor. The missile is then aimed and fired with the
        // keys.
        assertFalse(Game.cursorVisible);
        // straight up: after a second it turns to the target
        hold(WeaponsTest.UP, 40);
        hold(FIRE, 20);
        run(120);
        assertTrue(foe.counters2[9] > 0 || foe.health < 100);
    }

    /** Solid pixels from x 480 on, where the foes stand. */
    static long solidRight() {
        // Index i is y * mapWidth + x, so i % mapWidth is the column.
        return java.util.stream.IntStream.range(0, Battlefield.terrain.length)
            .filter(i -> i % Battlefield.mapWidth >= 480 && Battlefield.terrain[i] != 0).count();
    }

    @Test
    void meteorsRainAcrossTheMap() throws Exception {
        // from the far end, out of the drops' way
        this.worm.setPosition(760 << 16, this.worm.findGround(760, 200, false) << 16);
        take(29);
        final long right = solidRight();
        hold(FIRE, 1);
        run(60);
        assertNotNull(unitAt(28, 0));
        // While the shower runs, no worm takes a turn.
        assertTrue(Unit.meteorShowerActive, "the worms wait");
        run(400);
        // screen by screen, the drops follow the shower to the foes; when it leaves the map, the
        // worm's turn is over
        assertTrue(solidRight() < right);
        run(200);
        // Passes when either another worm holds the turn or gameState has left 2.
        assertTrue(Game.currentWorm != this.worm || Game.gameState != 2);
        // with the unit pool full, the shower drops nothing, but goes on
        start();
        take(29);
        hold(FIRE, 1);
        // Takes units until allocateUnit returns null, so no unit is left for the drops.
        while (Battlefield.allocateUnit(0) != null) {
        }
        run(60);
        // With no unit to drop, the shower still keeps running.
        assertTrue(Unit.meteorShowerActive);
    }

    @Test
    void closeStrikesHitTheFoeAlongside() throws Exception {
        for (final int order : new int[] { 3, 15, 21 }) {
            start();
            // x 195 is 15 px from the worm, which stands at x 180.
            final Unit foe = foeAt(195);
            take(order);
            hold(FIRE, 1);
            run(40);
            assertTrue(foe.counters2[9] > 0 || foe.health < 100, "order " + order);
            assertEquals(0, this.worm.counters2[9], "order " + order + " spares the striker");
        }
        // the short fast shot flies up to 54 px and bursts on the foe
        start();
        // x 225 is 45 px from the worm, inside the shot's 54 px reach.
        final Unit foe = foeAt(225);
        take(27);
        hold(FIRE, 1);
        run(40);
        assertTrue(foe.counters2[9] > 0 || foe.health < 100);
    }

    @Test
    void placedChargesGoOff() throws Exception {
        take(4);
        hold(FIRE, 1);
        run(5);
        final Unit mine = unitAt(13, 195);
        assertEquals(3, mine.mode, "a placed mine arms later");
        start();
        take(31);
        hold(FIRE, 1);
        run(5);
        final Unit dynamite = unitAt(15, 190);
        assertNotNull(dynamite);
        // 420 frames for the fuse to burn down.
        run(420);
        assertFalse(live(dynamite));
    }

    @Test
    void creatures() throws Exception {
        // the walker goes off when fire is pressed again
        take(10);
        hold(FIRE, 1);
        run(10);
        final Unit walker = unitAt(11, 200);
        // After 10 frames the walker is ahead of the worm, at larger x.
        assertTrue(walker.posX > this.worm.posX);
        run(10);
        hold(FIRE, 1);
        run(2);
        assertFalse(live(walker));
        // the flyer is launched with fire, steered, and dropped with fire again
        start();
        take(16);
        hold(FIRE, 1);
        run(10);
        hold(FIRE, 1);
        run(5);
        final Unit flyer = unitAt(20, 200);
        final int y = flyer.posY;
        hold(0x0A05, 5);
        run(2);
        hold(FIRE, 1);
        run(5);
        assertEquals(2, flyer.stats[2], "dropped");
        assertTrue(flyer.posY != y);
        // the walking bomb walks ahead of its thrower and blows up on the foe it meets, and on
        // until its end, never back onto its thrower
        start();
        // At x 480 the worm is on the foes' side, so the bomb meets the foe near x 560 as it
        // walks.
        this.worm.setPosition(480 << 16, this.worm.findGround(480, 200, false) << 16);
        run(40);
        final Unit foe = unitAt(1, 560);
        take(22);
        hold(FIRE, 1);
        run(80);
        assertTrue(foe.counters2[9] > 0);
        assertEquals(0, this.worm.counters2[9]);
        // the decoy draws every unit; a shell bursting on it blows it up
        start();
        take(18);
        hold(FIRE, 1);
        run(5);
        final Unit decoy = unitAt(33, 190);
        assertNotNull(decoy);
        // stats[27] is 1 on the far foe, so the decoy draws it too.
        assertEquals(1, unitAt(1, 650).stats[27]);
        // A fresh turn for the same worm, so it can fire a shell at the decoy.
        Game.startTurn(this.worm);
        WeaponsTest.choose(this.worm, 0);
        hold(FIRE, 10);
        run(2);
        assertFalse(live(decoy));
    }

    @Test
    void poisonGasPoisonsAndAHealthCrateCures() {
        // the gas drifts on ahead, clouding its way
        final Unit foe = foeAt(300);
        take(23);
        hold(FIRE, 1);
        run(200);
        assertTrue(foe.poisoned, "poisoned");
        // a poisoned worm that lands on a health crate is cured
        Game.startTurn(this.worm);
        // Poisoned here by hand, because the gas above was aimed at the foe.
        this.worm.poisoned = this.worm.active = true;
        hold(StartTest.LEFT, 10);
        hold(StartTest.JUMP_A, 1);
        run(40);
        assertFalse(this.worm.poisoned, "cured");
    }

    @Test
    void theJetPackFliesOnItsFuelWithinBounds() {
        take(2);
        hold(FIRE, 1);
        // Mode 23 is the jet pack, on from the first press of fire.
        assertEquals(23, this.worm.mode);
        final int y = this.worm.posY;
        hold(WeaponsTest.UP, 30);
        assertTrue(this.worm.posY < y, "thrust");
        // Fuel is kept in 16.16, so any value below 100 << 16 shows some has burnt.
        assertTrue(this.worm.counters2[7] < 100 << 16, "fuel burns");
        hold(WeaponsTest.UP, 300);
        assertTrue(this.worm.posY >= 70 << 16, "kept 70 px below the top");
        hold(FIRE, 1);
        assertTrue(this.worm.mode != 23, "off");
    }

    @Test
    void theParachuteTurnsAFallIntoAGlide() {
        take(8);
        // stats[14] becomes 1 as soon as the parachute is taken.
        assertEquals(1, this.worm.stats[14]);
        // x 320 is just before the 76 px ledge at x 330 that aHighFallHurts walks off.
        this.worm.setPosition(320 << 16, this.worm.findGround(320, 200, false) << 16);
        hold(StartTest.RIGHT, 10);
        run(5);
        assertEquals(21, this.worm.mode);
        final int y = this.worm.posY;
        run(10);
        // The worm falls under 20 px in 10 frames.
        assertTrue(this.worm.posY - y < 20 << 16, "slow");
    }

    @Test
    void teleportGoesToTheCursorButNotIntoTheGround() {
        take(14);
        // y 340 is inside the ground, so the worm stays at x 180.
        StartTest.place(232, 340);
        run(100);
        assertEquals(180, this.worm.posX >> 16, "refused");
        assertTrue(Game.cursorVisible, "the cursor again");
        StartTest.place(232, 300);
        run(100);
        assertEquals(Battlefield.cursorX, this.worm.posX >> 16);
    }

    @Test
    void diggingTools() throws Exception {
        // the blowtorch cuts through the step ahead, the kamikaze flies off carving
        for (final int order : new int[] { 26, 32 }) {
            start();
            final int solid = solidPixels();
            take(order);
            hold(FIRE, 1);
            run(120);
            assertTrue(solidPixels() < solid, "order " + order + " digs");
        }
        // the pneumatic drill runs for 5 s, digging straight down
        start();
        take(20);
        final int y = this.worm.posY >> 16;
        hold(FIRE, 1);
        run(90);
        assertEquals(22, this.worm.mode);
        // The worm ends more than 80 px below where it started.
        assertTrue(this.worm.posY >> 16 > y + 80, "the drill digs down");
        run(30);
        assertTrue(this.worm.mode != 22);
    }

    @Test
    void teamOrders() throws Exception {
        // select worm: the team's next turn goes to the chosen worm
        take(33);
        // Choosing order 33 alone sets the team's next worm; fire is never pressed.
        assertSame(unitAt(1, 150), Game.nextWormOf(0));
        // skip go: the computer's turn follows
        start();
        take(34);
        hold(FIRE, 1);
        run(3);
        assertEquals(1, Game.currentWorm.stats[3]);
        // halo marks the picked worm and spends the team's one halo
        start();
        // choose rather than take, so the halo stock stays at 1 and spending it shows as 0.
        WeaponsTest.choose(this.worm, 9);
        StartTest.place(150, 310);
        assertEquals(1, unitAt(1, 150).stats[25]);
        assertEquals(0, Game.teamStock[0][9]);
        // revive takes no living foe; it brings a dead teammate back, spent, and the turn passes
        start();
        final Unit mate = unitAt(1, 150);
        mate.health = 0;
        // 60 frames for the dead worm to become a grave, mode 15.
        run(60);
        assertEquals(15, mate.mode);
        // choose again keeps the real stock, so the spent revive shows as 0.
        WeaponsTest.choose(this.worm, 24);
        StartTest.place(560, 290);
        // Pointing at the living foe at x 560 leaves gameState at 13.
        assertEquals(13, Game.gameState);
        StartTest.place(150, 310);
        run(80);
        assertTrue(Game.isLiveWorm(mate));
        assertTrue(mate.health > 0);
        assertEquals(0, Game.teamStock[0][24]);
        assertEquals(1, Game.currentWorm.stats[3]);
        // surrender: the team is gone and the level lost
        start();
        take(35);
        hold(FIRE, 1);
        run(60);
        assertTrue(Unit.gameOver);
        assertFalse(Game.playerWon);
    }
}
