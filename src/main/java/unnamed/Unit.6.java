package unnamed;

public final class Unit implements Actor {

    int type;
    int index;
    int flags;
    int posX;
    int posY;
    int speed;
    long lastTime;
    byte[] stats;
    short[] counters;
    int[] counters2;
    byte[] bounds = new byte[4];
    byte mode;
    int health;
    private int count;
    private int phase;
    boolean active;
    static int nextId = 0;


    boolean aggressive;
    private static int accumulator;
    static int targetX;
    static boolean paused;
    static Unit bonusSprite;
    static Unit followTarget;
    static int direction = 1;
    static int actionState;
    static int activeCount;
    static int mapWidth = 0;
    int animation;
    int animationId;
    private int frameCount;
    static byte lastKey = 0;
    static boolean paused2 = false;
    private static int lastSpawnIndex = -1;
    static int firstIndex = 0;
    static int slotCount = 0;
    static boolean paused3 = false;
    static boolean soundOn = true;
    static int counter = 0;
    private static int currentIndex = -1;
    private int chargeLevel = 0;
    int dx;
    int dy;

    /**
     * While count is positive, every fifth tick clears stats[9] and reruns the current order. For
     * example, count 10 reruns at 10 and 5, then finishes on the call after count reaches 0.
     * Nothing happens during an event.
     */
    private void updateDelay() {
        if (Game.eventActive == true) return;

        this.applyAngleOffset();

        if (this.count <= 0) {
            // stats[15] is tested for -1 first, so orderTable is never indexed with -1.
            if (this.stats[15] != -1 && Game.orderTable[this.stats[3]][this.stats[15]] != -1)
                if (Game.actionCount == 0 || Battlefield.freeMode == true)
                    this.releaseSlot();
            Game.actionCount++;
            this.setState((byte) 1);
            this.advanceOrder();
        } else {
            if (this.count % 5 == 0) {
                this.stats[9] = 0;
                this.runOrder(this.stats[15]);
            }
            this.count--;
        }
    }

    private void updateBehavior() {
        if (Game.eventActive == true) return;

        boolean selectionBool;

        if (stats[9] == 0) {
            switch (stats[15]) {
                case 5:
                case 24:
                case 9:
                case 31:
                case 12:
                case 23:
                case 18:
                case 10:
                case 16:
                case 22:
                case 28:
                case 17:
                case 102:
                case 33:
                case 11:
                case 14:
                case 4:
                    if (stats[2] == 0) {

                        runOrder(stats[15]);

                        // Orders 14, 17 and 28 return here, before the reset to -1 below, so they
                        // keep their order.
                        if (stats[15] == 14 && mode != 42 && mode != 16) {

                            setState((byte) 3);
                            Game.controlMode = 3;
                            Battlefield.setMode(2);
                            paused = true;
                            return;
                        } else if (stats[15] == 17 && mode != 30) {
                            setState((byte) 3);
                            Game.controlMode = 3;
                            Battlefield.setMode(3);
                            return;
                        } else if (stats[15] == 28 && mode != 31) {
                            setState((byte) 3);
                            Game.controlMode = 3;
                            Battlefield.setMode(3);
                            paused = true;
                            return;
                        } else if (stats[12] == 1 && mode != 16) {

                            if (Game.actionCount >= getMoveCost())
                                setState((byte) 1);
                            else
                                setState((byte) 3);
                        }
                        // The listed orders are one-shot and are cleared. Orders 12, 23, 31, 4 and
                        // 28 that reach this point stay set.
                        if (stats[15] == 5 || stats[15] == 11 || stats[15] == 24 || stats[15] == 102
                                || stats[15] == 10 || stats[15] == 16 || stats[15] == 22 || stats[15] == 14
                                || stats[15] == 17 || stats[15] == 33 || stats[15] == 9 || stats[15] == 18) {
                            stats[15] = -1;
                        }
                    }
                    break;
                case 26:
                case 20:
                    Battlefield.resetTargets();
                    setState((byte) 22);
                    break;
                case 2:
                    setState((byte) 23);

                    Game.triggerEvent(2);
                    counters2[7] = 100 << 16;
                    releaseSlot();
                    break;
                case 1:
                case 6:
                case 7:
                case 19:
                case 25:
                case 13:
                case 0:
                    // Bit 32 confirms at once. Otherwise each call adds 5 in 16.16, and
                    // confirmation waits until the integer part reaches 100, which takes 20 calls
                    // from zero.
                    selectionBool = (actionState & 32) != 0;
                    if (!selectionBool)
                        accumulator += 5 << 16;

                    if (((accumulator >> 16) < 100) && !selectionBool)
                        break;

                    Game.confirmAction();
                    this.runOrder(this.stats[15]);
                    this.setState((byte) 0);
                    break;
                case 3:
                    setState((byte) 18);
                    break;
                case 32:
                    chargeLevel = 0;
                    Battlefield.resetTargets();
                    setState((byte) 22);
                    break;
                case 15:
                    setState((byte) 20);
                    break;
                case 27:
                    setState((byte) 26);
                    break;
                case 21:
                    setState((byte) 19);
                    break;
            }
        }

        if (stats[9] == 1) {
            if (stats[20] == 0) {

                switch (stats[15]) {

                    case 12:
                        if (Game.actionCount >= getMoveCost()) {
                            setState((byte) 1);
                        } else {
                            if (stats[12] == 1)
                                setState((byte) 3);
                            else
                                setState((byte) 1);
                        }
                }
            }
            // This decrements on every call while stats[9] is 1. Order 12 acts only on the call
            // where it is exactly 0.
            stats[20]--;
        }
    }

    private void endAction(boolean swapphase) {
        Battlefield.removeUnit(this.index);

        if (bonusSprite != null) {
            if (Game.activeUnit != null) {
                Game.activeUnit.stats[15] = -1;
            }
            Battlefield.removeUnit(bonusSprite.index);
            bonusSprite = null;
        }
        if ((type == 11 || type == 20 || type == 24 || type == 26)) {
            Game.currentEffect = null;
            Game.effectActive = false;
            if (Game.eventActive == true)
                Game.eventActive = false;
        }
        if (type == 23 && Game.eventActive) {
            Game.eventActive = false;
        }
        if (Game.activeUnit != null) {
            // The active unit is set to state 1 unless both dx and dy are non-zero.
            if (!(this.dx != 0 && dy != 0))
                Game.activeUnit.setState((byte) 1);
        }
        // During phases 18 and 19 the next phase and battlefield mode are left untouched.
        if (Game.getPhase() != 18 && Game.getPhase() != 19) {
            if (swapphase)
                Game.nextPhase = 0;
            else
                Game.nextPhase = 2;
            Battlefield.setMode(4);
        }
    }

    /**
     * Needs Game.activeUnit to be non-null. Every other unit in the six slots is placed 96 pixels
     * (6291456 = 96 << 16) below groundY and gets flag bits 0x08 and 0x10.
     */
    static void highlightUnits() {
        for (int i = 0; i < 6; i++) {
            if (Game.activeUnit.index != Battlefield.units[Battlefield.firstUnit + i].index) {
                Battlefield.units[Battlefield.firstUnit + i].posY = (Battlefield.groundY << 16) + 6291456;
                Battlefield.units[Battlefield.firstUnit + i].flags |= 0x10;
                Battlefield.units[Battlefield.firstUnit + i].flags |= 0x18;
            }
        }
    }

    final void repositionIdleUnit() {
        // lastKey counts relocations, so at most six happen before this returns early.
        if (canMoveTo(Battlefield.cursorX << 16, Battlefield.cursorY << 16) == true || lastKey > 5)
            return;

        int idx = -1;

        for (int k = 0; k < 6; k++) {
            if ((Battlefield.units[Battlefield.firstUnit + k].flags & 0x18) == 0x18 ||
                    (Battlefield.units[Battlefield.firstUnit + k].flags & 0x10) == 0x10) {
                idx = Battlefield.units[Battlefield.firstUnit + k].index;
                break;
            }
        }

        if (idx != -1) {
            lastKey++;

            Battlefield.units[idx].posX = Battlefield.cursorX << 16;
            Battlefield.units[idx].posY = Battlefield.cursorY << 16;
            Battlefield.units[idx].setPosition(Battlefield.cursorX << 16, Battlefield.cursorY << 16);
            // Clearing ~0x10 and ~0x18 removes both bits set by highlightUnits.
            Battlefield.units[idx].flags &= ~0x10;
            Battlefield.units[idx].flags &= ~0x18;
            Battlefield.units[idx].dx = 0;
            Battlefield.units[idx].dy = 0;
            Battlefield.units[idx].stats[25] = 0;
            Battlefield.units[idx].setState((byte) 7);
        }
    }

    private void handleInput() {
        if (this.index != Game.controlledIndex) return;

        int cmdThem = 0;
        int cmdU = 0;

        if (stats[12] == 1 && Game.controlMode == 3) {
            cmdThem = 1;
        } else if (this == Battlefield.getUnit(Battlefield.selectedIndex) && Game.controlMode == 2) {
            stats[9] = 0;
            cmdU = 1;
        } else if (Game.controlMode == 5 && Battlefield.freeMode) {
            stats[9] = 0;
            cmdU = 1;
        }

        // Input is acted on only when exactly one of cmdThem and cmdU is set. The one exception is
        // an active event on a unit with stats[12] == 1, which passes even when both are zero.
        if (cmdThem == cmdU && !(Game.eventActive == true && stats[12] == 1)) {
            actionState = 0;
            return;
        }

        if (actionState != 0) {
            stats[21] = 0;
            Game.idleTicks = 0;

            // actionState bits are 1 left, 2 right, 0x40 up, 0x80 down, 8 A, 4 S and 0x10 act. Bit
            // 32 is read separately by updateBehavior.
            int is_leftholding = (actionState & 1) != 0 ? 1 : 0;
            int is_rightholding = (actionState & 2) != 0 ? 1 : 0;
            int is_downholding = (actionState & 0x80) != 0 ? 1 : 0;
            int is_upholding = (actionState & 0x40) != 0 ? 1 : 0;
            int is_keyAholding = (actionState & 8) != 0 ? 1 : 0;
            int is_keySholding = (actionState & 4) != 0 ? 1 : 0;

            // In view mode 1, state 2, left and right only turn the unit, and A and S are ignored.
            if (Game.viewMode == 1) {
                if (Game.viewState == 2) {
                    if (is_leftholding != 0 || is_rightholding != 0) {
                        this.setDirection(is_leftholding != 0 ? -1 : 1);
                        is_leftholding = 0;
                        is_rightholding = 0;
                    }

                    is_keyAholding = 0;
                    is_keySholding = 0;
                }
            }

            // Opposite keys held together drop the whole tick. stats[21] and idleTicks have
            // already been reset above.
            if ((is_leftholding != 0 && is_rightholding != 0) ||
                    (is_keyAholding != 0 && is_keySholding != 0) ||
                    (is_upholding != 0 && is_downholding != 0))
                return; // conflicting keys held

            // Clearing actionState makes the act bit fire once per press. Orders 8 and 34 and
            // modes 25 and 32 ignore it.
            if (Game.eventActive == false && (actionState & 0x10) != 0 && stats[15] != 8 && stats[15] != 34
                    && mode != 25 && mode != 32) {
                actionState = 0;

                if (stats[15] == 29) {
                    paused2 = true;
                    this.setState((byte) 0);
                    Unit dyp = Battlefield.spawnUnit(28);
                    dyp.posX = (Actor.SCREEN_WIDTH / 2) << 16;
                    dyp.posY = 256 << 16;
                    dyp.flags &= ~0x20;
                    Game.cursorVisible = false;
                    Battlefield.focusUnit(dyp.index);
                    this.releaseSlot();
                    return;
                } else if (stats[15] == 30) {
                    Game.triggerEvent(30);
                    setState((byte) 5);
                    return;
                } else {
                    this.setState((byte) 4);
                    return;
                }
            } else if ((is_upholding == 0 && is_downholding == 0) &&
                    (is_keySholding != 0 || is_keyAholding != 0)) {
                // stats[7] becomes 1 when the key pressed matches the facing in stats[5], and 0
                // when it is the opposite key.
                if ((stats[5] == 1 && is_keySholding != 0) || (stats[5] == -1 && is_keyAholding != 0)) {
                    stats[7] = 1;
                } else if ((stats[5] == 1 && is_keyAholding != 0) || (stats[5] == -1 && is_keySholding != 0)) {
                    stats[7] = 0;
                }

                this.setState((byte) 9);
                // The left and right bits are cleared so that the same hold is not also handled as
                // movement.
                actionState &= ~1;
                actionState &= ~2;
            } else if ((is_upholding == 0 && is_downholding == 0) &&
                    ((is_leftholding != 0) || (is_rightholding != 0))) {
                actionState &= ~4;
                actionState &= ~8;

                switch (this.mode) {
                    case 1:
                    case 2:
                    case 3: {
                        byte odir = stats[5];
                        this.setDirection(is_leftholding != 0 ? -1 : 1);

                        // A change of facing only turns the unit this tick, with no move. The
                        // follower's frame comes from stats[1] when facing right, else from
                        // stats[0].
                        if (odir != stats[5]) {
                            if (Game.hasFollower() && followTarget != null) {
                                if (followTarget.stats[1] != -1) {
                                    if (this.stats[5] == 1)
                                        followTarget.setFrame((int) followTarget.stats[1]);
                                    else
                                        followTarget.setFrame((int) followTarget.stats[0]);
                                }
                            }
                            return;
                        }

                        this.move();
                    }
                    break;
                    case 21:
                        if (is_leftholding != 0) {
                            // Mode 21 accelerates by 0.25 per tick, and dx is capped at ±4.0
                            // (16384 << 4 = 4 << 16). Flag bit 1 follows the facing.
                            this.dx -= 16384;
                            stats[5] = -1;
                            flags &= ~0x1;
                            if (this.dx < -(16384 << 4))
                                this.dx = -(16384 << 4);
                        } else if (is_rightholding != 0) {
                            stats[5] = 1;
                            flags |= 0x1;
                            this.dx += 16384;
                            if (this.dx > (16384 << 4))
                                this.dx = (16384 << 4);
                        }
                        break;
                    case 25:
                    case 32:
                        move();
                        break;
                }
            } else if (is_upholding != 0 || is_downholding != 0) {
                if (((stats[15] != 6) || (stats[15] != 29)) && !Unit.paused) {

                    switch (this.mode) {
                        case 1:
                        case 3:
                        case 5:
                        case 22:
                            if (Game.eventActive == false && Game.isAdjustable(stats[15])) {
                                if (stats[15] == 26) {
                                    if (is_upholding != 0) {
                                        // Order 26 steps counters2[5] by 0.25 in 16.16 fixed point
                                        // and stays between 16384 and 49152. counters2[8] limits
                                        // steps to one every nine frames or more.
                                        if (counters2[5] < (49152) && Game.frame - counters2[8] > 8) {
                                            counters2[5] += (16384);
                                            counters2[8] = Game.frame;
                                        }
                                    }
                                    if (is_downholding != 0) {
                                        if (counters2[5] > (16384) && Game.frame - counters2[8] > 8) {
                                            counters2[5] -= (16384);
                                            counters2[8] = Game.frame;
                                        }
                                    }
                                } else if (stats[15] == 32) {
                                    // For order 32, using <= and >= lets the value reach 65536 and
                                    // 0, so the range is 0 to 1.0.
                                    if (is_upholding != 0) {
                                        if (counters2[5] <= (49152) && Game.frame - counters2[8] > 8) {
                                            counters2[5] += (16384);
                                            counters2[8] = Game.frame;
                                        }
                                    }
                                    if (is_downholding != 0) {
                                        if (counters2[5] >= (16384) && Game.frame - counters2[8] > 8) {
                                            counters2[5] -= (16384);
                                            counters2[8] = Game.frame;
                                        }
                                    }
                                } else if (stats[15] == 20) {
                                    counters2[5] = 0;
                                    counters2[8] = Game.frame;
                                } else {
                                    // Each tick moves the value by 1092, about 1/60 of 65536, so a
                                    // full sweep takes about 60 ticks. Order 21 rises only below
                                    // 49152 and falls only above 32768.
                                    if (is_upholding != 0) {
                                        if (counters2[5] < (65536)) {
                                            if (counters2[5] < 49152 &&
                                                    stats[15] == 21)
                                                counters2[5] += 1092;
                                            if (stats[15] != 21)
                                                counters2[5] += 1092;
                                        }
                                    }
                                    if (is_downholding != 0) {
                                        if (counters2[5] > 0) {
                                            if (counters2[5] > 32768 &&
                                                    stats[15] == 21)
                                                counters2[5] -= 1092;
                                            if (stats[15] != 21)
                                                counters2[5] -= 1092;
                                        }
                                    }

                                    // This keeps the value in 0 to 65536, since a 1092 step can
                                    // overshoot either end.
                                    if (counters2[5] > (65536))
                                        counters2[5] = 65536;
                                    if (counters2[5] < 0)
                                        counters2[5] = 0;

                                }
                            }
                            break;
                    }
                }
            }
            Game.idleTicks = 0;
        } else {
            // With no input, mode 2 falls back to state 0, while modes 1 and 3 count idle ticks.
            if (mode == 2) {
                this.setState((byte) 0);
            } else if (mode == 1 || mode == 3) {
                Game.idleTicks++;
            }
        }
    }

    /**
     * Dead units, the unit itself and units with stats[12] == 0 are skipped. Distance uses whole
     * pixels. Ties keep the earlier slot, and 0 is returned when nothing qualifies.
     */
    private static int findNearestUnit(int index) {
        int idx = 0;
        int lastdist = 999999999;

        for (int i = Battlefield.firstUnit; i < Battlefield.unitCount + Battlefield.firstUnit; i++) {
            if (Battlefield.units[i].isDead() ||
                    i == index ||
                    Battlefield.units[i].stats[12] == 0)
                continue;

            int dx = (Battlefield.units[index].posX >> 16) - (Battlefield.units[i].posX >> 16);
            int dy = (Battlefield.units[index].posY >> 16) - (Battlefield.units[i].posY >> 16);
            int distTo = (int) Math.sqrt((dx * dx) + (dy * dy));

            if (lastdist > distTo) {
                lastdist = distTo;
                idx = i;
            }
        }

        return idx;
    }

    private static byte chooseAction(int unit, byte team) {
        byte action = team;
        byte[] actUnit = null;
        int targets[] = new int[] {-1, -1, -1};

        if (unit == counter)
            actUnit = Game.primaryActions;
        else
            actUnit = Game.secondaryActions;

        if (soundOn) {
            boolean scanChargeTargets = false;

            // does the table hold action 24 past the first four entries?
            for (int k = 4; !scanChargeTargets && k < actUnit.length; k++) {
                if (actUnit[k] == 24) scanChargeTargets = true;
            }

            if (scanChargeTargets) {
                byte friendList = Game.activeUnit.stats[3];
                int friendStart = 1;
                int friendEnd = 0;

                // Teams 1 and 2 map to consecutive slot ranges after slot 0. For example,
                // teamSizes {3,4,2} give team 1 slots 4 to 7 and team 2 slots 8 to 9. Any other
                // team leaves friendEnd at 0, so the scan is empty.
                if (friendList == 1) {
                    friendStart = Game.teamSizes[0] + 1;
                    friendEnd = friendStart + Game.teamSizes[1];
                } else if (friendList == 2) {
                    friendStart = Game.teamSizes[0] + Game.teamSizes[1] + 1;
                    friendEnd = friendStart + Game.teamSizes[2];
                }

                int enumh = 0;
                for (int h = friendStart; h < friendEnd; h++) {
                    if (Battlefield.units[h].isDead() == true) {
                        targets[enumh] = h;
                        enumh++;
                    }
                }

                // At least two dead teammates are needed. The first one with neither flag 0x08 nor
                // 0x10 and a position within x 96..736 and y 96..416 is chosen.
                if (enumh >= 2) {

                    for (int z = 0; z < targets.length; z++) {
                        boolean alreadyTargeted = false;
                        if (targets[z] != -1) {
                            if ((Battlefield.units[targets[z]].flags & 0x18) == 0)
                                alreadyTargeted = false;
                            else
                                alreadyTargeted = true;

                            if (alreadyTargeted) continue;

                            lastSpawnIndex = targets[z];

                            Unit target = Battlefield.units[targets[z]];

                            if (target.posX < 6291456) continue;
                            if (target.posX > 48234496)
                                continue;
                            if (target.posY < 6291456) continue;
                            if (target.posY > 27262976)
                                continue;
                            // The chosen slot is kept in currentIndex for action 24.
                            currentIndex = lastSpawnIndex;
                            return 24;
                        }
                    }
                }
            }
        }

        // A zero weight for this team means there is nothing to pick, and -1 is returned.
        if (actUnit[team] == 0)
            return -1;

        // Entries 0 to 3 are per-team weights, and the actions follow from index 4. Team t owns a
        // block that starts at 4 plus the weights of teams before it, and its length is its own
        // weight. For example, with weights {2,3,...}, team 1 gets accum 6 and accum2 9, so the
        // roll selects an index from 6 within that block.
        int accum = 4;
        int accum2 = accum;

        for (int i = 0; i <= team; i++) {
            accum2 += actUnit[i];
            accum = accum2 - actUnit[i];
        }

        // The bounds are scaled by 1000 so that randomRange spreads over the block, and dividing
        // by 1000 turns the roll back into a table index.
        final int roll = Game.randomRange(accum * 1000, accum2 * 1000);
        action = actUnit[roll / 1000];


        return action;
    }

    /**
     * Returns true as soon as any enemy in the scanned range can be targeted from the given
     * position.
     */
    private boolean isPositionOccupied(int posX, int posY) {
        boolean free = false;

        for (int k = Battlefield.enemyStart;
             k < Battlefield.enemyCount + Battlefield.enemyStart - 1; k++) {
            if (this.canTarget(Battlefield.units[k], posX, posY)) {
                free = true;
                break;
            }
        }

        return free;
    }

    /**
     * Checks nine points 5 pixels apart, starting 5 above posY and going up to 45 above. The start
     * point itself is not tested, and any non-zero tile blocks the path.
     */
    private static boolean isPathClear(int posX, int posY) {
        boolean clear = true;

        for (int i = 0; i <= 8; i++) {
            posY -= (5 << 16);

            if (Battlefield.getTile(posX >> 16, posY >> 16) != 0) {
                clear = false;
                break;
            }
        }

        return clear;
    }

}
