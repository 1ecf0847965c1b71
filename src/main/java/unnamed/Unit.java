package unnamed;

import java.io.IOException;

public final class Unit implements Actor
{
    int type;
    int index;
    int costLevel;
    int flags;
    private int counterA;
    int posX;
    int posY;
    int speed;
    long lastTime;
    private long animTime;
    byte[] stats;
    short[] counters;
    int[] counters2;
    private int counterB;
    byte[] bounds = new byte[4];
    byte mode;
    private byte mode2;
    int health;
    private int count;
    boolean visible;
    private int phase;
    boolean active;
    static int nextId = 0;
    static int globalCounter = 0;
    boolean aggressive;
    private int targetIndex = -1;
    private static int accumulator;
    static int targetX;
    static int targetY;
    static boolean paused;
    static Unit player;
    static Unit bonusSprite;
    static Unit followTarget;
    private static int loopIndex;
    static int direction = 1;
    static int actionState;
    private static long deadline;
    static int activeCount;
    private static int lastMouseY;
    private static int lastCheck = 0;
    private static boolean checked = false;
    private int actionCounter = 0;
    private static boolean locked = false;
    private static int defaultSpeed = Actor.CELL_SIZE;
    /**
     * rowCount and cachedScale depend on the textual order of static initializers. Each reads the
     * field declared above it, so moving one above defaultSpeed would make it read 0 and throw
     * ArithmeticException on the division. Both use integer division, so cachedScale is 0 whenever
     * rowCount is above 26.
     */
    private static int rowCount = 832 / Unit.defaultSpeed + 1;
    private static int cachedScale = 26 / Unit.rowCount;
    static int mapWidth = 0;
    private int shotTimer = 0;
    int animation;
    int animationId;
    private int animFrame;
    private int frameCount;
    static byte pendingAction = 0;
    static boolean spawnPending = false;
    private static boolean spawnLocked = false;
    private static boolean spawnQueued = false;
    static boolean levelFinished = false;
    static boolean levelWon = false;
    static int newSpawn = 0;
    private static int spawnInterval = 2000;
    private static long spawnDelay = 2000L;
    private static int lastSpawn = -1;
    static int endtime = 0;
    static int newEndtime = 0;
    static boolean timerRunning = false;
    static boolean timerExpired = false;
    static boolean timerEnabled = true;
    static int[] slotValues = new int[4];
    static int cursorX = 0;
    static int cursorY = 0;
    private static byte cursorMode = 0;
    private static int selectedSlot = -1;
    static int selectionX = 0;
    private static int scrollX = 0;
    private static int scrollY = 0;
    static boolean scrolling = false;
    private static int lastKey = -1;
    private static int pressedKey = -1;
    static long startTime = 0L;
    private int chargeLevel = 0;
    private Task pathTarget;
    private int chosenSlot;
    private static int maxSpeed = 66;
    private static int hungerCounter = 106;
    private static int gravity = 220;
    private static int friction = 7;
    private static int farDistance = 40;
    private static int bodyHeight = 13;
    private static int bodyWidth = 18;
    private static int bodyDepth = 13;
    private static int chaseRange = 50;
    private static int maxDist = 90;
    private static int colorSlot = 3;
    private static int radius = 66;
    private static int flagSlot = 3;
    private static int hMax = 3;
    private static int[] history = new int[40];
    static int historyCount = 0;
    int dx;
    int dy;
    private int fixedOne;
    private int friction2;
    private int animMaskA;
    private int animMaskB;
    private static int frameRate = 1;
    private static int attackCooldown = 0;
    private static int bonusTimer = 0;
    boolean visible2;
    private int pauseTimer = 0;
    private int deadTimer = 0;
    private int carriedCount = 0;

    public Unit(final int index) {
        this.reset();
        this.index = index;
    }

    /**
     * This clears the unit for reuse. The arrays are dropped, so initType must reallocate them
     * before any code that reads stats. counterB at -1 forces updateSprite to reload the frame.
     */
    public final void reset() {
        this.stats = null;
        this.counters = null;
        this.counters2 = null;
        this.aggressive = (this.active = (this.visible = false));
        this.visible2 = true;
        this.counterA = 0;
        this.actionCounter = 0;
        this.animFrame = 0;
        this.frameCount = 0;
        this.animationId = -1;
        this.flags = 0;
        this.health = 0;
        this.friction2 = 0;
        this.counterB = -1;
        this.costLevel = 0;
        this.fixedOne = 0;
        this.count = 0;
        this.targetIndex = -1;
        this.chosenSlot = (this.mode = 0);
        this.posX = (this.posY = 0);
        this.phase = 0;
        this.mode2 = 0;
        this.pathTarget = null;
        this.animTime = 0L;
        this.animation = 0;
        this.lastTime = 0L;
        this.pauseTimer = (this.shotTimer = 0);
        this.type = 0;
        this.dy = (this.dx = 0);
        this.animMaskB = (this.animMaskA = 0);
        this.speed = 1;
        this.carriedCount = 0;
        this.deadTimer = 0;
        this.chargeLevel = 0;
    }

    public final void initType() {
        // Positions elsewhere are shifted left by 16, and these defaults use the same 16.16 scale:
        // 65536 is 1.0, 32768 is 0.5, 43690 is about 0.67 and 13107 about 0.2. The first switch
        // overrides them and sets flag bits per type. The second switch allocates the per-type
        // arrays.
        this.fixedOne = 65536;
        this.friction2 = 32768;
        this.animMaskA = 43690;
        this.animMaskB = 13107;
        switch (this.type) {
            case 1: {
                this.fixedOne = 65536;
                this.flags |= 0x20;
                this.friction2 = 52428;
                this.counterA |= 0x81;
                break;
            }
            case 7: {
                this.flags |= 0x38;
                this.counterA |= 0x2FE;
                break;
            }
            case 11: {
                this.fixedOne = 65536;
                this.flags |= 0x20;
                this.animMaskA = 65536;
                this.animMaskB = 49152;
                this.friction2 = 0;
                this.counterA |= 0x23;
                break;
            }
            case 23: {
                this.fixedOne = 65536;
                this.flags |= 0x20;
                this.animMaskA = 65536;
                this.animMaskB = 32768;
                this.friction2 = 0;
                this.counterA |= 0x2;
                break;
            }
            case 24: {
                this.fixedOne = 65536;
                this.flags |= 0x20;
                this.animMaskA = 39321;
                this.animMaskB = 65536;
                this.friction2 = 0;
                this.counterA |= 0x1;
                break;
            }
            case 26: {
                this.fixedOne = 65536;
                this.flags |= 0x20;
                this.animMaskA = 39321;
                this.animMaskB = 65536;
                this.friction2 = 0;
                this.counterA |= 0x1;
                break;
            }
            case 2: {
                this.fixedOne = 65536;
                this.flags |= 0x20;
                // mode2 is 0 after reset, so this takes the default branch unless mode2 was set
                // between reset and initType.
                switch (this.mode2) {
                    case 30: {
                        this.counterA = 226;
                        break;
                    }
                    case 15: {
                        this.animMaskA = (this.animMaskB = 39321);
                        this.fixedOne = 65536;
                        this.counterA |= 0x1A3;
                        break;
                    }
                    case 21: {
                        this.fixedOne = 131072;
                        this.animMaskB = (this.animMaskA = 0);
                        this.visible2 = false;
                        this.counterA |= 0x1A3;
                        break;
                    }
                    default: {
                        this.counterA = 419;
                        break;
                    }
                }
                // This applies after every inner branch. For mode2 30 it turns 226 into 482, while
                // 419 and the 0x1A3 branches already contain 0x100.
                this.counterA |= 0x100;
                break;
            }
            case 9: {
                this.animMaskB = 16384;
                this.flags |= 0x20;
                this.counterA = 1;
                break;
            }
            case 15: {
                this.animMaskB = 16384;
                this.flags |= 0x20;
                this.counterA |= 0x3;
                break;
            }
            case 12:
            case 33: {
                this.counterA = 3;
                break;
            }
            // Type 28 falls through into 27 on purpose. Clearing counterA first makes it end as
            // exactly 0xA9 instead of 0xA9 ORed into earlier bits.
            case 28: {
                this.counterA = 0;
            }
            case 27: {
                this.counterA |= 0xA9;
                break;
            }
            case 13: {
                this.counterA |= 1;
                break;
            }
            case 14: {
                this.flags |= 0x20;
                break;
            }
            case 20: {
                this.fixedOne = 65536;
                this.flags |= 0x20;
                this.counterA |= 0x1A3;
                break;
            }
            case 31:
            case 34: {
                this.counterA |= 1;
                break;
            }
        }
        switch (this.type) {
            case 1: {
                this.stats = new byte[28];
                this.counters = new short[1];
                this.counters2 = new int[10];
                this.animation = 0;
                this.mode = 0;
                // Projectile types copy Game.currentUnit.stats[5] into their stats[0] and use it
                // as the sign of dx.
                this.stats[5] = -1;
                this.counters2[5] = 32768;
                if (Game.difficulty == 3) {
                    this.health = 75;
                }
                else {
                    this.health = 100;
                }
                this.active = false;
                this.aggressive = false;
                if (!Game.startRight) {
                    this.assignSide(-1);
                }
                else {
                    this.assignSide(1);
                }
                this.setFrame(7);
                this.updateSprite();
                this.stats[18] = 0;
                Unit.activeCount = 0;
                this.visible2 = false;
                this.stats[15] = -1;
                // targetIndex follows the team in stats[3]: 0 for team 0, 1 for any other team.
                // Only team-0 units are placed on the battlefield here.
                if (this.stats[3] == 0) {
                    this.targetIndex = 0;
                }
                else {
                    this.targetIndex = 1;
                }
                if (this.stats[3] == 0) {
                    Battlefield.placeUnit(this, this.posX, this.posY);
                }
                break;
            }
            case 2: {
                this.stats = new byte[1];
                this.counters = new short[1];
                this.counters[0] = 0;
                this.lastTime = Clock.now();
                break;
            }
            case 5: {
                this.stats = new byte[2];
                this.flags |= 0x40;
                break;
            }
            case 9: {
                this.dx = 0;
                this.dy = 0;
                this.counters2 = new int[2];
                this.speed = this.getPriority(this.type);
                break;
            }
            case 10: {
                this.counters2 = new int[2];
                this.lastTime = 0L;
                break;
            }
            case 11: {
                this.animation = 2;
                this.animationId = -1;
                this.stats = new byte[3];
                this.counters2 = new int[3];
                // Types 11, 20, 23, 24 and 26 copy stats[5] of Game.currentUnit. That unit must be
                // set and hold a stats array of at least six entries, as types 1 and 19 allocate.
                this.stats[0] = Game.currentUnit.stats[5];
                if (this.stats[0] == 1) {
                    this.animFrame = 82 + Game.tick % 3;
                }
                else {
                    this.animFrame = 79 + Game.tick % 3;
                }
                // 327680 is 5 << 16. With stats[0] = 1 this gives 109226, about 1.67 in 16.16.
                // With -1 it gives -109226, since integer division truncates toward zero.
                this.dx = this.stats[0] * 327680 / 3;
                this.dy = 0;
                this.mode2 = 9;
                Game.projectileActive = true;
                this.updateSprite();
                // This time base subtracts Battlefield.timeOffset, as types 20 and 23 do. Types 24
                // and 26 store Clock.now() directly.
                this.lastTime = Clock.now() - Battlefield.timeOffset;
                break;
            }
            case 12: {
                this.health = 1;
                this.flags |= 0x20;
                this.animation = 10;
                this.setFrame(0);
                this.flags &= 0xFFFFFFBF;
                break;
            }
            case 13: {
                this.initPickup();
                break;
            }
            case 14: {
                this.health = 1;
                this.flags |= 0x20;
                this.animation = 11;
                break;
            }
            case 15: {
                this.animation = 2;
                this.animationId = -1;
                this.counters = new short[1];
                this.animFrame = 109 + Game.tick % 3;
                this.dy = 0;
                this.dx = 0;
                this.mode2 = 24;
                this.updateSprite();
                this.lastTime = Clock.now();
                this.counters[0] = 0;
                break;
            }
            case 16: {
                this.stats = new byte[21];
                break;
            }
            case 17: {
                this.stats = new byte[4];
                this.counters = new short[1];
                break;
            }
            case 19: {
                this.flags |= 0x20;
                this.stats = new byte[28];
                this.counters2 = new int[10];
                this.setAnimation(0);
                // Returning here skips the closing getPriority and updateSprite calls. Speed keeps
                // its previous value, and bounds stay as they were until updateSprite runs.
                return;
            }
            case 20: {
                this.animation = 2;
                this.animationId = -1;
                this.stats = new byte[3];
                this.counters2 = new int[3];
                this.counters2[2] = 65536;
                this.stats[0] = Game.currentUnit.stats[5];
                this.mode2 = 9;
                this.updateSprite();
                this.lastTime = Clock.now() - Battlefield.timeOffset;
                break;
            }
            case 23: {
                this.animation = 2;
                this.animationId = -1;
                this.stats = new byte[2];
                this.counters2 = new int[3];
                this.stats[0] = Game.currentUnit.stats[5];
                this.mode2 = 9;
                Game.projectileActive = false;
                this.updateSprite();
                // spawnUnit may return null. Game.spawnedUnit is overwritten either way, and the
                // spawned unit is configured only when one was made.
                if ((Game.spawnedUnit = Battlefield.spawnUnit((short)this.index, (byte)2, (byte)1, (byte)1)) != null) {
                    Game.spawnedUnit.stats[3] = 1;
                    Game.spawnedUnit.setAnimation(7);
                    Game.spawnedUnit.setFrame(3);
                }
                this.lastTime = Clock.now() - Battlefield.timeOffset;
                break;
            }
            case 24: {
                this.animation = 2;
                this.animationId = -1;
                this.stats = new byte[3];
                this.counters2 = new int[3];
                this.stats[0] = Game.currentUnit.stats[5];
                this.dx = this.stats[0] * 327680 / 3;
                this.dy = 0;
                this.mode2 = 9;
                Game.projectileActive = true;
                this.updateSprite();
                this.lastTime = Clock.now();
                break;
            }
            case 26: {
                this.animation = 3;
                this.stats = new byte[3];
                this.counters2 = new int[3];
                this.stats[0] = Game.currentUnit.stats[5];
                // 1179648 is 18 << 16. Halved, it gives 589824 (9.0 in 16.16) per unit of
                // stats[0].
                this.dx = this.stats[0] * 1179648 / 2;
                this.dy = 0;
                this.mode2 = 31;
                Game.projectileActive = true;
                this.updateSprite();
                this.lastTime = Clock.now();
                break;
            }
            case 27: {
                this.animMaskB = 0;
                this.animMaskA = 0;
                this.health = 100;
                this.setAnimation(7);
                this.setFrame(4);
                Battlefield.setPhase(3);
                this.flags &= 0xFFFFFFBF;
                this.flags |= 0x20;
                this.deadTimer = 49;
                this.counterA = 163;
                break;
            }
            case 28: {
                this.flags &= 0xFFFFFFDF;
                break;
            }
            case 31: {
                new StringBuffer().append("coininit called :").append(Battlefield.coinsCollected).append(" total: ").append(Battlefield.coinsTotal).toString();
                this.flags |= 0x20;
                this.animation = 10;
                this.setFrame(5);
                this.flags &= 0xFFFFFFBF;
                this.stats = new byte[1];
                this.stats[0] = 0;
                break;
            }
            case 32: {
                this.animation = 16;
                this.lastTime = 0L;
                break;
            }
            case 33: {
                this.animation = 2;
                this.animationId = -1;
                this.animFrame = 233;
                this.health = 1;
                this.flags |= 0x20;
                break;
            }
            case 34: {
                this.flags |= 0x20;
                break;
            }
        }
        // This runs after the switch because getPriority reads mode for type 1 and animation and
        // animationId for type 5, which the cases above may have changed.
        this.speed = this.getPriority(this.type);
        this.updateSprite();
    }

    private void chooseFrame() {
        if (this.mode2 == 22) {
            this.animation = 7;
        }
        else {
            this.animation = 2;
        }
        int n;
        // A result of -1 keeps the previous frame.
        if ((n = this.computeAngle(this.dx, this.dy)) != -1) {
            this.animFrame = n;
        }
        if (this.mode2 == 5) {
            this.animTime = Clock.now();
        }
    }

    /**
     * The box is held as signed bytes. Indices 0 and 2 are the horizontal min and max, and indices
     * 1 and 3 the vertical min and max.
     */
    final void updateSprite() {
        switch (this.type) {
            case 1:
            case 19: {
                this.bounds[0] = -6;
                this.bounds[2] = 6;
                this.bounds[1] = -20;
                this.bounds[3] = -4;
                return;
            }
            case 2: {
                if (this.mode2 == 21) {
                    this.bounds[0] = -16;
                    this.bounds[2] = 4;
                    this.bounds[1] = -64;
                    this.bounds[3] = 4;
                    return;
                }
                this.bounds[0] = -4;
                this.bounds[2] = 4;
                this.bounds[1] = -4;
                this.bounds[3] = 4;
                return;
            }
            case 9: {
                this.bounds[0] = -4;
                this.bounds[2] = 4;
                this.bounds[1] = -4;
                this.bounds[3] = -1;
                return;
            }
            case 11:
            case 24: {
                this.bounds[0] = -3;
                this.bounds[2] = 3;
                this.bounds[1] = -20;
                this.bounds[3] = -4;
                return;
            }
            case 12: {
                this.bounds[0] = -8;
                this.bounds[2] = 8;
                this.bounds[1] = -16;
                this.bounds[3] = -6;
                return;
            }
            case 15: {
                this.bounds[0] = -4;
                this.bounds[2] = 4;
                this.bounds[1] = -4;
                this.bounds[3] = 4;
                return;
            }
            case 26: {
                this.bounds[0] = -1;
                this.bounds[2] = 1;
                this.bounds[1] = -1;
                this.bounds[3] = 1;
                return;
            }
            case 27: {
                this.bounds[0] = -1;
                this.bounds[2] = 1;
                this.bounds[1] = -1;
                this.bounds[3] = 1;
                return;
            }
            case 28: {
                this.bounds[0] = (this.bounds[1] = (this.bounds[2] = (this.bounds[3] = 0)));
                return;
            }
            case 31:
            case 34: {
                this.bounds[0] = -4;
                this.bounds[2] = 4;
                this.bounds[1] = -16;
                this.bounds[3] = 0;
                return;
            }
            default: {
                // other types take their bounds from the current animation frame
                final Animation animation = Game.animations[this.animation];
                int n2;
                if (this.animationId >= 0) {
                    n2 = animation.getFrame(this.animationId, this.animFrame);
                }
                else {
                    n2 = this.animFrame;
                }
                // counterB caches the last frame loaded, so bounds are recomputed only when the
                // frame changes. reset sets it to -1 to force a reload. A frame of -1 leaves the
                // bounds as they were.
                if (n2 != this.counterB && n2 != -1) {
                    this.counterB = n2;
                    animation.loadFrame(n2, 0, this.flags);
                    for (int j = 0; j < 4; ++j) {
                        // Game.frameBounds is read right after loadFrame, so that call must come
                        // first. Each value is truncated to a byte.
                        this.bounds[j] = (byte)Game.frameBounds[j];
                    }
                    // Type 9 shrinks the frame box by 2 on the low side and by 4 on the high side.
                    // For example, a left of -8 and right of 8 become -6 and 4.
                    if (this.type == 9) {
                        final Unit unit = this;
                        unit.bounds[0] += 2;
                        final Unit unit2 = this;
                        unit2.bounds[2] -= 4;
                        final Unit unit3 = this;
                        unit3.bounds[1] += 2;
                        final Unit unit4 = this;
                        unit4.bounds[3] -= 4;
                        return;
                    }
                    if (this.type == 13) {
                        final Unit unit5 = this;
                        // Type 13 raises only the bottom edge, by 3.
                        unit5.bounds[3] -= 3;
                    }
                    return;
                }
                return;
            }
        }
    }

    /**
     * Types other than 1, 12 and 19 give an empty string.
     */
    public final String toString() {
        switch (this.type) {
            case 1: {
                return new StringBuffer().append("Worm ").append(this.index).toString();
            }
            case 12: {
                return new StringBuffer().append("Barrel ").append(this.index).toString();
            }
            case 19: {
                return new StringBuffer().append("NPC ").append(this.index).toString();
            }
            default: {
                return "";
            }
        }
    }

    /**
     * stats must already be allocated, as initType does. Types 1 and 19 write up to stats[12], and
     * type 16 writes stats[20], so it needs at least 21 entries. Coordinates arrive as shorts
     * relative to Battlefield.offsetX and offsetY and are stored shifted left by 16.
     */
    public final void readState(final DataReader dataReader, final int type) throws IOException {
        this.costLevel = dataReader.readShort();
        switch (type) {
            case 1: {
                final int read;
                if ((read = (dataReader.read() & 0xFF)) == 0) {
                    this.flags |= 0x18;
                }
                this.stats[11] = (byte)dataReader.read();
                final byte b = (byte)dataReader.read();
                final int n2 = dataReader.read() & 0xFF;
                final int a = dataReader.readShort();
                final int n3 = Battlefield.offsetX + a;
                final int a2 = dataReader.readShort();
                final int n4 = Battlefield.offsetY + a2;
                // When the first byte was 0, the unit is not dropped to ground. It is put 96 rows
                // below Battlefield.groundY, since 6291456 is 96 << 16.
                if (read == 0) {
                    this.posX = n3 << 16;
                    this.posY = (Battlefield.groundY << 16) + 6291456;
                }
                else {
                    this.setPosition(n3 << 16, this.findGround(n3, n4, false) << 16);
                }
                this.stats[3] = b;
                // The team byte is signed and used as an index. It must fall inside
                // Game.teamCounts, or this throws ArrayIndexOutOfBoundsException.
                Game.teamCounts[this.stats[3]]++;
                if (n2 == 1) {
                    this.setDirection(1);
                }
                else {
                    this.setDirection(-1);
                }
                // stats[12] is 1 only for team 0.
                if (this.stats[3] != 0) {
                    this.stats[12] = 0;
                }
                else {
                    this.stats[12] = 1;
                }
                this.health = this.stats[11];
                // type is assigned only after positioning. So setPosition and findGround above
                // branch on the type the unit held before this call.
                this.type = type;
                break;
            }
            case 5: {
                if ((dataReader.read() & 0xFF) == 0) {
                    this.flags |= 0x18;
                }
                final int n11 = dataReader.read() & 0xFF;
                this.setAnimation(3);
                this.setFrame(n11);
                this.flags &= 0xFFFFFFBF;
                final int a9 = dataReader.readShort();
                // Shift binds looser than +, so this is (a9 + offsetX) << 16. Unlike types 1, 13
                // and 19, the position is kept as read and not dropped to ground.
                this.posX = a9 + Battlefield.offsetX << 16;
                final int n12 = dataReader.readShort();
                this.posY = n12 + Battlefield.offsetY << 16;
                break;
            }
            case 12: {
                ++Battlefield.barrelCount;
                if (Battlefield.firstBarrel == -1) {
                    Battlefield.firstBarrel = this.index;
                }
            }
            // Type 12 reaches here by falling through after the barrel count, so both types share
            // one record layout: a byte, then x and y as shorts.
            case 13: {
                // This byte is replaced by the type argument a few lines down. It is read only so
                // the following shorts line up.
                this.type = (dataReader.read() & 0xFF);
                final int a3 = dataReader.readShort();
                final int cellX = Battlefield.offsetX + a3;
                final int a4 = dataReader.readShort();
                final int n5 = Battlefield.offsetY + a4;
                // This must come before updateSprite, which switches on type, and before
                // setPosition and findGround, which also branch on it.
                this.type = type;
                this.updateSprite();
                this.setPosition(cellX << 16, this.findGround(cellX, n5, false) << 16);
                if (type == 13) {
                    if (Battlefield.firstPickup == -1) {
                        Battlefield.firstPickup = this.index;
                    }
                    ++Battlefield.pickupCount;
                    break;
                }
                else if (type == 12) {
                    Battlefield.addBarrel(this, (byte)1);
                    break;
                }
                break;
            }
            case 14: {
                this.health = (byte)dataReader.read();
                final int a5 = dataReader.readShort();
                final int cellX2 = Battlefield.offsetX + a5;
                final int a6 = dataReader.readShort();
                final int n6 = Battlefield.offsetY + a6;
                this.updateSprite();
                // Type 14 keeps the stored row without calling findGround.
                this.setPosition(cellX2 << 16, n6 << 16);
                break;
            }
            case 16: {
                this.stats[20] = 0;
                // Entries 0 to 14 are read unsigned (0..255) and entries 15 to 18 as signed bytes
                // (-128..127). Entry 19 copies entry 3.
                Game.levelSettings[0][0] = (short)(dataReader.read() & 0xFF);
                Game.levelSettings[0][1] = (short)(dataReader.read() & 0xFF);
                Game.levelSettings[0][2] = (short)(dataReader.read() & 0xFF);
                Game.levelSettings[0][3] = (short)(dataReader.read() & 0xFF);
                Game.levelSettings[0][4] = (short)(dataReader.read() & 0xFF);
                Game.levelSettings[0][5] = (short)(dataReader.read() & 0xFF);
                Game.levelSettings[0][6] = (short)(dataReader.read() & 0xFF);
                Game.levelSettings[0][7] = (short)(dataReader.read() & 0xFF);
                Game.levelSettings[0][8] = (short)(dataReader.read() & 0xFF);
                Game.levelSettings[0][9] = (short)(dataReader.read() & 0xFF);
                Game.levelSettings[0][10] = (short)(dataReader.read() & 0xFF);
                Game.levelSettings[0][11] = (short)(dataReader.read() & 0xFF);
                Game.levelSettings[0][12] = (short)(dataReader.read() & 0xFF);
                Game.levelSettings[0][13] = (short)(dataReader.read() & 0xFF);
                Game.levelSettings[0][14] = (short)(dataReader.read() & 0xFF);
                Game.levelSettings[0][15] = (byte)dataReader.read();
                Game.levelSettings[0][16] = (byte)dataReader.read();
                Game.levelSettings[0][17] = (byte)dataReader.read();
                Game.levelSettings[0][18] = (byte)dataReader.read();
                Game.levelSettings[0][19] = Game.levelSettings[0][3];
                break;
            }
            case 19: {
                final int n7 = dataReader.read() & 0xFF;
                this.stats[1] = (byte)dataReader.read();
                this.setAnimation(0);
                if (n7 == 0) {
                    this.flags |= 0x18;
                }
                else {
                    this.setFrame((int)this.stats[1]);
                    this.flags &= 0xFFFFFFBF;
                }
                this.stats[11] = (byte)dataReader.read();
                if ((dataReader.read() & 0xFF) == 0x1) {
                    this.flags |= 0x1;
                }
                final byte b3 = (byte)dataReader.read();
                final int a7 = dataReader.readShort();
                final int n8 = Battlefield.offsetX + a7;
                final int a8 = dataReader.readShort();
                final int n9 = Battlefield.offsetY + a8;
                this.setPosition(n8 << 16, this.findGround(n8, n9, false) << 16);
                this.updateSprite();
                this.health = this.stats[11];
                this.type = type;
                this.stats[3] = b3;
                Game.teamCounts[this.stats[3]]++;
                break;
            }
        }
        this.speed = this.getPriority(this.type);
    }

    /**
     * Type 1 moves through moveTo, whose result can be false. Every other type is placed
     * unconditionally and reports true.
     */
    public final boolean setPosition(final int n, final int n2) {
        if (this.type == 1) {
            return this.moveTo(n, n2);
        }
        this.posX = n;
        this.posY = n2;
        return true;
    }

    public final void setAnimation(final int n) {
        // Values outside 0..30 are ignored, leaving the current animation.
        if (n >= 31 || n < 0) {
            return;
        }
        this.animation = n;
    }

    // Scans up (b == true) or down from row n2 at column n until the free/solid boundary is reached.
    public final int findGround(final int n, final int n2, final boolean b) {
        // Coordinates here are in cells; canMoveTo receives them shifted into 16.16. Upward, the
        // row where the loop stops is returned: n2 if the first test already fails, else no lower
        // than 24 for type 1 and 0 for other types. Downward, the row before the stopping row is
        // returned: n2 - 1 if the first test fails, and at most Battlefield.height - 1.
        int n3 = 0;
        if (b) {
            switch (this.type) {
                case 1: {
                    while (this.canMoveTo(n << 16, n2 + n3 << 16) && n2 + n3 > 24) {
                        --n3;
                    }
                    break;
                }
                default: {
                    while (!Battlefield.isSolid(n, n2 + n3) && n2 + n3 > 0) {
                        --n3;
                    }
                    break;
                }
            }
            return n2 + n3;
        }
        else {
            switch (this.type) {
                case 1: {
                    while (!this.canMoveTo(n << 16, n2 + n3 << 16) && n2 + n3 < Battlefield.height) {
                        ++n3;
                    }
                    break;
                }
                default: {
                    while (Battlefield.isSolid(n, n2 + n3) && n2 + n3 < Battlefield.height) {
                        ++n3;
                    }
                    break;
                }
            }
            return n2 + n3 - 1;
        }
    }

    /**
     * Type 1 gets 6 in modes 14 and 17 and 2 otherwise. Type 5 gets 1 while animation 3 shows id
     * 1..12, 16 or 17, and 5 otherwise. Unlisted types get 1.
     */
    private int getPriority(final int n) {
        switch (n) {
            case 1: {
                if (this.mode != 14 && this.mode != 17) {
                    return 2;
                }
                return 6;
            }
            case 2: {
                return 5;
            }
            case 4:
            case 8: {
                return 6;
            }
            case 5: {
                if (this.animation == 3 && (this.animationId >= 1 && this.animationId <= 12 || this.animationId == 16 || this.animationId == 17)) {
                    return 1;
                }
                return 5;
            }
            case 13:
            case 27: {
                return 4;
            }
            case 15: {
                return 6;
            }
            default: {
                return 1;
            }
        }
    }

    /**
     * Any value not listed, including a negative one, gives false.
     */
    static boolean isSolidType(final int n) {
        switch (n) {
            case 0:
            case 1:
            case 6:
            case 7:
            case 12:
            case 13:
            case 19:
            case 21:
            case 23:
            case 25:
            case 30:
            case 32: {
                return true;
            }
            default: {
                return false;
            }
        }
    }
}
