package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.StartTest.hold;
import static unnamed.StartTest.run;
import static unnamed.StartTest.unitAt;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Turns, deaths and the end of the level on the shipped level. */
class TurnsTest
{
    Unit worm;

    @BeforeEach
    void start() throws Exception {
        this.worm = StartTest.startLevel();
        Game.wind = 0;
    }

    @Test
    void aShotSettlesThenTheTurnsGoRound() {
        final Unit mate = unitAt(1, 150);
        hold(StartTest.LEFT, 1);
        WeaponsTest.choose(this.worm, 12);
        hold(WeaponsTest.FIRE, 1);
        run(60);
        hold(WeaponsTest.FIRE, 1);
        run(20);
        // hit, but the damage waits for the turn's end, 6 s after the last shot
        final int damage = mate.counters2[9];
        assertTrue(damage > 0);
        assertEquals(100, mate.health);
        assertSame(this.worm, Game.currentWorm);
        // 120 more frames take the test past the wait after the last shot.
        run(120);
        assertEquals(100 - damage, mate.health);
        assertEquals(0, mate.counters2[9]);
        final Unit foe = Game.currentWorm;
        assertEquals(1, foe.stats[3]);
        assertEquals(foe.index, Game.selectedIndex);
        assertEquals(0, Game.actionsTaken);
        // its time runs out: the human team's next worm
        run(Game.turnTime / 50 + 5);
        assertEquals(0, Game.currentWorm.stats[3]);
        // The human team's next worm sits in the slot right after this one.
        assertEquals(this.worm.index + 1, Game.currentWorm.index);
        assertEquals(Game.currentWorm.index, Game.controlledIndex);
    }

    @Test
    void theDeadLeaveGravesAndTheDrownedLeave() {
        final Unit foe = unitAt(1, 560);
        // 120 damage is more than the foe's 100 health.
        foe.takeHit(0, 120);
        // Damage waits for the end of the turn, so ending the turn here lets it come off.
        Game.endTurn();
        run(100);
        assertEquals(15, foe.mode);
        assertEquals(6, foe.sheetIndex, "a grave");
        assertEquals(2, Game.aliveCounts[1]);

        final Unit other = unitAt(1, 720);
        other.setPosition(805 << 16, 200 << 16);
        other.setState((byte) 7);
        run(100);
        assertFalse(Game.isLiveWorm(other));
        assertEquals(1, Game.aliveCounts[1]);
    }

    @Test
    void theLastWormDownEndsTheLevelAndRKeyPlaysItAgain() {
        for (int x : new int[] { 560, 650, 720 }) {
            // With 1 health left, any blast that reaches them kills them.
            unitAt(1, x).health = 1;
        }
        Battlefield.applyBlast(24, 200, 640 << 16, 295 << 16);
        Game.endTurn();
        run(400);
        assertTrue(Unit.gameOver);
        assertTrue(Game.playerWon);
        assertEquals(3, Game.enemyKills);
        // Key 0x20 is the R key the test name refers to.
        hold(0x20, 1);
        assertFalse(Unit.gameOver);
        assertTrue(Game.placing, "the level starts again");
        // The restart brings team 1 back to 3 worms.
        assertEquals(3, Game.aliveCounts[1]);
    }

    @Test
    void placementRefusesTheGround() throws Exception {
        // Game.start alone is called, so the worms are still parked.
        Game.start();
        final Unit parked = Game.firstParkedWorm();
        // y 340 is inside the ground at x 120, so the worm stays parked.
        StartTest.place(120, 340);
        assertSame(parked, Game.firstParkedWorm(), "inside the ground");
        StartTest.place(120, 300);
        assertFalse(parked == Game.firstParkedWorm());
        run(30);
        assertTrue(StartTest.standing(parked));
    }

    @Test
    void theNextTurnSkipsTheDeadAndTheChosenGoesFirst() {
        // team 1 plays next; its first worm is dead, so its second
        unitAt(1, 560).health = 0;
        // 20 frames for the death to register before nextWorm is asked.
        run(20);
        assertSame(unitAt(1, 650), Game.nextWorm());
        // the worm team 0 chose goes before its turn order
        final Unit chosen = unitAt(1, 310);
        chosen.setChosen(true);
        assertSame(chosen, Game.nextWormOf(0));
        // a team with no living worm is skipped; with one team left, none
        for (int x : new int[] { 650, 720 }) {
            unitAt(1, x).health = 0;
        }
        run(20);
        // Team 1 has no living worm left, so only one team remains and nextWorm returns null.
        assertNull(Game.nextWorm());
    }

    @Test
    void damageComesOffOnce() {
        final Unit foe = unitAt(1, 650);
        foe.takeHit(0, 30);
        Game.endTurn();
        run(60);
        assertEquals(70, foe.health);
        // A later end of turn must not take the same damage off a second time.
        run(Game.turnTime / 50 + 100);
        assertEquals(70, foe.health);
    }

    @Test
    void aWormThrownUnderTheWaterSinksOutAndTheTurnPasses() {
        // a heavy drop on the foe at x 650: 9 is thrown off the map's edge, 8 slides down the
        // shaft it carves under the water line, and sinks out of the map
        WeaponsTest.choose(this.worm, 28);
        StartTest.place(650, 285);
        run(360);
        assertEquals(1, Game.aliveCounts[1]);
        assertEquals(1, Game.currentWorm.stats[3]);
    }

    @Test
    void aWormThrownFarTumblesLandsAndTheTurnPasses() {
        final Unit foe = unitAt(1, 560);
        // The blast goes off 8 px to the foe's right.
        Battlefield.applyBlast(24, 60, foe.posX + (8 << 16), foe.posY);
        Game.endTurn();
        run(200);
        assertEquals(1, foe.mode);
        assertEquals(1, Game.currentWorm.stats[3]);
    }

    @Test
    void theCurrentWormSunkOntoGroundIsAGraveAndItsTurnPasses() {
        // a shaft down through the island beside the worm, below the water line
        for (int y = 300; y < 470; y += 8) {
            Battlefield.carveCrater((this.worm.posX >> 16) + 20, y, 8);
        }
        // 12 frames of walking right carry the worm into the shaft.
        hold(StartTest.RIGHT, 12);
        run(160);
        assertEquals(15, this.worm.mode);
        assertEquals(1, Game.currentWorm.stats[3]);
    }

    @Test
    void inGameMode5KilledAndDrownedFoesComeBack() throws Exception {
        // the shipped level, its settings record (the last: type, short, then 19 entries) saying 5
        final byte[] level = Game.class.getResourceAsStream("/level.dat").readAllBytes();
        // Type 16 sits at length - 22, its short at length - 21 and length - 20, and its entries
        // from length - 19.
        assertEquals(16, level[level.length - 22], "the settings record ends the level");
        // Entry 0 of the settings record, the game mode, is set to 5.
        level[level.length - 19] = 5;
        StartTest.startLevel(level);
        final Unit killed = unitAt(1, 560);
        final Unit drowned = unitAt(1, 720);
        killed.takeHit(0, 20);
        drowned.setPosition(805 << 16, 200 << 16);
        drowned.setState((byte) 7);
        Game.endTurn();
        // Up to 600 frames for the computer's turn to begin.
        for (int i = 0; i < 600 && Game.currentWorm.stats[3] == 0; i++) {
            run(1);
        }
        assertEquals(1, Game.currentWorm.stats[3]);
        for (final Unit u : new Unit[] { killed, drowned }) {
            assertTrue(Game.isLiveWorm(u));
            assertTrue(u.stats[24] > 1, "it came back");
        }
    }
}
