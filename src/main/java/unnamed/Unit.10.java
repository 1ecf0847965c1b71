package unnamed;

/**
 * A single in-game entity handled by the {@link Battlefield} simulation.
 *
 * <p>Positions and velocities are kept in 16.16 fixed point. This part of the
 * class holds the attack planning used by computer-controlled units, the
 * swept movement that stops at the first unit in the way, and the handling
 * of collisions between units.</p>
 *
 * @see Game
 * @see Battlefield
 * @see Actor
 */
public final class Unit implements Actor
{

    /** Unit category, compared against in the collision and planning code. */
    int type;

    /** Slot of this unit, as passed to {@link Battlefield#removeUnit}. */
    int index;

    int cost;

    /** Bit 0x20 takes part in collision checks. */
    int flags;

    /** Mask of the unit categories this unit collides with. */
    private int abilities;

    /** World X coordinate in 16.16 fixed-point units. */
    int posX;
    /** World Y coordinate in 16.16 fixed-point units. */
    int posY;

    int speed;

    byte[] stats;
    short[] counters;

    int[] counters2;

    /** Collision box as left, top, right and bottom offsets in pixels. */
    byte[] bounds = new byte[ 4 ];

    byte mode;
    private byte mode2;

    int health;

    private int count;

    boolean active;

    static int nextId = 0;

    boolean aggressive;

    private static int accumulator;

    static int targetX;

    static int targetY;

    static Unit player;

    static int direction = 1;

    static int actionState;

    private static long deadline;

    static int activeCount;

    int animation;

    static boolean paused2 = false;

    private static boolean aggressive2 = false;
    private static long timeout = 2000L;
    static int firstIndex = 0;
    static int slotCount = 0;
    private static byte currentType = 0;
    private static int currentIndex = -1;
    static long startTime = 0L;

    /** Plan chosen by {@link #chooseAction}. */
    private Task pathTarget;

    private static int maxSpeed = 66;

    static int deathCount = 0;

    /** Horizontal movement per update (16.16 fixed point). */
    int dx;
    /** Vertical movement per update (16.16 fixed point). */
    int dy;

    /**
     * Picks the best plan for the given action, trying both facing directions
     * around the player unless the scripted encounter is running.
     *
     * @param idx index into the action table
     */
    private void chooseAction(byte idx)
    {
        // The table values go to evaluateMove as baseScale and weight. They are only stored on the
        // plan there and do not change its scores.
        int actionIndex = Game.actionTable[idx][0];
        int typeRef = Game.typeTable[actionIndex][0];
        int hitRadius = Game.typeTable[actionIndex][1];
        Task best = this.pathTarget;
        // When the player has stats[12] equal to 0 and the unit at currentIndex is of type 21, one
        // fixed plan is tried instead of the two-direction search below.
        if (Game.player.stats[12] == 0 && currentType == 21)
        {
            int attackerX = Battlefield.units[currentIndex].posX;
            int playerX = Game.player.posX;
            int playerY = Game.player.posY;
            int startDir;
            if (playerX > attackerX)
            {
                // The direction set has the opposite sign to the side the player is on, relative
                // to the unit at currentIndex.
                setDirection(-1);
                startDir = -1;
            }
            else
            {
                setDirection(1);
                startDir = 1;
            }
            this.pathTarget = evaluateMove(idx, playerX, playerY, startDir, typeRef, hitRadius);
            if (this.pathTarget == null)
            {
                // deathCount is static, so failures add up across all units. On the third failure,
                // command 40 replaces the fallback below.
                if (++deathCount == 3)
                {
                    applyCommand((byte) 40);
                    return;
                }
                // This is the fallback. actionState records the side the player is on (1 right, 2
                // left) and the player's stats[0] is forced to 43.
                currentType = 3;
                if (Game.player.posX > Battlefield.units[currentIndex].posX)
                {
                    actionState = 1;
                }
                else
                {
                    actionState = 2;
                }
                Game.player.stats[0] = 43;
                return;
            }
            return;
        }
        for (int pass = 0; pass < 1; pass++)
        {
            int playerX = Game.player.posX;
            int playerY = Game.player.posY;
            // Both facings are tried. A null candidate is never taken, and a candidate replaces
            // best only when best.compareWith(candidate) is negative.
            for (int dir = -1; dir <= 1; dir += 2)
            {
                Task candidate;
                if (((candidate = evaluateMove(idx, playerX, playerY, dir, typeRef, hitRadius)) != null || dir > 1)
                        && (best == null || best.compareWith(candidate) < 0))
                {
                    best = candidate;
                }
            }
        }
        // If no direction produced a plan, the previous pathTarget is kept.
        if (best != null)
        {
            this.pathTarget = best;
        }
    }

    /**
     * Scores a close-range move at {@code (x, y)} facing {@code dir} by the
     * units it would reach.
     *
     * @return the scored plan, or {@code null} when it reaches nothing worth hitting
     */
    private Task evaluateMove(byte action, int x, int y, int dir, int baseScale, int weight)
    {
        Task plan;
        (plan = new Task()).heightPercent = action;
        plan.allyWeight = 0;
        plan.enemyWeight = 0;
        plan.planType = 3;
        plan.fixedX = x;
        plan.fixedY = y;
        plan.direction = dir;
        plan.baseScale = baseScale;
        plan.weight = weight;
        Task task = plan;
        Unit currentUnit = this;
        int areaX = task.fixedX >> 16;
        int areaY = task.fixedY >> 16;
        int areaW = 0;
        int areaH = 0;
        switch (task.heightPercent)
        {
            case 3:
            {
                int rise;
                // arc is the triangle number r(r+1)/2 of rise in 16.16, the same form planRoute
                // uses for accelerated flight. For example, a rise of 4.0 gives 10.0.
                int arc = (int) ((long) (rise = -(int) (458752L * Game.cosine(90) >> 16)) * (rise + 65536) >> 16) / 2;
                areaY = task.fixedY - arc >> 16;
                // The width is negative when facing left. It is made positive below by moving
                // areaX left by the same amount.
                areaW = task.direction * Game.typeTable[2][3];
                areaH = arc >> 16;
                break;
            }
            case 15:
                areaX = (task.fixedX >> 16) + (task.direction << 2);
                if (task.direction == -1)
                {
                    areaX -= Game.typeTable[12][3];
                }
                // For actions 15 and 21 only areaW is used later, as the radius of a circle around
                // (fixedX, fixedY). areaX and areaH do not affect their score.
                areaW = Game.typeTable[12][3];
                areaH = Game.typeTable[12][3];
                // angle uses 65536 for 180 degrees, as in planRoute. So 32768 is 90 degrees and
                // 36044 gives 98.
                task.angle = 32768;
                break;
            case 21:
                areaX = (task.fixedX >> 16) + (task.direction << 2);
                if (task.direction == -1)
                {
                    areaX -= Game.typeTable[16][3];
                }
                areaW = Game.typeTable[16][3];
                areaH = Game.typeTable[16][3];
                task.angle = 36044;
                break;
            default:
                break;
        }
        if (areaW < 0)
        {
            areaX += areaW;
            areaW = -areaW;
        }
        int weightPerHit = task.weight;
        int enemyScore = 0;
        int allyScore = 0;
        // Only slots in the Battlefield.firstSlot window are scored, and only units of type 1 that
        // are alive and not this unit.
        for (int slot = Battlefield.firstSlot; slot < Battlefield.firstSlot + Battlefield.slotCount; slot++)
        {
            Unit other;
            if (Battlefield.slotActive[slot] == 1 && (other = Battlefield.units[slot]) != null && other.type == 1
                    && !other.isDead() && other != currentUnit)
            {
                int reached = 0;
                if (task.heightPercent != 21 && task.heightPercent != 15)
                {
                    if (Game.rectsOverlap(areaX, areaY, areaW, areaH, (other.posX >> 16) + other.bounds[0],
                            (other.posY >> 16) + other.bounds[1], other.bounds[2] - other.bounds[0],
                            other.bounds[3] - other.bounds[1]))
                    {
                        reached = 1;
                    }
                }
                else
                {
                    // these actions reach a circle with the area width as radius
                    Game.scratch[0] = other.posX - task.fixedX;
                    Game.scratch[1] = other.getAdjustedY() - task.fixedY;
                    if (Game.vectorLength(Game.scratch) >> 16 < areaW)
                    {
                        reached = 1;
                    }
                }
                if (reached != 0)
                {
                    if (!sameSide(currentUnit.stats[3], other.stats[3]))
                    {
                        // A unit on the other side counts five times the weight.
                        enemyScore += weightPerHit * 5;
                    }
                    else
                    {
                        allyScore += weightPerHit;
                    }
                }
            }
        }
        task.allyWeight = allyScore;
        task.enemyWeight = enemyScore;
        // The plan survives only if it reaches same-side units with a positive total. Hits on the
        // other side alone, or a weight of 0 or less, give null.
        if (plan.allyWeight <= 0)
        {
            plan = null;
        }
        return plan;
    }

    /**
     * Builds a thrown or fired plan that starts at {@code (startX, startY)},
     * aims at {@code (destX, destY)} and flies {@code steps} updates with a
     * constant acceleration, scoring the units within {@code radius} of the
     * point where the flight stops.
     *
     * @return the plan, or {@code null} when the flight does not end as required
     */
    private Task planRoute(byte action, int startX, int startY, int destX, int destY, int accelX, int accelY,
            int steps, int radius, int minValue, int maxValue, boolean allowNoHit)
    {
        // With a speed that grows by accel each update, n updates cover n*v + accel*n(n+1)/2.
        // Solving for v: steps 4, distance 100 and accel 2 give (100 - 2*10) / 4 = 20. The
        // division truncates, and steps must not be 0.
        int triangle = steps * (steps + 1) / 2;
        int stepX = (destX - startX - accelX * triangle) / steps;
        int stepY = (destY - startY - accelY * triangle) / steps;
        Task plan;
        (plan = new Task()).velocityX = stepX;
        plan.velocityY = stepY;
        Task launch = plan;
        int velocityX = plan.velocityX;
        int velocityY = launch.velocityY;
        Game.scratch[0] = velocityX;
        Game.scratch[1] = velocityY;
        int magnitude = Game.vectorLength(Game.scratch);
        int heading;
        int angle;
        int facing;
        // The y component is negated so that upward on screen counts as positive. Headings in the
        // upper half give facing -1, and the angle is doubled into the 65536-per-180-degrees
        // scale.
        if ((heading = Game.angleOf(Game.scratch[0], -Game.scratch[1])) >= 32768)
        {
            angle = heading - 32768 << 1;
            facing = -1;
        }
        else
        {
            angle = 32768 - heading << 1;
            facing = 1;
        }
        // For example, an angle of 32768 gives 90 degrees.
        int degrees = angle * 180 >> 16;
        // This is the launch speed as a percentage of the action's speed, in 16.16.
        int launchSpeed = (int) (((long) (magnitude * 100) << 16) / Game.typeSpeed(action));
        int dirX = facing * Game.cosine(degrees);
        int dirY = Game.sine(degrees);
        launch.direction = facing;
        launch.angle = angle;
        launch.speed = launchSpeed;
        // The velocity is rebuilt from the whole-degree angle. The flight simulated below
        // therefore follows the stored angle, not the exact aim.
        launch.velocityX = (int) ((long) dirX * magnitude >> 16);
        launch.velocityY = (int) ((long) dirY * magnitude >> 16);
        int plannedSpeed = plan.speed;
        int launchDegrees;
        int cos = Game.cosine(launchDegrees = plan.angle * 180 >> 16);
        int sin = Game.sine(launchDegrees);
        // The flight starts defaultOffsetFor(action) away from the start point, along the launch
        // angle.
        int offset = defaultOffsetFor(action);
        int offsetX = plan.direction * (int) ((long) offset * cos >> 16);
        int offsetY = (int) ((long) offset * sin >> 16);
        int launchX = startX + offsetX;
        int launchY = startY + offsetY;
        int flightX = plan.velocityX;
        int flightY = plan.velocityY;
        int probeSize = 4;
        // Actions 1, 7 and 19 probe with a 16-pixel box, the others with 4. isBlocked receives
        // half of this size.
        if (action == 1 || action == 7 || action == 19)
        {
            probeSize = 16;
        }
        int hitX = 0;
        int hitY = 0;
        int blocked = 0;
        int[] point;
        (point = new int[2])[0] = launchX;
        point[1] = launchY;
        int step;
        // At most steps + 1 updates are simulated. The loop stops at the first blocked sample, and
        // the acceleration is added after each update.
        for (step = 0; step <= steps && blocked == 0; step++)
        {
            int nextX = point[0] + flightX;
            int nextY = point[1] + flightY;
            int toX = nextX;
            // probe is the same array as point. point is therefore left either at the blocked
            // sample or at the end of the segment.
            int[] probe = point;
            int size = probeSize;
            int fromX = probe[0];
            int fromY = probe[1];
            // sample the segment about every six pixels
            int samples = (Math.abs(toX - probe[0]) + Math.abs(nextY - probe[1]) >> 16) / 6 + 1;
            // For example, 20 pixels of travel gives 20/6 + 1 = 4 parts, so 5 probes run from the
            // segment start to its end inclusive.
            int sample = 0;
            int collided;
            while (true)
            {
                if (sample > samples)
                {
                    collided = 0;
                    break;
                }
                probe[0] = (toX - fromX) * sample / samples + fromX;
                probe[1] = (nextY - fromY) * sample / samples + fromY;
                if (Battlefield.isBlocked(probe[0] >> 16, probe[1] >> 16, size / 2, size / 2))
                {
                    collided = 1;
                    break;
                }
                sample++;
            }
            blocked = collided;
            hitX = point[0] >> 16;
            hitY = point[1] >> 16;
            flightX += accelX;
            flightY += accelY;
        }
        // Without allowNoHit the flight must be blocked. With allowNoHit it may be unblocked, but
        // if it is blocked that must happen late. For example, with steps 10 a block in update
        // index 7 (step 8) is accepted, while index 6 (step 7) returns null.
        if (step > 0 && (blocked != 0 || allowNoHit) && (blocked == 0 || !allowNoHit || step >= steps - 2))
        {
            plan.heightPercent = action;
            plan.allyWeight = 0;
            plan.enemyWeight = 0;
            plan.planType = 0;
            plan.fixedX = startX;
            plan.fixedY = startY;
            plan.endX = destX;
            plan.endY = destY;
            plan.hitX = hitX << 16;
            plan.hitY = hitY << 16;
            plan.speed = plannedSpeed;
            // The radius is stored in 16.16 so it can be compared with vectorLength directly.
            plan.radius = radius << 16;
            plan.baseScale = minValue;
            plan.weight = maxValue;
            Task scored = plan;
            Unit currentUnit = this;
            int impactX = scored.hitX;
            int impactY = scored.hitY;
            int allyScore = 0;
            int enemyScore = 0;
            if (scored.radius != 0)
            {
                int low = scored.baseScale;
                int high = scored.weight;
                for (int slot = Battlefield.firstSlot; slot < Battlefield.firstSlot + Battlefield.slotCount; slot++)
                {
                    Unit other;
                    if (Battlefield.slotActive[slot] == 1 && (other = Battlefield.units[slot]).type == 1)
                    {
                        int otherX = other.posX;
                        int otherY = other.posY;
                        Game.scratch[0] = otherX - impactX;
                        Game.scratch[1] = otherY - impactY;
                        int distance;
                        int value;
                        // value falls linearly from high at the impact point to low at the radius
                        if ((distance = Game.vectorLength(Game.scratch)) <= scored.radius && (value = (low << 16)
                                + (int) ((long) (high - low << 16)
                                        * (int) (((long) scored.radius - distance << 16) / scored.radius) >> 16))
                                >> 16 > 0)
                        {
                            // The value is divided by a factor that depends on the unit's vertical
                            // distance from Battlefield.groundY. At exactly 100 pixels away the
                            // fixedMul argument is 0.
                            int scaled = (int) (((long) value << 16)
                                    / (Game.fixedMul((6553600 - Math.abs((Battlefield.groundY << 16) - otherY)) / 100,
                                            131072) + 65536));
                            int penalty = 0;
                            if (!sameSide(currentUnit.stats[3], other.stats[3]))
                            {
                                // A unit on the other side adds three times its value to
                                // enemyScore.
                                penalty += 2;
                            }
                            if (penalty == 0)
                            {
                                if (other.stats[12] == 1)
                                {
                                    // A same-side unit with stats[12] equal to 1 counts double.
                                    scaled <<= 1;
                                }
                                allyScore += scaled;
                            }
                            else
                            {
                                enemyScore += scaled * (penalty + 1);
                            }
                        }
                    }
                }
                scored.allyWeight = allyScore;
                scored.enemyWeight = enemyScore;
            }
            return plan;
        }
        return null;
    }

    /**
     * Moves the unit by its velocity one whole pixel at a time and stops in
     * front of the first unit in the way.
     *
     * @param dirOut receives the blocked side: 0 left, 1 right, 2 up, 3 down
     * @return the unit that blocked the move, or {@code null}
     */
    private Unit traceTarget(int[] dirOut)
    {
        int startX = this.posX;
        int startY = this.posY;
        int moveX = this.dx;
        int moveY = dy;
        int endX = startX + moveX;
        int endY = startY + moveY;
        int curX = startX;
        int curY = startY;
        // staying within the same whole pixel needs no scan
        if ((curX & ~0xffff) == (endX & ~0xffff) && (curY & ~0xffff) == (endY & ~0xffff))
        {
            setPosition(endX, endY);
            return null;
        }
        int prevX = curX;
        int prevY = curY;
        // The longer axis is stepped one pixel boundary at a time, and the shorter axis is
        // interpolated along the line.
        if (Math.abs(endX - curX) >= Math.abs(endY - curY))
        {
            int stepX = curX < endX ? 65536 : -65536;
            int span = Math.abs(endX - curX);
            int lineY = curY;
            while (curX != endX)
            {
                if (Math.abs(endX - curX) >= 65536)
                {
                    // Each step snaps to a pixel start. Moving right, 10.5 px goes to 11.0. Moving
                    // left, 10.5 px goes to 9.0. The final partial step lands exactly on endX.
                    curX = curX + stepX & ~0xffff;
                }
                else
                {
                    curX = endX;
                }
                Unit hit;
                if ((hit = findActorAt(curX, lineY)) != null)
                {
                    int lastX = prevX;
                    int lastY = prevY;
                    int side;
                    int edge;
                    if (stepX < 0)
                    {
                        side = 0;
                        edge = lastX & ~0xffff;
                    }
                    else
                    {
                        side = 1;
                        // On a hit the unit stops at the edge of the last free pixel. Moving right
                        // from 10.5 px, that is 65535/65536 past 10, just short of 11.0.
                        edge = (lastX & ~0xffff) + 65536 - 1;
                    }
                    setPosition(edge, lastY);
                    dirOut[0] = side;
                    return hit;
                }
                prevX = curX;
                Unit rowHit;
                // The minor coordinate is start + total delta * covered/span. curY is still the
                // start here, because this loop never changes it.
                if (((lineY = (int) ((long) (endY - curY) * (int) (((long) span - Math.abs(endX - curX) << 16) / span) >> 16) + curY)
                        & ~0xffff) != (prevY & ~0xffff) && (rowHit = findActorAt(curX, lineY)) != null)
                {
                    int lastX = prevX;
                    int lastY = prevY;
                    int side;
                    int edge;
                    if (endY < curY)
                    {
                        side = 2;
                        edge = lastY & ~0xffff;
                    }
                    else
                    {
                        side = 3;
                        edge = (lastY & ~0xffff) + 65536 - 1;
                    }
                    setPosition(lastX, edge);
                    dirOut[0] = side;
                    return rowHit;
                }
                prevY = lineY;
            }
        }
        else
        {
            int stepY = curY < endY ? 65536 : -65536;
            int span = Math.abs(endY - curY);
            int lineX = curX;
            while (curY != endY)
            {
                if (Math.abs(endY - curY) >= 65536)
                {
                    curY = curY + stepY & ~0xffff;
                }
                else
                {
                    curY = endY;
                }
                Unit hit;
                if ((hit = findActorAt(lineX, curY)) != null)
                {
                    int lastX = prevX;
                    int lastY = prevY;
                    int side;
                    int edge;
                    if (stepY < 0)
                    {
                        side = 2;
                        edge = lastY & ~0xffff;
                    }
                    else
                    {
                        side = 3;
                        edge = (lastY & ~0xffff) + 65536 - 1;
                    }
                    setPosition(lastX, edge);
                    dirOut[0] = side;
                    return hit;
                }
                prevY = curY;
                Unit columnHit;
                if (((lineX = (int) ((long) (endX - curX) * (int) (((long) span - Math.abs(endY - curY) << 16) / span) >> 16) + curX)
                        & ~0xffff) != (prevX & ~0xffff) && (columnHit = findActorAt(lineX, curY)) != null)
                {
                    int lastX = prevX;
                    int lastY = prevY;
                    int side;
                    int edge;
                    if (endX < curX)
                    {
                        side = 0;
                        edge = lastX & ~0xffff;
                    }
                    else
                    {
                        side = 1;
                        edge = (lastX & ~0xffff) + 65536 - 1;
                    }
                    setPosition(edge, lastY);
                    dirOut[0] = side;
                    return columnHit;
                }
                prevX = lineX;
            }
        }
        // The move is completed only when no unit was found on the way.
        setPosition(endX, endY);
        return null;
    }

    /**
     * Looks for a unit that this unit would touch at {@code (x, y)}.
     *
     * @return the first matching unit or {@code null}
     */
    private Unit findActorAt(int x, int y)
    {
        // This scans every slot up to Battlefield.capacity, not only the firstSlot window used by
        // planning.
        for (int slot = 0; slot < Battlefield.capacity; slot++)
        {
            if (Battlefield.slotActive[slot] == 1)
            {
                Unit potentialChild = Battlefield.units[slot];
                if (type == 2 && mode2 == 4 && aggressive2)
                {
                    // checked 150 pixels lower down
                    if (targetY - (y >> 16) <= 150 || canTarget(potentialChild, x, y + 9830400))
                    {
                        return potentialChild;
                    }
                }
                else if (potentialChild != this && canTarget(potentialChild, x, y))
                {
                    return potentialChild;
                }
            }
        }
        return null;
    }

    /**
     * Tells whether this unit, placed at {@code (startingX, startingY)},
     * collides with {@code attacker}.
     *
     * @return true when the two units collide
     */
    final boolean canTarget(Unit attacker, int startingX, int startingY)
    {
        // Both units must have flag 0x20. The attacker's type then picks one category bit, which
        // must be set in this unit's abilities.
        if ((flags & 0x20) != 0 && attacker != null && (attacker.flags & 0x20) != 0)
        {
            int mask = abilities;
            Unit target = attacker;
            int categoryBit;
            switch (attacker.type)
            {
                case 1:
                    // A type 1 unit in mode 15 uses bit 512 in place of 2.
                    categoryBit = target.mode != 15 ? 2 : 512;
                    break;
                case 2:
                    categoryBit = 4;
                    break;
                case 7:
                    categoryBit = 1;
                    break;
                case 9:
                    categoryBit = 128;
                    break;
                case 11:
                case 20:
                case 23:
                case 24:
                case 26:
                    categoryBit = 8;
                    break;
                case 12:
                    categoryBit = 32;
                    break;
                case 13:
                case 27:
                    categoryBit = 64;
                    break;
                case 14:
                    categoryBit = 256;
                    break;
                case 15:
                    categoryBit = 16;
                    break;
                case 33:
                    categoryBit = 32;
                    break;
                default:
                    categoryBit = 0;
                    break;
            }
            if ((mask & categoryBit) != 0)
            {
                // A type 1 unit with stats[12] equal to 0 ignores type 9 units with counters2[0]
                // of -2. interact only collects those for stats[12] equal to 1.
                if (type == 1 && stats[12] == 0 && attacker.type == 9 && attacker.counters2[0] == -2)
                {
                    return false;
                }
                // The player does not collide with a type 2 unit whose counters[0] is below 1.
                if (Game.player != null && Game.player == attacker && type == 2 && counters[0] < 1)
                {
                    return false;
                }
                // This unit's box is placed at the tested position, while the attacker's box is at
                // its current position.
                int left = (startingX >> 16) + bounds[0];
                int top = (startingY >> 16) + bounds[1];
                int width = bounds[2] - bounds[0];
                int height = bounds[3] - bounds[1];
                if (attacker.type == 7)
                {
                    // A type 7 attacker is tested through Battlefield.isOccupied on this unit's
                    // box, without using the attacker's box.
                    return Battlefield.isOccupied(left, top, width, height);
                }
                return Game.rectsOverlap((attacker.posX >> 16) + attacker.bounds[0],
                        (attacker.posY >> 16) + attacker.bounds[1], attacker.bounds[2] - attacker.bounds[0],
                        attacker.bounds[3] - attacker.bounds[1], left, top, width, height);
            }
        }
        return false;
    }

    /**
     * Collision handler dispatching behaviour on this unit's type.
     *
     * @param attacker     the colliding unit
     * @param collisionDir side on which the collision happened
     */
    private void interact(Unit attacker, int collisionDir)
    {
        switch (type)
        {
            case 1:
            {
                Unit candidate = attacker;
                Unit node = this;
                int handle = 1;
                // the player walks through pickups unless in one of these modes
                if (candidate.type == 9 && node == Game.player && node.mode != 12 && node.mode != 6 && node.mode != 11)
                {
                    handle = 0;
                }
                if (handle != 0)
                {
                    switch (node.mode)
                    {
                        case 7:
                        case 10:
                        case 21:
                            // In modes 7, 10 and 21, a side-2 collision stops all movement.
                            if (collisionDir == 2)
                            {
                                node.clearVelocity();
                                return;
                            }
                            if (collisionDir == 3)
                            {
                                // If setPosition refuses the pixel below, the unit enters state 8
                                // and stops there.
                                if (!node.setPosition(node.posX, node.posY + 65536))
                                {
                                    node.setState((byte) 8);
                                    node.clearVelocity();
                                    return;
                                }
                                node.setPosition(node.posX, node.posY);
                                break;
                            }
                            if (node.dy > -65536)
                            {
                                if (!node.setPosition(node.posX, node.posY + 65536))
                                {
                                    node.setState((byte) 8);
                                    return;
                                }
                                node.setPosition(node.posX, node.posY);
                            }
                            break;
                        default:
                            break;
                    }
                    // The other unit gets the first chance to resolve the collision. This unit
                    // bounces only if that call returns false.
                    if (!candidate.resolveCollision(node, collisionDir))
                    {
                        node.bounceOff(candidate, collisionDir);
                    }
                }
                // Modes 11, 6 and 12 become mode 12 on any collision except one on side 2.
                if ((node.mode == 11 || node.mode == 6 || node.mode == 12) && collisionDir != 2)
                {
                    node.setState((byte) 12);
                }
                if (node == Game.player && node.mode != 12 && node.mode != 6 && !node.isDead())
                {
                    if (candidate.type == 9)
                    {
                        // counters2[0] selects the pickup: -1 restores 25 health, -2 is worth 50
                        // points, and values below 36 index Game.unitCounts and Game.playerKills.
                        if (candidate.counters2[0] == -1)
                        {
                            node.health += 25;
                            if (Game.player.aggressive)
                            {
                                Game.player.aggressive = false;
                                Game.player.active = false;
                            }
                            Battlefield.spawnEffect(0, node.posX >> 16, node.posY >> 16);
                            Battlefield.removeUnit(candidate.index);
                        }
                        else if (candidate.counters2[0] == -2)
                        {
                            // A -2 pickup is collected only in game mode 1 by a unit with
                            // stats[12] equal to 1. Otherwise it stays on the field.
                            if (Game.gameMode == 1 && node.stats[12] == 1)
                            {
                                Unit effect;
                                (effect = Battlefield.spawnEffect(3, node.posX >> 16, node.posY >> 16)).speed = 6;
                                effect.counters2[1] = 50;
                                Game.addScore(50);
                                Battlefield.removeUnit(candidate.index);
                            }
                        }
                        else if (candidate.counters2[0] < 36)
                        {
                            // Entries of -1 in unitCounts are never incremented. Index 18 is
                            // counted only when stats[12] is not 0.
                            if (Game.unitCounts[node.stats[3]][candidate.counters2[0]] != -1
                                    && (node.stats[12] != 0 || candidate.counters2[0] != 18))
                            {
                                Game.unitCounts[node.stats[3]][candidate.counters2[0]]++;
                            }
                            if (node.stats[12] == 1 && Game.gameMode == 1)
                            {
                                Game.playerKills[candidate.counters2[0]]++;
                            }
                            Unit effect;
                            (effect = Battlefield.spawnEffect(2, node.posX >> 16, node.posY >> 16)).counters2[1] = candidate.counters2[0];
                            effect.speed = 6;
                            Battlefield.removeUnit(candidate.index);
                        }
                        // This runs after any type 9 contact, including a -2 pickup that was not
                        // collected.
                        if (node.stats[12] == 1 && !Game.canEarnBonus())
                        {
                            Game.bonusCount++;
                            return;
                        }
                    }
                    else if (candidate.type == 31 && Game.gameMode == 1 && node.stats[12] == 1)
                    {
                        Unit effect;
                        (effect = Battlefield.spawnEffect(3, node.posX >> 16, node.posY >> 16)).speed = 6;
                        effect.counters2[1] = 10;
                        Game.addScore(10);
                        Battlefield.removeUnit(candidate.index);
                    }
                }
                return;
            }
            case 2:
                switch (mode2)
                {
                    case 1:
                    case 6:
                    case 15:
                    case 17:
                        if (!attacker.resolveCollision(this, collisionDir))
                        {
                            bounceOff(attacker, collisionDir);
                            return;
                        }
                        return;
                    case 4:
                        if (aggressive2)
                        {
                            endAction(true);
                        }
                        // Two type 2 units that are both in mode2 4 leave each other alone after
                        // endAction.
                        if (attacker.type == 2 && attacker.mode2 == 4)
                        {
                            return;
                        }
                        break;
                    case 11:
                        endAction(true);
                        advanceSprite(posX, posY);
                        return;
                    default:
                        break;
                }
                advanceSprite(posX, posY);
                return;
            // Types 11, 23 and 26 ignore collisions entirely.
            case 11:
                return;
            case 20:
                advanceSprite(posX, posY);
                return;
            case 23:
                return;
            case 26:
                return;
            default:
                if (!attacker.resolveCollision(this, collisionDir))
                {
                    bounceOff(attacker, collisionDir);
                }
                break;
        }
    }
}
