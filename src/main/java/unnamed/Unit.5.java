package unnamed;

/**
 * Game entity that represents a single unit on the battlefield.
 */
public final class Unit implements Actor {

    int type;
    int index;
    int costLevel;
    /**
     * Bitmask of unit state flags.
     */
    int flags;
    private int counterA;
    /**
     * Map X coordinate (fixed-point 16.16 format).
     */
    int posX;
    /**
     * Map Y coordinate (fixed-point 16.16 format).
     */
    int posY;
    int speed;
    long lastTime;
    byte[] stats;
    short[] counters;
    int[] counters2;
    private int counterB;
    /**
     * Current action mode.
     */
    byte mode;
    int health;
    private int count;
    private int phase;
    boolean active;
    static int nextId = 0;
    boolean fastModeFlag;
    private int targetIndex = -1;
    static int targetX;
    static int targetY;
    static boolean paused;
    static Unit player;
    static Unit bonusSprite;
    private static int loopIndex;
    /**
     * Facing direction: 1 (right) or -1 (left).
     */
    static int direction = 1;
    /**
     * Bits 1 and 2 mark the side the local player moves toward. Bit 0x10 is read by modes 25 and
     * 32.
     */
    static int actionState;
    /**
     * Used as the damage amount when a landing animation ends in mode 8.
     */
    static int activeCount;
    private static long deadline;
    private int actionCounter = 0;
    /**
     * Integer division at class load. A rowCount of zero would throw and fail class
     * initialization.
     */
    private static int cachedScale = 26 / Unit.rowCount;
    static int mapWidth = 0;
    int animationId;
    int animation;
    private int animFrame;
    static boolean paused2 = false;
    private static boolean hasStarted = false;
    static boolean gameOver = false;
    static boolean frozen = false;
    /**
     * Funds threshold for command 49.
     */
    private static int attackThreshold = 2000;
    private static long timeout = 2000L;
    static int firstIndex = 0;
    /**
     * Count of jumps in the current approach, capped by `friction`.
     */
    static int slotCount = 0;
    static boolean paused3 = false;
    static boolean dismissed = false;
    static boolean soundOn = true;
    static int counter = 0;
    private static byte currentType = 0;
    private static int currentIndex = -1;
    /**
     * Last seen position of the local player (X coordinate).
     */
    private static int lastPlayerX = 0;
    /**
     * Last seen position of the local player (Y coordinate).
     */
    private static int lastPlayerY = 0;
    static boolean fastMode = false;
    /**
     * Saved player position when fast mode is entered (X coordinate).
     */
    private static int selectedA = -1;
    /**
     * Saved player position when fast mode is entered (Y coordinate).
     */
    private static int selectedB = -1;
    static long startTime = 0L;
    private Task pathTarget;
    private int chosenSlot;

    /**
     * Maximum jumps per approach (see slotCount).
     */
    private static int friction = 7;
    /**
     * Stop distance in whole units for stats[15] values 12, 30 and 27.
     */
    private static int farDistance = 40;
    /**
     * Stop distance in whole units for all other stats[15] values.
     */
    private static int bodyHeight = 13;
    /**
     * Vertical gap in whole units beyond which a roughly level target is handed to command 45.
     */
    private static int bodyWidth = 18;
    /**
     * Horizontal gap in whole units that counts as roughly level.
     */
    private static int bodyDepth = 13;
    /**
     * Fast-mode range for type 4, measured from selectedA/selectedB.
     */
    private static int chaseRange = 50;
    /**
     * Fast-mode range for type 31, measured the same way.
     */
    private static int maxDist = 90;

    /**
     * Only element 0 is read here: -1 and 0 both mean there is no route.
     */
    private static int[] routeBuffer = new int[40];

    int dx; // X velocity
    int dy; // Y velocity
    private int fixedOne;
    private int animMaskB;
    boolean visible2;

    /**
     * Update mode 2 logic.
     */
    private void update2() {
        // Runs in three phases each frame: the scripted command step for the local player's own
        // unit (skipped while frozen), then handleInput, then the per-mode switch. Positions and
        // velocities are 16.16 fixed point, so 65536 is one whole unit.
        if (paused2) {
            return;
        }
        // 1572864 is 24 << 16, so this fires once the unit is 24 whole units past the base row.
        if (this.posY >= (Battlefield.baseRow << 16) + 1572864) {
            setState((byte) 14);
        } else if ((this.flags & 0x400) != 0 && this.mode != 18) {
            // Probes one whole unit (65536) below the current position. Modes 11 and 23 and
            // stats[15] == 32 are left alone.
            if (!canMoveTo(this.posX, this.posY + 65536) && this.mode != 11 && this.mode != 23
                    && this.stats[15] != 32) {
                if (this.stats[14] == 0) {
                    setState((byte) 7);
                } else {
                    setState((byte) 21);
                }
            }
            this.flags &= ~0x400;
        }

        if (!frozen) {
            Unit unit = this;
            // Scripted command handling for the local player's unit
            command: {
                // Only the local player's own unit, on its own turn, with stats[12] == 0, runs the
                // command step. stats[0] holds the current command.
                if (this == Game.localPlayer && unit.index == Game.turn && unit.stats[12] == 0) {
                    switch (unit.stats[0]) {
                        case 37:
                        case 38:
                        case 39: {
                            unit.updateTaskState();
                            boolean done;
                            // paused3 is set for these stats[15] values and cleared for any other.
                            switch (Game.localPlayer.stats[15]) {
                                case 0:
                                case 1:
                                case 5:
                                case 7:
                                case 11:
                                case 13:
                                case 17:
                                case 19:
                                case 25:
                                    done = true;
                                    break;
                                default:
                                    done = false;
                                    break;
                            }
                            paused3 = done;
                            break;
                        }
                        case 43:
                            if (!unit.isDead()) {
                                if (Unit.currentType == 4) {
                                    Game.eventCount++;
                                    // slotCount counts the jumps started below, so at most
                                    // `friction` (7) are made before the approach is abandoned.
                                    if (slotCount >= friction) {
                                        actionState = 0;
                                        paused3 = true;
                                        if (!fastMode) {
                                            unit.applyCommand((byte) 40);
                                            break;
                                        }
                                        unit.endAction();
                                        unit.stats[15] = -1;
                                        unit.applyCommand((byte) 0);
                                        break;
                                    }
                                    // A player who has not moved since the last frame is treated
                                    // as stuck and the approach stops.
                                    if (Game.localPlayer.posX == lastPlayerX && Game.localPlayer.posY == lastPlayerY) {
                                        actionState = 0;
                                        paused3 = true;
                                        if (!fastMode) {
                                            unit.applyCommand((byte) 40);
                                            break;
                                        }
                                        unit.endAction();
                                        unit.stats[15] = -1;
                                        unit.applyCommand((byte) 0);
                                        break;
                                    }
                                    // currentIndex must already name a valid slot here. Its
                                    // initial value of -1 would throw on this index.
                                    int offsetX = Game.localPlayer.posX - Battlefield.units[Unit.currentIndex].posX;
                                    int offsetY = Game.localPlayer.posY - Battlefield.units[Unit.currentIndex].posY;
                                    int tileX = offsetX >> 16;
                                    int tileY = offsetY >> 16;
                                    // Distance in whole units. The arithmetic shift floors each
                                    // axis first, so offsets of 9 and 12 units give 15, which
                                    // fails the < 15 test.
                                    int distance = (int) Math.sqrt(tileX * tileX + tileY * tileY);
                                    if (!fastMode && distance < 15) {
                                        unit.stats[15] = 4;
                                        int adjustedY = unit.getAdjustedY();
                                        int x = unit.posX;
                                        Unit spawned = Battlefield.createUnit(13);
                                        Game.eventCount++;
                                        // + binds before >>, so this is (x + facing * 12 units)
                                        // floored to a whole unit. For example, x = 100.5 units
                                        // facing -1 gives 88.0.
                                        spawned.setPosition(x + unit.stats[5] * 786432 >> 16 << 16, adjustedY >> 16 << 16);
                                        spawned.dx = 0;
                                        spawned.dy = 0;
                                        spawned.animMaskB = 16384;
                                        spawned.lastTime = Clock.now();
                                        spawned.stats[0] = 1;
                                        spawned.setMode((byte) 3);
                                        Game.localPlayer.stats[9] = 1;
                                        fastMode = true;
                                        selectedA = Game.localPlayer.posX;
                                        selectedB = Game.localPlayer.posY;
                                        startTime = Clock.now();
                                        // Swaps the side: side 1 becomes 2 and faces right, and
                                        // anything else becomes side 1 and faces left.
                                        if (actionState == 1) {
                                            actionState = 0;
                                            actionState = 2;
                                            Game.localPlayer.stats[5] = 1;
                                            unit.setDirection(1);
                                        } else {
                                            actionState = 0;
                                            actionState = 1;
                                            Game.localPlayer.stats[5] = -1;
                                            unit.setDirection(-1);
                                        }
                                    }
                                    if (!fastMode) {
                                        // Side 1 probes a point 10 units left and 10 up (655360 =
                                        // 10 << 16), by tile or by occupancy. A jump starts only
                                        // if isPathClear also holds.
                                        if (actionState == 1 && (Battlefield.blockedAt((Game.localPlayer.posX >> 16) - 10, (Game.localPlayer.posY >> 16) - 10) != 0
                                                || unit.isPositionOccupied(Game.localPlayer.posX - 655360, Game.localPlayer.posY - 655360))
                                                && isPathClear(Game.localPlayer.posX, Game.localPlayer.posY)) {
                                            unit.setDirection(1);
                                            Game.localPlayer.stats[5] = 1;
                                            Game.localPlayer.stats[7] = 1;
                                            unit.stats[0] = 44;
                                            // Writes mode 44 straight into the field, and stats[0]
                                            // = 44 routes the next frame to the jump case.
                                            Game.localPlayer.mode = 44;
                                            slotCount++;
                                            break;
                                        }
                                        if (actionState == 2 && (Battlefield.blockedAt((Game.localPlayer.posX >> 16) + 10, (Game.localPlayer.posY >> 16) - 10) != 0
                                                || unit.isPositionOccupied(Game.localPlayer.posX + 655360, Game.localPlayer.posY - 655360))
                                                && isPathClear(Game.localPlayer.posX, Game.localPlayer.posY)) {
                                            unit.stats[0] = 44;
                                            unit.setDirection(-1);
                                            Game.localPlayer.stats[5] = -1;
                                            Game.localPlayer.stats[7] = 1;
                                            Game.localPlayer.mode = 44;
                                            slotCount++;
                                            break;
                                        }
                                    } else {
                                        int movedX = Game.localPlayer.posX - selectedA;
                                        int movedY = Game.localPlayer.posY - selectedB;
                                        int movedTileX = movedX >> 16;
                                        int movedTileY = movedY >> 16;
                                        // The distance is measured from the position saved on
                                        // entering fast mode. Passing chaseRange sets paused3
                                        // without leaving, so the checks below still run this
                                        // frame.
                                        if ((int) Math.sqrt(movedTileX * movedTileX + movedTileY * movedTileY) > chaseRange) {
                                            actionState = 0;
                                            paused3 = true;
                                        }
                                        // Fast mode lasts at most 5000 ms from startTime.
                                        if (Clock.now() - startTime > 5000L) {
                                            unit.endAction();
                                            unit.stats[15] = -1;
                                            Game.localPlayer.stats[0] = 0;
                                            break;
                                        }
                                        if (actionState == 1) {
                                            if ((Battlefield.blockedAt((Game.localPlayer.posX >> 16) - 10, (Game.localPlayer.posY >> 16) - 10) != 0
                                                    || unit.isPositionOccupied(Game.localPlayer.posX - 655360, Game.localPlayer.posY - 655360))
                                                    && isPathClear(Game.localPlayer.posX, Game.localPlayer.posY)) {
                                                unit.setDirection(1);
                                                Game.localPlayer.stats[5] = 1;
                                                Game.localPlayer.stats[7] = 1;
                                                unit.stats[0] = 44;
                                                Game.localPlayer.mode = 44;
                                                slotCount++;
                                                break;
                                            }
                                        } else if (actionState == 2 && (Battlefield.blockedAt((Game.localPlayer.posX >> 16) + 10, (Game.localPlayer.posY >> 16) - 10) != 0
                                                || unit.isPositionOccupied(Game.localPlayer.posX + 655360, Game.localPlayer.posY - 655360))
                                                && isPathClear(Game.localPlayer.posX, Game.localPlayer.posY)) {
                                            unit.stats[0] = 44;
                                            unit.setDirection(-1);
                                            Game.localPlayer.stats[5] = -1;
                                            Game.localPlayer.stats[7] = 1;
                                            Game.localPlayer.mode = 44;
                                            slotCount++;
                                            break;
                                        }
                                    }
                                    if (!paused3) {
                                        lastPlayerX = Game.localPlayer.posX;
                                        lastPlayerY = Game.localPlayer.posY;
                                        unit.setAnimation(8);
                                        unit.move();
                                    }
                                    break;
                                }
                                // Same flow as type 4, but with a spawn distance of 25, unit type
                                // 15 and maxDist instead of chaseRange.
                                if (Unit.currentType == 31) {
                                    Game.eventCount++;
                                    // In fast mode neither this stop nor the stuck check below
                                    // breaks out, so the distance checks still run this frame.
                                    if (slotCount >= friction) {
                                        paused3 = true;
                                        actionState = 0;
                                        if (!fastMode) {
                                            unit.applyCommand((byte) 40);
                                        } else {
                                            unit.applyCommand((byte) 0);
                                        }
                                        if (!fastMode) {
                                            break;
                                        }
                                    }
                                    if (Game.localPlayer.posX == lastPlayerX && Game.localPlayer.posY == lastPlayerY) {
                                        if (!fastMode) {
                                            actionState = 0;
                                            unit.applyCommand((byte) 40);
                                            break;
                                        }
                                        actionState = 0;
                                        unit.applyCommand((byte) 0);
                                        paused3 = true;
                                    }
                                    int offsetX = Game.localPlayer.posX - Battlefield.units[Unit.currentIndex].posX;
                                    int offsetY = Game.localPlayer.posY - Battlefield.units[Unit.currentIndex].posY;
                                    int tileX = offsetX >> 16;
                                    int tileY = offsetY >> 16;
                                    int distance = (int) Math.sqrt(tileX * tileX + tileY * tileY);
                                    if (!fastMode && distance < 25) {
                                        unit.stats[15] = 31;
                                        int adjustedY = unit.getAdjustedY();
                                        int x = unit.posX;
                                        Unit spawned = Battlefield.createUnit(15);
                                        Game.eventCount++;
                                        spawned.setPosition(x + unit.stats[5] * 786432 >> 16 << 16, adjustedY >> 16 << 16);
                                        Game.localPlayer.stats[9] = 1;
                                        fastMode = true;
                                        selectedA = Game.localPlayer.posX;
                                        selectedB = Game.localPlayer.posY;
                                        startTime = Clock.now();
                                        if (actionState == 1) {
                                            actionState = 0;
                                            actionState = 2;
                                            Game.localPlayer.stats[5] = 1;
                                            unit.setDirection(1);
                                        } else {
                                            actionState = 0;
                                            actionState = 1;
                                            Game.localPlayer.stats[5] = -1;
                                            unit.setDirection(-1);
                                        }
                                    }
                                    if (!fastMode) {
                                        if (actionState == 1 && (Battlefield.blockedAt((Game.localPlayer.posX >> 16) - 10, (Game.localPlayer.posY >> 16) - 10) != 0
                                                || unit.isPositionOccupied(Game.localPlayer.posX - 655360, Game.localPlayer.posY - 655360))
                                                && isPathClear(Game.localPlayer.posX, Game.localPlayer.posY)) {
                                            unit.setDirection(1);
                                            Game.localPlayer.stats[5] = 1;
                                            Game.localPlayer.stats[7] = 1;
                                            unit.stats[0] = 44;
                                            Game.localPlayer.mode = 44;
                                            slotCount++;
                                            break;
                                        }
                                        if (actionState == 2 && (Battlefield.blockedAt((Game.localPlayer.posX >> 16) + 10, (Game.localPlayer.posY >> 16) - 10) != 0
                                                || unit.isPositionOccupied(Game.localPlayer.posX + 655360, Game.localPlayer.posY - 655360))
                                                && isPathClear(Game.localPlayer.posX, Game.localPlayer.posY)) {
                                            unit.stats[0] = 44;
                                            unit.setDirection(-1);
                                            Game.localPlayer.stats[5] = -1;
                                            Game.localPlayer.stats[7] = 1;
                                            Game.localPlayer.mode = 44;
                                            slotCount++;
                                            break;
                                        }
                                    } else {
                                        int movedX = Game.localPlayer.posX - selectedA;
                                        int movedY = Game.localPlayer.posY - selectedB;
                                        int movedTileX = movedX >> 16;
                                        int movedTileY = movedY >> 16;
                                        if ((int) Math.sqrt(movedTileX * movedTileX + movedTileY * movedTileY) > maxDist) {
                                            unit.endAction();
                                            unit.stats[15] = -1;
                                            actionState = 0;
                                            Game.localPlayer.stats[0] = 0;
                                            // The turn is ended only when the range was exceeded
                                            // after the 5000 ms window as well.
                                            if (Clock.now() - startTime > 5000L) {
                                                Game.endTurn();
                                                paused3 = true;
                                            }
                                            break;
                                        }
                                        if (actionState == 1 && (Battlefield.blockedAt((Game.localPlayer.posX >> 16) - 10, (Game.localPlayer.posY >> 16) - 10) != 0
                                                || unit.isPositionOccupied(Game.localPlayer.posX - 655360, Game.localPlayer.posY - 655360))
                                                && isPathClear(Game.localPlayer.posX, Game.localPlayer.posY)) {
                                            unit.setDirection(1);
                                            Game.localPlayer.stats[5] = 1;
                                            Game.localPlayer.stats[7] = 1;
                                            unit.stats[0] = 44;
                                            Game.localPlayer.mode = 44;
                                            slotCount++;
                                            break;
                                        }
                                        if (actionState == 2 && (Battlefield.blockedAt((Game.localPlayer.posX >> 16) + 10, (Game.localPlayer.posY >> 16) - 10) != 0
                                                || unit.isPositionOccupied(Game.localPlayer.posX + 655360, Game.localPlayer.posY - 655360))
                                                && isPathClear(Game.localPlayer.posX, Game.localPlayer.posY)) {
                                            unit.stats[0] = 44;
                                            unit.setDirection(-1);
                                            Game.localPlayer.stats[5] = -1;
                                            Game.localPlayer.stats[7] = 1;
                                            Game.localPlayer.mode = 44;
                                            slotCount++;
                                            break;
                                        }
                                    }
                                    lastPlayerX = Game.localPlayer.posX;
                                    lastPlayerY = Game.localPlayer.posY;
                                    unit.setAnimation(8);
                                    unit.move();
                                    break;
                                }
                                // Any other type uses the generic walking approach, and only while
                                // paused3 is clear.
                                if (!paused3) {
                                    if (slotCount >= friction) {
                                        paused3 = true;
                                        actionState = 0;
                                        unit.applyCommand((byte) 40);
                                        break;
                                    }
                                    // routeBuffer[0] values of -1 and 0 both mean there is no
                                    // route, and nothing moves.
                                    if (Battlefield.turnIndex == Game.turn && (routeBuffer[0] != -1 && routeBuffer[0] != 0)) {
                                        int offsetX = Game.localPlayer.posX - Battlefield.units[Unit.currentIndex].posX;
                                        int offsetY = Game.localPlayer.posY - Battlefield.units[Unit.currentIndex].posY;
                                        int tileX = offsetX >> 16;
                                        int tileY = offsetY >> 16;
                                        // Roughly level (under bodyDepth, 13 units) but more than
                                        // bodyWidth (18) apart vertically. The order becomes type
                                        // 1 and passes to command 45.
                                        if (Math.abs(tileX) < bodyDepth && Math.abs(tileY) > bodyWidth) {
                                            Unit.currentType = 1;
                                            Game.localPlayer.stats[15] = 1;
                                            actionState = 0;
                                            unit.stats[0] = 45;
                                            break;
                                        }
                                        // Side bits are ORed in. The jump checks below test for
                                        // exactly 1 or 2, so they only fire while a single side
                                        // bit is set.
                                        if (tileX > 0) {
                                            actionState |= 1;
                                            Game.localPlayer.stats[5] = -1;
                                        } else {
                                            actionState |= 2;
                                            Game.localPlayer.stats[5] = 1;
                                        }
                                        int distance = (int) Math.sqrt(tileX * tileX + tileY * tileY);
                                        // For stats[15] 12, 30 and 27 the stop distance is
                                        // farDistance (40). Every other value uses bodyHeight
                                        // (13).
                                        if (Game.localPlayer.stats[15] != 12 && Game.localPlayer.stats[15] != 30
                                                && Game.localPlayer.stats[15] != 27) {
                                            if (distance < bodyHeight) {
                                                actionState = 0;
                                                unit.stats[0] = 45;
                                                paused3 = true;
                                                unit.setState((byte) 0);
                                                // Reaching the target resets the jump counter used
                                                // by the `friction` cap.
                                                slotCount = 0;
                                                break;
                                            }
                                        } else if (distance < farDistance) {
                                            actionState = 0;
                                            unit.stats[0] = 45;
                                            paused3 = true;
                                            unit.setState((byte) 0);
                                            slotCount = 0;
                                            break;
                                        }
                                        // This walking probe reaches 12 units to the side (786432
                                        // = 12 << 16) rather than the 10 used by the fast-mode
                                        // probes.
                                        if (actionState == 1 && (Battlefield.blockedAt((Game.localPlayer.posX >> 16) - 12, (Game.localPlayer.posY >> 16) - 12) != 0
                                                || unit.isPositionOccupied(Game.localPlayer.posX - 786432, Game.localPlayer.posY - 65536))
                                                && isPathClear(Game.localPlayer.posX, Game.localPlayer.posY)) {
                                            actionState = 0;
                                            unit.setDirection(1);
                                            Game.localPlayer.stats[5] = 1;
                                            Game.localPlayer.stats[7] = 1;
                                            unit.stats[0] = 44;
                                            Game.localPlayer.mode = 44;
                                            slotCount++;
                                            break;
                                        }
                                        if (actionState == 2 && (Battlefield.blockedAt((Game.localPlayer.posX >> 16) + 12, (Game.localPlayer.posY >> 16) - 12) != 0
                                                || unit.isPositionOccupied(Game.localPlayer.posX + 786432, Game.localPlayer.posY - 786432))
                                                && isPathClear(Game.localPlayer.posX, Game.localPlayer.posY)) {
                                            actionState = 0;
                                            unit.stats[0] = 44;
                                            unit.setDirection(-1);
                                            Game.localPlayer.stats[5] = -1;
                                            Game.localPlayer.stats[7] = 1;
                                            Game.localPlayer.mode = 44;
                                            slotCount++;
                                            break;
                                        }
                                        // firstIndex is only advanced on frames with no movement,
                                        // because && short-circuits. The third such frame gives up
                                        // with command 40.
                                        if (Game.localPlayer.posX == lastPlayerX && Game.localPlayer.posY == lastPlayerY
                                                && ++Unit.firstIndex >= 3) {
                                            actionState = 0;
                                            unit.applyCommand((byte) 40);
                                            break;
                                        }
                                        lastPlayerX = Game.localPlayer.posX;
                                        lastPlayerY = Game.localPlayer.posY;
                                        if (tileX > 0) {
                                            actionState |= 1;
                                            Game.localPlayer.stats[5] = -1;
                                        } else {
                                            actionState |= 2;
                                            Game.localPlayer.stats[5] = 1;
                                        }
                                        unit.setAnimation(8);
                                        unit.move();
                                    }
                                }
                                break;
                            }
                            // Reached only when the unit is dead. It leaves the labeled block,
                            // skipping the mode checks below but not handleInput.
                            break command;
                        case 44:
                            // unit is Game.localPlayer here, so the state change and the direct
                            // mode write hit the same object.
                            if (Game.localPlayer.mode != 9 && Game.localPlayer.mode != 10) {
                                unit.setState((byte) 9);
                                Game.localPlayer.stats[0] = 9;
                                Game.localPlayer.mode = 9;
                            }
                            if (Game.localPlayer.mode == 8) {
                                Game.localPlayer.stats[0] = 43;
                            }
                            break;
                        case 45: {
                            boolean handled = false;
                            switch (Unit.currentType) {
                                case 5:
                                case 11:
                                case 17: {
                                    handled = true;
                                    paused = false;
                                    int targetSlot = Unit.currentIndex;
                                    byte orderType = Unit.currentType;
                                    loopIndex = 0;
                                    Unit target;
                                    // The target slot must be occupied, hold a live type-1 unit
                                    // and have stats[3] == 0. Otherwise nothing is ordered, but
                                    // the command still ends.
                                    if (Battlefield.occupied[targetSlot] == 1 && (target = Battlefield.units[targetSlot]) != null
                                            && target.type == 1 && !target.isDead() && target.stats[3] == 0) {
                                        targetX = target.posX;
                                        targetY = target.posY;
                                        if (orderType == 5 || orderType == 11) {
                                            // Faces right if a 200-unit ray to the right reports a
                                            // hit. Otherwise it casts left and faces left whatever
                                            // that ray returns.
                                            if (Battlefield.castRay(targetX, targetY - 30, targetX + 200, 0, false, 0) != 0) {
                                                direction = 1;
                                            } else {
                                                Battlefield.castRay(targetX, targetY - 30, targetX - 200, 0, false, 0);
                                                direction = -1;
                                            }
                                            // targetX and targetY stay fixed point for the ray
                                            // casts and are reduced to whole units only
                                            // afterwards.
                                            targetX >>= 16;
                                            targetY >>= 16;
                                            switch (orderType) {
                                                case 5:
                                                    unit.stats[15] = 5;
                                                    unit.runOrder(5);
                                                    paused = false;
                                                    break;
                                                case 11:
                                                    unit.stats[15] = 11;
                                                    unit.runOrder(11);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        // From this case, only order 17 goes on past this point.
                                        if (orderType != 28 && orderType != 17) {
                                            unit.stats[0] = 0;
                                            paused3 = true;
                                            break;
                                        }
                                        targetX = target.posX >> 16;
                                        targetY = target.posY >> 16;
                                        switch (orderType) {
                                            case 17:
                                                unit.stats[15] = 17;
                                                unit.runOrder(17);
                                                // bonusSprite must be set before order 17 arrives.
                                                // It is removed from the field and the reference is
                                                // cleared.
                                                Battlefield.removeUnit(bonusSprite.index);
                                                bonusSprite = null;
                                                paused = false;
                                                break;
                                            case 28:
                                                unit.stats[15] = 28;
                                                unit.runOrder(28);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    unit.stats[0] = 0;
                                    paused3 = true;
                                    break;
                                }
                                case 12: {
                                    handled = true;
                                    int targetSlot = Unit.currentIndex;
                                    Game.localPlayer.stats[15] = 12;
                                    int offsetX = (Battlefield.units[targetSlot].posX >> 16) - (Game.localPlayer.posX >> 16);
                                    int offsetY = (Battlefield.units[targetSlot].posY >> 16) - (Game.localPlayer.posY >> 16);
                                    if (Battlefield.units[targetSlot].posX > Game.localPlayer.posX) {
                                        Game.localPlayer.stats[5] = 1;
                                    } else {
                                        Game.localPlayer.stats[5] = -1;
                                    }
                                    // The four quadrant fixes reduce to the sign of offsetY: a
                                    // negative offsetY gives angle + 90, and otherwise 90 - angle.
                                    // The result is then made non-negative.
                                    int angle = Game.angleTo(Math.abs(offsetY), Math.abs(offsetX));
                                    if (offsetX < 0 && offsetY < 0) {
                                        angle += 90;
                                    }
                                    if (offsetX < 0 && offsetY >= 0) {
                                        angle = 90 - angle;
                                    }
                                    if (offsetX >= 0 && offsetY < 0) {
                                        angle += 90;
                                    }
                                    if (offsetX >= 0 && offsetY >= 0) {
                                        angle = 90 - angle;
                                    }
                                    if (angle < 0) {
                                        angle = -angle;
                                    }
                                    unit.setDirection(Game.localPlayer.stats[5]);
                                    // Maps 0..180 onto 0..1.0 in 16.16. An angle of 90 gives
                                    // 32768, the same level-aim value case 46 uses.
                                    Game.localPlayer.counters2[5] = (angle << 16) / 180;
                                    // On the first pass command 50 waits, then sets dismissed and
                                    // re-queues command 45, so the second pass takes the else
                                    // branch.
                                    if (!dismissed) {
                                        unit.applyCommand((byte) 50);
                                    } else {
                                        unit.runOrder(12);
                                        unit.applyCommand((byte) 39);
                                        unit.setState((byte) 5);
                                        unit.stats[0] = 0;
                                    }
                                    paused3 = true;
                                    break;
                                }
                                case 24:
                                    handled = true;
                                    soundOn = false;
                                    unit.setState((byte) 27);
                                    unit.stats[0] = 0;
                                    paused3 = true;
                                    break;
                                case 30: {
                                    handled = true;
                                    int targetSlot = Unit.currentIndex;
                                    Game.localPlayer.stats[15] = 30;
                                    int offsetX = (Battlefield.units[targetSlot].posX >> 16) - (Game.localPlayer.posX >> 16);
                                    int offsetY = (Battlefield.units[targetSlot].posY >> 16) - (Game.localPlayer.posY >> 16);
                                    if (Battlefield.units[targetSlot].posX > Game.localPlayer.posX) {
                                        Game.localPlayer.stats[5] = 1;
                                    } else {
                                        Game.localPlayer.stats[5] = -1;
                                    }
                                    int angle = Game.angleTo(Math.abs(offsetY), Math.abs(offsetX));
                                    if (offsetX < 0 && offsetY < 0) {
                                        angle += 90;
                                    }
                                    if (offsetX < 0 && offsetY >= 0) {
                                        angle = 90 - angle;
                                    }
                                    if (offsetX >= 0 && offsetY < 0) {
                                        angle += 90;
                                    }
                                    if (offsetX >= 0 && offsetY >= 0) {
                                        angle = 90 - angle;
                                    }
                                    if (angle < 0) {
                                        angle = -angle;
                                    }
                                    unit.setDirection(Game.localPlayer.stats[5]);
                                    Game.localPlayer.counters2[5] = (angle << 16) / 180;
                                    if (!dismissed) {
                                        unit.applyCommand((byte) 50);
                                    } else {
                                        unit.runOrder(30);
                                        unit.applyCommand((byte) 39);
                                        unit.setState((byte) 5);
                                        unit.stats[0] = 0;
                                    }
                                    paused3 = true;
                                    break;
                                }
                                case 32: {
                                    handled = true;
                                    int targetSlot = Unit.currentIndex;
                                    int offsetX = Battlefield.units[targetSlot].posX - Game.localPlayer.posX >> 16;
                                    // Unlike cases 12 and 30, the raw angle is used with only its
                                    // sign dropped, and the player's adjusted Y is folded into
                                    // offsetY.
                                    int offsetY = (Battlefield.units[targetSlot].posY - Game.localPlayer.posY >> 16)
                                            + (Game.localPlayer.getAdjustedY() >> 16);
                                    if (Battlefield.units[targetSlot].posX > Game.localPlayer.posX) {
                                        Game.localPlayer.stats[5] = 1;
                                    } else {
                                        Game.localPlayer.stats[5] = -1;
                                    }
                                    int angle;
                                    if ((angle = Game.angleTo(offsetY, offsetX)) < 0) {
                                        angle = -angle;
                                    }
                                    unit.setDirection(Game.localPlayer.stats[5]);
                                    Game.localPlayer.stats[15] = 32;
                                    unit.tryOrder((byte) 32);
                                    Game.localPlayer.counters2[5] = (angle << 16) / 180;
                                    // Stamps the tick the aim was set on.
                                    Game.localPlayer.counters2[8] = Game.tick;
                                    unit.setState((byte) 22);
                                    unit.stats[0] = 0;
                                    paused3 = true;
                                    break;
                                }
                                default:
                                    break;
                            }
                            if (!handled) {
                                byte orderType = Unit.currentType;
                                // chosenSlot of -1 accepts any order. Otherwise only the matching
                                // order type is planned.
                                if (unit.chosenSlot == -1 || unit.chosenSlot == orderType) {
                                    switch (orderType) {
                                        case 0:
                                        case 1:
                                        case 7:
                                        case 13:
                                        case 19:
                                        case 25: {
                                            // Powers step by 13107 (about 0.2) from 0.2 to 3.0,
                                            // which is 15 trials. Orders 1, 7, 19 and 25 try 3.0
                                            // only.
                                            int minPower = 13107;
                                            int maxPower = 196608;
                                            if (orderType == 1 || orderType == 7 || orderType == 25 || orderType == 19) {
                                                minPower = 196608;
                                                maxPower = 196608;
                                            }
                                            int targetSlot = Unit.currentIndex;
                                            int row = Game.typeRows[orderType][0];
                                            int param0 = Game.unitTable[row][0];
                                            int param1 = Game.unitTable[row][1];
                                            int param3 = Game.unitTable[row][3];
                                            boolean flagParam = Game.unitTable[row][6] == 1;
                                            // A 16.16 multiply, widened to long so the product
                                            // cannot overflow before the shift.
                                            int param5Scaled = (int) ((long) Game.timeStep * Game.unitTable[row][5] >> 16);
                                            // Half of unitTable[row][4], floored: 32768 is 0.5 in
                                            // 16.16.
                                            int param4Half = (int) (32768L * Game.unitTable[row][4] >> 16);
                                            int param4Scaled = (int) ((long) unit.fixedOne * param4Half >> 16);
                                            int aimX = 0;
                                            // Starts from the previous plan. found makes the first
                                            // route found replace it, after which a route replaces
                                            // the best only if best.compareTo(route) < 0.
                                            Task best = unit.pathTarget;
                                            boolean found = false;
                                            Unit target;
                                            if (Battlefield.occupied[targetSlot] == 1 && (target = Battlefield.units[targetSlot]) != null
                                                    && target.type == 1 && isSameSide(target.stats[3], unit.stats[3]) && !target.isDead()) {
                                                // Player bands are laid out one after another
                                                // starting at index bandSizes[0] + 1. With sizes {4,
                                                // 3, ...}, the first band here is 5..7 and the next
                                                // starts at 8. Outside these two bands aimX stays 0.
                                                int bandStart = Game.bandSizes[0] + 1;
                                                int secondBandStart = Game.bandSizes[0] + Game.bandSizes[1] + 1;
                                                if (Game.localPlayer.index >= bandStart && Game.localPlayer.index < bandStart + Game.bandSizes[1]) {
                                                    aimX = target.posX + (Game.shiftA << 16);
                                                } else if (Game.localPlayer.index >= secondBandStart
                                                        && Game.localPlayer.index < secondBandStart + Game.bandSizes[2]) {
                                                    aimX = target.posX + (Game.shiftB << 16);
                                                }
                                                int aimY = target.getAdjustedY();
                                                int startX = Game.localPlayer.posX;
                                                // Shots start 12 units above the player.
                                                int startY = Game.localPlayer.posY - 786432;
                                                for (int power = minPower; power <= maxPower; power += 13107) {
                                                    Task route;
                                                    if ((route = unit.planRoute(orderType, startX, startY, aimX, aimY, param5Scaled, param4Scaled,
                                                            power * 20 >> 16, param3, param0, param1, flagParam)) != null
                                                            && (!found || best.compareTo(route) < 0)) {
                                                        found = true;
                                                        best = route;
                                                    }
                                                }
                                            }
                                            // With no route found, the previous plan is kept. It
                                            // is never cleared here.
                                            if (best != null) {
                                                unit.pathTarget = best;
                                            }
                                            break;
                                        }
                                        case 3:
                                        case 15:
                                        case 21:
                                            unit.setAnimation(orderType);
                                            break;
                                        case 23:
                                        case 27: {
                                            int targetSlot = Unit.currentIndex;
                                            byte order = Unit.currentType;
                                            if (Battlefield.units[targetSlot].posX > Game.localPlayer.posX) {
                                                Game.localPlayer.stats[5] = 1;
                                            } else {
                                                Game.localPlayer.stats[5] = -1;
                                            }
                                            unit.runOrder(order);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                // Every unhandled order returns to command 37, even when
                                // chosenSlot rejected it.
                                unit.stats[0] = 37;
                            }
                            break;
                        }
                        case 46: {
                            int nearest = findNearestUnit(unit.index);
                            int nearestX = Battlefield.units[nearest].posX;
                            int nearestY = Battlefield.units[nearest].posY;
                            int facing;
                            if (nearestX > unit.posX) {
                                facing = 1;
                            } else {
                                facing = -1;
                            }
                            if (nearestY < unit.posY) {
                                if (Math.abs((nearestY >> 16) - (unit.posY >> 16)) < 40) {
                                    // 32768 is a level aim (0.5). Targets more than 40 whole units
                                    // away vertically get 49152 when their Y is smaller and 16384
                                    // when it is larger.
                                    unit.counters2[5] = 32768;
                                } else {
                                    unit.counters2[5] = 49152;
                                }
                            } else if (Math.abs((nearestY >> 16) - (unit.posY >> 16)) < 40) {
                                unit.counters2[5] = 32768;
                            } else {
                                unit.counters2[5] = 16384;
                            }
                            unit.setDirection(facing);
                            // The aim is saved before tryOrder and setState and written back
                            // after, so it is what remains in counters2[5].
                            int aim = unit.counters2[5];
                            if (facing == -1) {
                                actionState = 1;
                            }
                            if (facing == 1) {
                                actionState = 2;
                            }
                            unit.tryOrder((byte) 26);
                            Battlefield.clearSelection();
                            unit.setState((byte) 22);
                            unit.counters2[5] = aim;
                            unit.stats[0] = 47;
                            // Re-enters update2 in the same frame with command 47, which has no
                            // case here. The recursion therefore stops after one level, but the
                            // mode switch, the stats[21] countdown and the health check all run
                            // twice this frame.
                            unit.update2();
                            break;
                        }
                        case 48: {
                            int nearest = findNearestUnit(unit.index);
                            unit.beginInteract(Battlefield.units[nearest].posX, Battlefield.units[nearest].posY);
                            break;
                        }
                        case 49:
                            Game.localPlayer.setAnimation(51);
                            // Command 35 is issued only while funds are below attackThreshold
                            // (2000).
                            if (Battlefield.funds < attackThreshold) {
                                unit.applyCommand((byte) 35);
                            }
                            break;
                        case 50:
                            if (Clock.now() - timeout > 1800L) {
                                dismissed = true;
                                Game.localPlayer.stats[0] = 45;
                            }
                            break;
                        default:
                            break;
                    }
                    switch (unit.mode) {
                        case 0:
                            if (!unit.canMoveTo(unit.posX, unit.posY + 65536) && (unit.flags & 0x8000) == 0) {
                                unit.setState((byte) 7);
                                break;
                            }
                            unit.setState((byte) 1);
                            break;
                        case 8:
                            // With none of the current type left, the command goes back to 43. A
                            // count of 1 or 2, or a stats[15] of 0, moves on to command 45.
                            if (Actor.typeCounts[Unit.currentType] == 0) {
                                Game.localPlayer.stats[0] = 43;
                                break;
                            }
                            if (Game.localPlayer.stats[15] == 14) {
                                Game.localPlayer.stats[0] = 0;
                                break;
                            }
                            if (Actor.typeCounts[Unit.currentType] != 1 && Actor.typeCounts[Unit.currentType] != 2
                                    && Game.localPlayer.stats[15] != 0) {
                                break;
                            }
                            Game.localPlayer.stats[0] = 45;
                            break;
                        case 25:
                            // Mode 25 ends on its own 2500 ms after lastTime.
                            if (Clock.now() - unit.lastTime >= 2500L) {
                                Game.autoMove = false;
                                Game.eventCount++;
                                Game.setCursor(5);
                                unit.setState((byte) 0);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            handleInput();
        }

        // Captured after the command step, so the stats[2] count at the end reflects only changes
        // made by the switch below.
        byte previousMode = this.mode;
        // stats[21] counts down only in game state 2 and never goes below zero here.
        if (Game.gameState == 2 && stats[21] > 0) {
            stats[21]--;
        }

        switch (this.mode) {
            case 0:
                hasStarted = false;
                if (!canMoveTo(this.posX, this.posY + 65536) && (this.flags & 0x8000) == 0) {
                    setState((byte) 7);
                    break;
                }
                setState((byte) 1);
                break;
            case 1:
                if (Game.inputLocked) {
                    if (!canMoveTo(this.posX, this.posY + 65536) && (this.flags & 0x8000) == 0) {
                        setState((byte) 7);
                        break;
                    }
                    updateIdle();
                    break;
                }
                updateIdle();
                break;
            case 2:
                // Mode 2 lasts only while one of the side bits (1 or 2) is set in actionState.
                if ((actionState & 1) == 0 && (actionState & 2) == 0) {
                    setState((byte) 0);
                    break;
                }
                setAnimation(8);
                break;
            case 3:
            case 38:
                // && binds before ||: auto-move alone skips only when flag 0x8000 is clear, while
                // each listed stats[15] value skips on its own.
                if (Game.autoMove && (this.flags & 0x8000) == 0 || stats[15] == 26 || stats[15] == 20
                        || stats[15] == 21 || stats[15] == 15 || stats[15] == 8 || stats[15] == 32 || stats[15] == 2
                        || stats[15] == 27) {
                    break;
                }
                applyAngleOffset();
                break;
            case 4:
            case 39:
                updateBehavior();
                break;
            case 5:
                updateDelay();
                break;
            case 7:
                if (!canMoveTo(this.posX, this.posY + 65536) && (this.flags & 0x8000) == 0) {
                    if (animation == 23 && isReady()) {
                        setFrame(24);
                    }
                    break;
                }
                setState((byte) 8);
                break;
            case 8:
                if (isReady()) {
                    switch (animation) {
                        case 25:
                        case 38:
                            if (activeCount != 0) {
                                applyDamage(26, activeCount);
                                stats[18] = 1;
                                setFrame(20);
                                Game.playSound(2);
                                break;
                            }
                            setFrame(22);
                            break;
                        default:
                            setState((byte) 1);
                            break;
                    }
                }
                break;
            case 9:
                if (isReady()) {
                    if (stats[7] == 1) {
                        setAnimation(11);
                        // stats[7] == 1 launches at 7 units and 85 degrees against the facing.
                        // Otherwise it launches at 4 units and 65 degrees along the facing. dy is
                        // reduced in both cases.
                        this.dx = -stats[5] * (int) (458752L * Game.cosOf(85) >> 16);
                        dy -= (int) (458752L * Game.sinOf(85) >> 16);
                    } else {
                        setAnimation(4);
                        this.dx = stats[5] * (int) (262144L * Game.cosOf(65) >> 16);
                        dy -= (int) (262144L * Game.sinOf(65) >> 16);
                    }
                    setState((byte) 10);
                }
                break;
            case 10:
                // stats[2] advances at the end of each update that leaves the mode unchanged, so
                // this waits for a nonzero count. counters2[2] is the Y limit checked next.
                if (stats[2] != 0) {
                    switch (animation) {
                        case 4:
                        case 11:
                            if (this.posY > counters2[2]) {
                                if (stats[14] == 0) {
                                    setState((byte) 7);
                                    break;
                                }
                                setState((byte) 21);
                                break;
                            }
                            if (canMoveTo(this.posX, this.posY + 65536)) {
                                setState((byte) 8);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 11: {
                int angle = Game.angleTo(this.dx >> 16, dy >> 16);
                // (180 - |angle|) / 26 gives 0..6, so frames 12..18 are used. An angle of 0 gives
                // frame 18 and 180 gives frame 12.
                int step = (180 - Math.abs(angle)) / 26;
                // The frame is updated only when the ray reports a hit, or the whole-unit vertical
                // speed is zero.
                if (Game.rayHit(this.dx >> 16, dy >> 16) == 0 && dy >> 16 != 0) {
                    break;
                }
                setFrame(step + 12);
                if (angle > -1) {
                    setDirection(1);
                    break;
                }
                setDirection(-1);
                break;
            }
            case 12:
                // 1966080 is 30 << 16. If both this and the zero-velocity test hold in one frame,
                // the later setState(0) is what remains.
                if (Math.abs(this.posY - counters2[2]) > 1966080) {
                    setState((byte) 11);
                }
                if (this.dx == 0 && dy == 0) {
                    setState((byte) 0);
                }
                break;
            case 13:
                if (isReady()) {
                    // During phase 5 a stats[3] == 1 unit stays in this mode unless stats[23] ==
                    // 1.
                    if (Game.phaseCounter == 5 && stats[3] == 1) {
                        if (stats[23] == 1) {
                            performAction(this.posX >> 16, this.posY >> 16, 29);
                            setState((byte) 34);
                        }
                        break;
                    }
                    setState((byte) 15);
                    Game.playSound(16);
                }
                break;
            case 14: {
                Unit spawned;
                // createUnit can return null, so the spawn only happens every fourth tick and only
                // when a unit was returned. It is placed 10 units ahead and 30 above.
                if ((Game.tick & 3) == 0 && (spawned = Battlefield.createUnit(8)) != null) {
                    spawned.posX = this.posX + stats[5] * 655360;
                    spawned.posY = this.posY - 1966080;
                }
                break;
            }
            case 16:
                updateRouting();
                break;
            case 17:
                if (Game.gameState == 2) {
                    Game.localPlayer.setState((byte) 1);
                }
                // The window test covers mouseX 105..303 and mouseY 150..248, both ends included.
                if (Game.isBusy() && !Game.menuOpen && Battlefield.mouseX - 96 > 8 && Battlefield.mouseX - 96 < 208
                        && Battlefield.mouseY - 96 > 53 && Battlefield.mouseY - 96 < 153) {
                    Game.setCursor(5);
                    Game.localPlayer.setState((byte) 0);
                    Game.openWindow(388, -1, 0);
                    Battlefield.showMenu = true;
                    Game.menuOpen = true;
                }
                break;
            case 18:
                // Frame 7 sets the upward push. The mode ends once frames are at 7 or later and dy
                // has stopped being negative.
                if (animFrame == 7) {
                    this.dx = 0;
                    dy = -(int) (458752L * Game.sinOf(90) >> 16);
                }
                if (animFrame >= 7 && dy >= 0) {
                    setState((byte) 7);
                    endAction();
                }
                break;
            case 19:
            case 20:
                if (isReady()) {
                    runOrder(stats[15]);
                    setState((byte) 1);
                }
                break;
            case 21:
                // Adds about 0.2 (13107) times timeStep to dx every frame in this mode.
                this.dx += (int) (Game.timeStep * 13107L >> 16);
                if (isReady() && animation == 45) {
                    setAnimation(44);
                    this.flags &= ~0x40;
                }
                if (!canMoveTo(this.posX, this.posY + 65536) && (this.flags & 0x8000) == 0) {
                    break;
                }
                setState((byte) 8);
                Game.playSfx(450, 451);
                break;
            case 22:
                if (stats[15] == 26) {
                    updateAttackMode();
                    break;
                }
                if (stats[15] == 20) {
                    updateRetreat();
                    break;
                }
                if (stats[15] == 32) {
                    updateMovement();
                }
                break;
            case 23:
                Game.inMenu = false;
                updateEngaged();
                break;
            case 24:
                if (!Game.isBusy()) {
                    gameOver = true;
                }
                setFrame(Game.frameTable[stats[3]]);
                this.flags &= ~0x40;
                break;
            case 25:
                if ((actionState & 0x10) != 0) {
                    Game.showMessage(34);
                    Game.autoMove = false;
                    Game.eventCount++;
                    Game.setCursor(5);
                    stats[15] = -1;
                    setState((byte) 0);
                }
                break;
            case 26:
                if (animFrame == 12) {
                    runOrder(27);
                }
                if (animFrame >= 12) {
                    setState((byte) 1);
                    endAction();
                }
                break;
            case 28:
                Battlefield.clearAll();
                Battlefield.timer = 1000L;
                setState((byte) 0);
                Game.localPlayer.setState((byte) 3);
                Game.endTurn();
                break;
            case 32:
                // Once animation 47 finishes, every member on this side with flags 0x18 clear is
                // removed, which can include this unit. The return skips the health check and the
                // stats[2] count.
                if (animation == 47 && isReady()) {
                    for (int slot = Battlefield.unitStart; slot < Battlefield.unitStart + Battlefield.unitCount; slot++) {
                        Unit member;
                        if ((member = Battlefield.units[slot]) != null && (member.flags & 0x18) == 0
                                && member.stats[3] == stats[3]) {
                            Battlefield.removeUnit(member.index);
                        }
                    }
                    Game.setCursor(5);
                    return;
                }
                if (Game.inputLocked) {
                    setAnimation(70);
                    if ((actionState & 0x10) != 0) {
                        Game.showMessage(35);
                        stats[15] = -1;
                        setState((byte) 0);
                        Game.setCursor(5);
                    }
                    break;
                }
                // Bit 0x10 starts the side-wide sequence. Each matching member is put into mode 32
                // with animation 47, and the next frames then run the removal above.
                if ((actionState & 0x10) != 0) {
                    Game.holdTimes[Game.localPlayer.stats[3]] = 0;
                    Game.eventCount++;
                    for (int slot = Battlefield.unitStart; slot < Battlefield.unitStart + Battlefield.unitCount; slot++) {
                        Unit member;
                        if ((member = Battlefield.units[slot]) != null && (member.flags & 0x18) == 0
                                && member.stats[3] == stats[3]) {
                            member.setState((byte) 32);
                            member.setAnimation(47);
                        }
                    }
                }
                break;
            case 33:
                if (isReady()) {
                    setAnimation(7);
                    setState((byte) 1);
                }
                break;
            default:
                break;
        }

        // Mode 15 is never overridden by this check, and it waits while input is locked or the
        // game is busy.
        if (health <= 0 && this.mode != 15 && !Game.inputLocked && !Game.isBusy()) {
            setState((byte) 13);
        }

        if (this.mode == previousMode) {
            // stats[2] counts consecutive updates with an unchanged mode. Case 10 relies on it.
            stats[2]++;
        }
    }
}
