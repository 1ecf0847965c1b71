package unnamed;

/**
 * A unit on the battlefield. posX and posY are 16.16 fixed point: the code shifts them right by 16
 * to get whole pixels and builds them from pixels with << 16.
 */
public final class Unit implements Actor {

    /**
     * Position raised by 12 pixels (786432 = 12 << 16), still in 16.16.
     */
    final int getAdjustedY() {
        return this.posY - 786432;
    }

    /**
     * status[5] holds the facing, -1 or 1. Bit 0 of flags is kept equal to (status[5] == 1); any
     * other value clears it.
     */
    final void setDirection(int dir) {
        status[5] = (byte) dir;
        if(status[5] == 1) {
            flags |= 1;
            return;
        }
        flags &= ~1;
    }

    /**
     * Starts the battlefield timer with a deadline that depends on the current slot code in
     * status[15]. Every path ends in setPhase(5) except codes 14, 17 and 28, which return early.
     * When the battlefield is halted, no timer is started.
     */
    private void advanceOrder() {
        byte code = this.status[15];
        Unit unit = this;
        if(!Battlefield.halted) {
            switch(code) {
                case 0:
                case 2:
                case 3:
                case 4:
                case 9:
                case 15:
                case 18:
                case 20:
                case 21:
                case 26:
                case 30:
                case 31:
                case 33:
                case 102:
                    // This group of codes gets a 6000 ms deadline.
                    Battlefield.startTimer();
                    Battlefield.deadline = 6000L;
                    break;
                case 1:
                case 7:
                case 13:
                case 19:
                case 25:
                    Battlefield.startTimer();
                    // The deadline follows the per-turn setting, e.g. turnSeconds = 3 gives 3000
                    // ms.
                    Battlefield.deadline = GameCore.turnSeconds * 1000;
                    break;
                case 10:
                    Battlefield.startTimer();
                    Battlefield.deadline = 5000L;
                    break;
                case 11:
                case 32:
                    // setPhase(5) runs again after the switch, so these codes set the phase twice.
                    GameCore.setPhase(5);
                    break;
                case 12:
                    // The slot is released and the timer started only once turn reaches
                    // getMoveCost() - 1 and nothing is blocked.
                    if(GameCore.turn >= unit.getMoveCost() - 1 && !GameCore.blocked) {
                        unit.releaseSlot();
                        Battlefield.startTimer();
                        Battlefield.deadline = 6000L;
                    }
                    break;
                case 14:
                case 17:
                case 28:
                    return;
                case 16:
                    Battlefield.startTimer();
                    // The clock value is truncated to int and stored both as GameCore.timerValue
                    // and as the deadline.
                    Battlefield.deadline = GameCore.timerValue = (int) Battlefield.clockValue;
                    break;
                case 22:
                    Battlefield.startTimer();
                    Battlefield.deadline = 5000L;
                    break;
                case 23:
                    Battlefield.startTimer();
                    Battlefield.deadline = 5000L;
                    break;
                case 27:
                    Battlefield.startTimer();
                    Battlefield.deadline = 5000L;
                    break;
                default:
                    break;
            }
        }

        GameCore.setPhase(5);
    }

    // check if two sides are hostile
    static boolean sameSide(int side1, int side2) {
        if(GameCore.mode == 59) {
            return side1 != side2;
        }

        if(side1 == 0 && side2 != 0) {
            return true;
        } else if(side1 != 0 && side2 == 0) {
            return true;
        }

        return false;
    }

    private void applyAngleOffset() {
        int angle;
        // The angle in counters2[5] (0..65536) is mapped to animations 27..37. For example, 32768
        // gives 27 + (360448 >> 16) = 32. The result is capped at 37.
        if((angle = 27 + (11 * counters2[5] >> 16)) > 37) {
            angle = 37;
        }
        setAnimation(angle);
    }

    /**
     * Releases this unit's hold on slot status[15] for its side status[3]; -1 in status[15] means
     * no slot. A count of -1 in slotCounts is left untouched.
     */
    final void releaseSlot() {
        if(this.status[15] != -1 && GameCore.slotCounts[this.status[3]][this.status[15]] != -1) {
            GameCore.slotCounts[this.status[3]][this.status[15]]--;
            GameCore.removeFromCell(this, this.status[15]);
            // For side 0, outside stage 3, the maximum for the slot shrinks while the remaining
            // count is below it.
            if(GameCore.stage != 3 && this.status[3] == 0 && GameCore.maxCounts[this.status[15]] > 0 && GameCore.slotCounts[this.status[3]][this.status[15]] >= 0 && GameCore.slotCounts[this.status[3]][this.status[15]] < GameCore.maxCounts[this.status[15]]) {
                --GameCore.maxCounts[this.status[15]];
            }
        }

        byte code;
        // Once the side's count for this slot reaches 0, every living type-1 unit of the same side
        // still holding this code is set to no slot.
        if(this.status[15] != -1 && GameCore.slotCounts[this.status[3]][this.status[15]] == 0) {
            code = this.status[15];

            for(int i = Battlefield.unitStart; i < Battlefield.unitStart + Battlefield.unitCount; ++i) {
                Unit unit;
                if(Battlefield.present[i] == 1 && (unit = Battlefield.units[i]) != null && unit.type == 1 && !unit.isDead() && unit.status[3] == this.status[3] && unit.status[15] == code) {
                    unit.status[15] = -1;
                }
            }
        }
    }

    private static int defaultOffsetFor(int kind) {
        int offset = 0;
        if(kind == 0 || kind == 13 || kind == 1 || kind == 7 || kind == 25 || kind == 19 || kind == 6) {
            offset = 655360;
        }

        return offset;
    }

    /**
     * side -1 picks the side from index parity, e.g. index 5 goes to side 1.
     */
    final void assignSide(int side) {
        if(side == -1) {
            this.status[3] = (byte)(this.index % 2);
        } else {
            this.status[3] = (byte)side;
        }
        this.status[12] = 1;
        // status[12] (able to act) is cleared only for non-zero sides in mode 0.
        if(this.status[3] != 0 && GameCore.mode == 0) {
            this.status[12] = 0;
        }

        // In state 5, side 0 gets 200 health and side 1 gets 10 health with status[23] set. Other
        // sides only get status[24].
        if(GameCore.state == 5) {
            this.status[24] = 1;
            if(this.status[3] == 0) {
                this.health = 200;
                return;
            }
            if(this.status[3] == 1) {
                this.health = 10;
                this.status[23] = 1;
            }
        }
    }

    /**
     * Samples random pixel positions (x 96..736, y 96..416) until one has usable ground. The final
     * Y is the ground row from findGround, not the sampled row.
     */
    private void findFreePosition() {
        int col = 0;
        int result = 0;
        boolean found = false;
        int tries = 0;

        while(!found) {
            col = Battlefield.randomRange(96, 736);
            int rowY = Battlefield.randomRange(96, 416);
            this.posX = col << 16;
            this.posY = rowY << 16;
            if(this.canMoveTo(col << 16, rowY << 16)) {
                if((result = this.findGround(col, rowY, true)) > 24 && result < Battlefield.groundY) {
                    // tries must be reset here: the abort check below still runs on the successful
                    // pass.
                    tries = 0;
                    found = true;
                }
            } else if((result = this.findGround(col, rowY, false)) < Battlefield.groundY) {
                tries = 0;
                found = true;
            }

            // Gives up after about a hundred failed samples. posX/posY are then left at the last
            // sample and setPosition is skipped.
            if(tries++ > 100) {
                GameCore.abort();
                return;
            }
        }

        setPosition(col << 16, result << 16);
    }

    private void updateArrival() {
        if(GameCore.aiEnabled && GameCore.aiCooldown == 0 && this.status[3] != 0 && (this.mode == 14 || !isDead())) {
            int type = GameCore.pickSlot(true, this.health);
            Unit unit;
            // The spawn X is clamped to a quarter tile inside the right map edge.
            if(this.posX >> 16 > Battlefield.mapWidth - (Actor.tileSize >> 2)) {
                unit = Battlefield.spawnUnit(3, Battlefield.mapWidth - (Actor.tileSize >> 2), this.posY >> 16);
            } else {
                unit = Battlefield.spawnUnit(3, this.posX >> 16, this.posY >> 16);
            }

            unit.counters2[1] = type;
            unit.speed = 6;
            GameCore.queueSpawn(type);
        }

        if(GameCore.autoMode) {
            if(this.index == GameCore.selected.index) {
                this.status[25] = 0;
                this.findFreePosition();
                counters2[0] = posX;
                counters2[1] = posY;
                this.moveTo(counters2[0], counters2[1]);
                this.setState((byte) 7);
                return;
            }

            // lastKey is a byte, so repeated decrements wrap.
            --lastKey;
        }
        chargeLevel = 0;
        // The unit is removed only when flag bits 3 and 4 (0x18) are both clear.
        if((this.flags & 0x18) == 0) {
            if((this.flags & 0x8000) != 0 || this.mode == 15) {
                // Before removal the unit is put 96 pixels below ground (6291456 = 96 << 16). This
                // branch skips all scoring and counters.
                this.posY = (Battlefield.groundY << 16) + 6291456;
                Battlefield.removeUnit(index);
                return;
            }

            if(GameCore.selected != null && this.animation != 6 && GameCore.selected.status[12] == 1) {
                if(this.status[3] == 0) {
                    if(!sameSide(GameCore.selected.status[3], this.status[3]) && !GameCore.canAct()) {
                        ++GameCore.hitsA;
                    }
                } else if(!GameCore.canAct()) {
                    ++GameCore.hitsB;
                }
            }

            if(!GameCore.hintReady) {
                GameCore.hintReady = true;
                GameCore.hintShowing = false;
                GameCore.hintLevel = 1;
            }

            GameCore.sendEvent(16);
            if(GameCore.selected != null && this.index == GameCore.selected.index) {
                GameCore.waiting = false;
                GameCore.setPhase(5);
            }

            Battlefield.queueOrder((short) 61, this, false);
            // Each counted removal lowers its side's remaining count by one.
            GameCore.remaining[this.status[3]]--;
            this.posY = (Battlefield.groundY << 16) + 6291456;
            Battlefield.removeUnit(this.index);
        }
    }

    private void updateIdle() {
        if(this != GameCore.selected) {
            if(this.animationId == 7) {
                // status[4] counts idle frames up to the random limit of 40..140 set when the idle
                // animation starts.
                if(this.status[4] > this.counters[0]) {
                    for(int id = Battlefield.unitStart; id < Battlefield.unitStart + Battlefield.unitCount; ++id) {
                        if(Battlefield.present[id] == 1 && Battlefield.units[id].active && Battlefield.units[id].type == 1) {
                            if(Battlefield.units[id].aggressive && GameCore.selected.index != Battlefield.units[id].index) {
                                Battlefield.units[id].setAnimation(72);
                            }
                        } else if(!Battlefield.units[id].active) {
                            this.setAnimation(GameCore.randomBetween(50, 52));
                        }
                    }
                }
            } else if(isReady()) {
                this.setAnimation(7);
                this.status[4] = 0;
                this.counters[0] = (short) GameCore.randomBetween(40, 140);
            }

            ++this.status[4];
            return;
        }

        // status[18] is set by the routing state once it finishes. The selected unit consumes it
        // here to end the turn.
        if(this.status[18] == 1 && !Battlefield.halted) {
            this.setAnimation(7);
            this.status[18] = 0;
            GameCore.waiting = false;
            GameCore.setPhase(5);
            return;
        }

        if(this == GameCore.selected && !GameCore.waiting && GameCore.turn < this.getMoveCost() && this.status[15] != -1) {
            this.setState((byte) 3);
        }
    }

    private void updateRouting() {
        if(this.status[10] == 1) {
            if(Battlefield.frozen) {
                this.setAnimation(47);
                this.status[10] = 0;
                return;
            }
        } else if(this.isReady()) {
            long elapsed = Clock.now() - deadline;

            // The elapsed time is measured from the class-wide deadline, which is shared by all
            // units.
            switch(animationId) {
                case 47:
                    // After 3.5 s the unit switches to frame 48 and the deadline restarts. The
                    // move below still uses the old elapsed value, so on that frame both branches
                    // run.
                    if(elapsed > 3500L) {
                        setFrame(48);
                        deadline = Clock.now();
                    }

                    if(elapsed > 2500L) {
                        this.moveTo(counters2[3], counters2[4]);
                        return;
                    }
                    break;
                case 48:
                    if(!Battlefield.halted) {
                        // Hands over to updateIdle via status[18] instead of ending the turn here.
                        GameCore.turn++;
                        setState((byte) 0);
                        status[18] = 1;
                        Battlefield.removeUnit(bonusSprite.index);
                        GameCore.setPhase(5);
                        return;
                    }

                    GameCore.playSound(14);
                    Battlefield.removeUnit(bonusSprite.index);
                    setState((byte) 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves in a path: chargeLevel runs 0..19, one step per frame, and each step is longer than
     * the last. counters2[0..1] serve as scratch target coordinates.
     */
    private void updateMovement() {
        counters2[0] = posX;
        counters2[1] = posY;

        if(chargeLevel < 20) {
            // Maps counters2[5] (0..65536) to 0..180 for the trig helpers. For example, 32768
            // becomes 90.
            int angle = counters2[5] * 180 >> 16;
            counters2[0] += chargeLevel * status[5] * GameCore.cosScaled(angle);
            counters2[1] += chargeLevel * GameCore.sinScaled(angle);
            moveTo(counters2[0], counters2[1]);
            chargeLevel++;
            Battlefield.addMarker(posX >> 16, getAdjustedY() >> 16, 20);
            Battlefield.addEffect(2, 20, posX, posY);
        }

        // This is reached on the same frame that chargeLevel becomes 20.
        if(chargeLevel >= 20) {
            chargeLevel = 0;
            GameCore.showStatus(2);
            spawnHitEffects(posX >> 16, posY >> 16, 24);
            GameCore.selected.setState((byte) 0);

            posY = Battlefield.spawnY << 16;
            if(!GameCore.autoMode) {
                Battlefield.removeUnit(index);
                if(GameCore.selected.status[12] == 1 && status[3] == 0 && !sameSide(GameCore.selected.status[3], status[3]) && !GameCore.canAct()) {
                    ++GameCore.hitsA;
                }
            } else {
                findFreePosition();
            }

            counters2[0] = posX;
            counters2[1] = posY;
            advanceOrder();
            Battlefield.addEffect(29, 30, posX, posY);
        }

        // Animation choice: above 49152 gives 69, below 16384 gives 68, exactly 49152 gives 66,
        // exactly 16384 gives 67, and the range in between gives 65.
        if(counters2[5] > 49152) {
            this.setAnimation(69);
            return;
        }

        if(counters2[5] < 16384) {
            this.setAnimation(68);
            return;
        }

        if(counters2[5] >= 49152) {
            this.setAnimation(66);
            return;
        }

        if(counters2[5] <= 16384) {
            this.setAnimation(67);
            return;
        }

        this.setAnimation(65);
    }

    private void updateAttackMode() {
        // Runs for 3 s from lastTime, unless bit 32 of actionState (set when the goal X is
        // reached) ends it early.
        if(Clock.now() - lastTime < 3000L && (actionState & 32) == 0) {
            if(status[5] == 1) {
                actionState |= 2;
            } else {
                actionState |= 1;
            }

            if(counters2[5] > 32768) {
                setAnimation(75);
            } else if(counters2[5] < 32768) {
                setAnimation(77);
            } else {
                setAnimation(76);
            }

            int offset = -4;
            int size;
            if(counters2[5] > 32768) {
                size = status[5] == 1 ? 11 : -11;
                // (cos << 16) / sin is the cotangent in 16.16. Multiplying by |size| in 16.16 and
                // shifting twice gives a whole-pixel offset. It divides by sinScaled(22), which
                // must not be zero.
                offset = -4 - ((int)((long)(int)(((long)GameCore.cosScaled(22) << 16) / GameCore.sinScaled(22)) * (Math.abs(size) << 16) >> 16) >> 16);
            } else if(counters2[5] < 32768) {
                size = status[5] == 1 ? 11 : -11;
                offset = -4 + ((int)((long)(int)(((long)GameCore.cosScaled(22) << 16) / GameCore.sinScaled(22)) * (Math.abs(size) << 16) >> 16) >> 16);
            } else {
                size = status[5] == 1 ? 23 : -23;
            }

            int midX = (posX >> 16) + size / 2;
            int rowY = (getAdjustedY() >> 16) + offset;
            Battlefield.addMarker(posX >> 16, rowY, 12);
            Battlefield.addMarker(midX, rowY, 12);
            // offset stays -4 only for the straight-ahead angle 32768, which gets a third marker.
            if(offset == -4) {
                Battlefield.addMarker(midX + size / 2, rowY, 12);
            }

            Battlefield.addEffect(19, 13, midX << 16, rowY << 16);
            move();
            return;
        }

        GameCore.turn++;
        setState((byte) 0);
        advanceOrder();
    }

    private void updateRetreat() {
        GameCore.playMusic(80);
        // Same as the attack mode, but lasting 5 s and always using the angle 0.
        if(Clock.now() - lastTime < 5000L && (actionState & 32) == 0) {
            counters2[5] = 0;
            setAnimation(61);
            int size = status[5] == 1 ? 11 : -11;
            int offsetY = -4 + ((int) ((long) (int) (((long) GameCore.cosScaled(22) << 16) / GameCore.sinScaled(22)) * (Math.abs(size) << 16) >> 16) >> 16);
            int midX = posX >> 16;
            int rowY = (getAdjustedY() >> 16) + offsetY;
            Battlefield.addMarker(posX >> 16, rowY, 12);
            Battlefield.addMarker(midX, rowY, 12);
            if (offsetY == -4) {
                Battlefield.addMarker(midX, rowY, 12);
            }

            Battlefield.addEffect(19, 13, midX << 16, rowY << 16);
            move();
            return;
        }

        GameCore.turn++;
        setState((byte) 0);
        advanceOrder();
    }

    private void updateEngaged() {
        // Fuel cost per frame of movement in counters2[7], 0.5 in 16.16.
        final int moveSpeed = 32768;
        if (counters2[7] <= 0) {
            setState((byte)0);
            status[15] = -1;
            GameCore.showDialog(450, 451);
        } else {
            status[16] = 0;
            // Keeps the unit at least 70 px from the top (4587520 = 70 << 16) and 50 px from
            // either side. Note that mapWidth - 50 << 16 parses as (mapWidth - 50) << 16.
            if (posY < 4587520) {
                dx = 0;
                dy = 0;
                posY = 4587520;
                status[16] = 0;
            }

            if (posX < 3276800) {
                dx = 0;
                dy = 0;
                posX = 3276800;
                status[16] = 0;
            }

            if (posX > Battlefield.mapWidth - 50 << 16) {
                dx = 0;
                dy = 0;
                posX = Battlefield.mapWidth - 50 << 16;
                status[16] = 0;
            }

            // Input bits in actionState: 64 is up, 1 is left, 2 is right, 32 is quit.
            if ((actionState & 64) != 0) {
                applyImpulse(0, -65536);
                status[16] = 1;
            }

            if ((actionState & 1) != 0) {
                applyImpulse(-16384, 0);
                status[16] = 1;
                setDirection(-1);
            } else if ((actionState & 2) != 0) {
                applyImpulse(16384, 0);
                status[16] = 1;
                setDirection(1);
            }

            if ((actionState & 32) != 0 || Clock.isPressed(4112)) {
                GameCore.playSound(2);
                setState((byte)0);
                status[15] = -1;
                GameCore.showDialog(450, 451);
            }

            setAnimation(39);
            if (status[16] == 1) {
                // Fuel is used only while the spot one pixel below cannot be entered. Once it goes
                // below 0 it is clamped to 0, and the next frame leaves the state.
                if (!canMoveTo(posX, posY + 65536)) {
                    counters2[7] -= moveSpeed;
                }

                if (counters2[7] < 0) {
                    dx = 0;
                    dy = 0;
                    counters2[7] = 0;
                }
            } else {
                setAnimation(56);
            }
        }
    }

    private void beginMove(boolean toSelected) {
        this.visible2 = true;
        this.animation = 0;
        this.setAnimation(47);
        Battlefield.scheduleEvent((short)this.index, (byte)1, (byte) 20, (byte)1);
        this.flags |= 64;
        this.speed = 2;
        this.setState((byte) 0);
        if(GameCore.autoMode) {
            this.setState((byte) 0);
        }

        if(toSelected) {
            int target;
            // Placed 25 px (1638400) right of the selected unit, or 25 px left of it if that would
            // pass mapRight + offsetX.
            if((target = GameCore.selected.posX + 1638400) >> 16 > Battlefield.mapRight + GameCore.offsetX) {
                target = GameCore.selected.posX - 1638400;
            }

            setPosition(target, GameCore.selected.posY);
            return;
        }

        findFreePosition();
    }

    private static void clearRouteBuffer() {
        for(int pos = 0; pos < routeBuffer.length; ++pos) {
            routeBuffer[pos] = 0;
        }
    }

    /**
     * Returns true only for a direct route. That happens when both indices map to waypoint slots
     * above 0 and no waypoint in [low, high) lacks ground. The result is written to routeBuffer.
     */
    private static boolean tryRouteBetween(int from, int spare, int to) {
        if(to == -1) {
            return false;
        }

        int slot1 = findSlotForIndex((Unit) null, from);
        int slot2;
        // && binds tighter than ||, so this rejects when either slot is in -2..0.
        if((slot2 = findSlotForIndex((Unit) null, to)) >= -2 && slot2 <= 0 || slot1 >= -2 && slot1 <= 0) {
            return false;
        }

        int low, high;
        if(slot1 > slot2) {
            low = slot2;
            high = slot1;
        } else {
            low = slot1;
            high = slot2;
        }

        boolean clear = true;
        for(int i = low; i < high; ++i) {
            if(Battlefield.units[i].status[flagSlot] == -1) {
                clear = false;
                break;
            }
        }

        if(clear) {
            routeBuffer[0] = slot2;
            routeBuffer[1] = 1;
            return true;
        }

        if(slot1 > slot2) {
            int tmp = slot2;
            slot2 = slot1;
            slot1 = tmp;
        }

        for(int mid = slot1 + 1; mid < slot2 - 1; ++mid) {
            if(Battlefield.units[mid].status[flagSlot] == -1) {
                return false;
            }

            routeBuffer[0] = mid;
            routeBuffer[1] = 1;
        }

        return false;
    }

    // slot of the waypoint whose neighbour list holds the given unit index; -1 or -2 when none
    private static int findSlotForIndex(Unit unit, int index) {
        int result = -1;

        // The neighbour list holds status[0] entries in counters2. With an empty slot range, the
        // index itself is returned.
        if(index > 0) {
            result = index;

            for(int slot = Battlefield.sideStart; slot < Battlefield.sideCount + Battlefield.sideStart; ++slot) {
                if(Battlefield.units[slot] == null) {
                    return -1;
                }

                for(int j = 0; j < Battlefield.units[slot].status[0]; ++j) {
                    if(Battlefield.units[slot].counters2[j] == index) {
                        return slot;
                    }
                }

                result = -2;
            }
        }

        return result;
    }

    /**
     * Rebuilds the waypoints. Only interior slots are processed, because each uses its previous
     * and next neighbours.
     */
    static void updateNeighbours() {
        int slot = Battlefield.sideStart + 1;

        Unit unit;
        while(slot < Battlefield.sideCount + Battlefield.sideStart - 1) {
            unit = Battlefield.units[slot];
            int cx = unit.posX >> 16;
            int cy = unit.posY >> 16;
            Unit prev = Battlefield.units[slot - 1];
            Unit next = Battlefield.units[slot + 1];
            int gap = prev.posX - next.posX;

            // Probes 16x the chord length along the perpendicular to the chord between the two
            // neighbours. For example, with neighbours at x 0 and 20 on the same row, the probe
            // runs 320 px along Y. A hit snaps the waypoint to the hit point.
            if(Battlefield.probe(cx << 16, cy << 16, cx + (prev.posY - next.posY >> 16 << 4) << 16, cy + (-(gap >> 16) << 4) << 16, false, 0) != 0) {
                unit.posX = Battlefield.probeX;
                unit.posY = Battlefield.probeY;
            }

            ++slot;
        }

        slot = Battlefield.sideStart + 1;
        while(slot < Battlefield.sideCount + Battlefield.sideStart - 1) {
            unit = Battlefield.units[slot];
            int cx = unit.posX >> 16;
            int cy = unit.posY >> 16;
            if(Battlefield.hasGround(cx + 4, cy + 10) != 0 && Battlefield.hasGround(cx - 4, cy + 10) != 0) {
                // flagSlot is 3. On waypoints, status[3] is 1 when there is ground 10 px below on
                // both sides (±4 px), and -1 otherwise.
                unit.status[flagSlot] = 1;
            } else {
                unit.status[flagSlot] = -1;
            }

            int index = slot;
            Battlefield.units[index].status[0] = 0;
            Battlefield.units[index].counters2[hMax] = -1;

            for(int t = Battlefield.unitStart; t < Battlefield.unitStart + Battlefield.unitCount; ++t) {
                Unit other;
                if((other = Battlefield.units[t]) != null && !other.isDead()) {
                    int dxx = (other.posX >> 16) - (Battlefield.units[index].posX >> 16);
                    int dyy = (other.posY >> 16) - (Battlefield.units[index].posY >> 16);
                    // Living units within radius (66) are added to counters2[0..status[0]-1].
                    if(GameCore.toDistance(dxx * dxx + dyy * dyy) < radius) {
                        Battlefield.units[index].status[0]++;
                        Battlefield.units[index].counters2[Battlefield.units[index].status[0] - 1] = other.index;
                    }
                }
            }

            for(int x = Battlefield.otherStart; x < Battlefield.otherStart + Battlefield.otherCount; ++x) {
                Battlefield.units[index].counters[0] = -1;
                Unit other;
                if((other = Battlefield.units[x]) != null) {
                    int dxx = (other.posX >> 16) - (Battlefield.units[index].posX >> 16);
                    int dyy = (other.posY >> 16) - (Battlefield.units[index].posY >> 16);
                    if(GameCore.toDistance(dxx * dxx + dyy * dyy) < radius) {
                        Battlefield.units[index].counters[0] = (short)x;
                    }
                }
            }

            ++slot;
        }
    }

    private void updateTaskState() {
        byte[] cells;
        if(GameCore.subState != 2) {
            return;
        }

        switch(this.status[0]) {
            case 38:
                this.setDirection(this.pathTarget.direction);
                // Turns by 1092 per frame, about 1/60 of 65536, and snaps once within one step of
                // the target angle.
                if(Math.abs(this.pathTarget.angle - counters2[5]) < 1092) {
                    counters2[5] = this.pathTarget.angle;
                    this.applyCommand((byte) 39);
                    if(this.status[15] == 30) {
                        this.setState((byte) 5);
                    }
                } else if(this.counters2[5] < this.pathTarget.angle) {
                    counters2[5] += 1092;
                } else if(this.counters2[5] > this.pathTarget.angle) {
                    counters2[5] -= 1092;
                }
                break;
            case 39:
                // Compared in whole pixels. Setting bit 32 ends the attack or retreat mode.
                if(accumulator >> 16 >= this.pathTarget.goalX >> 16) {
                    actionState |= 32;
                    accumulator = this.pathTarget.goalX;
                }
                break;
            case 40:
                // The turn ends 2.5 s after lastTime.
                if(Clock.now() - this.lastTime >= 2500L) {
                    GameCore.waiting = false;
                    GameCore.turn++;
                    GameCore.setPhase(5);
                    setState((byte) 0);
                }
                break;
            case 42:
                paused = false;
                break;
            case 37:
                if(this.pathTarget == null || this.pathTarget.slot == -1) {
                    // With no target, the first pass only sets status[0] of the selected unit to
                    // 45. Later passes pick a landing point.
                    if(counter2 == 0) {
                        currentType = 0;
                        ++counter2;
                        GameCore.selected.status[0] = 45;
                        break;
                    }

                    if(GameCore.selected.status[3] == 1) {
                        cells = GameCore.stats;
                    } else {
                        cells = GameCore.scratch;
                    }

                    boolean masterMonPresent = false;

                    for(int i = 4; !masterMonPresent && i < cells.length; ++i) {
                        if(cells[i] == 14) {
                            masterMonPresent = true;
                        }
                    }

                    int x;
                    if(masterMonPresent) {
                        // Probes a vertical line from y 32 to 416 px until it hits ground. The
                        // first x is drawn from 320..640, retries from 450..1000.
                        for(x = GameCore.pickInRange(320, 640); Battlefield.probe(x << 16, 2097152, x << 16, 27262976, false, 0) == 0; x = GameCore.pickInRange(450, 1000)) {
                        }

                        targetX = Battlefield.probeX;
                        // The target is 20 px above the hit (1310720 = 20 << 16), then converted
                        // to whole pixels.
                        targetY = Battlefield.probeY - 1310720;
                        targetX >>= 16;
                        targetY >>= 16;
                        this.applyCommand((byte) 42);
                    } else {
                        this.applyCommand((byte) 40);
                    }
                } else {
                    this.status[15] = this.pathTarget.targetId;
                    if(GameCore.isCellOpen(status[15])) {
                        GameCore.turnSeconds = 3;
                        if(GameCore.selected != null) {
                            GameCore.selected.status[22] = 40;
                        }
                    }

                    this.chosenSlot = this.status[15];
                    if(this.pathTarget.targetId == 15) {
                        this.counters2[5] = this.pathTarget.angle;
                    }

                    this.applyCommand((byte) 38);
                }
                break;
            default:
                break;
        }
    }

    int type;
    int index;
    int variant;
    int flags;
    private int spareA;
    int posX;
    int posY;
    int speed;
    long lastTime;
    /**
     * status[3] is the side, status[5] the facing, and status[15] the slot code, with -1 meaning
     * none.
     */
    byte[] status;
    short[] counters;
    int[] counters2;
    private int waitCount;
    byte[] buffer = new byte[4];
    byte mode;
    int health;
    private int delay;
    boolean visible;
    private int timer;
    boolean active;
    static int nextId = 0;
    boolean aggressive;
    private int targetIndex = -1;
    private static int accumulator;
    static int targetX;
    static int targetY;
    static boolean paused;
    static Unit controlledUnit;
    static Unit bonusSprite;
    static Unit followTarget;
    static int actionState;
    private static long deadline;
    private static boolean bonus = false;
    private int actionCounter = 0;
    static int stepCount = 0;
    int animation;
    int animationId;
    static byte lastKey = 0;
    static int kills = 0;
    static int firstIndex = 0;
    static int slotCount = 0;
    static int counter = 0;
    private static byte currentType = 0;
    static int counter2 = 0;
    private int chargeLevel = 0;
    private Task pathTarget;
    private int chosenSlot;
    private static int hungerCounter = 106;
    private static int gravity = 220;
    private static int radius = 66;
    private static int flagSlot = 3;
    private static int hMax = 3;
    private static int[] routeBuffer = new int[40];
    static int deathCount = 0;
    int dx;
    int dy;
    boolean visible2;
}
