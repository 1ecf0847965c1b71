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
    static final byte[] WEAPONS = Game.primaryActions;

    Unit worm;

    @BeforeEach
    void start() throws Exception {
        Game.primaryActions = WEAPONS;
        this.worm = StartTest.startLevel();
    }

    /** The human worm skips its go with the keys; the computer's worm is then current. */
    Unit skipToTheComputer() {
        WeaponsTest.choose(this.worm, 34);
        hold(0x10, 1);
        for (int i = 0; i < 20 && Game.localPlayer.stats[3] == 0; i++) {
            run(1);
        }
        Game.wind = 0;
        assertEquals(1, Game.localPlayer.stats[3]);
        assertEquals(-1, Game.controlledIndex);
        return Game.localPlayer;
    }

    @Test
    void theComputerPlaysItsTurnAndHandsItBack() {
        final Unit ai = skipToTheComputer();
        final int x = ai.posX;
        boolean acted = false;
        for (int i = 0; i < 600 && Game.localPlayer == ai; i++) {
            run(1);
            // it walks, shoots (a shot flies, or the gun's burst), or gives up (skips its go)
            acted |= ai.posX != x || StartTest.unitAt(2, 0) != null || ai.mode == 5 || ai.stats[15] == 34;
        }
        assertTrue(acted);
        assertEquals(0, Game.localPlayer.stats[3], "the turn came back");
    }

    @Test
    void aPlannedBazookaShotHits() {
        // only the bazooka, at a worm down in the valley
        Game.primaryActions = new byte[] { 0, 1, 1, 0, 0, 0 };
        final Unit target = unitAt(1, 310);
        Battlefield.removeUnit(unitAt(13, 405).index);
        target.setPosition(380 << 16, target.findGround(380, 200, false) << 16);
        final Unit ai = skipToTheComputer();
        run(300);
        assertTrue(target.health < 100 || !Game.alive(target));
        assertEquals(0, ai.counters2[9]);
    }

    @Test
    void aFoeWithinReachOnTheGroundIsWalkedTo() {
        // a human worm 60 px along the same ground: the computer goes to it rather than shooting
        Game.primaryActions = new byte[] { 1, 1, 0, 0, 15, 0 };
        final Unit near = unitAt(1, 310);
        near.setPosition(620 << 16, near.findGround(620, 200, false) << 16);
        final Unit ai = skipToTheComputer();
        run(2);
        assertEquals(15, ai.stats[15]);
        assertEquals(1, ai.stats[5], "turned to the foe");
        run(60);
        assertTrue(ai.posX > 560 << 16, "walked toward it");
    }

    @Test
    void aFoeOutOfReachIsShotAt() {
        Game.primaryActions = new byte[] { 1, 1, 0, 0, 15, 0 };
        final Unit ai = skipToTheComputer();
        run(2);
        assertEquals(0, ai.stats[15]);
    }
}
