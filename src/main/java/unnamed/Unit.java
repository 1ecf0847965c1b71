package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A single in-game entity handled by the {@link Battlefield} simulation: a game object (player,
 * enemy, projectile or effect) with its per-frame update.
 *
 * <p>Positions and velocities are kept in 16.16 fixed point, so 65536 is one pixel and posX >> 16
 * gives whole pixels; the code builds them from pixels with << 16. The threshold 39321 is about
 * 0.6 of a pixel.</p>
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
    int costLevel;
    /**
     * Bitmask of unit state flags. Bit 0x20 takes part in collision checks.
     */
    int flags;
    /** Mask of the unit categories this unit collides with. */
    private int collisionMask;
    /** World X coordinate in 16.16 fixed-point units. */
    int posX;
    /** World Y coordinate in 16.16 fixed-point units. */
    int posY;
    int drawLayer;
    long lastTime;
    private long homingStartTime;
    /**
     * stats[3] is the side, stats[5] the facing, and stats[15] the order it holds, with -1 meaning
     * none.
     */
    byte[] stats;
    short[] counters;
    int[] counters2;
    private int loadedFrame;
    /**
     * Collision box: pixel offsets from the position in the order left, top, right, bottom. Width
     * is bounds[2] - bounds[0].
     */
    byte[] bounds = new byte[4];
    /**
     * Current action mode.
     */
    byte mode;
    private byte projectileKind;
    int health;
    private int burstTicksLeft;
    boolean visible;
    private int lastFlightMode;
    boolean active;
    static int markerOffsetX = 0;
    static int markerOffsetY = 0;
    boolean poisoned;
    private int paletteIndex = -1;
    private static int shotPower;
    static int targetX;
    static int targetY;
    static boolean cursorTargeting;
    static Unit pickedWorm;
    static Unit targetMarker;
    static Unit followTarget;
    private static int strikeMissileIndex;
    /**
     * Direction of a strike and of the cursor's arrow: 1 (right) or -1 (left).
     */
    static int strikeDirection = 1;
    /**
     * Bits 1 and 2 mark the side the current worm moves toward. Bit 0x10 is read by modes 25 and
     * 32.
     */
    static int inputBits;
    private static long teleportStartTime;
    /**
     * Used as the damage amount when a landing animation ends in mode 8.
     */
    static int fallDamage;
    private static int fallStartY;
    private static int aboveTopSince = 0;
    private static boolean aboveTop = false;
    private int reviveFrames = 0;
    private static boolean revivedFromDeath = false;
    private static int meteorScreenStep = Actor.SCREEN_WIDTH;
    /**
     * meteorScreenCount and meteorDropsPerScreen depend on the textual order of static
     * initializers. Each reads the field declared above it, so moving one above meteorScreenStep
     * would make it read 0 and throw ArithmeticException on the division. Both use integer
     * division, so meteorDropsPerScreen is 0 whenever meteorScreenCount is above 26.
     */
    private static int meteorScreenCount = 832 / Unit.meteorScreenStep + 1;
    /**
     * Integer division at class load. A meteorScreenCount of zero would throw and fail class
     * initialization.
     */
    private static int meteorDropsPerScreen = 26 / Unit.meteorScreenCount;
    static int meteorDropCount = 0;
    private int shotTimer = 0;
    int sheetIndex;
    int animationId;
    private int animFrame;
    private int frameTicksLeft;
    static byte placedWormCount = 0;
    static boolean meteorShowerActive = false;
    private static boolean napalmStrike = false;
    private static boolean drillDropStarted = false;
    static boolean gameOver = false;
    static boolean frozen = false;
    static int defaultScrollOffset = 0;
    /**
     * Funds threshold for command 49.
     */
    private static int fundsThreshold = 2000;
    private static long gunAimWaitStart = 2000L;
    private static int reviveCandidate = -1;
    static int stuckFrames = 0;
    /**
     * Count of jumps in the current approach, capped by maxJumps.
     */
    static int jumpCount = 0;
    static boolean approachDone = false;
    static boolean gunAimWaited = false;
    static boolean reviveAllowed = true;
    static int[] humanWormSlots = new int[4];
    static int team1Strategy = 0;
    static int otherTeamStrategy = 0;
    private static byte aiOrder = 0;
    private static int aiTargetIndex = -1;
    static int noPlanPasses = 0;
    /**
     * Last seen position of the current worm (X coordinate).
     */
    private static int lastWormX = 0;
    /**
     * Last seen position of the current worm (Y coordinate).
     */
    private static int lastWormY = 0;
    static boolean retreating = false;
    /**
     * Saved player position when the retreat starts (X coordinate).
     */
    private static int retreatStartX = -1;
    /**
     * Saved player position when the retreat starts (Y coordinate).
     */
    private static int retreatStartY = -1;
    static long retreatStartTime = 0L;
    private int kamikazeStep = 0;
    /** Plan chosen by {@link #chooseAction}. */
    private Task aiPlan;
    private int plannedOrder;
    // Distance thresholds used by selectTarget
    private static int walkRangeStrategy1 = 66;
    private static int walkRange = 106;
    private static int farRange = 220;
    /**
     * Maximum jumps per approach (see jumpCount).
     */
    private static int maxJumps = 7;
    /**
     * Stop distance in whole units for stats[15] values 12, 30 and 27.
     */
    private static int gunStopDistance = 40;
    /**
     * Stop distance in whole units for all other stats[15] values.
     */
    private static int stopDistance = 13;
    /**
     * Vertical gap in whole units beyond which a target nearly straight above or below is handed
     * to command 45.
     */
    private static int overheadMinDy = 18;
    /**
     * Horizontal gap in whole units under which a target counts as nearly straight above or below.
     */
    private static int overheadMaxDx = 13;
    /**
     * Retreat distance after order 4, measured from retreatStartX/retreatStartY.
     */
    private static int mineRetreatRange = 50;
    /**
     * Retreat distance after order 31, measured the same way.
     */
    private static int dynamiteRetreatRange = 90;
    private static int colorSlot = 3;
    private static int waypointRadius = 66;
    private static int groundFlagStat = 3;
    private static int hMax = 3;
    /**
     * Only element 0 is read here: -1 and 0 both mean there is no route.
     */
    private static int[] routeBuffer = new int[40];
    static int batPlanFailures = 0;
    /** Horizontal movement per update (16.16 fixed point). */
    int dx;
    /** Vertical movement per update (16.16 fixed point). */
    int dy;
    private int mass;
    private int friction;
    private int restitutionX;
    private int restitutionY;
    private static int maxExtraEffects = 1;
    private static int extraEffectCount = 0;
    private static int drillHitCount = 0;
    boolean alwaysBounce;
    private int flameTicks = 0;
    private int flameCraters = 0;
    private int carriedCount = 0;
    boolean chosen;

    public Unit(final int index) {
        this.reset();
        this.index = index;
    }

    /**
     * This clears the unit for reuse. The arrays are dropped, so initType must reallocate them
     * before any code that reads stats. loadedFrame at -1 forces updateBounds to reload the frame.
     */
    public final void reset() {
        this.stats = null;
        this.counters = null;
        this.counters2 = null;
        this.poisoned = (this.active = (this.visible = false));
        this.alwaysBounce = true;
        this.collisionMask = 0;
        this.reviveFrames = 0;
        this.animFrame = 0;
        this.frameTicksLeft = 0;
        this.animationId = -1;
        this.flags = 0;
        this.health = 0;
        this.friction = 0;
        this.loadedFrame = -1;
        this.costLevel = 0;
        this.mass = 0;
        this.burstTicksLeft = 0;
        this.paletteIndex = -1;
        this.plannedOrder = (this.mode = 0);
        this.posX = (this.posY = 0);
        this.lastFlightMode = 0;
        this.projectileKind = 0;
        this.aiPlan = null;
        this.homingStartTime = 0L;
        this.sheetIndex = 0;
        this.lastTime = 0L;
        this.flameTicks = (this.shotTimer = 0);
        this.type = 0;
        this.dy = (this.dx = 0);
        this.restitutionY = (this.restitutionX = 0);
        this.drawLayer = 1;
        this.carriedCount = 0;
        this.flameCraters = 0;
        this.kamikazeStep = 0;
    }

    public final void initType() {
        // Positions elsewhere are shifted left by 16, and these defaults use the same 16.16 scale:
        // 65536 is 1.0, 32768 is 0.5, 43690 is about 0.67 and 13107 about 0.2. The first switch
        // overrides them and sets flag bits per type. The second switch allocates the per-type
        // arrays.
        this.mass = 65536;
        this.friction = 32768;
        this.restitutionX = 43690;
        this.restitutionY = 13107;
        switch (this.type) {
            case 1: {
                this.mass = 65536;
                this.flags |= 0x20;
                this.friction = 52428;
                this.collisionMask |= 0x81;
                break;
            }
            case 7: {
                this.flags |= 0x38;
                this.collisionMask |= 0x2FE;
                break;
            }
            case 11: {
                this.mass = 65536;
                this.flags |= 0x20;
                this.restitutionX = 65536;
                this.restitutionY = 49152;
                this.friction = 0;
                this.collisionMask |= 0x23;
                break;
            }
            case 23: {
                this.mass = 65536;
                this.flags |= 0x20;
                this.restitutionX = 65536;
                this.restitutionY = 32768;
                this.friction = 0;
                this.collisionMask |= 0x2;
                break;
            }
            case 24: {
                this.mass = 65536;
                this.flags |= 0x20;
                this.restitutionX = 39321;
                this.restitutionY = 65536;
                this.friction = 0;
                this.collisionMask |= 0x1;
                break;
            }
            case 26: {
                this.mass = 65536;
                this.flags |= 0x20;
                this.restitutionX = 39321;
                this.restitutionY = 65536;
                this.friction = 0;
                this.collisionMask |= 0x1;
                break;
            }
            case 2: {
                this.mass = 65536;
                this.flags |= 0x20;
                // projectileKind is 0 after reset, so this takes the default branch unless projectileKind was set
                // between reset and initType.
                switch (this.projectileKind) {
                    case 30: {
                        this.collisionMask = 226;
                        break;
                    }
                    case 15: {
                        this.restitutionX = (this.restitutionY = 39321);
                        this.mass = 65536;
                        this.collisionMask |= 0x1A3;
                        break;
                    }
                    case 21: {
                        this.mass = 131072;
                        this.restitutionY = (this.restitutionX = 0);
                        this.alwaysBounce = false;
                        this.collisionMask |= 0x1A3;
                        break;
                    }
                    default: {
                        this.collisionMask = 419;
                        break;
                    }
                }
                // This applies after every inner branch. For projectileKind 30 it turns 226 into 482, while
                // 419 and the 0x1A3 branches already contain 0x100.
                this.collisionMask |= 0x100;
                break;
            }
            case 9: {
                this.restitutionY = 16384;
                this.flags |= 0x20;
                this.collisionMask = 1;
                break;
            }
            case 15: {
                this.restitutionY = 16384;
                this.flags |= 0x20;
                this.collisionMask |= 0x3;
                break;
            }
            case 12:
            case 33: {
                this.collisionMask = 3;
                break;
            }
            // Type 28 falls through into 27 on purpose. Clearing collisionMask first makes it end as
            // exactly 0xA9 instead of 0xA9 ORed into earlier bits.
            case 28: {
                this.collisionMask = 0;
            }
            case 27: {
                this.collisionMask |= 0xA9;
                break;
            }
            case 13: {
                this.collisionMask |= 1;
                break;
            }
            case 14: {
                this.flags |= 0x20;
                break;
            }
            case 20: {
                this.mass = 65536;
                this.flags |= 0x20;
                this.collisionMask |= 0x1A3;
                break;
            }
            case 31:
            case 34: {
                this.collisionMask |= 1;
                break;
            }
        }
        switch (this.type) {
            case 1: {
                this.stats = new byte[28];
                this.counters = new short[1];
                this.counters2 = new int[10];
                this.sheetIndex = 0;
                this.mode = 0;
                // Projectile types copy Game.currentWorm.stats[5] into their stats[0] and use it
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
                this.poisoned = false;
                if (!Game.startRight) {
                    this.assignSide(-1);
                }
                else {
                    this.assignSide(1);
                }
                this.startAnimation(7);
                this.updateBounds();
                this.stats[18] = 0;
                Unit.fallDamage = 0;
                this.alwaysBounce = false;
                this.stats[15] = -1;
                // paletteIndex follows the team in stats[3]: 0 for team 0, 1 for any other team.
                // Only team-0 units are placed on the battlefield here.
                if (this.stats[3] == 0) {
                    this.paletteIndex = 0;
                }
                else {
                    this.paletteIndex = 1;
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
                this.drawLayer = this.drawLayerFor(this.type);
                break;
            }
            case 10: {
                this.counters2 = new int[2];
                this.lastTime = 0L;
                break;
            }
            case 11: {
                this.sheetIndex = 2;
                this.animationId = -1;
                this.stats = new byte[3];
                this.counters2 = new int[3];
                // Types 11, 20, 23, 24 and 26 copy stats[5] of Game.currentWorm. That unit must be
                // set and hold a stats array of at least six entries, as types 1 and 19 allocate.
                this.stats[0] = Game.currentWorm.stats[5];
                if (this.stats[0] == 1) {
                    this.animFrame = 82 + Game.frame % 3;
                }
                else {
                    this.animFrame = 79 + Game.frame % 3;
                }
                // 327680 is 5 << 16. With stats[0] = 1 this gives 109226, about 1.67 in 16.16.
                // With -1 it gives -109226, since integer division truncates toward zero.
                this.dx = this.stats[0] * 327680 / 3;
                this.dy = 0;
                this.projectileKind = 9;
                Game.projectileActive = true;
                this.updateBounds();
                // This time base subtracts Battlefield.pausedTime, as types 20 and 23 do. Types 24
                // and 26 store Clock.now() directly.
                this.lastTime = Clock.now() - Battlefield.pausedTime;
                break;
            }
            case 12: {
                this.health = 1;
                this.flags |= 0x20;
                this.sheetIndex = 10;
                this.startAnimation(0);
                this.flags &= ~0x40;
                break;
            }
            case 13: {
                this.initMine();
                break;
            }
            case 14: {
                this.health = 1;
                this.flags |= 0x20;
                this.sheetIndex = 11;
                break;
            }
            case 15: {
                this.sheetIndex = 2;
                this.animationId = -1;
                this.counters = new short[1];
                this.animFrame = 109 + Game.frame % 3;
                this.dy = 0;
                this.dx = 0;
                this.projectileKind = 24;
                this.updateBounds();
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
                this.setSheet(0);
                // Returning here skips the closing drawLayerFor and updateBounds calls. drawLayer keeps
                // its previous value, and bounds stay as they were until updateBounds runs.
                return;
            }
            case 20: {
                this.sheetIndex = 2;
                this.animationId = -1;
                this.stats = new byte[3];
                this.counters2 = new int[3];
                this.counters2[2] = 65536;
                this.stats[0] = Game.currentWorm.stats[5];
                this.projectileKind = 9;
                this.updateBounds();
                this.lastTime = Clock.now() - Battlefield.pausedTime;
                break;
            }
            case 23: {
                this.sheetIndex = 2;
                this.animationId = -1;
                this.stats = new byte[2];
                this.counters2 = new int[3];
                this.stats[0] = Game.currentWorm.stats[5];
                this.projectileKind = 9;
                Game.projectileActive = false;
                this.updateBounds();
                // spawnEmitter may return null. Game.gasEmitter is overwritten either way, and the
                // spawned unit is configured only when one was made.
                if ((Game.gasEmitter = Battlefield.spawnEmitter((short)this.index, (byte)2, (byte)1, (byte)1)) != null) {
                    Game.gasEmitter.stats[3] = 1;
                    Game.gasEmitter.setSheet(7);
                    Game.gasEmitter.startAnimation(3);
                }
                this.lastTime = Clock.now() - Battlefield.pausedTime;
                break;
            }
            case 24: {
                this.sheetIndex = 2;
                this.animationId = -1;
                this.stats = new byte[3];
                this.counters2 = new int[3];
                this.stats[0] = Game.currentWorm.stats[5];
                this.dx = this.stats[0] * 327680 / 3;
                this.dy = 0;
                this.projectileKind = 9;
                Game.projectileActive = true;
                this.updateBounds();
                this.lastTime = Clock.now();
                break;
            }
            case 26: {
                this.sheetIndex = 3;
                this.stats = new byte[3];
                this.counters2 = new int[3];
                this.stats[0] = Game.currentWorm.stats[5];
                // 1179648 is 18 << 16. Halved, it gives 589824 (9.0 in 16.16) per unit of
                // stats[0].
                this.dx = this.stats[0] * 1179648 / 2;
                this.dy = 0;
                this.projectileKind = 31;
                Game.projectileActive = true;
                this.updateBounds();
                this.lastTime = Clock.now();
                break;
            }
            case 27: {
                this.restitutionY = 0;
                this.restitutionX = 0;
                this.health = 100;
                this.setSheet(7);
                this.startAnimation(4);
                Battlefield.setPhase(3);
                this.flags &= ~0x40;
                this.flags |= 0x20;
                this.flameCraters = 49;
                this.collisionMask = 163;
                break;
            }
            case 28: {
                this.flags &= ~0x20;
                break;
            }
            case 31: {
                this.flags |= 0x20;
                this.sheetIndex = 10;
                this.startAnimation(5);
                this.flags &= ~0x40;
                this.stats = new byte[1];
                this.stats[0] = 0;
                break;
            }
            case 32: {
                this.sheetIndex = 16;
                this.lastTime = 0L;
                break;
            }
            case 33: {
                this.sheetIndex = 2;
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
        // This runs after the switch because drawLayerFor reads mode for type 1 and animation and
        // animationId for type 5, which the cases above may have changed.
        this.drawLayer = this.drawLayerFor(this.type);
        this.updateBounds();
    }

    private void initProjectileFrame() {
        if (this.projectileKind == 22) {
            this.sheetIndex = 7;
        }
        else {
            this.sheetIndex = 2;
        }
        int frame;
        // A result of -1 keeps the previous frame.
        if ((frame = this.headingFrame(this.dx, this.dy)) != -1) {
            this.animFrame = frame;
        }
        if (this.projectileKind == 5) {
            this.homingStartTime = Clock.now();
        }
    }

    /**
     * The box is held as signed bytes. Indices 0 and 2 are the horizontal min and max, and indices
     * 1 and 3 the vertical min and max.
     */
    final void updateBounds() {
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
                if (this.projectileKind == 21) {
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
                this.bounds[1] = -8;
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
                final Animation animation = Game.sheets[this.sheetIndex];
                int frame;
                if (this.animationId >= 0) {
                    frame = animation.getFrame(this.animationId, this.animFrame);
                }
                else {
                    frame = this.animFrame;
                }
                // loadedFrame caches the last frame loaded, so bounds are recomputed only when the
                // frame changes. reset sets it to -1 to force a reload. A frame of -1 leaves the
                // bounds as they were.
                if (frame != this.loadedFrame && frame != -1) {
                    this.loadedFrame = frame;
                    animation.loadFrame(frame, 0, this.flags);
                    for (int j = 0; j < 4; ++j) {
                        // Game.frameBounds is read right after loadFrame, so that call must come
                        // first. Each value is truncated to a byte.
                        this.bounds[j] = (byte)Game.frameBounds[j];
                    }
                    // Type 9 shrinks the frame box by 2 on the low side and by 4 on the high side.
                    // For example, a left of -8 and right of 8 become -6 and 4.
                    if (this.type == 9) {
                        this.bounds[0] += 2;
                        this.bounds[2] -= 4;
                        this.bounds[1] += 2;
                        this.bounds[3] -= 4;
                        return;
                    }
                    if (this.type == 13) {
                        // Type 13 raises only the bottom edge, by 3.
                        this.bounds[3] -= 3;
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
                return "Worm " + this.index;
            }
            case 12: {
                return "Barrel " + this.index;
            }
            case 19: {
                return "NPC " + this.index;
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
    public final void readState(final DataInputStream dataReader, final int type) throws IOException {
        this.costLevel = dataReader.readShort();
        switch (type) {
            case 1: {
                final int placed;
                if ((placed = (dataReader.readUnsignedByte() & 0xFF)) == 0) {
                    this.flags |= 0x18;
                }
                this.stats[11] = (byte)dataReader.readUnsignedByte();
                final byte team = (byte)dataReader.readUnsignedByte();
                final int facing = dataReader.readUnsignedByte() & 0xFF;
                final int cellX = Battlefield.offsetX + dataReader.readShort();
                final int cellY = Battlefield.offsetY + dataReader.readShort();
                // When the first byte was 0, the unit is not dropped to ground. It is put 96 rows
                // below Battlefield.waterLevel, since 6291456 is 96 << 16.
                if (placed == 0) {
                    this.posX = cellX << 16;
                    this.posY = (Battlefield.waterLevel << 16) + 6291456;
                }
                else {
                    this.setPosition(cellX << 16, this.findGround(cellX, cellY, false) << 16);
                }
                this.stats[3] = team;
                // The team byte is signed and used as an index. It must fall inside
                // Game.aliveCounts, or this throws ArrayIndexOutOfBoundsException.
                Game.aliveCounts[this.stats[3]]++;
                if (facing == 1) {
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
                if ((dataReader.readUnsignedByte() & 0xFF) == 0) {
                    this.flags |= 0x18;
                }
                final int frameId = dataReader.readUnsignedByte() & 0xFF;
                this.setSheet(3);
                this.startAnimation(frameId);
                this.flags &= ~0x40;
                // Shift binds looser than +, so this is (x + offsetX) << 16. Unlike types 1, 13
                // and 19, the position is kept as read and not dropped to ground.
                this.posX = dataReader.readShort() + Battlefield.offsetX << 16;
                this.posY = dataReader.readShort() + Battlefield.offsetY << 16;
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
                this.type = (dataReader.readUnsignedByte() & 0xFF);
                final int cellX = Battlefield.offsetX + dataReader.readShort();
                final int cellY = Battlefield.offsetY + dataReader.readShort();
                // This must come before updateBounds, which switches on type, and before
                // setPosition and findGround, which also branch on it.
                this.type = type;
                this.updateBounds();
                this.setPosition(cellX << 16, this.findGround(cellX, cellY, false) << 16);
                if (type == 13) {
                    if (Battlefield.firstMine == -1) {
                        Battlefield.firstMine = this.index;
                    }
                    ++Battlefield.mineCount;
                    break;
                }
                else if (type == 12) {
                    Battlefield.addBarrel(this, (byte)1);
                    break;
                }
                break;
            }
            case 14: {
                this.health = (byte)dataReader.readUnsignedByte();
                final int cellX = Battlefield.offsetX + dataReader.readShort();
                final int cellY = Battlefield.offsetY + dataReader.readShort();
                this.updateBounds();
                // Type 14 keeps the stored row without calling findGround.
                this.setPosition(cellX << 16, cellY << 16);
                break;
            }
            case 16: {
                this.stats[20] = 0;
                // Entries 0 to 14 are read unsigned (0..255) and entries 15 to 18 as signed bytes
                // (-128..127). Entry 19 copies entry 3.
                Game.levelSettings[0][0] = (short)(dataReader.readUnsignedByte() & 0xFF);
                Game.levelSettings[0][1] = (short)(dataReader.readUnsignedByte() & 0xFF);
                Game.levelSettings[0][2] = (short)(dataReader.readUnsignedByte() & 0xFF);
                Game.levelSettings[0][3] = (short)(dataReader.readUnsignedByte() & 0xFF);
                Game.levelSettings[0][4] = (short)(dataReader.readUnsignedByte() & 0xFF);
                Game.levelSettings[0][5] = (short)(dataReader.readUnsignedByte() & 0xFF);
                Game.levelSettings[0][6] = (short)(dataReader.readUnsignedByte() & 0xFF);
                Game.levelSettings[0][7] = (short)(dataReader.readUnsignedByte() & 0xFF);
                Game.levelSettings[0][8] = (short)(dataReader.readUnsignedByte() & 0xFF);
                Game.levelSettings[0][9] = (short)(dataReader.readUnsignedByte() & 0xFF);
                Game.levelSettings[0][10] = (short)(dataReader.readUnsignedByte() & 0xFF);
                Game.levelSettings[0][11] = (short)(dataReader.readUnsignedByte() & 0xFF);
                Game.levelSettings[0][12] = (short)(dataReader.readUnsignedByte() & 0xFF);
                Game.levelSettings[0][13] = (short)(dataReader.readUnsignedByte() & 0xFF);
                Game.levelSettings[0][14] = (short)(dataReader.readUnsignedByte() & 0xFF);
                Game.levelSettings[0][15] = (byte)dataReader.readUnsignedByte();
                Game.levelSettings[0][16] = (byte)dataReader.readUnsignedByte();
                Game.levelSettings[0][17] = (byte)dataReader.readUnsignedByte();
                Game.levelSettings[0][18] = (byte)dataReader.readUnsignedByte();
                Game.levelSettings[0][19] = Game.levelSettings[0][3];
                break;
            }
            case 19: {
                final int placed = dataReader.readUnsignedByte() & 0xFF;
                this.stats[1] = (byte)dataReader.readUnsignedByte();
                this.setSheet(0);
                if (placed == 0) {
                    this.flags |= 0x18;
                }
                else {
                    this.startAnimation((int)this.stats[1]);
                    this.flags &= ~0x40;
                }
                this.stats[11] = (byte)dataReader.readUnsignedByte();
                if ((dataReader.readUnsignedByte() & 0xFF) == 0x1) {
                    this.flags |= 0x1;
                }
                final byte team = (byte)dataReader.readUnsignedByte();
                final int cellX = Battlefield.offsetX + dataReader.readShort();
                final int cellY = Battlefield.offsetY + dataReader.readShort();
                this.setPosition(cellX << 16, this.findGround(cellX, cellY, false) << 16);
                this.updateBounds();
                this.health = this.stats[11];
                this.type = type;
                this.stats[3] = team;
                Game.aliveCounts[this.stats[3]]++;
                break;
            }
        }
        this.drawLayer = this.drawLayerFor(this.type);
    }

    /**
     * Type 1 moves through moveTo, whose result can be false. Every other type is placed
     * unconditionally and reports true.
     */
    public final boolean setPosition(final int x, final int y) {
        if (this.type == 1) {
            return this.moveTo(x, y);
        }
        this.posX = x;
        this.posY = y;
        return true;
    }

    public final void setSheet(final int sheetIndex) {
        // Values outside 0..30 are ignored, leaving the current animation.
        if (sheetIndex >= 31 || sheetIndex < 0) {
            return;
        }
        this.sheetIndex = sheetIndex;
    }

    // Scans up (upward) or down from row cellY at column cellX until the free/solid boundary is reached.
    public final int findGround(final int cellX, final int cellY, final boolean upward) {
        // Coordinates here are in cells; isTerrainSolid receives them shifted into 16.16. Upward, the
        // row where the loop stops is returned: cellY if the first test already fails, else no lower
        // than 24 for type 1 and 0 for other types. Downward, the row before the stopping row is
        // returned: cellY - 1 if the first test fails, and at most Battlefield.mapHeight - 1.
        int offset = 0;
        if (upward) {
            switch (this.type) {
                case 1: {
                    while (this.isTerrainSolid(cellX << 16, cellY + offset << 16) && cellY + offset > 24) {
                        --offset;
                    }
                    break;
                }
                default: {
                    while (!Battlefield.isEmpty(cellX, cellY + offset) && cellY + offset > 0) {
                        --offset;
                    }
                    break;
                }
            }
            return cellY + offset;
        }
        else {
            switch (this.type) {
                case 1: {
                    while (!this.isTerrainSolid(cellX << 16, cellY + offset << 16) && cellY + offset < Battlefield.mapHeight) {
                        ++offset;
                    }
                    break;
                }
                default: {
                    while (Battlefield.isEmpty(cellX, cellY + offset) && cellY + offset < Battlefield.mapHeight) {
                        ++offset;
                    }
                    break;
                }
            }
            return cellY + offset - 1;
        }
    }

    /**
     * Type 1 gets 6 in modes 14 and 17 and 2 otherwise. Type 5 gets 1 while animation 3 shows id
     * 1..12, 16 or 17, and 5 otherwise. Unlisted types get 1.
     */
    private int drawLayerFor(final int unitType) {
        switch (unitType) {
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
                if (this.sheetIndex == 3 && (this.animationId >= 1 && this.animationId <= 12 || this.animationId == 16 || this.animationId == 17)) {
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
    static boolean isSolidType(final int type) {
        switch (type) {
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

  final void update() {
    // Type 0 or flag 0x08 skips the whole update; type 16 skips only the movement pass.
    if (type != 0 && (this.flags & 8) == 0) {
      if (type != 16) {
        Unit self = this;
        switch (type) {
          case 1:
            {
              if (self.mode == 14) {
                self.moveTo(self.posX, self.posY + self.dy);
                break;
              }
              // Repeats every frame while mode 18 is at frame 7 or later, 15 pixels above the
              // unit.
              if (self.mode == 18 && self.animFrame >= 7) {
                self.detonate(self.posX >> 16, (self.posY >> 16) - 15, 2);
              }
              // Only these modes fall and collide; others stay put this frame.
              if (self.mode != 7 && self.mode != 11 && self.mode != 23 && self.mode != 12 && self.mode != 21
                  && self.mode != 10 && self.mode != 18 && self.mode != 15) {
                break;
              }
              self.applyGravity();
              int[] collisionSide = new int[1];
              Unit other = self.moveUntilBlocked(collisionSide);
              // Mode 18 traces but never interacts.
              if (self.mode != 18 && other != null) {
                self.interact(other, collisionSide[0]);
              }
              break;
            }
          case 2:
            {
              // Below mapHeight the projectile only falls by dy, skipping gravity and collisions.
              if (self.posY >> 16 > Battlefield.mapHeight) {
                self.setPosition(self.posX, self.posY + self.dy);
                self.drawLayer = 6;
                break;
              }
              self.applyGravity();
              if (self.type == 2 && self.projectileKind != 5) {
                // Wind drift scaled by the projectile's sixth stat as a 16.16 product; homing kind
                // 5 ignores wind.
                self.dx += (int) ((long) Game.projectileTable[self.projectileKind][5] * Game.wind >> 16);
              }
              // homing projectile: pulled towards the target, speed capped
              if (self.projectileKind == 5 && Clock.now() - self.lastTime >= 1000L) {
                // 327680 is 5.0 in 16.16, the pull applied each frame once a second has passed
                // since lastTime. Five seconds after homingStartTime the pull drops to zero and the
                // projectile coasts on its current velocity.
                long pullX = 327680L;
                long pullY = 327680L;
                if (Clock.now() - self.homingStartTime >= 5000L) {
                  pullX = 0L;
                  pullY = 0L;
                }
                int dist = Game.distance(self.posX - (targetX << 16), self.posY - (targetY << 16));
                // Offset over distance makes the pull a vector of length 5.0 pointing at targetX,
                // targetY.
                long stepX = pullX * ((targetX << 16) - self.posX) / dist;
                long stepY = pullY * ((targetY << 16) - self.posY) / dist;
                self.dx = (int) (self.dx + stepX);
                self.dy = (int) (self.dy + stepY);
                int maxSpeed = Game.toFixed(6);
                int oldDx = self.dx;
                int oldDy = self.dy;
                // Only one axis is tested: if dx is over the cap it is clamped and dy follows it,
                // otherwise dy is tested; the rescaled component is not checked again.
                if (Math.abs(oldDx) > maxSpeed) {
                  self.dx = Math.abs(self.dx) / self.dx * maxSpeed;
                  // Scales the other component by the same ratio so the heading is kept, with the
                  // product taken in long before the shift. Example: dx 8.0, dy 4.0 and a cap of
                  // 6.0 give dx 6.0, dy 3.0.
                  self.dy = (int) (((long) (int) ((long) self.dx * self.dy >> 16) << 16) / oldDx);
                } else if (Math.abs(oldDy) > maxSpeed) {
                  self.dy = Math.abs(self.dy) / self.dy * maxSpeed;
                  self.dx = (int) (((long) (int) ((long) self.dy * self.dx >> 16) << 16) / oldDy);
                }
              }
              int[] collisionSide = new int[1];
              Unit other;
              if ((other = self.moveUntilBlocked(collisionSide)) != null) {
                // Kind 13 arms drillHitCount on anything but type 7 and zeroes a type-33 target's
                // health, then still interacts below.
                if (self.projectileKind == 13 && other.type != 7) {
                  drillHitCount = 50;
                  if (other.type == 33) {
                    other.health = 0;
                  }
                }
                // Kind 21 goes on when resolveCollision returns true, unless the target is type
                // 33; otherwise it explodes, kicks upward by 2.0, rebounds and skips the normal
                // interact.
                if (self.projectileKind == 21) {
                  if (other.resolveCollision(self, 3) && other.type != 33) {
                    break;
                  }
                  cursorTargeting = false;
                  self.detonate(self.posX >> 16, self.posY >> 16, 21);
                  self.applyImpulse(0, -131072);
                  self.bounceOff(other, 3);
                  break;
                }
                self.interact(other, collisionSide[0]);
              }
              break;
            }
          case 9:
          case 11:
          case 13:
          case 15:
          case 20:
          case 24:
          case 26:
          case 27:
          case 31:
          case 33:
          case 34:
            {
              self.applyGravity();
              int[] collisionSide = new int[1];
              Unit other;
              if ((other = self.moveUntilBlocked(collisionSide)) != null) {
                self.interact(other, collisionSide[0]);
              }
              break;
            }
          case 12:
            {
              self.applyGravity();
              break;
            }
          default:
            break;
        }
      }
      if (this != Game.currentWorm && type == 1) {
        // Tint for type-1 units other than the current worm is set before the sprite update and
        // reset to -1 after it, so it reaches only this unit's frame.
        Animation.setPalette(paletteIndex);
      }
      Unit self = this;
      // advance the animation frame
      if (animationId >= 0) {
        // 0x40 holds the last frame and 0x80 marks that it was reached; with both set, or with no
        // frame delay left, the sprite is only redrawn. 0x80 is cleared on every counted frame and
        // set again only when the hold is reached.
        if (self.frameTicksLeft != 0 && (self.flags & 0xc0) != 192) {
          self.flags &= ~0x80;
          self.frameTicksLeft--;
          if (self.frameTicksLeft <= 0) {
            Animation anim = Game.sheets[self.sheetIndex];
            self.animFrame++;
            if (self.animFrame >= anim.frameCount(self.animationId)) {
              // A held animation stays on its last frame instead of wrapping to 0.
              if ((self.flags & 0x40) != 0) {
                self.animFrame--;
                self.flags |= 0x80;
              } else {
                self.animFrame = 0;
              }
            }
            self.updateBounds();
            self.frameTicksLeft = anim.frameDelay(self.animationId, self.animFrame);
          }
        } else {
          self.updateBounds();
        }
      }
      if (type == 1) {
        Animation.setPalette(-1);
      }
      switch (type) {
        case 1:
          updateWorm();
          return;
        case 2:
          {
            Unit unit = this;
            if (posX >= 0 && unit.posX >> 16 <= Battlefield.mapWidth && unit.posY >> 16 <= Battlefield.limitY) {
              if (unit.projectileKind == 22) {
                // Type-22 drops below the map are switched to a straight 2.0 fall once; the dy
                // check lets later frames go on. Other projectiles are reset to that fall every
                // frame while below mapHeight.
                if (unit.posY >> 16 > Battlefield.mapHeight && unit.dy != 131072) {
                  unit.dx = 0;
                  unit.dy = 131072;
                  return;
                }
              } else if (unit.posY >> 16 > Battlefield.mapHeight) {
                unit.dx = 0;
                unit.dy = 131072;
                return;
              }
              unit.counters[0]++;
              int angleFrame;
              // The facing frame changes only while a velocity component is at least one whole
              // pixel, so a nearly stopped projectile keeps its last angle.
              if ((angleFrame = unit.headingFrame(unit.dx, unit.dy)) != -1 && (unit.dx >> 16 != 0 || unit.dy >> 16 != 0)) {
                unit.animFrame = angleFrame;
              }
              unit.updateBounds();
              // These kinds detonate in place when their fuse of Game.fuseSeconds runs out; kind
              // 15 only when fully stopped and after Game.bombRestTicks, shared by all such
              // projectiles, passes 50.
              if ((unit.projectileKind == 31 || unit.projectileKind == 1 || unit.projectileKind == 6 || unit.projectileKind == 17 || unit.projectileKind == 15)
                  && unit.counters[0] >= Game.framesPerSecond * Game.fuseSeconds) {
                if (unit.projectileKind == 15 && unit.dx == 0 && unit.dy == 0) {
                  if (++Game.bombRestTicks > 50) {
                    Game.bombRestTicks = 0;
                    unit.endAction(true);
                    unit.detonate(unit.posX >> 16, unit.posY >> 16, unit.projectileKind);
                    return;
                  }
                } else if (unit.projectileKind != 15) {
                  unit.endAction(true);
                  unit.detonate(unit.posX >> 16, unit.posY >> 16, unit.projectileKind);
                }
              }
              return;
            }
            unit.endAction(false);
            if (Game.trainingMode) {
              Battlefield.transitionMode = 3;
              Battlefield.transitionTarget = Game.nextStage;
            }
            return;
          }
        case 5:
          // Removed once flag 0x40 is set and isAnimationDone returns true.
          if ((this.flags & 0x40) != 0 && isAnimationDone()) {
            break;
          }
          return;
        case 6:
          {
            int nextX = posX + dx;
            int nextY = posY + dy;
            // left the field: respawn at a random edge
            if (nextX >> 16 < 0 || nextX >> 16 > Battlefield.mapWidth || nextY >> 16 > Battlefield.mapHeight) {
              // The random bound grows with wind strength (wind 1.0 gives 1 + 10), so results
              // above 2, and re-entry from a side, become possible. The side is the left edge for
              // zero or positive wind, the right otherwise.
              if (Game.random(1 + (Math.abs(Game.wind) * 10 >> 16)) <= 2) {
                nextX = Game.random(Battlefield.mapWidth << 16);
                nextY = 0;
              } else {
                if (Game.wind >= 0) {
                  nextX = 0;
                } else {
                  nextX = Battlefield.mapWidth << 16;
                }
                nextY = Game.random(Battlefield.mapHeight << 16);
              }
            }
            setPosition(nextX, nextY);
            return;
          }
        case 9:
          if (posX >= 0 && posX >> 16 < Battlefield.mapWidth && posY >> 16 <= Battlefield.mapHeight) {
            if (animationId != 3 && animationId != 2 && animationId != 4) {
              return;
            }
            this.dx = 0;
            if (isAnimationDone()) {
              startAnimation(animationId);
              this.flags &= ~0x40;
              return;
            }
            return;
          }
          Battlefield.removeUnit(index);
          return;
        case 10:
          // Rises 3 pixels per frame; lastTime is a frame counter here, ending after 50 frames or
          // at the top.
          posY -= 196608;
          lastTime += 1L;
          if (lastTime <= 50L && posY >= 0) {
            return;
          }
          if (counters2[0] == 3) {
            Game.setFlag(4096);
          }
          Battlefield.removeUnit(index);
          return;
        case 11:
          {
            Unit unit = this;
            if (posX >= 0 && unit.posX >> 16 <= Battlefield.mapWidth && unit.posY >> 16 <= Battlefield.mapHeight && unit.posY >> 16 >= 0) {
              int lifetime = 5000;
              if (unit.stats[2] == 1) {
                lifetime = Game.itemDuration;
              }
              // Age excludes Battlefield.pausedTime so pauses do not use up the lifetime; stats[2]
              // of 1 uses Game.itemDuration instead of 5 seconds.
              if (Clock.now() - (unit.lastTime + Battlefield.pausedTime) >= lifetime) {
                unit.detonate(unit.posX >> 16, unit.posY >> 16, 9);
                return;
              }
              int moveResult;
              // Result 1 walks on, -1 hops, anything else turns around. Game.justHopped is shared,
              // and the walk branch clears it, so two random hops never follow each other.
              if ((moveResult = unit.tryMoveWalker(unit.dx, unit.posX, unit.posY)) == 1) {
                int roll = Game.random(5);
                if (!Game.justHopped && roll == 0) {
                  Game.justHopped = true;
                  unit.dy = -327680;
                  // stats[0] is the facing sign; 327680 / 3 is about 1.67 pixels per frame
                  // forward.
                  unit.dx = unit.stats[0] * 327680 / 3;
                } else {
                  Game.justHopped = false;
                  if (unit.dx > 0 && unit.dx != 327680) {
                    unit.dx = 327680;
                  } else if (unit.dx < 0 && Math.abs(unit.dx) != 327680) {
                    unit.dx = -327680;
                  }
                }
                unit.setPosition(unit.counters2[0], unit.counters2[1]);
              } else if (moveResult == -1) {
                if (!Game.justHopped) {
                  Game.justHopped = true;
                  unit.dy = -327680 - (Game.random(-5) << 16);
                  unit.dx = unit.stats[0] * 327680 / 2;
                }
                unit.setPosition(unit.counters2[0], unit.counters2[1]);
              } else {
                unit.dy = -327680;
                unit.stats[0] = (byte) -unit.stats[0];
                unit.dx = -unit.dx;
              }
              if (unit.stats[0] == 1) {
                unit.animFrame = 82 + Game.frame % 3;
              } else {
                unit.animFrame = 79 + Game.frame % 3;
              }
              unit.updateRemoteControl();
              return;
            }
            unit.detonate(unit.posX >> 16, unit.posY >> 16, 9);
            return;
          }
        case 12:
          if (health <= 0) {
            detonate(posX >> 16, posY >> 16, 28);
            break;
          }
          return;
        case 13:
          {
            Unit unit = this;
            switch (this.mode) {
              case 0:
                if (unit.checkWormCollision()) {
                  unit.setMode((byte) 1);
                }
                break;
              case 1:
                {
                  int delay = 0;
                  if (unit.stats[0] == 1) {
                    // lastTime is set in the future, so with stats[0] of 1 mode 2 fires four
                    // seconds after contact instead of two.
                    delay = 2000;
                  }
                  unit.lastTime = Clock.now() + delay;
                  unit.startAnimation(1);
                  unit.setMode((byte) 2);
                  break;
                }
              case 2:
                if (Clock.now() - unit.lastTime >= 2000L) {
                  unit.detonate(unit.posX >> 16, unit.posY >> 16, 3);
                  Battlefield.removeUnit(unit.index);
                }
                break;
              case 3:
                if (Clock.now() - unit.lastTime >= 2000L) {
                  // Mode 3 rearms the unit two seconds after lastTime.
                  unit.setMode((byte) 0);
                }
                break;
              default:
                break;
            }
            if (unit.posX < 0 || unit.posX >> 16 > Battlefield.mapWidth || unit.posY >> 16 > Battlefield.mapHeight) {
              Battlefield.removeUnit(unit.index);
            }
            return;
          }
        case 15:
          counters[0]++;
          if (posX >= 0 && posX >> 16 <= Battlefield.mapWidth && posY >> 16 <= Battlefield.mapHeight) {
            if (counters[0] >= Game.framesPerSecond * 20) {
              detonate(posX >> 16, posY >> 16, 24);
              return;
            }
            animFrame = 109 + Game.frame % 3;
            return;
          }
          endAction(false);
          return;
        case 17:
          {
            Unit unit = this;
            lastTime += 1L;
            // Emits once every stats[2] frames, counting with lastTime, so stats[2] must be
            // nonzero. stats[1] is the remaining count; stats[3] of 1 keeps emitting and the
            // emitter is never removed.
            if (unit.lastTime % unit.stats[2] == 0L) {
              Unit source = Battlefield.units[unit.counters[0]];
              // Nothing is emitted while the source unit has flag 0x08 or 0x10, but the timer
              // keeps running.
              if ((unit.stats[1] > 0 || unit.stats[3] == 1) && (source.flags & 0x18) == 0) {
                unit.stats[1]--;
                byte pattern = unit.stats[0];
                Unit particle;
                if ((particle = Battlefield.allocateUnit(18)) != null) {
                  particle.setSheet(3);
                  Unit origin = Battlefield.units[unit.counters[0]];
                  particle.posX = origin.posX;
                  particle.posY = origin.posY;
                  particle.flags |= 0x40;
                  switch (pattern) {
                    case 0:
                      particle.startAnimation(14);
                      particle.dx = Game.random(65536);
                      // 4294967296 is 65536 squared, i.e. 1.0 squared in 16.16, so dy is the
                      // remaining leg of a unit vector with dx. Example: dx 0.6 (39321) gives dy
                      // about 0.8 (52429).
                      particle.dy = (int) Game.sqrt(4294967296L - (long) particle.dx * particle.dx);
                      // (random(2) << 1) - 1 maps a result of 0 or 1 to -1 or +1, giving each
                      // component its own sign.
                      particle.dx *= (Game.random(2) << 1) - 1;
                      particle.dy *= (Game.random(2) << 1) - 1;
                      particle.drawLayer = 0;
                      break;
                    case 1:
                      particle.startAnimation(15);
                      particle.posY -= Game.random(1310720);
                      particle.posX += Game.random(1310720) * ((Game.random(2) << 1) - 1);
                      particle.dx = 0;
                      particle.dy = -65536;
                      break;
                    case 2:
                      particle.type = 30;
                      particle.setSheet(7);
                      particle.startAnimation(3);
                      particle.dx = Game.random(65536);
                      particle.dy = (int) Game.sqrt(4294967296L - (long) particle.dx * particle.dx);
                      particle.dx *= (Game.random(2) << 1) - 1;
                      particle.dy *= (Game.random(2) << 1) - 1;
                      particle.drawLayer = 5;
                      break;
                    default:
                      break;
                  }
                }
                if (Game.currentWorm.stats[15] == 23) {
                  unit.carriedCount++;
                }
              }
              if (unit.stats[3] == 0 && unit.stats[1] == 0) {
                Battlefield.removeUnit(unit.index);
              }
            }
            return;
          }
        case 30:
          // No break: after the poison check this falls through to the movement and removal of type
          // 18.
          poisonTouchedWorms();
        case 18:
          {
            Unit unit = this;
            // Removal does not return, so the unit still moves this frame.
            if (isAnimationDone()) {
              Battlefield.removeUnit(unit.index);
            }
            unit.posX += unit.dx;
            unit.posY += unit.dy;
            if (unit.animationId == 15) {
              // Animation 15 accelerates upward by 1.0 every frame.
              unit.dy -= 65536;
            }
            return;
          }
        case 19:
          {
            Unit unit = this;
            // A destroyed target leaves only once ready and lowers remainingTargets once.
            if (health == 0 && unit.isAnimationDone()) {
              Battlefield.playEffect((short) 61, unit, false);
              Battlefield.removeUnit(unit.index);
              Battlefield.remainingTargets--;
              Battlefield.playEffect((short) 64, unit, false);
              return;
            }
            if (unit.stats[0] == 1) {
              // stats[0] of 1 relocates: play 48, move to counters2, play 48 again. flags is
              // overwritten with 0x40, dropping every other bit.
              if (unit.animationId == unit.stats[1]) {
                unit.setSheet(0);
                unit.startAnimation(48);
                unit.flags |= 0x40;
                return;
              }
              if (unit.animationId == 48 && unit.isAnimationDone()) {
                unit.setSheet(0);
                unit.animationId = -1;
                unit.startAnimation((int) unit.stats[1]);
                unit.stats[0] = 0;
                unit.posX = unit.counters2[0];
                unit.posY = unit.counters2[1];
                unit.setSheet(0);
                unit.startAnimation(48);
                unit.flags = 64;
                return;
              }
            } else if (unit.animationId == 48 && unit.isAnimationDone()) {
              unit.setSheet(0);
              unit.startAnimation((int) unit.stats[1]);
              unit.flags &= ~0x40;
            }
            return;
          }
        case 20:
          updateRemoteControl();
          // The key ends it early only when more than 6 frames have passed since
          // Game.lastAttackFrame.
          if (Clock.isPressed(4112) && Game.frame - Game.lastAttackFrame > 6) {
            detonate(posX >> 16, posY >> 16, 9);
            return;
          }
          // Needs a 10-pixel margin from the sides and top.
          if (posX >> 16 >= 10 && posX >> 16 <= Battlefield.mapWidth - 10 && posY >> 16 <= Battlefield.mapHeight && posY >> 16 >= 10) {
            if (Clock.now() - (lastTime + Battlefield.pausedTime) >= Game.itemDuration) {
              detonate(posX >> 16, posY >> 16, 9);
              return;
            }
            return;
          }
          detonate(posX >> 16, posY >> 16, 9);
          return;
        case 23:
          {
            Unit unit = this;
            int lifetime;
            // Lifetime is 6 seconds on screens wider than 176 pixels, else 5.
            if (Actor.SCREEN_WIDTH > 176) {
              lifetime = 6000;
            } else {
              lifetime = 5000;
            }
            if (Clock.now() - (unit.lastTime + Battlefield.pausedTime) < lifetime && unit.posX >= 0 && unit.posX >> 16 <= Battlefield.mapWidth && unit.posY >> 16 <= Battlefield.mapHeight) {
              if (unit.posX >= 0 && unit.posX >> 16 <= Battlefield.mapWidth && unit.posY >> 16 <= Battlefield.mapHeight) {
                unit.posX += unit.dx;
                unit.posY += unit.dy;
                unit.poisonTouchedWorms();
                return;
              }
              Game.bounceCount = 200;
              unit.endAction(false);
              removeParticles();
              return;
            }
            Game.bounceCount = 200;
            removeParticles();
            unit.carriedCount = 0;
            Battlefield.removeUnit(unit.index);
            if (Game.gasEmitter != null) {
              Battlefield.removeUnit(Game.gasEmitter.index);
            }
            unit.endAction(false);
            Game.trackedUnit = null;
            return;
          }
        case 24:
          {
            Unit unit = this;
            Battlefield.applyBlast(19, 13, unit.posX, unit.posY);
            // Game.bounceCount is shared and counts wall turns and worm hits; at 6 the walker
            // explodes and ends.
            if (Game.bounceCount >= 6) {
              Game.bounceCount = 0;
              unit.detonate(unit.posX >> 16, unit.posY >> 16, 33);
              unit.endAction(false);
              return;
            }
            if (unit.posX >= 0 && unit.posX >> 16 <= Battlefield.mapWidth && unit.posY >> 16 <= Battlefield.mapHeight) {
              int moveResult;
              if ((moveResult = unit.tryMoveWalker(unit.dx, unit.posX, unit.posY)) == 1) {
                int roll = Game.random(5);
                if (!Game.justHopped && roll == 0) {
                  Game.justHopped = true;
                  unit.dy = -131072;
                  unit.dx = unit.stats[0] * 131072 / 3;
                } else {
                  Game.justHopped = false;
                  if (unit.dx > 0 && unit.dx != 131072) {
                    unit.dx = 131072;
                  } else if (unit.dx < 0 && Math.abs(unit.dx) != 131072) {
                    unit.dx = -131072;
                  }
                }
                unit.setPosition(unit.counters2[0], unit.counters2[1]);
              } else if (moveResult == -1) {
                if (!Game.justHopped) {
                  Game.justHopped = true;
                  unit.dy = -131072 - (Game.random(-2) << 16);
                  unit.dx = unit.stats[0] * 131072 / 2;
                }
                unit.setPosition(unit.counters2[0], unit.counters2[1]);
              } else {
                Game.bounceCount++;
                unit.detonate(unit.posX >> 16, unit.posY >> 16, 33);
                // 1966080 is 30 pixels: after exploding the walker is pushed back against its
                // facing, then hops.
                unit.posX += unit.stats[0] == 1 ? -1966080 : 1966080;
                unit.dy = -131072;
              }
              if (unit.checkWormCollision()) {
                unit.detonate(unit.posX >> 16, unit.posY >> 16, 33);
                unit.posX += unit.stats[0] == 1 ? -1966080 : 1966080;
                unit.dy = 0;
                Game.bounceCount++;
                unit.dy = -131072;
              }
              unit.animFrame = 182 + Game.frame % 4;
              if (unit.stats[0] == 1) {
                // Flag bit 1 is kept set exactly while stats[0] is 1.
                unit.flags |= 1;
                return;
              }
              unit.flags &= ~1;
              return;
            }
            Game.bounceCount = 0;
            unit.endAction(false);
            return;
          }
        case 25:
          {
            Unit unit = this;
            Game.controlsEnabled = false;
            if (Battlefield.originY > 0 && (unit.posX < 0 || unit.posX > Battlefield.mapWidth << 16)) {
              Battlefield.removeUnit(unit.index);
              return;
            }
            Game.cutsceneFrames++;
            unit.reviveFrames++;
            unit.posX = pickedWorm.posX;
            // The first 20 frames only keep this unit active; the revive runs from frame 20 and
            // completes at frame 50.
            if (unit.reviveFrames >= 20) {
              if (Game.trainingMode) {
                Battlefield.setCameraTarget(pickedWorm.index);
                pickedWorm.startAnimation(46);
                if (unit.reviveFrames >= 50) {
                  unit.reviveFrames = 0;
                  Battlefield.removeUnit(unit.index);
                  Game.currentWorm.setState((byte) 0);
                  Game.setState(5);
                  Game.showScreen(24);
                }
                return;
              }
              if (pickedWorm.isDead()) {
                // revive the fallen unit
                pickedWorm.health = 1;
                // revivedFromDeath is static and marks that this revive brought the unit back from death; it
                // selects the death count and the health bonus at frame 50 and is cleared there.
                revivedFromDeath = true;
                Battlefield.setCameraTarget(pickedWorm.index);
                pickedWorm.type = 1;
                pickedWorm.setSheet(0);
                pickedWorm.mode = 1;
                pickedWorm.drawLayer = 2;
                pickedWorm.active = false;
                pickedWorm.setPaletteIndex(Game.startLevels[pickedWorm.stats[3]]);
                pickedWorm.poisoned = false;
                pickedWorm.startAnimation(46);
                // Counted only when both units have stats[3] 0 and outside stages 56 and 59.
                if (pickedWorm.stats[3] == 0 && Game.currentWorm.stats[3] == 0 && Game.stage != 56 && Game.stage != 59) {
                  Game.reviveCount++;
                }
              } else {
                if (!revivedFromDeath) {
                  Battlefield.setCameraTarget(pickedWorm.index);
                  pickedWorm.type = 1;
                  pickedWorm.mode = 1;
                  pickedWorm.drawLayer = 2;
                  pickedWorm.poisoned = false;
                  pickedWorm.active = false;
                  pickedWorm.setSheet(0);
                  pickedWorm.startAnimation(46);
                }
                if (unit.reviveFrames >= 50) {
                  if (revivedFromDeath) {
                    Game.deathCounts[pickedWorm.stats[3]]++;
                  }
                  unit.reviveFrames = 0;
                  if (Game.difficulty == 3) {
                    revivedFromDeath = false;
                    pickedWorm.health = 75;
                  } else if (revivedFromDeath) {
                    revivedFromDeath = false;
                    // The revive set health to 1, so adding 29 gives the same 30-point result as
                    // the normal branch; difficulty 3 sets 75 outright instead.
                    pickedWorm.health += 29;
                  } else {
                    pickedWorm.health += 30;
                  }
                  pickedWorm.setState((byte) 0);
                  Game.currentWorm.setState((byte) 0);
                  // the revive is the worm's action: it is counted and the item spent
                  Game.actionsTaken++;
                  Game.currentWorm.spendOrderStock();
                  unit.endAction(true);
                  Game.setState(5);
                }
              }
            } else {
              Battlefield.setCameraTarget(unit.index);
            }
            if (unit.posX < 0 || unit.reviveFrames > 50) {
              Battlefield.removeUnit(unit.index);
            }
            return;
          }
        case 26:
          {
            Unit unit = this;
            shotTimer++;
            if (unit.stats[0] == 1) {
              unit.animFrame = 45;
            } else {
              unit.animFrame = 46;
            }
            unit.posX += unit.dx;
            if (unit.shotTimer <= 6) {
              // look for a living enemy in reach
              boolean hit = false;
              // Only live slots holding living type-1 units other than the current worm count; the
              // shot's box is widened by 15 pixels on every side.
              for (int slot = Battlefield.firstWorm; slot < Battlefield.firstWorm + Battlefield.wormCount; slot++) {
                if (Battlefield.slotStates[slot] != 1 || Battlefield.units[slot].type != 1 || Battlefield.units[slot].isDead() || Battlefield.units[slot].index == Game.currentWorm.index) {
                  continue;
                }
                Unit enemy = Battlefield.units[slot];
                if (Game.collides((unit.posX >> 16) + unit.bounds[0] - 15, (unit.posY >> 16) + unit.bounds[1] - 15,
                    unit.bounds[2] - unit.bounds[0] + 30, unit.bounds[3] - unit.bounds[1] + 30,
                    (enemy.posX >> 16) + enemy.bounds[0], (enemy.posY >> 16) + enemy.bounds[1], enemy.bounds[2] - enemy.bounds[0],
                    enemy.bounds[3] - enemy.bounds[1])) {
                  hit = true;
                  break;
                }
              }
              // The shot ends on a hit, on its sixth frame, or when isTerrainSolid returns true.
              if (hit || unit.shotTimer >= 6 || unit.isTerrainSolid(unit.posX, unit.posY)) {
                unit.detonate(unit.posX >> 16, unit.posY >> 16, 31);
                unit.shotTimer = 0;
                unit.endAction(false);
                Battlefield.removeUnit(unit.index);
                return;
              }
            }
            if (unit.posX < 0 || unit.posX >> 16 > Battlefield.mapWidth || unit.posY >> 16 > Battlefield.mapHeight) {
              unit.shotTimer = 0;
              unit.endAction(false);
              Battlefield.removeUnit(unit.index);
            }
            return;
          }
        case 27:
          detonate(posX >> 16, posY >> 16, 34);
          if (posY >> 16 > Battlefield.mapHeight) {
            break;
          }
          return;
        case 28:
          {
            Unit unit = this;
            // Counts the screen widths posX has covered, plus one. Example: posX 0 on a 240-wide
            // screen gives 1, so meteorDropsPerScreen drops are needed; after the jump to 240 it gives 2,
            // needing twice that in total.
            int screens = (posX >> 16) / meteorScreenStep + 1;
            if (Battlefield.originY > 0 && unit.posX > Battlefield.mapWidth << 16) {
              Battlefield.removeUnit(unit.index);
              Game.controlsEnabled = true;
              meteorShowerActive = false;
              meteorDropCount = 0;
              Game.setState(5);
              return;
            }
            // drop a falling projectile every 30 frames
            if (Game.frame % 30 == 0) {
              int maxX = Actor.SCREEN_WIDTH - (Actor.SCREEN_WIDTH >> 3);
              int minX = Actor.SCREEN_WIDTH >> 3;
              int sideSpeed = 196608;
              // + binds tighter than <<, so origin and offset are summed in pixels and then
              // shifted to 16.16. The range keeps drops in the middle three quarters of the
              // screen, e.g. 30 to 210 on a 240-wide screen.
              int startX = Battlefield.cameraX + Game.randomBetween(minX, maxX) << 16;
              int startY = Battlefield.originY << 16;
              int velocityX = ((Battlefield.nextRandom() & 1) == 0 ? 1 : -1) * sideSpeed;
              Unit drop = Battlefield.allocateUnit(2);
              if (drop != null) {
                drop.projectileKind = 22;
                drop.initProjectileFrame();
                drop.dx = velocityX;
                // 1310720 is 20 pixels per frame downward, with 3 pixels sideways in a random
                // direction.
                drop.dy = 1310720;
                drop.setPosition(startX, startY);
              }
              // meteorDropCount is the running drop count, a drop the full pool had no room for
              // included; it goes back to 0 when the unit leaves the map.
              meteorDropCount++;
            }
            Battlefield.setCameraTarget(unit.index);
            Game.controlsEnabled = false;
            if (meteorDropCount >= meteorDropsPerScreen * screens) {
              // Once the quota is met the unit jumps one screen width (meteorScreenStep starts as
              // SCREEN_WIDTH) to the right, raising screens next frame.
              unit.posX += meteorScreenStep << 16;
              unit.lastTime = Clock.now();
            }
            return;
          }
        case 31:
          {
            Unit unit = this;
            switch (stats[0]) {
              case 0:
                if (unit.checkWormCollision()) {
                  if (unit.stats[0] != 1) {
                    unit.stats[0] = 1;
                  }
                }
                break;
              case 1:
                {
                  // The switch reads stats[0] before contact sets it, so the blast follows on the
                  // next frame.
                  Unit blast = Battlefield.spawnLabel(3, unit.posX >> 16, unit.posY >> 16);
                  blast.drawLayer = 6;
                  blast.counters2[1] = 10;
                  Game.addScore(10);
                  Battlefield.removeUnit(unit.index);
                  break;
                }
              default:
                break;
            }
            if (unit.posX < 0 || unit.posX >> 16 > Battlefield.mapWidth || unit.posY >> 16 > Battlefield.mapHeight) {
              Battlefield.removeUnit(unit.index);
            }
            return;
          }
        case 32:
          // Same rise, ending after 20 frames; removal also lowers extraEffectCount.
          posY -= 196608;
          lastTime += 1L;
          if (lastTime <= 20L && posY >= 0) {
            return;
          }
          Battlefield.removeUnit(index);
          extraEffectCount--;
          return;
        case 33:
          if (health <= 0) {
            detonate(posX >> 16, posY >> 16, 0);
            Battlefield.removeUnit(index);
            for (int i = 0; i < 3; i++) {
              // Clears every tracked slot still holding this index, so the removed unit is not
              // followed.
              if (index == Battlefield.trackedIndices[i]) {
                Battlefield.trackedIndices[i] = -1;
              }
            }
            return;
          }
          return;
        case 34:
          if (posX >= 0 && posX >> 16 <= Battlefield.mapWidth && posY >> 16 <= Battlefield.mapHeight) {
            return;
          }
          break;
        default:
          return;
      }
      // Shared removal for the cases that break: 5, 12, 27 and 34.
      Battlefield.removeUnit(index);
      return;
    }
  }

	static void spawnProjectile(int x, int y, int velocityX, int velocityY, byte kind, boolean follow)
	{
		Unit unit = Battlefield.allocateUnit(2);
		unit.projectileKind = kind;
		unit.initProjectileFrame();
		unit.dx = velocityX;
		unit.dy = velocityY;
		unit.setPosition(x, y);
		if (follow)
		{
			Battlefield.setCameraTarget(unit.index);
		}
		
		return;
	}

	final void takeHit(int kindOrDamage, int damage)
	{
		switch (type)
		{
			case 1:
				{
					// Flag bits 0x18 make the unit ignore damage.
					if ((flags & 0x18) == 0 && !isDead())
					{
						applyDamage(kindOrDamage, damage);
						// teammateHit is set only when the damaged unit is on the side of
						// the selected unit and is not the player.
						if (Game.selectedIndex != -1 && !isHostile(stats[3], Battlefield.units[Game.selectedIndex].stats[3]) && Game.currentWorm != null && this != Game.currentWorm)
						{
							Game.teammateHit = true;
							return;
						}
					}
					break;
				}
			case 13:
			case 27:
				{
					return;
				}
			case 12:
				{
					health -= kindOrDamage;
					if (health <= 0)
					{
						health = 0;
						return;
					}
					break;
				}
			case 33:
				{
					health -= kindOrDamage;
					if (health <= 0)
					{
						health = 0;
						return;
					}
					break;
				}
			case 9:
				{
					health = 0;
					Battlefield.removeUnit(index);
					return;
				}
			case 14:
				{
					health = 0;
					Battlefield.removeUnit(index);
					break;
				}
			case 19:
				{
					if ((flags & 0x18) != 0)
					{
						return;
					}
					else
					{
						setSheet(0);
						animationId = -1;
						startAnimation(stats[1]);
						updateBounds();
						health = 0;
						// 0x40 is set after health hits zero and the death frame is shown.
						flags |= 0x40;
						return;
					}
				}
			default:
				break;
		}
	}
	
	final int activityCode()
	{
		// Probes one pixel (65536) below the current position.
		if (type == 27 && !isTerrainSolid(posX, posY + 65536))
		{
			return index;
		}
		
		if (type == 28)
		{
			Battlefield.setCameraTarget(index);
			return 5;
		}
		
		// Checks run in order and the first match wins. The selected type 1 unit in aim mode gets
		// 1 before the later type 1 test can give 3.
		if (type == 1 && Game.aimMode && Game.selectedIndex == index)
		{
			switch (mode)
			{
				case 2:
				case 7:
				case 10:
				case 11:
				case 12:
				case 21:
				case 23:
					return 1;
				default:
					break;
			}
		}
		
		if (type == 11 || type == 20 || (type == 2 && projectileKind != 22) || type == 23 || type == 24 || type == 26 || type == 15)
		{
			return 2;
		}
		
		if (type == 1)
		{
			switch (mode)
			{
				case 7:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
					return 3;
				default:
					break;
			}
		}
		
		if (type == 13)
		{
			if ((mode == 2) || mode == 1 || (Math.abs(dx) > 0) || (Math.abs(dy) > 0))
			{
				return 4;
			}
		}
		
		if (Game.highlightIndex != -1 && Game.highlightIndex == index)
		{
			if (Battlefield.units[Game.highlightIndex].type == 1)
			{
				if (Battlefield.units[Game.highlightIndex].counters2[9] > 0)
				{
					return 6;
				}
			}
		}
		
		return 200;
	}
	
	private void updateRemoteControl()
	{
		boolean wormNear;
		Unit thisUnit;
		int i;
		if (Game.currentWorm.stats[12] == 0)
		{
			wormNear = false;
			thisUnit = this;
			for (i = Battlefield.firstWorm; i < Battlefield.firstWorm + Battlefield.wormCount; i++)
			{
				if (Battlefield.slotStates[i] == 1)
				{
					Unit u = Battlefield.units[i];
					if (u != null)
					{
						if (u.type != 1 || u.isDead())
						{
							continue;
						}
						
						if (u.stats[3] != 0)
						{
							continue;
						}
						
						// Positions are 16.16 fixed point. This skips units 10 or more pixels away
						// horizontally.
						if (10 <= Math.abs(u.posX - thisUnit.posX) >> 16)
						{
							continue;
						}
						
						wormNear = true;
						break;
					}
				}
			}
			
			if (wormNear)
			{
				detonate(this.posX >> 16, posY >> 16, 9);
			}
		}
		else if (type == 11)
		{
			if (Game.frame - Game.lastAttackFrame > 6 && Clock.isPressed(4112))
			{
				if (stats[2] == 0)
				{
					detonate(this.posX >> 16, posY >> 16, 9);
					return;
				}
				else if (stats[2] == 1)
				{
					Unit launched = Battlefield.allocateUnit(20);
					// 1572864 is 24 pixels in 16.16, so the launched unit starts 24 pixels above
					// this one.
					int y = posY - 1572864;
					Game.launchStarted = true;
					launched.setPosition(this.posX, y);
					Battlefield.setCameraTarget(launched.index);
					launched.stats[2] = 1;
					// Removed only after the replacement is placed and in the scene; from here on
					// the camera follows the launched unit.
					Battlefield.removeUnit(index);
					Game.trackedUnit = launched;
					Game.aimMode = false;
					Game.lastAttackFrame = Game.frame;
					return;
				}
			}
		}
		
		if (type == 20 && stats[2] == 1)
		{
			// Same 6-frame gap as the launch press, so one press cannot both launch and fire.
			if (Clock.isPressed(4112) && Game.frame - Game.lastAttackFrame > 6)
			{
				stats[2] = 2;
				dx = 0;
				dy = 0;
				animFrame = 79;
				Battlefield.beginFlight();
				Game.lastAttackFrame = Game.frame;
				return;
			}
			boolean upOrLeftHeld = Clock.isHeld(2565);
			boolean downOrRightHeld = Clock.isHeld(40970);
			if (posY > 0)
			{
				aboveTop = false;
			}
			// aboveTop latches the first frame spent above y 0, so aboveTopSince marks when the unit went
			// off the top.
			if (posY < 0)
			{
				if (!aboveTop)
				{
					aboveTopSince = Game.frame;
					aboveTop = true;
				}
			}
			// More than 24 frames above the top ends the flight.
			if (posY < 0 && Game.frame - aboveTopSince > 8 * 3)
			{
				aboveTop = false;
				endAction(false);
				return;
			}
			// the aim angle swings back and forth between 0 and 65536, flipping the side at each end
			if (stats[0] == 1)
			{
				if (upOrLeftHeld)
				{
					// 3640 is about 10 degrees once scaled by 180 >> 16.
					counters2[2] += 3640;
				}
				if (downOrRightHeld)
				{
					counters2[2] -= 3640;
				}
				// Going past an end reflects back into range and flips the side. 70000 becomes
				// 61072, and -3000 becomes 3000.
				if (counters2[2] > 65536)
				{
					stats[0] = (byte) -1;
					counters2[2] = 131072 - counters2[2];
				}
				else if (counters2[2] < 0)
				{
					stats[0] = (byte) -1;
					counters2[2] = -counters2[2];
				}
			}
			else if (stats[0] == -1)
			{
				if (upOrLeftHeld)
				{
					counters2[2] -= 3640;
				}
				if (downOrRightHeld)
				{
					counters2[2] += 3640;
				}
				if (counters2[2] > 65536)
				{
					stats[0] = (byte) 1;
					counters2[2] = 131072 - counters2[2];
				}
				else if (counters2[2] < 0)
				{
					stats[0] = (byte) 1;
					counters2[2] = -counters2[2];
				}
			}
			// counters2[2] runs 0..65536 and maps to 0..180 degrees, so 32768 gives 90. The
			// products below use long because 393216 times a sine can overflow int.
			i = counters2[2] * 180 >> 16;
			int sine = Game.sin(i);
			int cosine = Game.cos(i);
			// 393216 is 6 in 16.16; stats[0] (1 or -1) picks the horizontal side.
			dx = stats[0] * (int) ((393216L * sine) >> 16);
			dy = (int) ((393216L * cosine) >> 16);
			// Four frame pairs across the swing plus a two-frame flicker. 65536 gives 147/148,
			// 32768 gives 151/152 and 0 gives 155/156.
			int frame = 147 + (4 - ((counters2[2] << 2) / 65536)) * 2 + Game.frame % 2;
			if (stats[0] == 1)
			{
				flags |= 1;
			}
			else
			{
				flags &= ~1;
			}
			animFrame = frame;
		}
	}
	
	final void draw(Graphics ctx)
	{
		int item;
		int screenX = (posX >> 16) - Battlefield.cameraX;
		int screenY = (posY >> 16) - Battlefield.cameraY;
		
		if (type == 0 || (flags & 0x10) != 0)
		{
			return;
		}
		Overlay.bind(ctx);
		Animation.bind(ctx);
		Animation sheet = Game.sheets[sheetIndex];
		// The low three flag bits are the draw mode passed to every drawFrame call.
		int drawMode = flags & 0x07;
		
		switch (type)
		{
			case 1:
			{   
				drawWorm(ctx);
				return;
			}
			case 2:
			case 25:
			{
				// No break here: types 2 and 25 fall into default. Moving right with projectileKind 22
				// forces the mirror bit.
				if (projectileKind == 22 && dx > 0)
				{
					drawMode = 1;
				}
			}
			default:
			{
				if (sheetIndex > 0)
				{
					if (animationId >= 0)
					{
						sheet.drawAnimationFrame(animationId, animFrame, screenX, screenY, drawMode);
					}
					else
					{
						sheet.drawFrame(animFrame, screenX, screenY, drawMode);
					}
				}
				break;
			}
			case 17:
			case 7:
			{
				return;
			}
			case 4:
			{
				sheet.drawFrame(4, screenX, screenY, drawMode);
				break;
			}
			case 11:
			case 20:
			{
				sheet.drawFrame(animFrame, screenX, screenY, drawMode);
				break;
			}
			case 23:
			case 28:
			{
				return;
			}
			case 15:
			{
				sheet.drawFrame(animFrame, screenX, screenY, drawMode);
				return;
			}
			case 19:
			{
				screenX = (posX >> 16) - Battlefield.cameraX;
				screenY = (posY >> 16) - Battlefield.cameraY;
				drawMode = flags & 0x7;
				sheet = Game.sheets[sheetIndex];
				sheet.drawAnimationFrame(animationId, animFrame, screenX, screenY, drawMode);
				break;
			}
			case 26:
			{
				sheet.drawFrame(animFrame, screenX, screenY, drawMode);
				break;
			}
			case 10:
			{
				if (!Game.hudHidden && !Game.isPaused())
				{
					// HUD text goes to the HUD layer, not ctx, and is hidden while paused.
					Overlay.bind(Game.hudLayer);
					switch (counters2[0])
					{
						case 3:
						{
							Game.textBuffer.clear();
							Game.textBuffer.append(counters2[1]);
							Game.drawText(Game.textBuffer, screenX - 25, screenY + 17, 24);
							Game.sheets[10].drawFrame(25, screenX, screenY + 33, 0);
							break;
						}
						case 0:
						{
							Game.textBuffer.clear();
							Game.textBuffer.append(" + ");
							if (Game.difficulty == 3)
							{
								Game.textBuffer.append(1);
							}
							else
							{
								Game.textBuffer.append(25);
							}
							Game.drawText(Game.textBuffer, screenX - 25, screenY, 24);
							Game.sheets[10].drawFrame(26, screenX, screenY + 15, 0);
							break;
						}
						case 1:
						{
							Game.textBuffer.clear();
							Game.textBuffer.append(" - ");
							Game.textBuffer.append(counters2[1]);
							Game.drawText(Game.textBuffer, screenX - 25, screenY, 24);
							Game.sheets[10].drawFrame(26, screenX, screenY + 15, 0);
							break;
						}
						case 2:
						{
							// itemName is only called for indices 0..35.
							if (counters2[1] >= 36 || counters2[1] < 0)
							{
								break;
							}
							Game.textBuffer.clear();
							Game.textBuffer.append("+ 1X|");
							Game.textBuffer.append(Game.itemName(item = counters2[1]));
							Game.drawTextAligned(Game.textBuffer, screenX, screenY, 100, 1);
							Game.sheets[1].drawFrame(item, screenX, screenY - 15, 0);
							break;
						}
						case 4:
						{
							Game.textBuffer.clear();
							if (counters2[1] < 0)
							{
								Game.textBuffer.append(" - ");
								Game.textBuffer.append(" ");
								Game.textBuffer.append(-1 * counters2[1]);
							}
							else
							{
								Game.textBuffer.append(" + ");
								Game.textBuffer.append(" ");
								Game.textBuffer.append(counters2[1]);
							}
							Game.drawText(Game.textBuffer, screenX - 25, screenY, 24);
							Game.sheets[10].drawFrame(26, screenX, screenY + 15, 0);
						}
						default:
							break;
					}
				}
				break;
			}
			case 200:
			{
				sheetIndex = 10;
				if (stats[colorSlot] == -1)
				{
					ctx.setColor(new Color(1048575));
				}
				else
				{
					ctx.setColor(new Color(16711680));
				}
				if (counters[0] > 0)
				{
					ctx.setColor(new Color(1044495));
				}
				break;
			}
			case 14:
			{
				sheet.drawFrame(4, screenX, screenY, drawMode);
				break;
			}
			case 16:
			{
				return;
			}
			case 24:
			{
				sheet.drawFrame(animFrame, screenX, screenY, drawMode);
				break;
			}
		}
		return;
	}
	
	private int headingFrame(int vx, int vy)
	{
		int frame = 0;
		
		if (projectileKind == 9 || projectileKind == 24)
		{
			return 30;		
		}
		else if (projectileKind == 4)
		{
			if (strikeDirection == 1)
			{
				flags |= 1;
			}
			else
			{
				flags &= ~1;
			}
			return 56;
		}
		
		int deg = 0;
		deg = Game.angleTo(vx >> 16, vy >> 16);
		// |deg| from 0 to 180 gives an offset of 10 down to 0; 90 gives 5.
		frame = (180 - Math.abs(deg)) / 17;
		
		int ground = Game.terrainAt(vx >> 16, vy >> 16);
		if (projectileKind != 1)
		{
			// With no ground under a nonzero row, no frame is chosen (-1), except for projectileKind 1.
			if (ground == 0 && vy >> 16 != 0)
			{
				return -1;
			}
		}

		switch (projectileKind)
		{
			case 6:
			{
				frame += 124;
				break;
			}
			case 17:
			{
				frame += 85;
				break;
			}
			case 7:
			{
				frame = 123;
				break;
			}
			case 18:
			{
				frame += 187;
				break;
			}
			case 15:
			{
				frame += 96;
				break;
			}
			case 5:
			{
				// For 1000 ms after lastTime the frame cycles 34..41 instead of following the
				// slope.
				if (projectileKind == 5 && Clock.now() - lastTime < 1000L)
				{
					frame = 34 + Game.frame % 8;
				}
				else
				{
					frame += 34;
				}
				if (deg > -1)
				{
					flags |= 1;
				}
				else
				{
					flags &= ~1;
				}
				break;
			}
			case 0:
			case 4:
			{
				frame += 45;
				if (deg > -1)
				{
					flags |= 1;
				}
				else
				{
					flags &= ~1;
				}
				break;
			}
			case 11:
			{
				frame += 159;
				break;
			}
			case 13:
			{
				frame = 158;
				break;
			}
			case 1:
			{
				frame += 22;	
				break;
			}
			case 21:
			{
				frame = 181;
				break;
			}
			case 22:
			{
				frame = 12 + Game.frame % 3;
				break;
			}
		}
		
		return frame;
	}
	
	public final void startAnimation(int frameId)
	{
		// The same sequence is restarted only when 0x80 forces it; the flag is cleared once it is
		// applied.
		if (frameId == animationId && (flags & 0x80) == 0)
		{
			return;
		}
		animationId = frameId;
		animFrame = 0;
		frameTicksLeft = Game.sheets[sheetIndex].frameDelay(animationId, animFrame);
		
		flags &= ~0x80;
		updateBounds();
		return;
	}
	
	/**
	 * Ready when no sequence is set, the current frame has no duration left, or a restart is
	 * pending.
	 */
	public final boolean isAnimationDone()
	{
		if (animationId < 0)
		{
			return true;
		}
		if (frameTicksLeft == 0 || (flags & 0x80) != 0)
		{
			return true;
		}
		return false;
	}
	
	final void applyCommand(byte command)
	{
		Unit unit = this;
		// Ignores units outside the active slot range.
		if (unit.index < Battlefield.firstWorm || unit.index >= Battlefield.firstWorm + Battlefield.wormCount)
		{
			return;
		}
		unit.stats[0] = command;
		// Every command resets stats[1] to -1 before it is handled.
		unit.stats[1] = (byte) -1;
		switch (unit.stats[0])
		{
			case 35:
			{
				unit.plannedOrder = -1;
				if (Game.currentWorm.stats[3] == 1)
				{
					selectTarget(team1Strategy);
				}
				else
				{
					selectTarget(otherTeamStrategy);
				}
				unit.aiPlan = null;
				break;
			}
			case 39:
			{
				unit.setState((byte) 4);
				break;
			}
			case 40:
			{
				unit.setState((byte) 25);
				unit.stats[15] = 34;
				unit.lastTime = Clock.now();
				break;
			}
			case 42:
			{
				unit.stats[15] = 14;
				unit.runOrder(14);
				cursorTargeting = false;
				break;
			}
			case 49:
			{
				fundsThreshold = Game.randomBetween(42500, 43500);
				break;
			}
			case 50:
			{
				gunAimWaitStart = Clock.now();
				Game.currentWorm.stats[0] = 50;
				break;
			}
		}
		return;
	}

	/**
	 * The loop re-runs a transition when a state redirects with continue, and it is left only by
	 * return or break. Units whose type is not 1 never change state here.
	 */
	final void setState(byte newState) {
		while (type == 1) {
			// State 15 is final: once entered, no call leaves it. This also means the aliveCounts
			// decrement in case 15 happens only once per unit.
			if (mode == newState || mode == 15) {
				return;
			}
			// Only units whose index lies in firstWorm..firstWorm+wormCount, both ends
			// included, may change state.
			if (index < Battlefield.firstWorm || index > Battlefield.firstWorm + Battlefield.wormCount) {
				return;
			}
			// leave the previous state
			switch (mode) {
			case 10:
				alwaysBounce = false;
				break;
			case 12:
				restitutionY = 13107;
				restitutionX = 43690;
				break;
			case 17:
				drawLayer = 2;
				break;
			case 22:
				finishOrder();
				spendOrderStock();
				Battlefield.refresh();
				break;
			case 23:
				Game.endSequence();
				break;
			default:
				break;
			}

			mode = newState;
			stats[2] = 0;
			// States 4 and 5 break out of this switch into the shared tail below. Every other
			// state returns or redirects.
			switch (mode) {
			case 1:
				if (Game.viewOnly) {
					switch (lastFlightMode) {
					case 21:
						Game.showHint(8);
						break;
					default:
						break;
					}
				}

				clearVelocity();
				if (Game.stage != 14) {
					playAnimation(7);
				}

				if (this != Game.currentWorm && !active) {
					stats[4] = 0;
					counters[0] = (short) Game.randomBetween(40, 280);
					return;
				}

				updateHint();
				return;
			case 2:
				if (Battlefield.syncEnabled) {
					Battlefield.sync(Game.syncValue);
				}
				return;
			case 3:
				// When enough points are already spent, the unit goes to state 0 instead, through
				// the loop.
				if (Game.actionsTaken >= getActionLimit()) {
					newState = 0;
					continue;
				}
				stats[9] = 0;
				shotPower = 0;
				if (stats[5] == 1) {
					flags |= 1;
				}
				if (stats[15] == 34 && stats[12] == 1) {
					// This is a nested transition. After it returns, mode is 25. The 35 check
					// below cannot also match, because stats[15] cannot be both 34 and 35.
					setState((byte) 25);
				}
				if (stats[15] == 35 && stats[12] == 1) {
					newState = 32;
					continue;
				}
				return;
			case 4:
				break;
			case 5: {
				int delay;
				if (Game.currentWorm.stats[15] == 12) {
					delay = 2;
				} else {
					delay = 8;
				}
				// This gives 14 when delay is 2 and 44 when delay is 8.
				burstTicksLeft = (delay + 1) * 5 - 1;
				break;
			}
			case 7:
				stats[8] = 0;
				// probe the ground below for a fall
				if (Battlefield.castRay(posX, posY, posX, posY + Actor.PROBE_NEAR - 65536, false, 0) == 0) {
					playAnimation(23);
					// This records the Y position where the fall starts. Case 8 measures the drop
					// from it.
					fallStartY = posY;
					fallDamage = 0;
					if (Battlefield.castRay(posX, posY + Actor.PROBE_NEAR, posX, posY + Actor.PROBE_FAR, false, 0) == 0) {
						stats[8] = 1;
					}
					return;
				}
				playAnimation(21);
				return;
			case 8:
				if (animationId == 24) {
					// Only movement beyond FALL_THRESHOLD counts. An upward move that large gives
					// a non-positive result, which is raised to 1.
					if (Math.abs(posY - fallStartY) > Actor.FALL_THRESHOLD) {
						int drop;
						if ((drop = posY - fallStartY) > Actor.FALL_MAX) {
							drop = Actor.FALL_MAX;
						}
						// scale the fall height to a damage of 1..30
						if ((fallDamage = (int) (((long) (drop * 30) << 16) / Actor.FALL_MAX) >> 16) <= 0) {
							fallDamage = 1;
						}
						if (fallDamage > 30) {
							fallDamage = 30;
						}
					} else {
						fallDamage = 0;
					}
					if (stats[8] == 1) {
						playAnimation(38);
						return;
					}
					playAnimation(25);
					return;
				}
				playAnimation(22);
				return;
			case 9:
				if (Battlefield.syncEnabled) {
					Battlefield.sync(Game.syncValue);
				}

				counters2[2] = posY;
				if (stats[7] == 0) {
					playAnimation(3);
					return;
				}
				playAnimation(10);
				return;
			case 10:
				alwaysBounce = true;
				return;
			case 11:
				playAnimation(12);
				return;
			case 12:
				restitutionY = 21845;
				restitutionX = 13107;
				playAnimation(1);
				counters2[2] = posY;
				return;
			case 13:
				alwaysBounce = true;
				if (Game.currentWorm != null && Game.currentWorm.stats[12] == 1) {
					if (stats[3] == 0) {
						if (!isHostile(Game.currentWorm.stats[3], stats[3]) && !Game.canAct()) {
							Game.ownLosses++;
						}
					} else if (!Game.canAct()) {
						Game.enemyKills++;
					}
				}

				if (Game.currentWorm.stats[15] != 24) {
					Game.roundOver = true;
					if (stats[12] == 1) {
						Game.playerWon = true;
						Game.result = 1;
					} else {
						Game.playerWon = false;
						Game.result = 0;
					}
				}

				playAnimation(9);
				return;
			case 14:
				if (!Game.roundOver) {
					Game.roundOver = true;
					if (stats[12] == 1) {
						Game.playerWon = true;
						Game.result = 1;
					} else {
						Game.playerWon = false;
						Game.result = 0;
					}
				}

				alwaysBounce = true;
				playAnimation(26);
				drawLayer = 6;
				clearVelocity();
				// 131072 is 2.0 in fixed point.
				dy = 131072;
				if (posY >> 16 > Battlefield.waterLevel && posY >> 16 < Battlefield.waterLevel + 10) {
					return;
				}
				return;
			case 15:
				alwaysBounce = true;
				sheetIndex = 6;
				flags &= ~0x40;
				startAnimation(Game.deathFrames[stats[3]]);
				drawLayer = 2;
				detonate(posX >> 16, posY >> 16, 29);
				active = false;
				poisoned = false;
				counters2[9] = 0;
				Battlefield.playEffect((short) 61, this, false);
				Game.aliveCounts[stats[3]]--;
				return;
			case 16:
				stats[10] = 1;
				return;
			case 17:
				playAnimation(7);
				drawLayer = 6;
				Game.setState(3);
				return;
			case 18:
				Game.actionsTaken++;
				spendOrderStock();
				playAnimation(19);
				return;
			case 19:
				playAnimation(53);
				return;
			case 20:
				playAnimation(54);
				return;
			case 21:
				lastFlightMode = 21;
				playAnimation(45);
				dy = 0;
				// The count changes only when it is neither -1 nor 0. Both of those values are
				// left as they are.
				if (Game.teamStock[stats[3]][8] != -1 && Game.teamStock[stats[3]][8] != 0) {
					Game.teamStock[stats[3]][8]--;
					Game.useItem(this, 8);
				}

				stats[14] = 0;
				return;
			case 22:
				Game.actionsTaken++;
				lastTime = Clock.now();
				return;
			case 23:
				lastFlightMode = 23;
				return;
			case 24:
				if (!Game.isPaused()) {
					gameOver = true;
				}

				startAnimation(Game.downFrames[stats[3]]);
				flags &= ~0x40;
				return;
			case 25:
				playAnimation(49);
				return;
			case 26:
				Game.actionsTaken++;
				spendOrderStock();
				playAnimation(71);
				lastTime = Clock.now();
				return;
			case 27: {
				if (stats[15] == 9) {
					setState((byte) 0);
					Game.showHint(9);
					Game.setTimer(450, -1);
					Game.setState(2);
					finishOrder();
					Game.actionsTaken++;
				} else {
					Battlefield.clearTarget();
					playAnimation(41);
					Game.setTimer(450, -1);
				}

				// Any previous target marker is removed first, so at most one exists at a time.
				if (targetMarker != null) {
					Battlefield.removeUnit(targetMarker.index);
					targetMarker = null;
				}

				if (Game.currentWorm.stats[12] == 0) {
					targetX = Battlefield.units[aiTargetIndex].posX >> 16;
					targetY = Battlefield.units[aiTargetIndex].posY >> 16;
					pickedWorm = Battlefield.units[aiTargetIndex];
				}

				targetMarker = Battlefield.allocateUnit(4);
				targetMarker.setPosition(targetX << 16, targetY << 16);
				targetMarker.setSheet(11);
				cursorTargeting = false;
				if (stats[15] == 9) {
					pickedWorm.stats[25] = 1;
					pickedWorm.stats[26] = 0;
					spendOrderStock();
					return;
				}

				Unit marker = Battlefield.allocateUnit(25);
				marker.posX = targetX;
				marker.flags |= 1;
				marker.setSheet(3);
				marker.startAnimation(21);
				int height;
				if (Actor.SCREEN_HEIGHT > 220) {
					height = 200;
				} else {
					height = 120;
				}
				// The marker starts 200 pixels above the player on screens taller than 220, and
				// 120 pixels above otherwise.
				marker.posY = pickedWorm.posY - (height << 16);
				return;
			}
			case 28:
				return;
			case 29:
				playAnimation(46);
				flags &= ~0x40;
				return;
			case 30:
				Game.scrollOffset = 0;
				spawnProjectile(counters2[3], 0, -100, 1, (byte) 13, true);
				Game.setState(5);
				Battlefield.setPhase(3);
				drillHitCount = 0;
				return;
			case 31:
				cursorTargeting = false;
				spawnProjectile(counters2[3], 0, -50, 1, (byte) 21, true);
				Battlefield.setPhase(3);
				cursorTargeting = false;
				Game.setState(5);
				return;
			case 32:
				playAnimation(70);
				return;
			case 33:
				if (isAnimationDone()) {
					playAnimation(7);
					newState = 1;
					continue;
				}

				return;
			case 34:
				if (Game.currentWorm.stats[12] == 1) {
					Game.notifyRespawn();
				}

				alwaysBounce = true;
				sheetIndex = 0;
				playAnimation(47);
				Battlefield.spawnEmitter((short) index, (byte) 1, (byte) 20, (byte) 1);
				flags |= 0x40;
				drawLayer = 2;
				active = false;
				poisoned = false;
				counters2[9] = 0;
				stats[24]++;
				// Health after respawn is 10 per respawn, capped at 60. For example, the 3rd
				// respawn gives 30, and the 7th or later gives 60.
				if (stats[24] <= 6) {
					health = stats[24] * 10;
				} else {
					health = 60;
				}

				// This nested call switches to state 1 before placeAtRandomGround runs.
				setState((byte) 1);
				placeAtRandomGround();
				return;
			default:
				return;
			}

			Game.setTimer(450, -1);
			// 327680 is 5.0 in fixed point.
			shotPower = 327680;
			stats[9] = 0;
			// If the move is still affordable, the loop ends here. Otherwise the loop runs again
			// with state 0.
			if (Game.actionsTaken < getActionLimit()) {
				break;
			}
			newState = 0;
		}
	}

	final void drawWorm(Graphics screen) {
		// These are screen coordinates relative to the camera. The low 3 bits of flags select the
		// facing.
		int x = (posX >> 16) - Battlefield.cameraX;
		int y = (posY >> 16) - Battlefield.cameraY;
		int facing = flags & 7;
		Animation sheet = Game.sheets[sheetIndex];
		if (animationId < 0) {
			return;
		}

		if (!Game.viewOnly) {
			if (this != Game.currentWorm && type == 1 || mode == 24) {
				Animation.setPalette(paletteIndex);
			}
		} else if (index != Game.currentWorm.index) {
			Animation.setPalette(0);
		}

		Animation.heldOrder = -1;
		if (type == 1) {
			Animation.heldOrder = stats[15];
		}

		sheet.drawAnimationFrame(animationId, animFrame, x, y, facing);
		if (stats[15] == 23 && (mode == 1 || mode == 3 || mode == 4)) {
			Game.sheets[2].drawFrame(232, x, y, facing);
		}

		draw: switch (mode) {
		case 1:
		case 3:
		case 38:
			if (stats[15] == 26) {
				// 32768 and 16384 are 0.5 and 0.25 in fixed point, so this picks one of three
				// frames by the size of counters2[5].
				if (counters2[5] > 32768) {
					Game.sheets[0].drawFrame(277, x, y, facing);
				} else if (counters2[5] > 16384) {
					Game.sheets[0].drawFrame(278, x, y, facing);
				} else {
					Game.sheets[0].drawFrame(279, x, y, facing);
				}
			}

			if ((Game.stage != 9 || index == Game.focusIndex || Game.showAll) && Game.getView() != 4 && !Game.isPaused() && (!Game.aimMode || Battlefield.units[Game.selectedIndex] != this)) {
				if (Game.displayMode == 4) {
					drawNumberLabel(1000, x, y - 34, false);
				} else if (Game.displayMode == 3) {
					drawNumberLabel(1, x, y - 34, false);
				} else {
					drawNumberLabel(health, x, y - 34, false);
				}
			}

			switch (stats[15]) {
			case 5:
			case 11:
				if (cursorTargeting) {
					int frame = strikeDirection == -1 ? 2 : 1;
					Game.sheets[11].drawFrame(frame, Battlefield.cursorX - Battlefield.cameraX, Battlefield.cursorY - Battlefield.cameraY, 0);
				}
				// break draw skips the health-bar check after this inner switch. Case 32 uses a
				// plain break, so it still reaches that check.
				break draw;
			case 6:
				if (cursorTargeting) {
					int flip = strikeDirection == -1 ? 1 : 0;
					Game.sheets[11].drawFrame(0, Battlefield.cursorX - Battlefield.cameraX, Battlefield.cursorY - Battlefield.cameraY, flip);
					break draw;
				}
				if (mode != 3 && mode != 38) {
					break draw;
				}
				drawAimIndicator(x, y);
				break draw;
			case 9:
			case 18:
			case 24:
			case 33:
			case 35:
				break draw;
			case 14:
				if (cursorTargeting) {
					int flip = strikeDirection == -1 ? 1 : 0;
					int frame = 0;
					if (isTerrainSolid(Battlefield.cursorX << 16, Battlefield.cursorY << 16)) {
						frame = 4;
					}
					Game.sheets[11].drawFrame(frame, Battlefield.cursorX - Battlefield.cameraX, Battlefield.cursorY - Battlefield.cameraY, flip);
				}
				break draw;
			case 17:
			case 28:
				if (cursorTargeting) {
					int flip = strikeDirection == -1 ? 1 : 0;
					Game.sheets[11].drawFrame(0, Battlefield.cursorX - Battlefield.cameraX, Battlefield.cursorY - Battlefield.cameraY, flip);
				}
				break draw;
			case 20:
				if (!Clock.isHeld(10252)) {
					playAnimation(60);
				}
				break draw;
			case 27:
				if (!Clock.isHeld(10252)) {
					playAnimation(78);
				}
				break draw;
			case 32:
				if (!Clock.isHeld(10252)) {
					playAnimation(62);
				}
				break;
			case 102:
				if (cursorTargeting) {
					Game.sheets[11].drawFrame(4, (targetX >> 16) - Battlefield.cameraX, (targetY >> 16) - Battlefield.cameraY, 0);
				}
				break draw;
			default:
				break;
			}

			if (mode != 3 && mode != 38 && mode != 5) {
				break;
			}
			drawAimIndicator(x, y);
			break;
		case 4:
		case 5:
			switch (stats[15]) {
			case -1:
			case 5:
			case 8:
			case 9:
			case 11:
			case 14:
			case 17:
			case 18:
			case 24:
			case 28:
			case 29:
			case 33:
			case 102:
				break;
			default:
				drawAimIndicator(x, y);
				break;
			}
			break;
		case 17:
			Game.sheets[12].drawFrame(0, Actor.SCREEN_WIDTH / 2, Actor.SCREEN_HEIGHT / 2, 0);
			break;
		case 23:
			drawNumberLabel(counters2[7] >> 16, x, y - 40, true);
			break;
		default:
			break;
		}

		if (mode == 3 && !Clock.isHeld(10252)) {
			switch (stats[15]) {
			case 10:
				Game.sheets[0].drawFrame(281, x, y, facing);
				break;
			case 22:
				Game.sheets[0].drawFrame(280, x, y, facing);
				break;
			default:
				break;
			}
		}

		if (stats[25] == 1 && !isDead()) {
			Game.sheets[3].drawAnimationFrame(22, stats[26], x, y - 50, 0);
			stats[26]++;
			// This cycles stats[26] through frames 0..11.
			stats[26] %= 12;
		}

		if (type == 1) {
			Animation.setPalette(-1);
		}

		if (Game.viewOnly) {
			return;
		}

		// blinking marker above the unit
		if (((!Game.aimMode || Battlefield.units[Game.selectedIndex] != this) && type == 1 && stats[19] == 1 || type == 1 && stats[21] > 0) && (Game.animTick & 1) == 0) {
			Game.sheets[5].drawAnimationFrame(10, Game.animTick % 5, x, y - 65, 0);
		}
	}

	static void handleGameOverKeys() {
		if (Clock.isPressed(2052)) {
			// Each press scrolls by a third of scrollRange.
			Game.scrollOffset -= Game.scrollRange / 3;
		}

		if (Clock.isPressed(8200)) {
			Game.scrollOffset += Game.scrollRange / 3;
		}

		if (Clock.isPressed(32)) {
			restart();
		}

		if (Clock.isPressed(8912960)) {
			frozen = false;
			gameOver = false;
			// playTime and levelIndex are saved and written back after Game.setState(5), so they
			// keep the values they had before that call.
			long playTime = Game.playTime;
			int levelIndex = Game.levelIndex;
			Game.setState(5);
			Game.playTime = playTime;
			Game.levelIndex = levelIndex;
			// This branch resets scrollOffset to defaultScrollOffset and skips the clamping below.
			Game.scrollOffset = defaultScrollOffset;
			Game.setMenu(7);
			Game.menuOpen = false;
		} else {
			// This keeps scrollOffset within ±(scrollRange - 10).
			if (Game.scrollOffset > Game.scrollRange - 10) {
				Game.scrollOffset = Game.scrollRange - 10;
			}

			if (Game.scrollOffset < -(Game.scrollRange - 10)) {
				Game.scrollOffset = -Game.scrollRange + 10;
			}

		}
	}

	/**
	 * This does the same as the key path in handleGameOverKeys, except that it does not set scrollOffset.
	 */
	public static void restart() {
		frozen = false;
		gameOver = false;
		long playTime = Game.playTime;
		int levelIndex = Game.levelIndex;
		Game.setState(5);
		Game.playTime = playTime;
		Game.levelIndex = levelIndex;
		Game.setMenu(7);
		Game.menuOpen = false;
	}

    /**
     * The worm's update for one frame.
     */
    private void updateWorm() {
        // Runs in three phases each frame: the scripted command step for the current worm's own
        // unit (skipped while frozen), then handleInput, then the per-mode switch. Positions and
        // velocities are 16.16 fixed point, so 65536 is one whole unit.
        if (meteorShowerActive) {
            return;
        }
        // 1572864 is 24 << 16, so this fires once the unit is 24 whole units below the water level.
        if (this.posY >= (Battlefield.waterLevel << 16) + 1572864) {
            setState((byte) 14);
        } else if ((this.flags & 0x400) != 0 && this.mode != 18) {
            // Probes one whole unit (65536) below the current position. Modes 11 and 23 and
            // stats[15] == 32 are left alone.
            if (!isTerrainSolid(this.posX, this.posY + 65536) && this.mode != 11 && this.mode != 23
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
            // Scripted command handling for the current worm
            command: {
                // Only the current worm, on its own turn, with stats[12] == 0, runs the
                // command step. stats[0] holds the current command.
                if (this == Game.currentWorm && unit.index == Game.selectedIndex && unit.stats[12] == 0) {
                    switch (unit.stats[0]) {
                        case 37:
                        case 38:
                        case 39: {
                            unit.followAiPlan();
                            boolean done;
                            // approachDone is set for these stats[15] values and cleared for any other.
                            switch (Game.currentWorm.stats[15]) {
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
                            approachDone = done;
                            break;
                        }
                        case 43:
                            if (!unit.isDead()) {
                                if (Unit.aiOrder == 4) {
                                    Game.eventCount++;
                                    // jumpCount counts the jumps started below, so at most
                                    // maxJumps (7) are made before the approach is abandoned.
                                    if (jumpCount >= maxJumps) {
                                        inputBits = 0;
                                        approachDone = true;
                                        if (!retreating) {
                                            unit.applyCommand((byte) 40);
                                            break;
                                        }
                                        unit.finishOrder();
                                        unit.stats[15] = -1;
                                        unit.applyCommand((byte) 0);
                                        break;
                                    }
                                    // A player who has not moved since the last frame is treated
                                    // as stuck and the approach stops.
                                    if (Game.currentWorm.posX == lastWormX && Game.currentWorm.posY == lastWormY) {
                                        inputBits = 0;
                                        approachDone = true;
                                        if (!retreating) {
                                            unit.applyCommand((byte) 40);
                                            break;
                                        }
                                        unit.finishOrder();
                                        unit.stats[15] = -1;
                                        unit.applyCommand((byte) 0);
                                        break;
                                    }
                                    // aiTargetIndex must already name a valid slot here. Its
                                    // initial value of -1 would throw on this index.
                                    int offsetX = Game.currentWorm.posX - Battlefield.units[Unit.aiTargetIndex].posX;
                                    int offsetY = Game.currentWorm.posY - Battlefield.units[Unit.aiTargetIndex].posY;
                                    int tileX = offsetX >> 16;
                                    int tileY = offsetY >> 16;
                                    // Distance in whole units. The arithmetic shift floors each
                                    // axis first, so offsets of 9 and 12 units give 15, which
                                    // fails the < 15 test.
                                    int distance = (int) Math.sqrt(tileX * tileX + tileY * tileY);
                                    if (!retreating && distance < 15) {
                                        unit.stats[15] = 4;
                                        int adjustedY = unit.getCentreY();
                                        int x = unit.posX;
                                        Unit spawned = Battlefield.allocateUnit(13);
                                        Game.eventCount++;
                                        // + binds before >>, so this is (x + facing * 12 units)
                                        // floored to a whole unit. For example, x = 100.5 units
                                        // facing -1 gives 88.0.
                                        spawned.setPosition(x + unit.stats[5] * 786432 >> 16 << 16, adjustedY >> 16 << 16);
                                        spawned.dx = 0;
                                        spawned.dy = 0;
                                        spawned.restitutionY = 16384;
                                        spawned.lastTime = Clock.now();
                                        spawned.stats[0] = 1;
                                        spawned.setMode((byte) 3);
                                        Game.currentWorm.stats[9] = 1;
                                        retreating = true;
                                        retreatStartX = Game.currentWorm.posX;
                                        retreatStartY = Game.currentWorm.posY;
                                        retreatStartTime = Clock.now();
                                        // Swaps the side: side 1 becomes 2 and faces right, and
                                        // anything else becomes side 1 and faces left.
                                        if (inputBits == 1) {
                                            inputBits = 0;
                                            inputBits = 2;
                                            Game.currentWorm.stats[5] = 1;
                                            unit.setDirection(1);
                                        } else {
                                            inputBits = 0;
                                            inputBits = 1;
                                            Game.currentWorm.stats[5] = -1;
                                            unit.setDirection(-1);
                                        }
                                    }
                                    if (!retreating) {
                                        // Side 1 probes a point 10 units left and 10 up (655360 =
                                        // 10 << 16), by tile or by occupancy. A jump starts only
                                        // if isClearAbove also holds.
                                        if (inputBits == 1 && (Battlefield.blockedAt((Game.currentWorm.posX >> 16) - 10, (Game.currentWorm.posY >> 16) - 10) != 0
                                                || unit.isPositionOccupied(Game.currentWorm.posX - 655360, Game.currentWorm.posY - 655360))
                                                && isClearAbove(Game.currentWorm.posX, Game.currentWorm.posY)) {
                                            unit.setDirection(1);
                                            Game.currentWorm.stats[5] = 1;
                                            Game.currentWorm.stats[7] = 1;
                                            unit.stats[0] = 44;
                                            // Writes mode 44 straight into the field, and stats[0]
                                            // = 44 routes the next frame to the jump case.
                                            Game.currentWorm.mode = 44;
                                            jumpCount++;
                                            break;
                                        }
                                        if (inputBits == 2 && (Battlefield.blockedAt((Game.currentWorm.posX >> 16) + 10, (Game.currentWorm.posY >> 16) - 10) != 0
                                                || unit.isPositionOccupied(Game.currentWorm.posX + 655360, Game.currentWorm.posY - 655360))
                                                && isClearAbove(Game.currentWorm.posX, Game.currentWorm.posY)) {
                                            unit.stats[0] = 44;
                                            unit.setDirection(-1);
                                            Game.currentWorm.stats[5] = -1;
                                            Game.currentWorm.stats[7] = 1;
                                            Game.currentWorm.mode = 44;
                                            jumpCount++;
                                            break;
                                        }
                                    } else {
                                        int movedX = Game.currentWorm.posX - retreatStartX;
                                        int movedY = Game.currentWorm.posY - retreatStartY;
                                        int movedTileX = movedX >> 16;
                                        int movedTileY = movedY >> 16;
                                        // The distance is measured from the position saved on
                                        // starting the retreat. Passing mineRetreatRange sets approachDone
                                        // without leaving, so the checks below still run this
                                        // frame.
                                        if ((int) Math.sqrt(movedTileX * movedTileX + movedTileY * movedTileY) > mineRetreatRange) {
                                            inputBits = 0;
                                            approachDone = true;
                                        }
                                        // The retreat lasts at most 5000 ms from retreatStartTime.
                                        if (Clock.now() - retreatStartTime > 5000L) {
                                            unit.finishOrder();
                                            unit.stats[15] = -1;
                                            Game.currentWorm.stats[0] = 0;
                                            break;
                                        }
                                        if (inputBits == 1) {
                                            if ((Battlefield.blockedAt((Game.currentWorm.posX >> 16) - 10, (Game.currentWorm.posY >> 16) - 10) != 0
                                                    || unit.isPositionOccupied(Game.currentWorm.posX - 655360, Game.currentWorm.posY - 655360))
                                                    && isClearAbove(Game.currentWorm.posX, Game.currentWorm.posY)) {
                                                unit.setDirection(1);
                                                Game.currentWorm.stats[5] = 1;
                                                Game.currentWorm.stats[7] = 1;
                                                unit.stats[0] = 44;
                                                Game.currentWorm.mode = 44;
                                                jumpCount++;
                                                break;
                                            }
                                        } else if (inputBits == 2 && (Battlefield.blockedAt((Game.currentWorm.posX >> 16) + 10, (Game.currentWorm.posY >> 16) - 10) != 0
                                                || unit.isPositionOccupied(Game.currentWorm.posX + 655360, Game.currentWorm.posY - 655360))
                                                && isClearAbove(Game.currentWorm.posX, Game.currentWorm.posY)) {
                                            unit.stats[0] = 44;
                                            unit.setDirection(-1);
                                            Game.currentWorm.stats[5] = -1;
                                            Game.currentWorm.stats[7] = 1;
                                            Game.currentWorm.mode = 44;
                                            jumpCount++;
                                            break;
                                        }
                                    }
                                    if (!approachDone) {
                                        lastWormX = Game.currentWorm.posX;
                                        lastWormY = Game.currentWorm.posY;
                                        unit.playAnimation(8);
                                        unit.move();
                                    }
                                    break;
                                }
                                // Same flow as type 4, but with a spawn distance of 25, unit type
                                // 15 and dynamiteRetreatRange instead of mineRetreatRange.
                                if (Unit.aiOrder == 31) {
                                    Game.eventCount++;
                                    // While retreating neither this stop nor the stuck check below
                                    // breaks out, so the distance checks still run this frame.
                                    if (jumpCount >= maxJumps) {
                                        approachDone = true;
                                        inputBits = 0;
                                        if (!retreating) {
                                            unit.applyCommand((byte) 40);
                                        } else {
                                            unit.applyCommand((byte) 0);
                                        }
                                        if (!retreating) {
                                            break;
                                        }
                                    }
                                    if (Game.currentWorm.posX == lastWormX && Game.currentWorm.posY == lastWormY) {
                                        if (!retreating) {
                                            inputBits = 0;
                                            unit.applyCommand((byte) 40);
                                            break;
                                        }
                                        inputBits = 0;
                                        unit.applyCommand((byte) 0);
                                        approachDone = true;
                                    }
                                    int offsetX = Game.currentWorm.posX - Battlefield.units[Unit.aiTargetIndex].posX;
                                    int offsetY = Game.currentWorm.posY - Battlefield.units[Unit.aiTargetIndex].posY;
                                    int tileX = offsetX >> 16;
                                    int tileY = offsetY >> 16;
                                    int distance = (int) Math.sqrt(tileX * tileX + tileY * tileY);
                                    if (!retreating && distance < 25) {
                                        unit.stats[15] = 31;
                                        int adjustedY = unit.getCentreY();
                                        int x = unit.posX;
                                        Unit spawned = Battlefield.allocateUnit(15);
                                        Game.eventCount++;
                                        spawned.setPosition(x + unit.stats[5] * 786432 >> 16 << 16, adjustedY >> 16 << 16);
                                        Game.currentWorm.stats[9] = 1;
                                        retreating = true;
                                        retreatStartX = Game.currentWorm.posX;
                                        retreatStartY = Game.currentWorm.posY;
                                        retreatStartTime = Clock.now();
                                        if (inputBits == 1) {
                                            inputBits = 0;
                                            inputBits = 2;
                                            Game.currentWorm.stats[5] = 1;
                                            unit.setDirection(1);
                                        } else {
                                            inputBits = 0;
                                            inputBits = 1;
                                            Game.currentWorm.stats[5] = -1;
                                            unit.setDirection(-1);
                                        }
                                    }
                                    if (!retreating) {
                                        if (inputBits == 1 && (Battlefield.blockedAt((Game.currentWorm.posX >> 16) - 10, (Game.currentWorm.posY >> 16) - 10) != 0
                                                || unit.isPositionOccupied(Game.currentWorm.posX - 655360, Game.currentWorm.posY - 655360))
                                                && isClearAbove(Game.currentWorm.posX, Game.currentWorm.posY)) {
                                            unit.setDirection(1);
                                            Game.currentWorm.stats[5] = 1;
                                            Game.currentWorm.stats[7] = 1;
                                            unit.stats[0] = 44;
                                            Game.currentWorm.mode = 44;
                                            jumpCount++;
                                            break;
                                        }
                                        if (inputBits == 2 && (Battlefield.blockedAt((Game.currentWorm.posX >> 16) + 10, (Game.currentWorm.posY >> 16) - 10) != 0
                                                || unit.isPositionOccupied(Game.currentWorm.posX + 655360, Game.currentWorm.posY - 655360))
                                                && isClearAbove(Game.currentWorm.posX, Game.currentWorm.posY)) {
                                            unit.stats[0] = 44;
                                            unit.setDirection(-1);
                                            Game.currentWorm.stats[5] = -1;
                                            Game.currentWorm.stats[7] = 1;
                                            Game.currentWorm.mode = 44;
                                            jumpCount++;
                                            break;
                                        }
                                    } else {
                                        int movedX = Game.currentWorm.posX - retreatStartX;
                                        int movedY = Game.currentWorm.posY - retreatStartY;
                                        int movedTileX = movedX >> 16;
                                        int movedTileY = movedY >> 16;
                                        if ((int) Math.sqrt(movedTileX * movedTileX + movedTileY * movedTileY) > dynamiteRetreatRange) {
                                            unit.finishOrder();
                                            unit.stats[15] = -1;
                                            inputBits = 0;
                                            Game.currentWorm.stats[0] = 0;
                                            // The turn is ended only when the range was exceeded
                                            // after the 5000 ms window as well.
                                            if (Clock.now() - retreatStartTime > 5000L) {
                                                Game.endTurn();
                                                approachDone = true;
                                            }
                                            break;
                                        }
                                        if (inputBits == 1 && (Battlefield.blockedAt((Game.currentWorm.posX >> 16) - 10, (Game.currentWorm.posY >> 16) - 10) != 0
                                                || unit.isPositionOccupied(Game.currentWorm.posX - 655360, Game.currentWorm.posY - 655360))
                                                && isClearAbove(Game.currentWorm.posX, Game.currentWorm.posY)) {
                                            unit.setDirection(1);
                                            Game.currentWorm.stats[5] = 1;
                                            Game.currentWorm.stats[7] = 1;
                                            unit.stats[0] = 44;
                                            Game.currentWorm.mode = 44;
                                            jumpCount++;
                                            break;
                                        }
                                        if (inputBits == 2 && (Battlefield.blockedAt((Game.currentWorm.posX >> 16) + 10, (Game.currentWorm.posY >> 16) - 10) != 0
                                                || unit.isPositionOccupied(Game.currentWorm.posX + 655360, Game.currentWorm.posY - 655360))
                                                && isClearAbove(Game.currentWorm.posX, Game.currentWorm.posY)) {
                                            unit.stats[0] = 44;
                                            unit.setDirection(-1);
                                            Game.currentWorm.stats[5] = -1;
                                            Game.currentWorm.stats[7] = 1;
                                            Game.currentWorm.mode = 44;
                                            jumpCount++;
                                            break;
                                        }
                                    }
                                    lastWormX = Game.currentWorm.posX;
                                    lastWormY = Game.currentWorm.posY;
                                    unit.playAnimation(8);
                                    unit.move();
                                    break;
                                }
                                // Any other type uses the generic walking approach, and only while
                                // approachDone is clear.
                                if (!approachDone) {
                                    if (jumpCount >= maxJumps) {
                                        approachDone = true;
                                        inputBits = 0;
                                        unit.applyCommand((byte) 40);
                                        break;
                                    }
                                    // routeBuffer[0] values of -1 and 0 both mean there is no
                                    // route, and nothing moves.
                                    if (routeBuffer[0] != -1 && routeBuffer[0] != 0) {
                                        int offsetX = Game.currentWorm.posX - Battlefield.units[Unit.aiTargetIndex].posX;
                                        int offsetY = Game.currentWorm.posY - Battlefield.units[Unit.aiTargetIndex].posY;
                                        int tileX = offsetX >> 16;
                                        int tileY = offsetY >> 16;
                                        // Nearly straight above or below: under overheadMaxDx (13
                                        // units) to the side and more than overheadMinDy (18) apart
                                        // vertically. The order becomes type 1 and passes to command
                                        // 45.
                                        if (Math.abs(tileX) < overheadMaxDx && Math.abs(tileY) > overheadMinDy) {
                                            Unit.aiOrder = 1;
                                            Game.currentWorm.stats[15] = 1;
                                            inputBits = 0;
                                            unit.stats[0] = 45;
                                            break;
                                        }
                                        // Side bits are ORed in. The jump checks below test for
                                        // exactly 1 or 2, so they only fire while a single side
                                        // bit is set.
                                        if (tileX > 0) {
                                            inputBits |= 1;
                                            Game.currentWorm.stats[5] = -1;
                                        } else {
                                            inputBits |= 2;
                                            Game.currentWorm.stats[5] = 1;
                                        }
                                        int distance = (int) Math.sqrt(tileX * tileX + tileY * tileY);
                                        // For stats[15] 12, 30 and 27 the stop distance is
                                        // gunStopDistance (40). Every other value uses stopDistance
                                        // (13).
                                        if (Game.currentWorm.stats[15] != 12 && Game.currentWorm.stats[15] != 30
                                                && Game.currentWorm.stats[15] != 27) {
                                            if (distance < stopDistance) {
                                                inputBits = 0;
                                                unit.stats[0] = 45;
                                                approachDone = true;
                                                unit.setState((byte) 0);
                                                // Reaching the target resets the jump counter used
                                                // by the maxJumps cap.
                                                jumpCount = 0;
                                                break;
                                            }
                                        } else if (distance < gunStopDistance) {
                                            inputBits = 0;
                                            unit.stats[0] = 45;
                                            approachDone = true;
                                            unit.setState((byte) 0);
                                            jumpCount = 0;
                                            break;
                                        }
                                        // This walking probe reaches 12 units to the side (786432
                                        // = 12 << 16) rather than the 10 used by the retreat
                                        // probes.
                                        if (inputBits == 1 && (Battlefield.blockedAt((Game.currentWorm.posX >> 16) - 12, (Game.currentWorm.posY >> 16) - 12) != 0
                                                || unit.isPositionOccupied(Game.currentWorm.posX - 786432, Game.currentWorm.posY - 786432))
                                                && isClearAbove(Game.currentWorm.posX, Game.currentWorm.posY)) {
                                            inputBits = 0;
                                            unit.setDirection(1);
                                            Game.currentWorm.stats[5] = 1;
                                            Game.currentWorm.stats[7] = 1;
                                            unit.stats[0] = 44;
                                            Game.currentWorm.mode = 44;
                                            jumpCount++;
                                            break;
                                        }
                                        if (inputBits == 2 && (Battlefield.blockedAt((Game.currentWorm.posX >> 16) + 12, (Game.currentWorm.posY >> 16) - 12) != 0
                                                || unit.isPositionOccupied(Game.currentWorm.posX + 786432, Game.currentWorm.posY - 786432))
                                                && isClearAbove(Game.currentWorm.posX, Game.currentWorm.posY)) {
                                            inputBits = 0;
                                            unit.stats[0] = 44;
                                            unit.setDirection(-1);
                                            Game.currentWorm.stats[5] = -1;
                                            Game.currentWorm.stats[7] = 1;
                                            Game.currentWorm.mode = 44;
                                            jumpCount++;
                                            break;
                                        }
                                        // stuckFrames is only advanced on frames with no movement,
                                        // because && short-circuits. The third such frame gives up
                                        // with command 40.
                                        if (Game.currentWorm.posX == lastWormX && Game.currentWorm.posY == lastWormY
                                                && ++Unit.stuckFrames >= 3) {
                                            inputBits = 0;
                                            unit.applyCommand((byte) 40);
                                            break;
                                        }
                                        lastWormX = Game.currentWorm.posX;
                                        lastWormY = Game.currentWorm.posY;
                                        if (tileX > 0) {
                                            inputBits |= 1;
                                            Game.currentWorm.stats[5] = -1;
                                        } else {
                                            inputBits |= 2;
                                            Game.currentWorm.stats[5] = 1;
                                        }
                                        unit.playAnimation(8);
                                        unit.move();
                                    }
                                }
                                break;
                            }
                            // Reached only when the unit is dead. It leaves the labeled block,
                            // skipping the mode checks below but not handleInput.
                            break command;
                        case 44:
                            // unit is Game.currentWorm here, so the state change and the direct
                            // mode write hit the same object.
                            if (Game.currentWorm.mode != 9 && Game.currentWorm.mode != 10) {
                                unit.setState((byte) 9);
                                Game.currentWorm.stats[0] = 9;
                                Game.currentWorm.mode = 9;
                            }
                            if (Game.currentWorm.mode == 8) {
                                Game.currentWorm.stats[0] = 43;
                            }
                            break;
                        case 45: {
                            boolean handled = false;
                            switch (Unit.aiOrder) {
                                case 5:
                                case 11:
                                case 17: {
                                    handled = true;
                                    cursorTargeting = false;
                                    int targetSlot = Unit.aiTargetIndex;
                                    byte orderType = Unit.aiOrder;
                                    strikeMissileIndex = 0;
                                    Unit target;
                                    // The target slot must be occupied, hold a live type-1 unit
                                    // and have stats[3] == 0. Otherwise nothing is ordered, but
                                    // the command still ends.
                                    if (Battlefield.slotStates[targetSlot] == 1 && (target = Battlefield.units[targetSlot]) != null
                                            && target.type == 1 && !target.isDead() && target.stats[3] == 0) {
                                        targetX = target.posX;
                                        targetY = target.posY;
                                        if (orderType == 5 || orderType == 11) {
                                            // Faces right if a 200-unit ray to the right reports a
                                            // hit. Otherwise it casts left and faces left whatever
                                            // that ray returns.
                                            if (Battlefield.castRay(targetX, targetY - 30, targetX + 200, 0, false, 0) != 0) {
                                                strikeDirection = 1;
                                            } else {
                                                Battlefield.castRay(targetX, targetY - 30, targetX - 200, 0, false, 0);
                                                strikeDirection = -1;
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
                                                    cursorTargeting = false;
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
                                            approachDone = true;
                                            break;
                                        }
                                        targetX = target.posX >> 16;
                                        targetY = target.posY >> 16;
                                        switch (orderType) {
                                            case 17:
                                                unit.stats[15] = 17;
                                                unit.runOrder(17);
                                                // targetMarker must be set before order 17 arrives.
                                                // It is removed from the field and the reference is
                                                // cleared.
                                                Battlefield.removeUnit(targetMarker.index);
                                                targetMarker = null;
                                                cursorTargeting = false;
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
                                    approachDone = true;
                                    break;
                                }
                                case 12: {
                                    handled = true;
                                    int targetSlot = Unit.aiTargetIndex;
                                    Game.currentWorm.stats[15] = 12;
                                    int offsetX = (Battlefield.units[targetSlot].posX >> 16) - (Game.currentWorm.posX >> 16);
                                    int offsetY = (Battlefield.units[targetSlot].posY >> 16) - (Game.currentWorm.posY >> 16);
                                    if (Battlefield.units[targetSlot].posX > Game.currentWorm.posX) {
                                        Game.currentWorm.stats[5] = 1;
                                    } else {
                                        Game.currentWorm.stats[5] = -1;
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
                                    unit.setDirection(Game.currentWorm.stats[5]);
                                    // Maps 0..180 onto 0..1.0 in 16.16. An angle of 90 gives
                                    // 32768, the same level-aim value case 46 uses.
                                    Game.currentWorm.counters2[5] = (angle << 16) / 180;
                                    // On the first pass command 50 waits, then sets gunAimWaited and
                                    // re-queues command 45, so the second pass takes the else
                                    // branch.
                                    if (!gunAimWaited) {
                                        unit.applyCommand((byte) 50);
                                    } else {
                                        unit.runOrder(12);
                                        unit.applyCommand((byte) 39);
                                        unit.setState((byte) 5);
                                        unit.stats[0] = 0;
                                    }
                                    approachDone = true;
                                    break;
                                }
                                case 24:
                                    handled = true;
                                    reviveAllowed = false;
                                    unit.setState((byte) 27);
                                    unit.stats[0] = 0;
                                    approachDone = true;
                                    break;
                                case 30: {
                                    handled = true;
                                    int targetSlot = Unit.aiTargetIndex;
                                    Game.currentWorm.stats[15] = 30;
                                    int offsetX = (Battlefield.units[targetSlot].posX >> 16) - (Game.currentWorm.posX >> 16);
                                    int offsetY = (Battlefield.units[targetSlot].posY >> 16) - (Game.currentWorm.posY >> 16);
                                    if (Battlefield.units[targetSlot].posX > Game.currentWorm.posX) {
                                        Game.currentWorm.stats[5] = 1;
                                    } else {
                                        Game.currentWorm.stats[5] = -1;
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
                                    unit.setDirection(Game.currentWorm.stats[5]);
                                    Game.currentWorm.counters2[5] = (angle << 16) / 180;
                                    if (!gunAimWaited) {
                                        unit.applyCommand((byte) 50);
                                    } else {
                                        unit.runOrder(30);
                                        unit.applyCommand((byte) 39);
                                        unit.setState((byte) 5);
                                        unit.stats[0] = 0;
                                    }
                                    approachDone = true;
                                    break;
                                }
                                case 32: {
                                    handled = true;
                                    int targetSlot = Unit.aiTargetIndex;
                                    int offsetX = Battlefield.units[targetSlot].posX - Game.currentWorm.posX >> 16;
                                    // Unlike cases 12 and 30, the raw angle is used with only its
                                    // sign dropped, and the player's adjusted Y is folded into
                                    // offsetY.
                                    int offsetY = (Battlefield.units[targetSlot].posY - Game.currentWorm.posY >> 16)
                                            + (Game.currentWorm.getCentreY() >> 16);
                                    if (Battlefield.units[targetSlot].posX > Game.currentWorm.posX) {
                                        Game.currentWorm.stats[5] = 1;
                                    } else {
                                        Game.currentWorm.stats[5] = -1;
                                    }
                                    int angle;
                                    if ((angle = Game.angleTo(offsetY, offsetX)) < 0) {
                                        angle = -angle;
                                    }
                                    unit.setDirection(Game.currentWorm.stats[5]);
                                    Game.currentWorm.stats[15] = 32;
                                    unit.tryOrder((byte) 32);
                                    Game.currentWorm.counters2[5] = (angle << 16) / 180;
                                    // Stamps the tick the aim was set on.
                                    Game.currentWorm.counters2[8] = Game.frame;
                                    unit.setState((byte) 22);
                                    unit.stats[0] = 0;
                                    approachDone = true;
                                    break;
                                }
                                default:
                                    break;
                            }
                            if (!handled) {
                                byte orderType = Unit.aiOrder;
                                // plannedOrder of -1 accepts any order. Otherwise only the matching
                                // order type is planned.
                                if (unit.plannedOrder == -1 || unit.plannedOrder == orderType) {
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
                                            int targetSlot = Unit.aiTargetIndex;
                                            int row = Game.projectileRows[orderType][0];
                                            int param0 = Game.projectileTable[row][0];
                                            int param1 = Game.projectileTable[row][1];
                                            int param3 = Game.projectileTable[row][3];
                                            boolean flagParam = Game.projectileTable[row][6] == 1;
                                            // A 16.16 multiply, widened to long so the product
                                            // cannot overflow before the shift.
                                            int param5Scaled = (int) ((long) Game.wind * Game.projectileTable[row][5] >> 16);
                                            // Half of projectileTable[row][4], floored: 32768 is 0.5 in
                                            // 16.16.
                                            int param4Half = (int) (32768L * Game.projectileTable[row][4] >> 16);
                                            int param4Scaled = (int) ((long) unit.mass * param4Half >> 16);
                                            int aimX = 0;
                                            // Starts from the previous plan. found makes the first
                                            // route found replace it, after which a route replaces
                                            // the best only if best.compareTo(route) < 0.
                                            Task best = unit.aiPlan;
                                            boolean found = false;
                                            Unit target;
                                            if (Battlefield.slotStates[targetSlot] == 1 && (target = Battlefield.units[targetSlot]) != null
                                                    && target.type == 1 && isHostile(target.stats[3], unit.stats[3]) && !target.isDead()) {
                                                // Teams 1 and 2 are laid out one after another
                                                // starting at index teamSizes[0] + 1. With sizes {4,
                                                // 3, ...}, team 1 here is 5..7 and team 2 starts at
                                                // 8. Outside these two teams aimX stays 0.
                                                int team1Start = Game.teamSizes[0] + 1;
                                                int team2Start = Game.teamSizes[0] + Game.teamSizes[1] + 1;
                                                if (Game.currentWorm.index >= team1Start && Game.currentWorm.index < team1Start + Game.teamSizes[1]) {
                                                    aimX = target.posX + (Game.team1AimOffset << 16);
                                                } else if (Game.currentWorm.index >= team2Start
                                                        && Game.currentWorm.index < team2Start + Game.teamSizes[2]) {
                                                    aimX = target.posX + (Game.team2AimOffset << 16);
                                                }
                                                int aimY = target.getCentreY();
                                                int startX = Game.currentWorm.posX;
                                                // Shots start 12 units above the player.
                                                int startY = Game.currentWorm.posY - 786432;
                                                for (int power = minPower; power <= maxPower; power += 13107) {
                                                    Task route;
                                                    if ((route = unit.planShot(orderType, startX, startY, aimX, aimY, param5Scaled, param4Scaled,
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
                                                unit.aiPlan = best;
                                            }
                                            break;
                                        }
                                        case 3:
                                        case 15:
                                        case 21:
                                            unit.planCloseAttack(orderType);
                                            break;
                                        case 23:
                                        case 27: {
                                            int targetSlot = Unit.aiTargetIndex;
                                            byte order = Unit.aiOrder;
                                            if (Battlefield.units[targetSlot].posX > Game.currentWorm.posX) {
                                                Game.currentWorm.stats[5] = 1;
                                            } else {
                                                Game.currentWorm.stats[5] = -1;
                                            }
                                            unit.runOrder(order);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                // Every unhandled order returns to command 37, even when
                                // plannedOrder rejected it.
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
                                inputBits = 1;
                            }
                            if (facing == 1) {
                                inputBits = 2;
                            }
                            unit.tryOrder((byte) 26);
                            Battlefield.resetTargets();
                            unit.setState((byte) 22);
                            unit.counters2[5] = aim;
                            unit.stats[0] = 47;
                            // Re-enters updateWorm in the same frame with command 47, which has no
                            // case here. The recursion therefore stops after one level, but the
                            // mode switch, the stats[21] countdown and the health check all run
                            // twice this frame.
                            unit.updateWorm();
                            break;
                        }
                        case 48: {
                            int nearest = findNearestUnit(unit.index);
                            unit.beginTeleport(Battlefield.units[nearest].posX, Battlefield.units[nearest].posY);
                            break;
                        }
                        case 49:
                            Game.currentWorm.playAnimation(51);
                            // Command 35 is issued only while funds are below fundsThreshold
                            // (2000).
                            if (Battlefield.funds < fundsThreshold) {
                                unit.applyCommand((byte) 35);
                            }
                            break;
                        case 50:
                            if (Clock.now() - gunAimWaitStart > 1800L) {
                                gunAimWaited = true;
                                Game.currentWorm.stats[0] = 45;
                            }
                            break;
                        default:
                            break;
                    }
                    switch (unit.mode) {
                        case 0:
                            if (!unit.isTerrainSolid(unit.posX, unit.posY + 65536) && (unit.flags & 0x8000) == 0) {
                                unit.setState((byte) 7);
                                break;
                            }
                            unit.setState((byte) 1);
                            break;
                        case 8:
                            // A close-range order (0 in Actor.firesFromRange) goes back to command
                            // 43 to walk up. A ranged order (1 or 2), or a stats[15] of 0, moves
                            // on to command 45.
                            if (Actor.firesFromRange[Unit.aiOrder] == 0) {
                                Game.currentWorm.stats[0] = 43;
                                break;
                            }
                            if (Game.currentWorm.stats[15] == 14) {
                                Game.currentWorm.stats[0] = 0;
                                break;
                            }
                            if (Actor.firesFromRange[Unit.aiOrder] != 1 && Actor.firesFromRange[Unit.aiOrder] != 2
                                    && Game.currentWorm.stats[15] != 0) {
                                break;
                            }
                            Game.currentWorm.stats[0] = 45;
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
                drillDropStarted = false;
                if (!isTerrainSolid(this.posX, this.posY + 65536) && (this.flags & 0x8000) == 0) {
                    setState((byte) 7);
                    break;
                }
                setState((byte) 1);
                break;
            case 1:
                if (Game.inputLocked) {
                    if (!isTerrainSolid(this.posX, this.posY + 65536) && (this.flags & 0x8000) == 0) {
                        setState((byte) 7);
                        break;
                    }
                    updateIdle();
                    break;
                }
                updateIdle();
                break;
            case 2:
                // Mode 2 lasts only while one of the side bits (1 or 2) is set in inputBits.
                if ((inputBits & 1) == 0 && (inputBits & 2) == 0) {
                    setState((byte) 0);
                    break;
                }
                playAnimation(8);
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
                playAimAnimation();
                break;
            case 4:
            case 39:
                updateFiring();
                break;
            case 5:
                updateBurstFire();
                break;
            case 7:
                if (!isTerrainSolid(this.posX, this.posY + 65536) && (this.flags & 0x8000) == 0) {
                    if (animationId == 23 && isAnimationDone()) {
                        startAnimation(24);
                    }
                    break;
                }
                setState((byte) 8);
                break;
            case 8:
                if (isAnimationDone()) {
                    switch (animationId) {
                        case 25:
                        case 38:
                            if (fallDamage != 0) {
                                applyDamage(26, fallDamage);
                                stats[18] = 1;
                                startAnimation(20);
                                Game.playSound(2);
                                break;
                            }
                            startAnimation(22);
                            break;
                        default:
                            setState((byte) 1);
                            break;
                    }
                }
                break;
            case 9:
                if (isAnimationDone()) {
                    if (stats[7] == 1) {
                        playAnimation(11);
                        // stats[7] == 1 launches at 7 units and 85 degrees against the facing.
                        // Otherwise it launches at 4 units and 65 degrees along the facing. dy is
                        // reduced in both cases.
                        this.dx = -stats[5] * (int) (458752L * Game.cos(85) >> 16);
                        dy -= (int) (458752L * Game.sin(85) >> 16);
                    } else {
                        playAnimation(4);
                        this.dx = stats[5] * (int) (262144L * Game.cos(65) >> 16);
                        dy -= (int) (262144L * Game.sin(65) >> 16);
                    }
                    setState((byte) 10);
                }
                break;
            case 10:
                // stats[2] advances at the end of each update that leaves the mode unchanged, so
                // this waits for a nonzero count. counters2[2] is the Y limit checked next.
                if (stats[2] != 0) {
                    switch (animationId) {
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
                            if (isTerrainSolid(this.posX, this.posY + 65536)) {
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
                if (Game.terrainAt(this.dx >> 16, dy >> 16) == 0 && dy >> 16 != 0) {
                    break;
                }
                startAnimation(step + 12);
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
                if (isAnimationDone()) {
                    // During phase 5 a stats[3] == 1 unit stays in this mode unless stats[23] ==
                    // 1.
                    if (Game.gameMode == 5 && stats[3] == 1) {
                        if (stats[23] == 1) {
                            detonate(this.posX >> 16, this.posY >> 16, 29);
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
                // Battlefield.allocateUnit can return null, so the spawn only happens every fourth
                // tick and only when a unit was returned. It is placed 10 units ahead and 30 above.
                if ((Game.frame & 3) == 0 && (spawned = Battlefield.allocateUnit(8)) != null) {
                    spawned.posX = this.posX + stats[5] * 655360;
                    spawned.posY = this.posY - 1966080;
                }
                break;
            }
            case 16:
                updateTeleport();
                break;
            case 17:
                if (Game.gameState == 2) {
                    Game.currentWorm.setState((byte) 1);
                }
                // The window test covers mouseX 105..303 and mouseY 150..248, both ends included.
                if (Game.isPaused() && !Game.menuOpen && Battlefield.mouseX - 96 > 8 && Battlefield.mouseX - 96 < 208
                        && Battlefield.mouseY - 96 > 53 && Battlefield.mouseY - 96 < 153) {
                    Game.setCursor(5);
                    Game.currentWorm.setState((byte) 0);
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
                    dy = -(int) (458752L * Game.sin(90) >> 16);
                }
                if (animFrame >= 7 && dy >= 0) {
                    setState((byte) 7);
                    finishOrder();
                }
                break;
            case 19:
            case 20:
                if (isAnimationDone()) {
                    runOrder(stats[15]);
                    setState((byte) 1);
                }
                break;
            case 21:
                // Adds about 0.2 (13107) times Game.wind to dx every frame in this mode.
                this.dx += (int) (Game.wind * 13107L >> 16);
                if (isAnimationDone() && animationId == 45) {
                    playAnimation(44);
                    this.flags &= ~0x40;
                }
                if (!isTerrainSolid(this.posX, this.posY + 65536) && (this.flags & 0x8000) == 0) {
                    break;
                }
                setState((byte) 8);
                Game.showDialog(450, 451);
                break;
            case 22:
                if (stats[15] == 26) {
                    updateBlowtorch();
                    break;
                }
                if (stats[15] == 20) {
                    updatePneumaticDrill();
                    break;
                }
                if (stats[15] == 32) {
                    updateKamikaze();
                }
                break;
            case 23:
                Game.inMenu = false;
                updateJetPack();
                break;
            case 24:
                if (!Game.isPaused()) {
                    gameOver = true;
                }
                startAnimation(Game.downFrames[stats[3]]);
                this.flags &= ~0x40;
                break;
            case 25:
                if ((inputBits & 0x10) != 0) {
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
                    finishOrder();
                }
                break;
            case 28:
                Battlefield.clearAll();
                Battlefield.timer = 1000L;
                setState((byte) 0);
                Game.currentWorm.setState((byte) 3);
                Game.endTurn();
                break;
            case 32:
                // Once animation 47 finishes, every member on this side with flags 0x18 clear is
                // removed, which can include this unit. The return skips the health check and the
                // stats[2] count.
                if (animationId == 47 && isAnimationDone()) {
                    for (int slot = Battlefield.firstWorm; slot < Battlefield.firstWorm + Battlefield.wormCount; slot++) {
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
                    playAnimation(70);
                    if ((inputBits & 0x10) != 0) {
                        Game.showMessage(35);
                        stats[15] = -1;
                        setState((byte) 0);
                        Game.setCursor(5);
                    }
                    break;
                }
                // Bit 0x10 starts the side-wide sequence. Each matching member is put into mode 32
                // with animation 47, and the next frames then run the removal above.
                if ((inputBits & 0x10) != 0) {
                    Game.holdTimes[Game.currentWorm.stats[3]] = 0;
                    Game.eventCount++;
                    for (int slot = Battlefield.firstWorm; slot < Battlefield.firstWorm + Battlefield.wormCount; slot++) {
                        Unit member;
                        if ((member = Battlefield.units[slot]) != null && (member.flags & 0x18) == 0
                                && member.stats[3] == stats[3]) {
                            member.setState((byte) 32);
                            member.playAnimation(47);
                        }
                    }
                }
                break;
            case 33:
                if (isAnimationDone()) {
                    playAnimation(7);
                    setState((byte) 1);
                }
                break;
            default:
                break;
        }

        // Mode 15 is never overridden by this check, and it waits while input is locked or the
        // game is busy.
        if (health <= 0 && this.mode != 15 && !Game.inputLocked && !Game.isPaused()) {
            setState((byte) 13);
        }

        if (this.mode == previousMode) {
            // stats[2] counts consecutive updates with an unchanged mode. Case 10 relies on it.
            stats[2]++;
        }
    }

    /**
     * While burstTicksLeft is positive, every fifth tick clears stats[9] and reruns the current
     * order. For example, 10 reruns at 10 and 5, then finishes on the call after burstTicksLeft
     * reaches 0.
     * Nothing happens during an event.
     */
    private void updateBurstFire() {
        if (Game.eventActive) return;

        this.playAimAnimation();

        if (this.burstTicksLeft <= 0) {
            // stats[15] is tested for -1 first, so teamStock is never indexed with -1.
            if (this.stats[15] != -1 && Game.teamStock[this.stats[3]][this.stats[15]] != -1)
                if (Game.actionsTaken == 0 || Battlefield.unlimitedMoves)
                    this.spendOrderStock();
            Game.actionsTaken++;
            this.setState((byte) 1);
            this.finishOrder();
        } else {
            if (this.burstTicksLeft % 5 == 0) {
                this.stats[9] = 0;
                this.runOrder(this.stats[15]);
            }
            this.burstTicksLeft--;
        }
    }

    private void updateFiring() {
        if (Game.eventActive) return;

        boolean fireReleased;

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
                            Battlefield.setInputMode(2);
                            cursorTargeting = true;
                            return;
                        } else if (stats[15] == 17 && mode != 30) {
                            setState((byte) 3);
                            Game.controlMode = 3;
                            Battlefield.setInputMode(3);
                            return;
                        } else if (stats[15] == 28 && mode != 31) {
                            setState((byte) 3);
                            Game.controlMode = 3;
                            Battlefield.setInputMode(3);
                            cursorTargeting = true;
                            return;
                        } else if (stats[12] == 1 && mode != 16) {

                            if (Game.actionsTaken >= getActionLimit())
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
                    spendOrderStock();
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
                    fireReleased = (inputBits & 32) != 0;
                    if (!fireReleased)
                        shotPower += 5 << 16;

                    if (((shotPower >> 16) < 100) && !fireReleased)
                        break;

                    Game.confirmAction();
                    this.runOrder(this.stats[15]);
                    this.setState((byte) 0);
                    break;
                case 3:
                    setState((byte) 18);
                    break;
                case 32:
                    kamikazeStep = 0;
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
                        if (Game.actionsTaken >= getActionLimit()) {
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

        if (targetMarker != null) {
            if (Game.currentWorm != null) {
                Game.currentWorm.stats[15] = -1;
            }
            Battlefield.removeUnit(targetMarker.index);
            targetMarker = null;
        }
        if ((type == 11 || type == 20 || type == 24 || type == 26)) {
            Game.trackedUnit = null;
            Game.projectileActive = false;
            if (Game.eventActive)
                Game.eventActive = false;
        }
        if (type == 23 && Game.eventActive) {
            Game.eventActive = false;
        }
        if (Game.currentWorm != null) {
            // The active unit is set to state 1 unless both dx and dy are non-zero.
            if (!(this.dx != 0 && dy != 0))
                Game.currentWorm.setState((byte) 1);
        }
        // During phases 18 and 19 the next phase and battlefield mode are left untouched.
        if (Game.getPhase() != 18 && Game.getPhase() != 19) {
            if (swapphase)
                Game.nextPhase = 0;
            else
                Game.nextPhase = 2;
            Battlefield.setInputMode(4);
        }
    }

    /**
     * Needs Game.currentWorm to be non-null. Every other unit in the six slots is placed 96 pixels
     * (6291456 = 96 << 16) below waterLevel and gets flag bits 0x08 and 0x10.
     */
    static void parkOtherUnits() {
        for (int i = 0; i < 6; i++) {
            if (Game.currentWorm.index != Battlefield.units[Battlefield.firstWorm + i].index) {
                Battlefield.units[Battlefield.firstWorm + i].posY = (Battlefield.waterLevel << 16) + 6291456;
                Battlefield.units[Battlefield.firstWorm + i].flags |= 0x10;
                Battlefield.units[Battlefield.firstWorm + i].flags |= 0x18;
            }
        }
    }

    final void placeParkedUnit() {
        // placedWormCount counts relocations, so at most six happen before this returns early.
        if (isTerrainSolid(Battlefield.cursorX << 16, Battlefield.cursorY << 16) || placedWormCount > 5)
            return;

        int idx = -1;

        for (int k = 0; k < 6; k++) {
            if ((Battlefield.units[Battlefield.firstWorm + k].flags & 0x18) == 0x18 ||
                    (Battlefield.units[Battlefield.firstWorm + k].flags & 0x10) == 0x10) {
                idx = Battlefield.units[Battlefield.firstWorm + k].index;
                break;
            }
        }

        if (idx != -1) {
            placedWormCount++;

            Battlefield.units[idx].posX = Battlefield.cursorX << 16;
            Battlefield.units[idx].posY = Battlefield.cursorY << 16;
            Battlefield.units[idx].setPosition(Battlefield.cursorX << 16, Battlefield.cursorY << 16);
            // Clearing ~0x10 and ~0x18 removes both bits set by parkOtherUnits.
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
        } else if (this == Battlefield.getUnit(Game.selectedIndex) && Game.controlMode == 2) {
            stats[9] = 0;
            cmdU = 1;
        } else if (Game.controlMode == 5 && Battlefield.unlimitedMoves) {
            stats[9] = 0;
            cmdU = 1;
        }

        // Input is acted on only when exactly one of cmdThem and cmdU is set. The one exception is
        // an active event on a unit with stats[12] == 1, which passes even when both are zero.
        if (cmdThem == cmdU && !(Game.eventActive && stats[12] == 1)) {
            inputBits = 0;
            return;
        }

        if (inputBits != 0) {
            stats[21] = 0;
            Game.idleTicks = 0;

            // inputBits bits are 1 left, 2 right, 0x40 up, 0x80 down, 8 A, 4 S and 0x10 act. Bit
            // 32 is read separately by updateFiring.
            int leftHeld = (inputBits & 1) != 0 ? 1 : 0;
            int rightHeld = (inputBits & 2) != 0 ? 1 : 0;
            int downHeld = (inputBits & 0x80) != 0 ? 1 : 0;
            int upHeld = (inputBits & 0x40) != 0 ? 1 : 0;
            int keyAHeld = (inputBits & 8) != 0 ? 1 : 0;
            int keySHeld = (inputBits & 4) != 0 ? 1 : 0;

            // In view mode 1, state 2, left and right only turn the unit, and A and S are ignored.
            if (Game.viewMode == 1) {
                if (Game.viewState == 2) {
                    if (leftHeld != 0 || rightHeld != 0) {
                        this.setDirection(leftHeld != 0 ? -1 : 1);
                        leftHeld = 0;
                        rightHeld = 0;
                    }

                    keyAHeld = 0;
                    keySHeld = 0;
                }
            }

            // Opposite keys held together drop the whole tick. stats[21] and idleTicks have
            // already been reset above.
            if ((leftHeld != 0 && rightHeld != 0) ||
                    (keyAHeld != 0 && keySHeld != 0) ||
                    (upHeld != 0 && downHeld != 0))
                return; // conflicting keys held

            // Clearing inputBits makes the act bit fire once per press. Orders 8 and 34 and
            // modes 25 and 32 ignore it.
            if (!Game.eventActive && (inputBits & 0x10) != 0 && stats[15] != 8 && stats[15] != 34
                    && mode != 25 && mode != 32) {
                inputBits = 0;

                if (stats[15] == 29) {
                    meteorShowerActive = true;
                    this.setState((byte) 0);
                    Unit spawned = Battlefield.allocateUnit(28);
                    spawned.posX = (Actor.SCREEN_WIDTH / 2) << 16;
                    spawned.posY = 256 << 16;
                    spawned.flags &= ~0x20;
                    Game.cursorVisible = false;
                    Battlefield.setCameraTarget(spawned.index);
                    this.spendOrderStock();
                    return;
                } else if (stats[15] == 30) {
                    Game.triggerEvent(30);
                    setState((byte) 5);
                    return;
                } else {
                    this.setState((byte) 4);
                    return;
                }
            } else if ((upHeld == 0 && downHeld == 0) &&
                    (keySHeld != 0 || keyAHeld != 0)) {
                // stats[7] becomes 1 when the key pressed matches the facing in stats[5], and 0
                // when it is the opposite key.
                if ((stats[5] == 1 && keySHeld != 0) || (stats[5] == -1 && keyAHeld != 0)) {
                    stats[7] = 1;
                } else if ((stats[5] == 1 && keyAHeld != 0) || (stats[5] == -1 && keySHeld != 0)) {
                    stats[7] = 0;
                }

                this.setState((byte) 9);
                // The left and right bits are cleared so that the same hold is not also handled as
                // movement.
                inputBits &= ~1;
                inputBits &= ~2;
            } else if ((upHeld == 0 && downHeld == 0) &&
                    ((leftHeld != 0) || (rightHeld != 0))) {
                inputBits &= ~4;
                inputBits &= ~8;

                switch (this.mode) {
                    case 1:
                    case 2:
                    case 3: {
                        byte oldFacing = stats[5];
                        this.setDirection(leftHeld != 0 ? -1 : 1);

                        // A change of facing only turns the unit this tick, with no move. The
                        // follower's frame comes from stats[1] when facing right, else from
                        // stats[0].
                        if (oldFacing != stats[5]) {
                            if (Game.hasTrackedUnit() && followTarget != null) {
                                if (followTarget.stats[1] != -1) {
                                    if (this.stats[5] == 1)
                                        followTarget.startAnimation((int) followTarget.stats[1]);
                                    else
                                        followTarget.startAnimation((int) followTarget.stats[0]);
                                }
                            }
                            return;
                        }

                        this.move();
                    }
                    break;
                    case 21:
                        if (leftHeld != 0) {
                            // Mode 21 accelerates by 0.25 per tick, and dx is capped at ±4.0
                            // (16384 << 4 = 4 << 16). Flag bit 1 follows the facing.
                            this.dx -= 16384;
                            stats[5] = -1;
                            flags &= ~0x1;
                            if (this.dx < -(16384 << 4))
                                this.dx = -(16384 << 4);
                        } else if (rightHeld != 0) {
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
            } else if (upHeld != 0 || downHeld != 0) {
                if (((stats[15] != 6) || (stats[15] != 29)) && !Unit.cursorTargeting) {

                    switch (this.mode) {
                        case 1:
                        case 3:
                        case 5:
                        case 22:
                            if (!Game.eventActive && Game.isDirectional(stats[15])) {
                                if (stats[15] == 26) {
                                    if (upHeld != 0) {
                                        // Order 26 steps counters2[5] by 0.25 in 16.16 fixed point
                                        // and stays between 16384 and 49152. counters2[8] limits
                                        // steps to one every nine frames or more.
                                        if (counters2[5] < (49152) && Game.frame - counters2[8] > 8) {
                                            counters2[5] += (16384);
                                            counters2[8] = Game.frame;
                                        }
                                    }
                                    if (downHeld != 0) {
                                        if (counters2[5] > (16384) && Game.frame - counters2[8] > 8) {
                                            counters2[5] -= (16384);
                                            counters2[8] = Game.frame;
                                        }
                                    }
                                } else if (stats[15] == 32) {
                                    // For order 32, using <= and >= lets the value reach 65536 and
                                    // 0, so the range is 0 to 1.0.
                                    if (upHeld != 0) {
                                        if (counters2[5] <= (49152) && Game.frame - counters2[8] > 8) {
                                            counters2[5] += (16384);
                                            counters2[8] = Game.frame;
                                        }
                                    }
                                    if (downHeld != 0) {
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
                                    if (upHeld != 0) {
                                        if (counters2[5] < (65536)) {
                                            if (counters2[5] < 49152 &&
                                                    stats[15] == 21)
                                                counters2[5] += 1092;
                                            if (stats[15] != 21)
                                                counters2[5] += 1092;
                                        }
                                    }
                                    if (downHeld != 0) {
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
        int nearest = 0;
        int nearestDist = 999999999;

        for (int i = Battlefield.firstWorm; i < Battlefield.wormCount + Battlefield.firstWorm; i++) {
            if (Battlefield.units[i].isDead() ||
                    i == index ||
                    Battlefield.units[i].stats[12] == 0)
                continue;

            int dx = (Battlefield.units[index].posX >> 16) - (Battlefield.units[i].posX >> 16);
            int dy = (Battlefield.units[index].posY >> 16) - (Battlefield.units[i].posY >> 16);
            int distTo = (int) Math.sqrt((dx * dx) + (dy * dy));

            if (nearestDist > distTo) {
                nearestDist = distTo;
                nearest = i;
            }
        }

        return nearest;
    }

    private static byte chooseAction(int strategy, byte reachCase) {
        byte[] actionTable = null;
        int targets[] = new int[] {-1, -1, -1};

        if (strategy == team1Strategy)
            actionTable = Game.team1Weapons;
        else
            actionTable = Game.otherTeamWeapons;

        if (reviveAllowed) {
            boolean scanChargeTargets = false;

            // does the table hold action 24 past the first four entries?
            for (int k = 4; !scanChargeTargets && k < actionTable.length; k++) {
                if (actionTable[k] == 24) scanChargeTargets = true;
            }

            if (scanChargeTargets) {
                byte side = Game.currentWorm.stats[3];
                int friendStart = 1;
                int friendEnd = 0;

                // Teams 1 and 2 map to consecutive slot ranges after slot 0. For example,
                // teamSizes {3,4,2} give team 1 slots 4 to 7 and team 2 slots 8 to 9. Any other
                // team leaves friendEnd at 0, so the scan is empty.
                if (side == 1) {
                    friendStart = Game.teamSizes[0] + 1;
                    friendEnd = friendStart + Game.teamSizes[1];
                } else if (side == 2) {
                    friendStart = Game.teamSizes[0] + Game.teamSizes[1] + 1;
                    friendEnd = friendStart + Game.teamSizes[2];
                }

                int deadCount = 0;
                for (int h = friendStart; h < friendEnd && deadCount < targets.length; h++) {
                    if (Battlefield.units[h].isDead()) {
                        targets[deadCount] = h;
                        deadCount++;
                    }
                }

                // At least two dead teammates are needed. The first one with neither flag 0x08 nor
                // 0x10 and a position within x 96..736 and y 96..416 is chosen.
                if (deadCount >= 2) {

                    for (int z = 0; z < targets.length; z++) {
                        boolean alreadyTargeted = false;
                        if (targets[z] != -1) {
                            if ((Battlefield.units[targets[z]].flags & 0x18) == 0)
                                alreadyTargeted = false;
                            else
                                alreadyTargeted = true;

                            if (alreadyTargeted) continue;

                            reviveCandidate = targets[z];

                            Unit target = Battlefield.units[targets[z]];

                            if (target.posX < 6291456) continue;
                            if (target.posX > 48234496)
                                continue;
                            if (target.posY < 6291456) continue;
                            if (target.posY > 27262976)
                                continue;
                            // The chosen slot is kept in aiTargetIndex for action 24.
                            aiTargetIndex = reviveCandidate;
                            return 24;
                        }
                    }
                }
            }
        }

        // A zero weight for this case means there is nothing to pick, and -1 is returned.
        if (actionTable[reachCase] == 0)
            return -1;

        // Entries 0 to 3 are per-case weights, and the actions follow from index 4. Case c owns a
        // block that starts at 4 plus the weights of the cases before it, and its length is its
        // own weight. For example, with weights {2,3,...}, case 1 gets blockStart 6 and blockEnd
        // 9, so the roll selects an index from 6 within that block.
        int blockStart = 4;
        int blockEnd = blockStart;

        for (int i = 0; i <= reachCase; i++) {
            blockEnd += actionTable[i];
            blockStart = blockEnd - actionTable[i];
        }

        // The bounds are scaled by 1000 so that randomBetween spreads over the block, and dividing
        // by 1000 turns the roll back into a table index.
        final int roll = Game.randomBetween(blockStart * 1000, blockEnd * 1000);
        return actionTable[roll / 1000];
    }

    /**
     * Returns true as soon as any enemy in the scanned range can be targeted from the given
     * position.
     */
    private boolean isPositionOccupied(int posX, int posY) {
        boolean occupied = false;

        for (int k = Battlefield.firstWorm;
             k < Battlefield.wormCount + Battlefield.firstWorm; k++) {
            if (this.collidesAt(Battlefield.units[k], posX, posY)) {
                occupied = true;
                break;
            }
        }

        return occupied;
    }

    /**
     * Checks nine points 5 pixels apart, starting 5 above posY and going up to 45 above. The start
     * point itself is not tested, and any non-zero tile blocks the path.
     */
    private static boolean isClearAbove(int posX, int posY) {
        boolean clear = true;

        for (int i = 0; i <= 8; i++) {
            posY -= (5 << 16);

            if (Battlefield.blockedAt(posX >> 16, posY >> 16) != 0) {
                clear = false;
                break;
            }
        }

        return clear;
    }

  /**
   * Picks a target for the player by action 0–3. The chosen action goes in player.stats[15] and
   * the follow-up code in stats[0]. That code is 43 only when a route exists, the target is within
   * the case's threshold and the action is not 24; otherwise it is 45.
   */
  private static void selectTarget(int strategy) {
    lastWormX = 0;
    lastWormY = 0;
    switch (strategy) {
      case 0:
        aiTargetIndex = findNearestUnit(Game.currentWorm.index);
        int dx = Game.currentWorm.posX - Battlefield.units[aiTargetIndex].posX;
        int dy = Game.currentWorm.posY - Battlefield.units[aiTargetIndex].posY;
        // Deltas are shifted to whole units before squaring so the sum stays in int range: a
        // 100-unit gap squared raw in 16.16 overflows, but 100*100 is 10000.
        int len = (int)Math.sqrt((dx>>16)*(dx>>16)+(dy>>16)*(dy>>16));
        clearRouteBuffer();
        if (tryRouteBetween(Game.currentWorm.index, -1, aiTargetIndex)) {
          if (len < walkRange) {
            approachDone = false;
            aiOrder = chooseAction(strategy, (byte)0);
            Game.currentWorm.stats[15] = aiOrder;
            if (aiOrder == 24) { Game.currentWorm.stats[0]=45; return; }
            // inputBits 1 means the player is right of the target, 2 means left or level.
            if (Game.currentWorm.posX > Battlefield.units[aiTargetIndex].posX) inputBits = 1;
            else inputBits = 2;
            Game.currentWorm.stats[0]=43;
            return;
          }
          aiOrder = chooseAction(strategy, (byte)1);
          Game.currentWorm.stats[15] = aiOrder;
          Game.currentWorm.stats[0]=45;
          return;
        }
        aiOrder = chooseAction(strategy, (byte)1);
        Game.currentWorm.stats[15] = aiOrder;
        Game.currentWorm.stats[0]=45;
        return;
      case 1:
        aiTargetIndex = -1;
        // Takes the first living unit listed in humanWormSlots; the distance step after the loop indexes
        // with aiTargetIndex, so one of the first teamSizes[0] entries must be alive.
        for (int i=0; i<Game.teamSizes[0]; i++) {
          if (!Battlefield.units[humanWormSlots[i]].isDead()) { aiTargetIndex = humanWormSlots[i]; break; }
        }
        dx = Game.currentWorm.posX - Battlefield.units[aiTargetIndex].posX;
        dy = Game.currentWorm.posY - Battlefield.units[aiTargetIndex].posY;
        len = (int)Math.sqrt((dx>>16)*(dx>>16)+(dy>>16)*(dy>>16));
        clearRouteBuffer();
        if (tryRouteBetween(Game.currentWorm.index, -1, aiTargetIndex)) {
          if (len < walkRangeStrategy1) {
            approachDone = false;
            aiOrder = chooseAction(strategy, (byte)0);
            Game.currentWorm.stats[15] = aiOrder;
            if (aiOrder == 24) { Game.currentWorm.stats[0]=45; return; }
            if (Game.currentWorm.posX > Battlefield.units[aiTargetIndex].posX) inputBits = 1;
            else inputBits = 2;
            Game.currentWorm.stats[0]=43;
            return;
          }
          aiOrder = chooseAction(strategy, (byte)1);
          Game.currentWorm.stats[15] = aiOrder;
          Game.currentWorm.stats[0]=45;
          return;
        }
        aiOrder = chooseAction(strategy, (byte)1);
        Game.currentWorm.stats[15] = aiOrder;
        Game.currentWorm.stats[0]=45;
        return;
      case 2:
        aiTargetIndex=-1;
        search:
        for (int i=Battlefield.firstWorm; i<5; i++) {
          if (!Battlefield.units[i].isDead()) {
            for (int j=Battlefield.firstWorm; j<5; j++) {
              if (j==i||Battlefield.units[j].isDead()) continue;
              int gapX = (Battlefield.units[i].posX>>16)-(Battlefield.units[j].posX>>16);
              int gapY = (Battlefield.units[i].posY>>16)-(Battlefield.units[j].posY>>16);
              if ((int)Math.sqrt(gapX*gapX+gapY*gapY)<45) { aiTargetIndex=i; break search; }
            }
          }
        }
        if (aiTargetIndex==-1) {
          int sel=-1;
          // Otherwise random picks repeat until one is alive and has neither flag bit 0x10 nor
          // 0x08.
          do {
            int idx = Battlefield.firstWorm + Game.random(Game.teamSizes[0]);
            if (!Battlefield.units[idx].isDead()&&(Battlefield.units[idx].flags&0x18)==0) {
              sel = idx;
            }
          } while (sel == -1);
          aiTargetIndex = sel;
        }
        dx = Game.currentWorm.posX - Battlefield.units[aiTargetIndex].posX;
        dy = Game.currentWorm.posY - Battlefield.units[aiTargetIndex].posY;
        len = (int)Math.sqrt((dx>>16)*(dx>>16)+(dy>>16)*(dy>>16));
        clearRouteBuffer();
        if (tryRouteBetween(Game.currentWorm.index, -1, aiTargetIndex)) {
          if (len < walkRange) {
            approachDone = false;
            aiOrder = chooseAction(strategy, (byte)0);
            Game.currentWorm.stats[15] = aiOrder;
            if (aiOrder == 24) { Game.currentWorm.stats[0]=45; return; }
            if (Game.currentWorm.posX > Battlefield.units[aiTargetIndex].posX) inputBits=1;
            else inputBits=2;
            Game.currentWorm.stats[0]=43;
            return;
          }
          aiOrder = chooseAction(strategy, (byte)1);
          Game.currentWorm.stats[15] = aiOrder;
          Game.currentWorm.stats[0]=45;
          return;
        }
        // Only cases 2 and 3 treat an unreachable target beyond farRange (220) apart, passing 2 to
        // chooseAction instead of 1.
        if (len > farRange) {
          aiOrder = chooseAction(strategy, (byte)2);
          Game.currentWorm.stats[15] = aiOrder;
          Game.currentWorm.stats[0]=45;
          return;
        }
        aiOrder = chooseAction(strategy, (byte)1);
        Game.currentWorm.stats[15] = aiOrder;
        Game.currentWorm.stats[0]=45;
        return;
      case 3:
        int team1Start = Game.teamSizes[0]+1;
        int team2Start = Game.teamSizes[0]+Game.teamSizes[1]+1;
        // Applies when the current worm is in [team1Start, team1Start+teamSizes[1]) or
        // [team2Start, team2Start+teamSizes[2]).
        if (Game.currentWorm.index>=team1Start && Game.currentWorm.index<team1Start+Game.teamSizes[1]) {
          int current=Game.currentWorm.index, deadCount=0, lastAlive=-1;
          // lastAlive ends as the last living entry; when deadCount is teamSizes[0]-1 it is the only
          // one and is targeted directly.
          for(int i=0;i<Game.teamSizes[0];i++){
            if(Battlefield.units[humanWormSlots[i]].isDead()) deadCount++;
            else lastAlive=humanWormSlots[i];
          }
          if(deadCount==Game.teamSizes[0]-1) aiTargetIndex=lastAlive;
          else {
            aiTargetIndex=-1;
            // The first two members claim with 1 and the next two with 2, each pair skipping
            // entries the other pair claimed, so the pairs spread over different units.
            if(current==team1Start||current==team1Start+1) {
              for(int i=0;i<humanWormSlots.length;i++) {
                if(!Battlefield.units[humanWormSlots[i]].isDead()&&Actor.firstTeamClaims[i]!=2) { Actor.firstTeamClaims[i]=1; aiTargetIndex=humanWormSlots[i]; break; }
              }
            } else if(current==team1Start+2||current==team1Start+3) {
              for(int i=0;i<humanWormSlots.length;i++) {
                if(!Battlefield.units[humanWormSlots[i]].isDead()&&Actor.firstTeamClaims[i]!=1) { Actor.firstTeamClaims[i]=2; aiTargetIndex=humanWormSlots[i]; break; }
              }
            }
          }
        } else if (Game.currentWorm.index>=team2Start&&Game.currentWorm.index<team2Start+Game.teamSizes[2]) {
          int current=Game.currentWorm.index, deadCount=0, lastAlive=-1;
          for(int i=0;i<Game.teamSizes[0];i++){
            if(Battlefield.units[humanWormSlots[i]].isDead()) deadCount++;
            else lastAlive=humanWormSlots[i];
          }
          if(deadCount==Game.teamSizes[0]-1) aiTargetIndex=lastAlive;
          else {
            aiTargetIndex=-1;
            if(current==team2Start||current==team2Start+1) {
              for(int i=0;i<humanWormSlots.length;i++) {
                if(!Battlefield.units[humanWormSlots[i]].isDead()&&Actor.secondTeamClaims[i]!=2) { Actor.secondTeamClaims[i]=1; aiTargetIndex=humanWormSlots[i]; break; }
              }
            } else if(current==team2Start+2||current==team2Start+3) {
              for(int i=0;i<humanWormSlots.length;i++) {
                if(!Battlefield.units[humanWormSlots[i]].isDead()&&Actor.secondTeamClaims[i]!=1) { Actor.secondTeamClaims[i]=2; aiTargetIndex=humanWormSlots[i]; break; }
              }
            }
          }
        }
        dx = Game.currentWorm.posX - Battlefield.units[aiTargetIndex].posX;
        dy = Game.currentWorm.posY - Battlefield.units[aiTargetIndex].posY;
        len = (int)Math.sqrt((dx>>16)*(dx>>16)+(dy>>16)*(dy>>16));
        clearRouteBuffer();
        if (tryRouteBetween(Game.currentWorm.index, -1, aiTargetIndex)) {
          if (len < walkRange) {
            approachDone = false;
            aiOrder = chooseAction(strategy, (byte)0);
            Game.currentWorm.stats[15] = aiOrder;
            if (aiOrder==24) { Game.currentWorm.stats[0]=45; return; }
            if (Game.currentWorm.posX > Battlefield.units[aiTargetIndex].posX) inputBits=1;
            else inputBits=2;
            Game.currentWorm.stats[0]=43;
            return;
          }
          aiOrder = chooseAction(strategy, (byte)1);
          Game.currentWorm.stats[15] = aiOrder;
          Game.currentWorm.stats[0]=45;
          return;
        }
        if (len > farRange) {
          aiOrder = chooseAction(strategy, (byte)2);
          Game.currentWorm.stats[15] = aiOrder;
          Game.currentWorm.stats[0]=45;
          return;
        }
        aiOrder = chooseAction(strategy, (byte)1);
        Game.currentWorm.stats[15] = aiOrder;
        Game.currentWorm.stats[0]=45;
        return;
    }
  }
 
  static void clearInputBits(){
    inputBits = 0;
  }
  
  
  /**
   * Bits 0x1 and 0x2 follow held keys and clear on release; 0x40 and 0x80 are only set by this
   * method, never cleared.
   */
  final void readActionKeys() {
    if (Game.inputLocked) return;
    if (Clock.isHeld(2052)) inputBits |= 0x1;
    else inputBits &= ~(0x1);
    if (Clock.isHeld(8200)) inputBits |= 0x2;
    else inputBits &= ~0x2;
    if (Clock.isHeld(513)) inputBits |= 0x40;
    if (Clock.isHeld(32770)) inputBits |= 128;
    // Bits 0x4 and 0x8 are suppressed in modes 21 and 23 and while key 65536 is pressed.
    if(Clock.isPressed(256) && mode!=21 && mode!=23 && !Clock.isPressed(65536)) inputBits |= 0x4;
    if(Clock.isPressed(1024) && mode!=21 && mode!=23 && !Clock.isPressed(65536)) inputBits |= 0x8;
    if(Clock.isPressed(4112)&&!Game.actionLocked&&stats[15]!=-1&&Game.gameState==2) {
      // Priority: an unlocked selection gives 0x200, modes 22/23 give 0x20, else 0x10 unless
      // action 35 is taken in mode 2.
      if (Game.selection!=null&&!Game.selectionLocked) { inputBits |= 0x200; } 
      else if(mode==22||mode==23) inputBits |= 0x20; 
      else if (stats[15]!=35||mode!=2) inputBits |= 0x10;
    }
    if(Clock.isPressed(262144)&&stats[9]==0&&mode==3&&Game.hasFuse(stats[15])) {
      if(Battlefield.currentSide==Game.playerSide&&stats[15]!=31)  {
        Game.fuseSeconds++;
        if(Game.currentWorm != null) Game.currentWorm.stats[22] = 40;
        // fuseSeconds cycles 1..5: a press at 5 gives 6, reset to 1.
        if(Game.fuseSeconds>5) Game.fuseSeconds=1;
      }
    }
  }
  private void move() {
    // 131072 is 2.0 in 16.16 per point of stats[5], so stats[5]=3 moves 6 units a call; mode 22
    // doubles it once counters2[5] reaches 32768 (0.5).
    int force = 131072 * stats[5];
    if (mode==22 && counters2[5] >= 32768) {
      force <<= 1;
    }
    int result;
    // Action 20 in mode 22 advances zero but still runs the wall and ground checks.
    if (mode==22 && stats[15] == 20) {
      result = tryMove(0, this.posX, this.posY);
    }else{
      result = tryMove(force, this.posX, this.posY);
    }
    if (result == -1) {
      // Mode 22 with no ground returns before moveTo, leaving the position unchanged.
      if (mode == 22) {
        setState((byte)0);
        return;
      }
      if (stats[14] == 0) setState((byte)7);
      else setState((byte)21);
    }
    if (result == 1) {
      if (mode != 2 && mode != 22) setState((byte)2);
      // Active units of type 9 or 31 are tested against the position before moveTo applies the
      // step.
      for (int i = 0; i < Battlefield.capacity; i++) {
        if (Battlefield.slotStates[i] != 1) continue;
        boolean isPickup = Battlefield.units[i].type == 9 || Battlefield.units[i].type == 31;
        if (isPickup && this.collidesAt(Battlefield.units[i], this.posX, this.posY)) {
          this.interact(Battlefield.units[i], 0);
        }
      }
    } else if (mode == 2 || mode == 3) {
      setState((byte)0);
    }
     // Runs for every result: after 0 counters2 holds the start point, after -1 the advanced x
     // with the old y.
     moveTo(counters2[0], counters2[1]);
  }
  /**
   * isTerrainSolid is true on solid tiles. Returns 1 with the new spot in counters2, 0 when a wall over
   * four steps high blocks (counters2 left at the start), -1 when no ground lies within eight
   * steps below.
   */
  private int tryMove(int dx, int x, int y) {
    counters2[0] = x;
    counters2[1] = y;
    int nx = counters2[0] + dx;
    int ny = counters2[1];
    int step = 65536;
    if (this.isTerrainSolid(nx, ny)) {
      // Blocked: try to climb up to four steps
      for (int i = 0; i < 4; ++i) {
        if (this.isTerrainSolid(nx, ny -= step)) continue;
        counters2[0] = nx;
        counters2[1] = ny;
        // A one-step rise leaves stats[6] as it was; only climbs of two or more steps set 1.
        if (i > 0) {
          stats[6] = 1;
        }
        return 1;
      }
      return 0;
    }
    // Free: look for ground within eight steps below
    for (int i = 0; i < 8; ++i) {
      if (this.isTerrainSolid(nx, ny + step)) {
        counters2[0] = nx;
        counters2[1] = ny;
        // stats[6] becomes -1 when the unit dropped at least one step and the next column is also
        // open two steps down.
        if (i > 0 && !this.isTerrainSolid(nx + dx, ny + (step << 1))) {
          stats[6] = -1;
        } else {
          stats[6] = 0;
        }
        return 1;
      }
      ny += step;
    }
    counters2[0] = nx;
    return -1;
  }
  /**
   * Same stepping rules as tryMove, but the slope goes to stats[1] instead of stats[6].
   */
  private int tryMoveWalker(int dx, int x, int y) {
    counters2[0] = x;
    counters2[1] = y;
    int nx = counters2[0] + dx;
    int ny = counters2[1];
    int step = 65536;
    if (this.isTerrainSolid(nx, ny)) {
      for (int i = 0; i < 4; ++i) {
        if (this.isTerrainSolid(nx, ny -= step)) continue;
        counters2[0] = nx;
        counters2[1] = ny;
        if (i > 0) {
          stats[1] = 1;
        }
        return 1;
      }
      return 0;
    }
    for (int i = 0; i < 8; ++i) {
      if (this.isTerrainSolid(nx, ny + step)) {
        counters2[0] = nx;
        counters2[1] = ny;
        if (i > 0 && !this.isTerrainSolid(nx + dx, ny + (step << 1))) {
          stats[1] = -1;
        } else {
          stats[1] = 0;
        }
        return 1;
      }
      ny += step;
    }
    counters2[0] = nx;
    return -1;
  }

  
  final boolean isTerrainSolid(int x, int y) {
// Looks up the terrain map: true if the tile at (x,y) is solid.
    return isSolidAt(Battlefield.terrain, x, y);
  }

  // True on a solid pixel of the terrain mask, which Battlefield.blockedAt reads; x, y in 16.16.
  private static boolean isSolidAt(byte[] terrain, int x, int y) {
    return Battlefield.blockedAt(x >> 16, y >> 16) != 0;
  }

  
  final boolean moveTo(int newX, int newY) {
    // The bottom edge is handled like leaving through a side: handleOffMap, or state 34 in game mode 5
    // for units with stats[3] set and stats[23] == 1.
    if (newY >= Battlefield.limitY << 16) {
      if (Game.gameMode == 5 && (stats[3] != 0)) {
        if (stats[23] == 1) {
          this.setState((byte)34);
        }
      } else {
        handleOffMap();
      }
      return true;
    }
    // 1572864 is 24 units below waterLevel; units flagged 0x8000 are removed there, others enter
    // state 14 and still move.
    if (newY >= (Battlefield.waterLevel << 16) + 1572864) {
      if ((this.flags & 0x8000) != 0) {
        Battlefield.removeUnit(this.index);
        return true;
      }
      this.setState((byte)14);
    }
    // Both side bounds are exclusive. The only false return is a solid destination, which keeps
    // the position. A thrown or tumbling worm keeps its speed unless it lands on its feet, where a
    // tumbling one slides (mode 12) and so comes to rest.
    if (newX > 0 && newX < Battlefield.mapWidth << 16) {
      if (isTerrainSolid(newX, newY)) {
        if (mode != 12 && mode != 11 || newY > posY) {
          clearVelocity();
          if (mode == 11) this.setState((byte)12);
        }
        if (isDead()) this.setState((byte)15);
        return false;
      }
      int oldX = this.posX;
      int oldY = this.posY;
      this.posX = newX;
      this.posY = newY;
      // Battlefield.placeUnit gets the old coordinates and is skipped when stats[3] is nonzero.
      if (stats[3] == 0) {
        Battlefield.placeUnit(this, oldX, oldY);
      }
      if (followTarget != null && this == Game.currentWorm) {
        followTarget.posX = this.posX;
        followTarget.posY = this.posY;
      }
      return true;
    }
    if (Game.gameMode == 5 && (stats[3] != 0)) {
      if (stats[23] == 1) {
        this.setState((byte)34);
      }
      return true;
    }
    handleOffMap();
    return true;
    
    
  }

  

  /**
   * Succeeds only on an open tile; the spot is stored in counters2[3..4] before the state changes,
   * and teleportStartTime is set to now.
   */
  final boolean beginTeleport(int x, int y) {
    if (!isTerrainSolid(x, y)) {
      this.counters2[3] = x;
      this.counters2[4] = y;
      Game.setState(2);
      Battlefield.setInputMode(3);
      teleportStartTime = Clock.now();
      this.spendOrderStock();
      this.setState((byte)16);
      return true;
    }
    return false;
  }


  private void spawnStrikeBomb(int column, int dirY, int dirX, int dx, int dy, int spawnOffset) {
    int colOffset = column * 30;
    int spawnX = 0;
    int spawnY = -60;
    // 524288 is 8.0 in 16.16; the long product avoids int overflow, e.g. dirY 32768 (0.5)
    // gives vy 262144 (4.0).
    int vy = (int)(524288L * dirY >> 16);
    if (strikeDirection == 1) {
      spawnX = targetX + spawnOffset - colOffset;
      // The dx argument is overwritten for direction ±1. column shifts the spawn 30 units per point
      // back toward targetX: direction 1, targetX 300, spawnOffset 50, column 1 gives spawnX 320.
      dx = -(int)(524288L * dirX >> 16);
    } else if (strikeDirection == -1) {
      spawnX = targetX - spawnOffset + colOffset;
      dx = (int)(524288L * dirX >> 16);
    }
    // Walk the spawn point back along its path until it lies inside the field
    if (strikeDirection == 1) {
      while (spawnX > Battlefield.mapWidth) {
        spawnX += dx >> 16;
        spawnY += vy >> 16;
      }
    } else {
      while (spawnX < 0) {
        spawnX += dx >> 16;
        spawnY += vy >> 16;
      }
    }
    // Coordinates are whole units here and go back to 16.16 for spawn.
    Unit.spawnProjectile(spawnX << 16, spawnY << 16, dx, vy, (byte)4, false);
  }

	/**
	 * Runs an attack or skill order.
	 *
	 * @param attackType the attack type.
	 */
	private void runOrder(int attackType) {
		// stats[9] marks the order as already fired. It is set below before any spawning, so a
		// second call does nothing.
		if (stats[9] == 1) {
			return;
		}
		stats[20] = 10;
		stats[9] = 1;

		Game.awaitingOrder = false;
		// counters2[5] is a 16.16 fraction of 180 degrees: 32768 (0.5) gives 32768*180>>16 = 90
		// degrees.
		int degree = counters2[5] * 180 >> 16;
		if (attackType == 30) {
			degree += Game.randomBetween(-20, 20);
		}
		int attackDistance = Game.fullLaunchSpeed(attackType);
		if (Game.isPoweredAttack(attackType)) {
			// The long product keeps the multiply from overflowing. shotPower is a 16.16
			// factor and the result is then divided by 100: with the 327680 (5.0) set by
			// prepareAttack, the range becomes 5% of fullLaunchSpeed.
			attackDistance = (int) ((long) attackDistance * shotPower >> 16) / 100;
		}
		int dirX = Game.sin(degree);
		int dirY = Game.cos(degree);
		int muzzleOffset = muzzleOffsetFor(attackType);
		// stats[5] multiplies only the X parts, so a negative value mirrors the offset
		// horizontally while Y keeps its sign.
		int muzzleX = stats[5] * (int) ((long) muzzleOffset * dirX >> 16);
		int muzzleY = (int) ((long) muzzleOffset * dirY >> 16);

		int velX = stats[5] * (int) ((long) attackDistance * dirX >> 16);
		int velY = (int) ((long) attackDistance * dirY >> 16);
		int pX = posX + muzzleX;
		int pY = getCentreY() + muzzleY;
		Unit spawned;

		switch (attackType) {
			case 0:
				spawned = Battlefield.allocateUnit(5);
				spawned.setPosition(pX, pY);
				spawned.setSheet(7);
				spawned.startAnimation(1);
				spawnProjectile(pX, pY, velX, velY, (byte) 0, true);
				break;
			case 1:
				spawnProjectile(pX, pY, velX, velY, (byte) 1, true);
				break;
			case 4:
				spawned = Battlefield.allocateUnit(13);
				// 786432 is 12<<16. Since + binds tighter than >>, the whole sum is truncated to a
				// whole pixel by >> 16 << 16.
				spawned.setPosition(pX + velX + stats[5] * 786432 >> 16 << 16, pY + velY >> 16 << 16);
				spawned.dx = 0;
				spawned.dy = 0;
				spawned.restitutionY = 16384;
				spawned.initMine();
				spawned.lastTime = Clock.now();
				spawned.stats[0] = 1;
				spawned.setMode((byte) 3);
				Game.notifyAttack(4);
				break;
			case 5:
			case 11:
				if (attackType == 5) {
					Game.notifyAttack(5);
					napalmStrike = false;
				} else {
					Game.notifyAttack(11);
					napalmStrike = true;
				}

				Battlefield.clearCameraTarget();

				// An old marker, if there is one, is removed
				if (targetMarker != null) {
					Battlefield.removeUnit(targetMarker.index);
					targetMarker = null;
				}

				targetMarker = Battlefield.allocateUnit(4);
				targetMarker.setPosition(targetX << 16, targetY << 16);
				targetMarker.setSheet(11);
				cursorTargeting = true;

				int sin45 = Game.sin(45);
				int cos45 = Game.cos(45);
				int spawnOffset = ((targetY - -60) * (int) (((long) sin45 << 16) / cos45) >> 16) + 76;

				if (attackType == 11) {
					spawnOffset -= 150;
				}

				// Spawns every segment but the centre (3) first; strikeMissileIndex is reset when the
				// order is chosen
				while (strikeMissileIndex < 5) {
					if (3 != strikeMissileIndex) {
						spawnStrikeBomb(strikeMissileIndex, cos45, sin45, velX, velY, spawnOffset);
					}
					strikeMissileIndex++;
				}

				spawnStrikeBomb(3, cos45, sin45, velX, velY, spawnOffset);
				break;
			case 6:
				spawned = Battlefield.allocateUnit(5);
				spawned.setPosition(pX, pY);
				spawned.setSheet(7);
				spawned.startAnimation(1);
				spawnProjectile(pX, pY, velX, velY, (byte) 5, true);
				Game.notifyAttack(6);
				break;
			case 7:
				spawnProjectile(pX, pY, velX, velY, (byte) 6, true);
				break;
			case 10:
				Game.lastAttackFrame = Game.frame;
				Unit walker = Battlefield.allocateUnit(11);
				walker.setPosition(pX + velX >> 16 << 16, pY + velY >> 16 << 16);
				Battlefield.clearCameraTarget();
				Battlefield.setCameraTarget(walker.index);
				walker.stats[2] = 0;
				Game.trackedUnit = walker;
				Game.notifyAttack(10);
				break;
			case 12:
			case 30:
				// A zero step would never leave the map or hit anything, so this early exit keeps
				// the ray loop below from running forever.
				if (velX == 0 && velY == 0) {
					break;
				}
				spawned = Battlefield.allocateUnit(5);
				// markerOffsetX and markerOffsetY are added to the camera position, so the marker is
				// placed relative to the view, not the ray start.
				spawned.setPosition(markerOffsetX + Battlefield.cameraX << 16, markerOffsetY + Battlefield.cameraY << 16);
				spawned.setSheet(7);
				spawned.startAnimation(1);
				// Steps along the ray until it leaves the map, meets an obstacle or hits a unit
				while (true) {
					pX += velX;
					pY += velY;
					int bx = pX >> 16;
					int by = pY >> 16;
					// The bounds are inclusive, so a step landing exactly on mapWidth or mapHeight
					// still gets tested.
					if (bx < 0 || bx > Battlefield.mapWidth || by < 0 || by > Battlefield.mapHeight) {
						break;
					}
					if (Battlefield.isBlocked(bx, by, 2, 2)) {
						detonateRayHit(attackType, bx, by);
						break;
					}
					boolean hit = false;
					for (int i = Battlefield.firstWorm; i < Battlefield.firstWorm + Battlefield.wormCount; i++) {
						if (Battlefield.slotStates[i] == 1) {
							Unit u = Battlefield.units[i];
							if (u == this) {
								continue;
							}
							if (u.type == 1 && !u.isDead()) {
								if (Game.hitsRect((u.posX >> 16) + u.bounds[0], (u.posY >> 16) + u.bounds[1], u.bounds[2] - u.bounds[0],
										u.bounds[3] - u.bounds[1], bx, by, 3)) {
									detonateRayHit(attackType, bx, by);
									hit = true;
									break;
								}
							}
						}
					}
					if (hit) {
						break;
					}
				}
				break;
			case 13:
				spawnProjectile(pX, pY, velX, velY, (byte) 11, true);
				break;

			case 14:
				if (beginTeleport(targetX << 16, targetY << 16)) {
					targetMarker = Battlefield.allocateUnit(4);
					if (Game.currentWorm.stats[12] == 1) {
						cursorTargeting = false;
						targetMarker.setPosition(targetX << 16, targetY << 16);
						targetMarker.setSheet(11);
					}
					break;
				}
				// Returning here skips finishOrder and the action count, so the failed
				// interaction uses no action.
				if (Game.currentWorm.stats[12] != 1) {
					applyCommand((byte) 40);
					return;
				}
				break;
			case 15:
				detonate((pX >> 16) + (stats[5] << 2), pY >> 16, 12);
				break;
			case 16:
				Game.lastAttackFrame = Game.frame;
				spawned = Battlefield.allocateUnit(11);
				spawned.setPosition(pX + velX >> 16 << 16, pY + velY >> 16 << 16);
				Battlefield.clearCameraTarget();
				Battlefield.setCameraTarget(spawned.index);
				spawned.stats[2] = 1;
				Game.trackedUnit = spawned;
				Game.notifyAttack(16);
				break;
			case 17:
				if (!drillDropStarted) {
					counters2[3] = targetX << 16;
					counters2[4] = targetY << 16;
					Game.setState(2);
					Battlefield.setInputMode(3);
					teleportStartTime = Clock.now();
					targetMarker = Battlefield.allocateUnit(4);
					targetMarker.setPosition(targetX << 16, targetY << 16);
					targetMarker.setSheet(11);
					cursorTargeting = false;
					drillDropStarted = true;
					Game.notifyAttack(17);
					setState((byte) 30);
				}
				break;
			case 18:
				spawned = Battlefield.allocateUnit(33);
				spawned.setPosition(Battlefield.units[Game.selectedIndex].posX + Battlefield.units[Game.selectedIndex].stats[5] * (10 << 16),
						Battlefield.units[Game.selectedIndex].posY);
				for (int i = Battlefield.firstWorm; i < Battlefield.firstWorm + Battlefield.wormCount; i++) {
					if (Battlefield.slotStates[i] == 1) {
						Unit u = Battlefield.units[i];
						if (u != null && !u.isDead()) {
							u.stats[27] = 1;
						}
					}
				}
				Battlefield.teamTargets[stats[3]] = spawned.index;
				setState((byte) 2);
				Game.notifyAttack(18);
				break;
			case 19:
				spawnProjectile(pX, pY, velX, velY, (byte) 15, true);
				break;
			case 21:
				detonate(pX + (stats[5] << 2) >> 16, pY >> 16, 16);
				break;
			case 22:
				Game.lastAttackFrame = Game.frame;
				Game.trackCounter = 0;
				spawned = Battlefield.allocateUnit(24);
				spawned.setPosition((pX + velX >> 16) + stats[5] * 20 << 16, pY + velY >> 16 << 16);
				Battlefield.clearCameraTarget();
				Battlefield.setCameraTarget(spawned.index);
				spawned.stats[2] = 0;
				Game.trackedUnit = spawned;
				Game.notifyAttack(22);
				break;
			case 23:
				Game.lastAttackFrame = Game.frame;
				if ((spawned = Battlefield.allocateUnit(23)) != null) {
					int tx = pX + velX >> 16;
					int ty = pY + velY >> 16;
					targetX = posX;
					targetY = posY;
					spawned.setPosition((tx << 16) + stats[5] * 20, ty << 16);
					spawned.dx = velX;
					spawned.dy = velY;
					Battlefield.clearCameraTarget();
					Battlefield.setCameraTarget(spawned.index);
					Game.trackedUnit = spawned;
					carriedCount = 0;
				}
				break;
			case 25:
				spawnProjectile(pX, pY, velX, velY, (byte) 17, true);
				break;
			case 27:
				Game.lastAttackFrame = Game.frame;
				spawned = Battlefield.allocateUnit(26);
				spawned.setPosition(pX + (stats[0] == 1 ? -velX : velX) >> 16 << 16, pY + velY >> 16 << 16);
				Battlefield.clearCameraTarget();
				Battlefield.setCameraTarget(spawned.index);
				spawned.stats[2] = 0;
				break;
			case 28:
				counters2[3] = targetX << 16;
				counters2[4] = targetY << 16;
				Game.setState(2);
				Battlefield.setInputMode(3);
				teleportStartTime = Clock.now();
				cursorTargeting = false;
				setState((byte) 31);
				Game.notifyAttack(28);
				break;
			case 31:
				Battlefield.allocateUnit(15).setPosition(pX + velX + stats[5] * 786432 >> 16 << 16, pY + velY >> 16 << 16);
				break;
			default:
				break;
		}
		// Type 30 does not advance the order. That lets it repeat, and it also never counts as an
		// action below.
		if (attackType != 30) {
			finishOrder();
		}
		if (stats[3] != -1 && stats[15] != -1 && attackType != 30 && attackType != 14
				&& attackType != 12 && Game.teamStock[stats[3]][stats[15]] != -1) {
			if (Game.actionsTaken == 0 || Battlefield.unlimitedMoves) {
				spendOrderStock();
			}
		}

		// Actions taken during simulation are not counted.
		if (attackType != 30 && attackType != 14 && !Game.simulating) {
			Game.actionsTaken++;
		}
		// The order's uses are spent: the units of the same side that use it are cleared too
		if (stats[15] != -1 && Game.teamStock[stats[3]][stats[15]] == 0) {
			for (int i = Battlefield.firstWorm; i < Battlefield.firstWorm + Battlefield.wormCount; i++) {
				if (Battlefield.slotStates[i] == 1) {
					Unit u = Battlefield.units[i];
					if (u != null && u.type == 1 && !u.isDead() && u.stats[3] == stats[3] && u.stats[15] == stats[15]) {
						u.stats[15] = -1;
					}
				}
			}
			stats[15] = -1;
		}
	}

	/**
	 * Sets the animation state, and clears or sets flag bit 0x40 by the state.
	 */
	final void playAnimation(int newAnim) {
		// When the animation is unchanged, this returns before flag 0x40 is touched.
		if (animationId == newAnim) {
			return;
		}
		startAnimation(newAnim);
		switch (newAnim) {
			case 1:
			case 4:
			case 8:
			case 12:
			case 20:
			case 21:
			case 24:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 39:
			case 49:
			case 56:
			case 60:
			case 61:
			case 70:
			case 71:
			case 75:
			case 76:
			case 77:
				// The listed states clear 0x40, and every other state sets it.
				flags &= ~0x40;
				return;
			default:
				flags |= 0x40;
				break;
		}
	}

	/**
	 * Draws the unit's icon.
	 *
	 * @param spriteId      the icon number (1000 uses the default icon).
	 * @param x             the x coordinate.
	 * @param y             the y coordinate.
	 * @param drawToMiniMap when true the style is chosen by the icon number, otherwise by the side.
	 */
	private void drawNumberLabel(int spriteId, int x, int y, boolean drawToMiniMap) {
		if (Game.isDrawingSuppressed()) {
			return;
		}

		// When stats[25] is 1, the icon is drawn 30 pixels higher.
		int screenY = y - ((stats[25] == 1) ? 30 : 0);

		Game.iconSprite.reset();
		if (spriteId == 1000) {
			Game.iconSprite.setImage(Actor.FALLBACK_IMAGE);
		} else {
			Game.iconSprite.setImage(spriteId);
		}
		if (drawToMiniMap) {
			// On the minimap, sprite ids up to 20 use the side-1 style and larger ones use the
			// side-2 style.
			if (spriteId <= 20) {
				Game.drawIcon(Game.iconSprite, x, screenY, 33, Game.styleSide1);
			} else {
				Game.drawIcon(Game.iconSprite, x, screenY, 33, Game.styleSide2);
			}
		} else {
			if (Game.simulating) {
				return;
			}

			switch (stats[3]) {
				case 0:
					Game.drawIcon(Game.iconSprite, x, screenY, 33, Game.styleSide0);
					break;
				case 1:
					Game.drawIcon(Game.iconSprite, x, screenY, 33, Game.styleSide1);
					break;
				case 2:
					Game.drawIcon(Game.iconSprite, x, screenY, 33, Game.styleSide2);
					break;
				default:
					Game.drawIcon(Game.iconSprite, x, screenY, 33, Game.styleSide0);
					break;
			}
		}
	}

	/**
	 * Applies a hit's damage and the state changes that go with it.
	 */
	private void applyDamage(int attackType, int damage) {

		// In missions 18 and 19, damage and all its side effects are ignored.
		if (Game.getPhase() == 18 || Game.getPhase() == 19) {
			return;
		}
		if (Game.currentWorm.stats[12] == 1 && stats[12] == 1) {
			Game.specialHit = true;
		}

		if (!Game.alertShown && !isHostile(stats[3], Game.currentWorm.stats[3])
				&& Game.alertTarget != -1) {
			Game.alertShown = true;
			if (Game.currentWorm.index != index && Game.currentWorm.stats[15] != 24) {
				if (Game.currentWorm.stats[12] == 1 && stats[12] == 1) {
					Game.alertDouble = true;
					Game.alertType = 2;
				} else {
					Game.alertDouble = false;
					Game.alertType = 2;
				}
			} else {
				Game.alertShown = false;
			}
		}
		if (index == Game.currentWorm.index && !Game.turnLocked && (stats[15] == 30 || stats[15] == 12)) {
			if (Game.actionsTaken <= Game.currentWorm.getActionLimit() - 1) {
				spendOrderStock();
				Battlefield.refresh();
			}
		}

		// Type 12 replaces the damage with half the current health, at least 1. For example,
		// health 1 gives 0, which becomes 1. Difficulty 3 always forces 1.
		if (attackType == 12) {
			damage = health / 2;
			if (Game.difficulty == 3) {
				damage = 1;
			}
			if (damage == 0) {
				damage = 1;
			}
			playAnimation(38);
			setState((byte) 33);
		}

		// This comes after the type-12 branch, so difficulty 4 cancels every damage, including
		// that one.
		if (Game.difficulty == 4) {
			damage = 0;
		}
		// Damage is only accumulated in counters2[9] here. health itself is not changed.
		counters2[9] += damage;

		// When the selected unit is hit, its remaining moves are used up and the turn ends, unless
		// moves are unlimited.
		if (Game.currentWorm.index == index && !Battlefield.unlimitedMoves) {
			Game.actionsTaken = getActionLimit();
			Game.turnEnded = true;
			if (!Game.turnLocked) {
				Game.setState(5);
				Battlefield.clearCameraTarget();
			}
		}
	}

	/**
	 * Draws the dots of the throw distance and the direction icon.
	 *
	 * @param mapx the x coordinate.
	 * @param mapy the y coordinate.
	 */
	private void drawAimIndicator(int mapx, int mapy) {
		if (stats[9] == 1 && Game.isPoweredAttack(stats[15])) {
			return;
		}

		int degree = counters2[5] * 180 >> 16;
		int dirX = Game.sin(degree);
		int dirY = Game.cos(degree);
		// 4915200 is 75<<16. The final >> 16 turns the offset into pixels.
		int arrowX = stats[5] * (int) (4915200L * dirX >> 16) >> 16;
		int arrowY = (int) (4915200L * dirY >> 16) >> 16;

		int dotDistance = 0;
		if (stats[9] == 0 && (mode == 4 || mode == 39)) {
			// This is a ceiling division of shotPower's whole part by 20: 5 gives 1 dot, 41
			// gives 3.
			int dotCount = ((shotPower >> 16) + 20 - 1) / 20;
			for (int i = 0; i < dotCount; i++) {
				Game.sheets[7].loadFrame(i + 7, 0, 0);
				int frameWidth = Game.frameBounds[2] - Game.frameBounds[0];
				int baseOffset = muzzleOffsetFor(stats[15]);
				int dotX = stats[5] * (int) ((long) (baseOffset + dotDistance) * dirX >> 16) >> 16;
				Game.sheets[7].drawFrame(i + 7, mapx + dotX, mapy - 12 + ((int) ((long) (baseOffset + dotDistance) * dirY >> 16) >> 16), 0);
				// Precedence makes this ((w*3)<<16)>>2, which is 0.75 of the frame width in 16.16.
				// For example, width 8 adds 6<<16.
				dotDistance += frameWidth * 3 << 16 >> 2;
			}
		}
		// Directional order 23 gets no arrow.
		if (Game.isDirectional(stats[15]) && stats[15] != 23) {
			Game.sheets[11].drawAnimationFrame(0, Game.frame / 5 % 4, mapx + arrowX, mapy - 12 + arrowY, 0);
		}
	}

	static boolean isMobileType(int type) {
		if (type >= 11 && type <= 14) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets the level, at most 9.
	 */
	final void setPaletteIndex(int level) {
		// Levels of 10 or more are stored as 9. Values below 10, including negatives, are kept as
		// given.
		if (level >= 10) {
			level = 9;
		}
		paletteIndex = level;
	}

	static boolean isValidDir(int dir) {
		if (dir >= 0 && dir <= 10) {
			return true;
		}
		return false;
	}

	/**
	 * The icon frame for the given direction and order, or -1 when there is no icon.
	 */
	static int getIconFrame(int dir, int kind) {
		if (isValidDir(dir)) {
			switch (kind) {
				case -1:
				case 2:
				case 3:
				case 5:
				case 8:
				case 9:
				case 11:
				case 14:
				case 15:
				case 17:
				case 18:
				case 21:
				case 24:
				case 26:
				case 27:
				case 28:
				case 29:
				case 32:
				case 33:
				case 34:
				case 102:
					return -1;
				case 1:
					return dir + 68;
				case 4:
					return 157;
				case 6:
					return dir;
				case 7:
					return dir + 135;
				case 10:
				case 16:
					// This frame cycles over 3 images with the global frame count.
					return 79 + Game.frame % 3;
				case 12:
					return dir + 11;
				case 13:
					return dir + 198;
				case 19:
					return dir + 209;
				case 22:
					return 182 + Game.frame % 4;
				case 23:
					return dir + 170;
				case 25:
					return dir + 221;
				case 30:
					return dir + 112;
				case 31:
					return 108;
				default:
					// Each kind without a special case has 11 frames, one for each valid dir from
					// 0 to 10.
					return kind * 11 + dir;
			}
		} else {
			return -1;
		}
	}

	/**
	 * The cost of a move.
	 */
	final int getActionLimit() {
		if (Battlefield.unlimitedMoves) {
			// 10000 stands for an unlimited number of actions. It is compared against
			// actionsTaken.
			return 10000;
		}
		switch (stats[15]) {
			case 12:
				return 2;
			default:
				return 1;
		}
	}

	/**
	 * Chooses an order for the unit; true when it is taken.
	 */
	final boolean tryOrder(byte order) {
		// These resets run before any check, so a false return still leaves actionsTaken at 0 and
		// targetMarker removed.
		stats[14] = 0;
		byte previousOrder = stats[15];
		mode = 0;
		Game.actionsTaken = 0;
		if (Game.isQuickOrder(order)) {
			Game.cursorMode = 3;
		}
		if (targetMarker != null) {
			Battlefield.removeUnit(targetMarker.index);
			targetMarker = null;
		}
		if (order == 18 && Game.isDecoyOut()) {
			return false;
		}
		// Only a count of exactly 0 rejects the order. The -1 value tested in runOrder passes
		// here.
		if (Game.teamStock[stats[3]][order] != 0) {
			stats[15] = order;
			if ((mode == 17 || mode == 25) && order != 24) {
				mode = 1;
			}
			switch (stats[15]) {
				case 0:
				case 1:
				case 7:
				case 13:
				case 25:
					cursorTargeting = false;
					break;
				case 2:
					stats[16] = 0;
					break;
				case 5:
				case 6:
				case 11:
					targetX = posX >> 16;
					targetY = posY >> 16;
					strikeMissileIndex = 0;
					cursorTargeting = true;
					Game.setState(3);
					break;
				case 8:
					stats[14] = 1;
					break;
				case 9:
				case 24:
					if (Game.simulating) {
						Game.currentWorm.counters2[9] = 0;
					}
					if (targetMarker != null) {
						Battlefield.removeUnit(targetMarker.index);
						targetMarker = null;
					}
					cursorTargeting = true;
					setState((byte) 3);
					Game.setState(13);
					break;
				case 14:
				case 17:
					if (Game.currentWorm.stats[12] == 1) {
						cursorTargeting = true;
					}
					Game.setState(3);
					Battlefield.setInputMode(1);
					break;
				case 19:
					Game.cursorMode = 3;
					break;
				case 20:
					counters2[5] = 32768;
					playAnimation(60);
					break;
				case 21:
					counters2[5] = 32768;
					break;
				case 26:
					counters2[5] = 32768;
					break;
				case 28:
					cursorTargeting = true;
					alwaysBounce = true;
					counters2[3] = posX >> 16;
					counters2[4] = posY >> 16;
					Game.setState(3);
					Battlefield.setInputMode(1);
					break;
				case 32:
					counters2[5] = 32768;
					playAnimation(62);
					break;
				case 33: {
					byte side = stats[3];
					Game.currentWorm.setChosen(false);
					int picked = 0;
					// The first unit of the same side other than the selected one is chosen, the others are not
					for (int i = Battlefield.firstWorm; i < Battlefield.firstWorm + Battlefield.wormCount; i++) {
						if (Battlefield.slotStates[i] == 1) {
							Unit u = Battlefield.units[i];
							if (u != null && u.stats[3] == side && !u.isDead()
									&& Game.currentWorm.index != u.index) {
								// Only the first other living unit of the side is chosen. All
								// later ones are cleared.
								if (Game.currentWorm.index != u.index && picked == 0) {
									picked = 1;
									u.setChosen(true);
								} else {
									u.setChosen(false);
								}
							}
						}
					}
					finishOrder();
					Game.actionsTaken++;
					Game.currentWorm.spendOrderStock();
					Game.notifyAttack(33);
					break;
				}
				case 34:
					setState((byte) 25);
					break;
				case 35:
					setState((byte) 32);
					break;
				case 37:
					// Order 37 keeps the previous order and only raises a request flag.
					stats[15] = previousOrder;
					Game.specialRequested = true;
					break;
				default:
					cursorTargeting = false;
					break;
			}
			// Orders without aiming reset the aim to 32768, which is 90 degrees.
			if (!Game.isDirectional(stats[15])) {
				counters2[5] = 32768;
			}
			if (order == 105) {
				Battlefield.playEffect((short) 63, this, true);
			} else {
				Battlefield.playEffect((short) 63, this, false);
			}
			Game.orderChanged = true;
			Game.orderTime = Clock.now();
			updateOrderAnimation();
			if (Game.options[2] == 0) {
				Battlefield.refresh();
			}
			return true;
		}
		return false;
	}

	private void updateOrderAnimation() {
		if (Clock.isHeld(10252)) {
			return;
		}
		if (stats[15] == 21) {
			if (Game.actionsTaken < getActionLimit()) {
				playAnimation(52);
				return;
			}
		} else if (stats[15] == 15 && Game.actionsTaken < getActionLimit()) {
			playAnimation(79);
		}
	}

	final boolean prepareAttack(byte attack) {
		if (!Game.canUseAttack(attack)) {
			return false;
		}
		switch (attack) {
			case 0:
			case 1:
			case 7:
			case 13:
			case 19:
			case 25:
				counters2[5] = 32768;
				// 327680 is 5.0 in 16.16.
				shotPower = 327680;
				break;
			default:
				break;
		}
		return true;
	}

	final boolean isDead() {
		// Dead means both bits 0x08 and 0x10 are set, or mode is 13 to 15.
		if ((flags & 0x18) == 24) {
			return true;
		}
		switch (mode) {
			case 13:
			case 14:
			case 15:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Whether the unit lies within the visible part of the screen.
	 */
	final boolean isOnScreen() {
		int screenX = 0 + (posX >> 16) - Battlefield.cameraX;
		int screenY = 0 + (posY >> 16) - Battlefield.cameraY;
		// The comparisons are strict, so a unit exactly on pixel 0 or on the screen width or
		// height counts as off screen.
		if (screenX > 0 && screenX < Actor.SCREEN_WIDTH && screenY > 0 && screenY < Actor.SCREEN_HEIGHT) {
			return true;
		}
		return false;
	}

    /**
     * Position raised by 12 pixels (786432 = 12 << 16), still in 16.16.
     */
    final int getCentreY() {
        return this.posY - 786432;
    }

    /**
     * stats[5] holds the facing, -1 or 1. Bit 0 of flags is kept equal to (stats[5] == 1); any
     * other value clears it.
     */
    final void setDirection(int dir) {
        stats[5] = (byte) dir;
        if(stats[5] == 1) {
            flags |= 1;
            return;
        }
        flags &= ~1;
    }

    /**
     * Starts the battlefield timer with a duration that depends on the current order in
     * stats[15]. Every path ends in Game.setState(5) except codes 14, 17 and 28, which return early.
     * When the battlefield is halted, no timer is started.
     */
    private void finishOrder() {
        byte code = this.stats[15];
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
                    // This group of codes gets a 6000 ms duration.
                    Battlefield.startTimer();
                    Battlefield.timerDuration = 6000L;
                    break;
                case 1:
                case 7:
                case 13:
                case 19:
                case 25:
                    Battlefield.startTimer();
                    // The duration follows the fuse setting, e.g. fuseSeconds = 3 gives 3000
                    // ms.
                    Battlefield.timerDuration = Game.fuseSeconds * 1000;
                    break;
                case 10:
                    Battlefield.startTimer();
                    Battlefield.timerDuration = 5000L;
                    break;
                case 11:
                case 32:
                    // Game.setState(5) runs again after the switch, so these codes set the phase twice.
                    Game.setState(5);
                    break;
                case 12:
                    // The slot is released and the timer started only once turn reaches
                    // getActionLimit() - 1 and nothing is blocked.
                    if(Game.actionsTaken >= this.getActionLimit() - 1 && !Game.turnLocked) {
                        this.spendOrderStock();
                        Battlefield.startTimer();
                        Battlefield.timerDuration = 6000L;
                    }
                    break;
                case 14:
                case 17:
                case 28:
                    return;
                case 16:
                    Battlefield.startTimer();
                    // The clock value is truncated to int and stored both as Game.timerValue
                    // and as the duration.
                    Battlefield.timerDuration = Game.timerValue = (int) Battlefield.clockValue;
                    break;
                case 22:
                    Battlefield.startTimer();
                    Battlefield.timerDuration = 5000L;
                    break;
                case 23:
                    Battlefield.startTimer();
                    Battlefield.timerDuration = 5000L;
                    break;
                case 27:
                    Battlefield.startTimer();
                    Battlefield.timerDuration = 5000L;
                    break;
                default:
                    break;
            }
        }

        Game.setState(5);
    }

    // check if two sides are hostile
    static boolean isHostile(int side1, int side2) {
        if(Game.mode == 59) {
            return side1 != side2;
        }

        if(side1 == 0 && side2 != 0) {
            return true;
        } else if(side1 != 0 && side2 == 0) {
            return true;
        }

        return false;
    }

    private void playAimAnimation() {
        int anim;
        // The angle in counters2[5] (0..65536) is mapped to animations 27..37. For example, 32768
        // gives 27 + (360448 >> 16) = 32. The result is capped at 37.
        if((anim = 27 + (11 * counters2[5] >> 16)) > 37) {
            anim = 37;
        }
        playAnimation(anim);
    }

    /**
     * Spends one of the order stats[15] from the stock of its side stats[3]; -1 in stats[15] means
     * no order. A count of -1 in teamStock is left untouched.
     */
    final void spendOrderStock() {
        if(this.stats[15] != -1 && Game.teamStock[this.stats[3]][this.stats[15]] != -1) {
            Game.teamStock[this.stats[3]][this.stats[15]]--;
            Game.useItem(this, this.stats[15]);
            // For side 0, outside stage 3, the maximum for the slot shrinks while the remaining
            // count is below it.
            if(Game.stage != 3 && this.stats[3] == 0 && Game.maxCounts[this.stats[15]] > 0 && Game.teamStock[this.stats[3]][this.stats[15]] >= 0 && Game.teamStock[this.stats[3]][this.stats[15]] < Game.maxCounts[this.stats[15]]) {
                --Game.maxCounts[this.stats[15]];
            }
        }

        byte code;
        // Once the side's count for this slot reaches 0, every living type-1 unit of the same side
        // still holding this code is set to no slot.
        if(this.stats[15] != -1 && Game.teamStock[this.stats[3]][this.stats[15]] == 0) {
            code = this.stats[15];

            for(int i = Battlefield.firstWorm; i < Battlefield.firstWorm + Battlefield.wormCount; ++i) {
                Unit unit;
                if(Battlefield.slotStates[i] == 1 && (unit = Battlefield.units[i]) != null && unit.type == 1 && !unit.isDead() && unit.stats[3] == this.stats[3] && unit.stats[15] == code) {
                    unit.stats[15] = -1;
                }
            }
        }
    }

    private static int muzzleOffsetFor(int kind) {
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
            this.stats[3] = (byte)(this.index % 2);
        } else {
            this.stats[3] = (byte)side;
        }
        this.stats[12] = 1;
        // stats[12] (able to act) is cleared only for non-zero sides in mode 0.
        if(this.stats[3] != 0 && Game.mode == 0) {
            this.stats[12] = 0;
        }

        // In state 5, side 0 gets 200 health and side 1 gets 10 health with stats[23] set. Other
        // sides only get stats[24].
        if(Game.gameMode == 5) {
            this.stats[24] = 1;
            if(this.stats[3] == 0) {
                this.health = 200;
                return;
            }
            if(this.stats[3] == 1) {
                this.health = 10;
                this.stats[23] = 1;
            }
        }
    }

    /**
     * Samples random pixel positions (x 96..736, y 96..416) until one has usable ground. The final
     * Y is the ground row from findGround, not the sampled row.
     */
    private void placeAtRandomGround() {
        int col = 0;
        int groundRow = 0;
        boolean found = false;
        int tries = 0;

        while(!found) {
            col = Game.randomBetween(96, 736);
            int rowY = Game.randomBetween(96, 416);
            this.posX = col << 16;
            this.posY = rowY << 16;
            if(this.isTerrainSolid(col << 16, rowY << 16)) {
                if((groundRow = this.findGround(col, rowY, true)) > 24 && groundRow < Battlefield.waterLevel) {
                    // tries must be reset here: the abort check below still runs on the successful
                    // pass.
                    tries = 0;
                    found = true;
                }
            } else if((groundRow = this.findGround(col, rowY, false)) < Battlefield.waterLevel) {
                tries = 0;
                found = true;
            }

            // Gives up after about a hundred failed samples. posX/posY are then left at the last
            // sample and setPosition is skipped.
            if(tries++ > 100) {
                Game.abort();
                return;
            }
        }

        setPosition(col << 16, groundRow << 16);
    }

    private void handleOffMap() {
        if(Game.aiEnabled && Game.aiCooldown == 0 && this.stats[3] != 0 && (this.mode == 14 || !isDead())) {
            int points = Game.offMapPoints(true, this.health);
            Unit label;
            // The spawn X is clamped to a quarter tile inside the right map edge.
            if(this.posX >> 16 > Battlefield.mapWidth - (Actor.tileSize >> 2)) {
                label = Battlefield.spawnLabel(3, Battlefield.mapWidth - (Actor.tileSize >> 2), this.posY >> 16);
            } else {
                label = Battlefield.spawnLabel(3, this.posX >> 16, this.posY >> 16);
            }

            label.counters2[1] = points;
            label.drawLayer = 6;
            Game.addScore(points);
        }

        if(Game.autoMode) {
            if(this.index == Game.currentWorm.index) {
                this.stats[25] = 0;
                this.placeAtRandomGround();
                counters2[0] = posX;
                counters2[1] = posY;
                this.moveTo(counters2[0], counters2[1]);
                this.setState((byte) 7);
                return;
            }

            // placedWormCount is a byte, so repeated decrements wrap.
            --placedWormCount;
        }
        kamikazeStep = 0;
        // The unit is removed only when flag bits 3 and 4 (0x18) are both clear.
        if((this.flags & 0x18) == 0) {
            if((this.flags & 0x8000) != 0 || this.mode == 15) {
                // Before removal the unit is put 96 pixels below ground (6291456 = 96 << 16). This
                // branch skips all scoring and counters.
                this.posY = (Battlefield.waterLevel << 16) + 6291456;
                Battlefield.removeUnit(index);
                return;
            }

            if(Game.currentWorm != null && this.sheetIndex != 6 && Game.currentWorm.stats[12] == 1) {
                if(this.stats[3] == 0) {
                    if(!isHostile(Game.currentWorm.stats[3], this.stats[3]) && !Game.canAct()) {
                        ++Game.ownLosses;
                    }
                } else if(!Game.canAct()) {
                    ++Game.enemyKills;
                }
            }

            if(!Game.hintReady) {
                Game.hintReady = true;
                Game.hintShowing = false;
                Game.hintLevel = 1;
            }

            Game.playSound(16);
            if(Game.currentWorm != null && this.index == Game.currentWorm.index) {
                Game.waiting = false;
                Game.setState(5);
            }

            Battlefield.playEffect((short) 61, this, false);
            // Each counted removal lowers its side's remaining count by one.
            Game.aliveCounts[this.stats[3]]--;
            this.posY = (Battlefield.waterLevel << 16) + 6291456;
            Battlefield.removeUnit(this.index);
        }
    }

    private void updateIdle() {
        if(this != Game.currentWorm) {
            if(this.animationId == 7) {
                // stats[4] counts idle frames up to the random limit of 40..140 set when the idle
                // animation starts.
                if((this.stats[4] & 0xFF) > this.counters[0]) {
                    for(int id = Battlefield.firstWorm; id < Battlefield.firstWorm + Battlefield.wormCount; ++id) {
                        if(Battlefield.slotStates[id] == 1 && Battlefield.units[id].active && Battlefield.units[id].type == 1) {
                            if(Battlefield.units[id].poisoned && Game.currentWorm.index != Battlefield.units[id].index) {
                                Battlefield.units[id].playAnimation(72);
                            }
                        } else if(!Battlefield.units[id].active) {
                            this.playAnimation(Game.randomBetween(50, 52));
                        }
                    }
                }
            } else if(isAnimationDone()) {
                this.playAnimation(7);
                this.stats[4] = 0;
                this.counters[0] = (short) Game.randomBetween(40, 140);
            }

            ++this.stats[4];
            return;
        }

        // stats[18] is set by the teleport (updateTeleport) once it finishes. The selected unit consumes it
        // here to end the turn.
        if(this.stats[18] == 1 && !Battlefield.halted) {
            this.playAnimation(7);
            this.stats[18] = 0;
            Game.waiting = false;
            Game.setState(5);
            return;
        }

        if(this == Game.currentWorm && !Game.waiting && Game.actionsTaken < this.getActionLimit() && this.stats[15] != -1) {
            this.setState((byte) 3);
        }
    }

    private void updateTeleport() {
        if(this.stats[10] == 1) {
            if(Battlefield.frozen) {
                this.playAnimation(47);
                this.stats[10] = 0;
                return;
            }
        } else if(this.isAnimationDone()) {
            long elapsed = Clock.now() - teleportStartTime;

            // The elapsed time is measured from the class-wide teleportStartTime, which is shared by all
            // units.
            switch(animationId) {
                case 47:
                    // After 3.5 s the unit switches to frame 48 and teleportStartTime restarts. The
                    // move below still uses the old elapsed value, so on that frame both branches
                    // run.
                    if(elapsed > 3500L) {
                        startAnimation(48);
                        teleportStartTime = Clock.now();
                    }

                    if(elapsed > 2500L) {
                        this.moveTo(counters2[3], counters2[4]);
                        return;
                    }
                    break;
                case 48:
                    if(!Battlefield.halted) {
                        // Hands over to updateIdle via stats[18] instead of ending the turn here.
                        Game.actionsTaken++;
                        setState((byte) 0);
                        stats[18] = 1;
                        Battlefield.removeUnit(targetMarker.index);
                        Game.setState(5);
                        return;
                    }

                    Game.playSound(14);
                    Battlefield.removeUnit(targetMarker.index);
                    setState((byte) 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves in a path: kamikazeStep runs 0..19, one step per frame, and each step is longer than
     * the last. counters2[0..1] serve as scratch target coordinates.
     */
    private void updateKamikaze() {
        counters2[0] = posX;
        counters2[1] = posY;

        if(kamikazeStep < 20) {
            // Maps counters2[5] (0..65536) to 0..180 for the trig helpers. For example, 32768
            // becomes 90.
            int angle = counters2[5] * 180 >> 16;
            counters2[0] += kamikazeStep * stats[5] * Game.sin(angle);
            counters2[1] += kamikazeStep * Game.cos(angle);
            moveTo(counters2[0], counters2[1]);
            kamikazeStep++;
            Battlefield.carveCrater(posX >> 16, getCentreY() >> 16, 20);
            Battlefield.applyBlast(2, 20, posX, posY);
        }

        // This is reached on the same frame that kamikazeStep becomes 20.
        if(kamikazeStep >= 20) {
            kamikazeStep = 0;
            Game.showStatus(2);
            spawnHitEffects(posX >> 16, posY >> 16, 24);
            Game.currentWorm.setState((byte) 0);

            posY = Battlefield.spawnY << 16;
            if(!Game.autoMode) {
                Battlefield.removeUnit(index);
                if(Game.currentWorm.stats[12] == 1 && stats[3] == 0 && !isHostile(Game.currentWorm.stats[3], stats[3]) && !Game.canAct()) {
                    ++Game.ownLosses;
                }
            } else {
                placeAtRandomGround();
            }

            counters2[0] = posX;
            counters2[1] = posY;
            finishOrder();
            Battlefield.applyBlast(29, 30, posX, posY);
        }

        // Animation choice: above 49152 gives 69, below 16384 gives 68, exactly 49152 gives 66,
        // exactly 16384 gives 67, and the range in between gives 65.
        if(counters2[5] > 49152) {
            this.playAnimation(69);
            return;
        }

        if(counters2[5] < 16384) {
            this.playAnimation(68);
            return;
        }

        if(counters2[5] >= 49152) {
            this.playAnimation(66);
            return;
        }

        if(counters2[5] <= 16384) {
            this.playAnimation(67);
            return;
        }

        this.playAnimation(65);
    }

    private void updateBlowtorch() {
        // Runs for 3 s from lastTime, unless bit 32 of inputBits (set when the goal X is
        // reached) ends it early.
        if(Clock.now() - lastTime < 3000L && (inputBits & 32) == 0) {
            if(stats[5] == 1) {
                inputBits |= 2;
            } else {
                inputBits |= 1;
            }

            if(counters2[5] > 32768) {
                playAnimation(75);
            } else if(counters2[5] < 32768) {
                playAnimation(77);
            } else {
                playAnimation(76);
            }

            int offset = -4;
            int size;
            if(counters2[5] > 32768) {
                size = stats[5] == 1 ? 11 : -11;
                // (cos << 16) / sin is the cotangent in 16.16. Multiplying by |size| in 16.16 and
                // shifting twice gives a whole-pixel offset. It divides by sinScaled(22), which
                // must not be zero.
                offset = -4 - ((int)((long)(int)(((long)Game.sin(22) << 16) / Game.cos(22)) * (Math.abs(size) << 16) >> 16) >> 16);
            } else if(counters2[5] < 32768) {
                size = stats[5] == 1 ? 11 : -11;
                offset = -4 + ((int)((long)(int)(((long)Game.sin(22) << 16) / Game.cos(22)) * (Math.abs(size) << 16) >> 16) >> 16);
            } else {
                size = stats[5] == 1 ? 23 : -23;
            }

            int midX = (posX >> 16) + size / 2;
            int rowY = (getCentreY() >> 16) + offset;
            Battlefield.carveCrater(posX >> 16, rowY, 12);
            Battlefield.carveCrater(midX, rowY, 12);
            // offset stays -4 only for the straight-ahead angle 32768, which gets a third marker.
            if(offset == -4) {
                Battlefield.carveCrater(midX + size / 2, rowY, 12);
            }

            Battlefield.applyBlast(19, 13, midX << 16, rowY << 16);
            move();
            return;
        }

        Game.actionsTaken++;
        setState((byte) 0);
        finishOrder();
    }

    private void updatePneumaticDrill() {
        Game.playMusic(80);
        // Same as the attack mode, but lasting 5 s and always using the angle 0.
        if(Clock.now() - lastTime < 5000L && (inputBits & 32) == 0) {
            counters2[5] = 0;
            playAnimation(61);
            int size = stats[5] == 1 ? 11 : -11;
            int offsetY = -4 + ((int) ((long) (int) (((long) Game.sin(22) << 16) / Game.cos(22)) * (Math.abs(size) << 16) >> 16) >> 16);
            int midX = (posX >> 16) + size / 2;
            int rowY = (getCentreY() >> 16) + offsetY;
            Battlefield.carveCrater(posX >> 16, rowY, 12);
            Battlefield.carveCrater(midX, rowY, 12);
            if (offsetY == -4) {
                Battlefield.carveCrater(midX, rowY, 12);
            }

            Battlefield.applyBlast(19, 13, midX << 16, rowY << 16);
            move();
            return;
        }

        Game.actionsTaken++;
        setState((byte) 0);
        finishOrder();
    }

    private void updateJetPack() {
        // Fuel cost per frame of movement in counters2[7], 0.5 in 16.16.
        final int fuelPerFrame = 32768;
        if (counters2[7] <= 0) {
            setState((byte)0);
            stats[15] = -1;
            Game.showDialog(450, 451);
        } else {
            stats[16] = 0;
            // Keeps the unit at least 70 px from the top (4587520 = 70 << 16) and 50 px from
            // either side. Note that mapWidth - 50 << 16 parses as (mapWidth - 50) << 16.
            if (posY < 4587520) {
                dx = 0;
                dy = 0;
                posY = 4587520;
                stats[16] = 0;
            }

            if (posX < 3276800) {
                dx = 0;
                dy = 0;
                posX = 3276800;
                stats[16] = 0;
            }

            if (posX > Battlefield.mapWidth - 50 << 16) {
                dx = 0;
                dy = 0;
                posX = Battlefield.mapWidth - 50 << 16;
                stats[16] = 0;
            }

            // Input bits in inputBits: 64 is up, 1 is left, 2 is right, 32 is quit.
            if ((inputBits & 64) != 0) {
                applyImpulse(0, -65536);
                stats[16] = 1;
            }

            if ((inputBits & 1) != 0) {
                applyImpulse(-16384, 0);
                stats[16] = 1;
                setDirection(-1);
            } else if ((inputBits & 2) != 0) {
                applyImpulse(16384, 0);
                stats[16] = 1;
                setDirection(1);
            }

            if ((inputBits & 32) != 0 || Clock.isPressed(4112)) {
                Game.playSound(2);
                setState((byte)0);
                stats[15] = -1;
                Game.showDialog(450, 451);
            }

            playAnimation(39);
            if (stats[16] == 1) {
                // Fuel is used only while the spot one pixel below cannot be entered. Once it goes
                // below 0 it is clamped to 0, and the next frame leaves the state.
                if (!isTerrainSolid(posX, posY + 65536)) {
                    counters2[7] -= fuelPerFrame;
                }

                if (counters2[7] < 0) {
                    dx = 0;
                    dy = 0;
                    counters2[7] = 0;
                }
            } else {
                playAnimation(56);
            }
        }
    }

    private void respawn(boolean toSelected) {
        this.alwaysBounce = true;
        this.sheetIndex = 0;
        this.playAnimation(47);
        Battlefield.spawnEmitter((short)this.index, (byte)1, (byte) 20, (byte)1);
        this.flags |= 64;
        this.drawLayer = 2;
        this.setState((byte) 0);
        if(Game.autoMode) {
            this.setState((byte) 0);
        }

        if(toSelected) {
            int target;
            // Placed 25 px (1638400) right of the selected unit, or 25 px left of it if that would
            // pass mapWidth + offsetX.
            if((target = Game.currentWorm.posX + 1638400) >> 16 > Battlefield.mapWidth + Game.offsetX) {
                target = Game.currentWorm.posX - 1638400;
            }

            setPosition(target, Game.currentWorm.posY);
            return;
        }

        placeAtRandomGround();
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

        int slot1 = findWaypointOf((Unit) null, from);
        int slot2;
        // && binds tighter than ||, so this rejects when either slot is in -2..0.
        if((slot2 = findWaypointOf((Unit) null, to)) >= -2 && slot2 <= 0 || slot1 >= -2 && slot1 <= 0) {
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
            if(Battlefield.units[i].stats[groundFlagStat] == -1) {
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
            if(Battlefield.units[mid].stats[groundFlagStat] == -1) {
                return false;
            }

            routeBuffer[0] = mid;
            routeBuffer[1] = 1;
        }

        return false;
    }

    // slot of the waypoint whose neighbour list holds the given unit index; -1 or -2 when none
    private static int findWaypointOf(Unit unit, int index) {
        int result = -1;

        // The neighbour list holds stats[0] entries in counters2. With an empty slot range, the
        // index itself is returned.
        if(index > 0) {
            result = index;

            for(int slot = Battlefield.waypointStart; slot < Battlefield.waypointCount + Battlefield.waypointStart; ++slot) {
                if(Battlefield.units[slot] == null) {
                    return -1;
                }

                for(int j = 0; j < Battlefield.units[slot].stats[0]; ++j) {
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
    static void rebuildWaypoints() {
        int slot = Battlefield.waypointStart + 1;

        Unit unit;
        while(slot < Battlefield.waypointCount + Battlefield.waypointStart - 1) {
            unit = Battlefield.units[slot];
            int cx = unit.posX >> 16;
            int cy = unit.posY >> 16;
            Unit prev = Battlefield.units[slot - 1];
            Unit next = Battlefield.units[slot + 1];
            int chordDx = prev.posX - next.posX;

            // Probes 16x the chord length along the perpendicular to the chord between the two
            // neighbours. For example, with neighbours at x 0 and 20 on the same row, the probe
            // runs 320 px along Y. A hit snaps the waypoint to the hit point.
            if(Battlefield.castRay(cx << 16, cy << 16, cx + (prev.posY - next.posY >> 16 << 4) << 16, cy + (-(chordDx >> 16) << 4) << 16, false, 0) != 0) {
                unit.posX = Battlefield.rayHitX;
                unit.posY = Battlefield.rayHitY;
            }

            ++slot;
        }

        slot = Battlefield.waypointStart + 1;
        while(slot < Battlefield.waypointCount + Battlefield.waypointStart - 1) {
            unit = Battlefield.units[slot];
            int cx = unit.posX >> 16;
            int cy = unit.posY >> 16;
            if(Battlefield.blockedAt(cx + 4, cy + 10) != 0 && Battlefield.blockedAt(cx - 4, cy + 10) != 0) {
                // groundFlagStat is 3. On waypoints, stats[3] is 1 when there is ground 10 px below on
                // both sides (±4 px), and -1 otherwise.
                unit.stats[groundFlagStat] = 1;
            } else {
                unit.stats[groundFlagStat] = -1;
            }

            int index = slot;
            Battlefield.units[index].stats[0] = 0;
            Battlefield.units[index].counters2[hMax] = -1;

            for(int t = Battlefield.firstWorm; t < Battlefield.firstWorm + Battlefield.wormCount; ++t) {
                Unit other;
                if((other = Battlefield.units[t]) != null && !other.isDead()) {
                    int dxx = (other.posX >> 16) - (Battlefield.units[index].posX >> 16);
                    int dyy = (other.posY >> 16) - (Battlefield.units[index].posY >> 16);
                    // Living units within waypointRadius (66) are added to counters2[0..stats[0]-1].
                    if(Game.toDistance(dxx * dxx + dyy * dyy) < waypointRadius) {
                        Battlefield.units[index].stats[0]++;
                        Battlefield.units[index].counters2[Battlefield.units[index].stats[0] - 1] = other.index;
                    }
                }
            }

            Battlefield.units[index].counters[0] = -1;
            for(int x = Battlefield.objectStart; x < Battlefield.objectStart + Battlefield.objectCount; ++x) {
                Unit other;
                if((other = Battlefield.units[x]) != null) {
                    int dxx = (other.posX >> 16) - (Battlefield.units[index].posX >> 16);
                    int dyy = (other.posY >> 16) - (Battlefield.units[index].posY >> 16);
                    if(Game.toDistance(dxx * dxx + dyy * dyy) < waypointRadius) {
                        Battlefield.units[index].counters[0] = (short)x;
                    }
                }
            }

            ++slot;
        }
    }

    private void followAiPlan() {
        byte[] actionTable;
        if(Game.gameState != 2) {
            return;
        }

        switch(this.stats[0]) {
            case 38:
                this.setDirection(this.aiPlan.direction);
                // Turns by 1092 per frame, about 1/60 of 65536, and snaps once within one step of
                // the target angle.
                if(Math.abs(this.aiPlan.angle - counters2[5]) < 1092) {
                    counters2[5] = this.aiPlan.angle;
                    this.applyCommand((byte) 39);
                    if(this.stats[15] == 30) {
                        this.setState((byte) 5);
                    }
                } else if(this.counters2[5] < this.aiPlan.angle) {
                    counters2[5] += 1092;
                } else if(this.counters2[5] > this.aiPlan.angle) {
                    counters2[5] -= 1092;
                }
                break;
            case 39:
                // Compared in whole pixels. Setting bit 32 ends the attack or retreat mode.
                if(shotPower >> 16 >= this.aiPlan.powerPercent >> 16) {
                    inputBits |= 32;
                    shotPower = this.aiPlan.powerPercent;
                }
                break;
            case 40:
                // The turn ends 2.5 s after lastTime.
                if(Clock.now() - this.lastTime >= 2500L) {
                    Game.waiting = false;
                    Game.actionsTaken++;
                    Game.setState(5);
                    setState((byte) 0);
                }
                break;
            case 42:
                cursorTargeting = false;
                break;
            case 37:
                if(this.aiPlan == null || this.aiPlan.slot == -1) {
                    // With no target, the first pass only sets stats[0] of the selected unit to
                    // 45. Later passes pick a landing point.
                    if(noPlanPasses == 0) {
                        aiOrder = 0;
                        ++noPlanPasses;
                        Game.currentWorm.stats[0] = 45;
                        break;
                    }

                    if(Game.currentWorm.stats[3] == 1) {
                        actionTable = Game.team1Weapons;
                    } else {
                        actionTable = Game.otherTeamWeapons;
                    }

                    boolean hasTeleport = false;

                    for(int i = 4; !hasTeleport && i < actionTable.length; ++i) {
                        if(actionTable[i] == 14) {
                            hasTeleport = true;
                        }
                    }

                    int x;
                    if(hasTeleport) {
                        // Probes a vertical line from y 32 to 416 px until it hits ground. The
                        // first x is drawn from 320..640, retries from 450..1000.
                        for(x = Game.randomBetween(320, 640); Battlefield.castRay(x << 16, 2097152, x << 16, 27262976, false, 0) == 0; x = Game.randomBetween(450, 1000)) {
                        }

                        targetX = Battlefield.rayHitX;
                        // The target is 20 px above the hit (1310720 = 20 << 16), then converted
                        // to whole pixels.
                        targetY = Battlefield.rayHitY - 1310720;
                        targetX >>= 16;
                        targetY >>= 16;
                        this.applyCommand((byte) 42);
                    } else {
                        this.applyCommand((byte) 40);
                    }
                } else {
                    this.stats[15] = this.aiPlan.order;
                    if(Game.hasFuse(stats[15])) {
                        Game.fuseSeconds = 3;
                        if(Game.currentWorm != null) {
                            Game.currentWorm.stats[22] = 40;
                        }
                    }

                    this.plannedOrder = this.stats[15];
                    if(this.aiPlan.order == 15) {
                        this.counters2[5] = this.aiPlan.angle;
                    }

                    this.applyCommand((byte) 38);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks the best plan for the given action, trying both facing directions
     * around the player unless the scripted encounter is running.
     *
     * @param order the order to plan for
     */
    private void planCloseAttack(byte order)
    {
        // The table's edge and centre damage go to the plans; scoreCloseAttack weighs each unit that a
        // close-range move reaches by the centre damage.
        int actionIndex = Game.projectileRows[order][0];
        int edgeDamage = Game.projectileTable[actionIndex][0];
        int centreDamage = Game.projectileTable[actionIndex][1];
        Task best = this.aiPlan;
        // When the player has stats[12] equal to 0 and the unit at aiTargetIndex is of type 21, one
        // fixed plan is tried instead of the two-direction search below.
        if (Game.currentWorm.stats[12] == 0 && aiOrder == 21)
        {
            int targetUnitX = Battlefield.units[aiTargetIndex].posX;
            int wormX = Game.currentWorm.posX;
            int wormY = Game.currentWorm.posY;
            int startDir;
            if (wormX > targetUnitX)
            {
                // The direction set has the opposite sign to the side the player is on, relative
                // to the unit at aiTargetIndex.
                setDirection(-1);
                startDir = -1;
            }
            else
            {
                setDirection(1);
                startDir = 1;
            }
            this.aiPlan = scoreCloseAttack(order, wormX, wormY, startDir, edgeDamage, centreDamage);
            if (this.aiPlan == null)
            {
                // batPlanFailures is static, so failures add up across all units. On the third failure,
                // command 40 replaces the fallback below.
                if (++batPlanFailures == 3)
                {
                    applyCommand((byte) 40);
                    return;
                }
                // This is the fallback. inputBits records the side the player is on (1 right, 2
                // left) and the player's stats[0] is forced to 43.
                aiOrder = 3;
                if (Game.currentWorm.posX > Battlefield.units[aiTargetIndex].posX)
                {
                    inputBits = 1;
                }
                else
                {
                    inputBits = 2;
                }
                Game.currentWorm.stats[0] = 43;
                return;
            }
            return;
        }
        for (int pass = 0; pass < 1; pass++)
        {
            int wormX = Game.currentWorm.posX;
            int wormY = Game.currentWorm.posY;
            // Both facings are tried. A null candidate is never taken, and a candidate replaces
            // best only when best.compareTo(candidate) is negative.
            for (int dir = -1; dir <= 1; dir += 2)
            {
                Task candidate;
                if (((candidate = scoreCloseAttack(order, wormX, wormY, dir, edgeDamage, centreDamage)) != null || dir > 1)
                        && (best == null || best.compareTo(candidate) < 0))
                {
                    best = candidate;
                }
            }
        }
        // If no direction produced a plan, the previous aiPlan is kept.
        if (best != null)
        {
            this.aiPlan = best;
        }
    }

    /**
     * Scores a close-range move at {@code (x, y)} facing {@code dir} by the
     * units it would reach.
     *
     * @return the scored plan, or {@code null} when it reaches nothing worth hitting
     */
    private Task scoreCloseAttack(byte action, int x, int y, int dir, int edgeDamage, int centreDamage)
    {
        Task plan;
        (plan = new Task()).order = action;
        plan.foeWeight = 0;
        plan.friendWeight = 0;
        plan.planType = 3;
        plan.shooterX = x;
        plan.shooterY = y;
        plan.direction = dir;
        plan.edgeDamage = edgeDamage;
        plan.centreDamage = centreDamage;
        int areaX = plan.shooterX >> 16;
        int areaY = plan.shooterY >> 16;
        int areaW = 0;
        int areaH = 0;
        switch (plan.order)
        {
            case 3:
            {
                int rise;
                // arc is the triangle number r(r+1)/2 of rise in 16.16, the same form planShot
                // uses for accelerated flight. For example, a rise of 4.0 gives 10.0.
                int arc = (int) ((long) (rise = -(int) (458752L * Game.sin(90) >> 16)) * (rise + 65536) >> 16) / 2;
                areaY = plan.shooterY - arc >> 16;
                // The width is negative when facing left. It is made positive below by moving
                // areaX left by the same amount.
                areaW = plan.direction * Game.projectileTable[2][3];
                areaH = arc >> 16;
                break;
            }
            case 15:
                areaX = (plan.shooterX >> 16) + (plan.direction << 2);
                if (plan.direction == -1)
                {
                    areaX -= Game.projectileTable[12][3];
                }
                // For actions 15 and 21 only areaW is used later, as the radius of a circle around
                // (shooterX, shooterY). areaX and areaH do not affect their score.
                areaW = Game.projectileTable[12][3];
                areaH = Game.projectileTable[12][3];
                // angle uses 65536 for 180 degrees, as in planShot. So 32768 is 90 degrees and
                // 36044 gives 98.
                plan.angle = 32768;
                break;
            case 21:
                areaX = (plan.shooterX >> 16) + (plan.direction << 2);
                if (plan.direction == -1)
                {
                    areaX -= Game.projectileTable[16][3];
                }
                areaW = Game.projectileTable[16][3];
                areaH = Game.projectileTable[16][3];
                plan.angle = 36044;
                break;
            default:
                break;
        }
        if (areaW < 0)
        {
            areaX += areaW;
            areaW = -areaW;
        }
        int weightPerHit = plan.centreDamage;
        int friendScore = 0;
        int foeScore = 0;
        // Only slots in the Battlefield.firstWorm window are scored, and only units of type 1 that
        // are alive and not this unit.
        for (int slot = Battlefield.firstWorm; slot < Battlefield.firstWorm + Battlefield.wormCount; slot++)
        {
            Unit other;
            if (Battlefield.slotStates[slot] == 1 && (other = Battlefield.units[slot]) != null && other.type == 1
                    && !other.isDead() && other != this)
            {
                int reached = 0;
                if (plan.order != 21 && plan.order != 15)
                {
                    if (Game.collides(areaX, areaY, areaW, areaH, (other.posX >> 16) + other.bounds[0],
                            (other.posY >> 16) + other.bounds[1], other.bounds[2] - other.bounds[0],
                            other.bounds[3] - other.bounds[1]))
                    {
                        reached = 1;
                    }
                }
                else
                {
                    // these actions reach a circle with the area width as radius
                    Game.scratch[0] = other.posX - plan.shooterX;
                    Game.scratch[1] = other.getCentreY() - plan.shooterY;
                    if (Game.vectorLength(Game.scratch) >> 16 < areaW)
                    {
                        reached = 1;
                    }
                }
                if (reached != 0)
                {
                    if (!isHostile(this.stats[3], other.stats[3]))
                    {
                        // A unit of its own side counts five times the weight.
                        friendScore += weightPerHit * 5;
                    }
                    else
                    {
                        foeScore += weightPerHit;
                    }
                }
            }
        }
        plan.foeWeight = foeScore;
        plan.friendWeight = friendScore;
        // The plan survives only if it reaches foes with a positive total. Hits on its
        // own side alone, or a weight of 0 or less, give null.
        if (plan.foeWeight <= 0)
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
    private Task planShot(byte action, int startX, int startY, int destX, int destY, int accelX, int accelY,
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
        Game.scratch[0] = plan.velocityX;
        Game.scratch[1] = plan.velocityY;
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
        int launchSpeed = (int) (((long) (magnitude * 100) << 16) / Game.fullLaunchSpeed(action));
        int dirX = facing * Game.sin(degrees);
        int dirY = Game.cos(degrees);
        plan.direction = facing;
        plan.angle = angle;
        plan.powerPercent = launchSpeed;
        // The velocity is rebuilt from the whole-degree angle. The flight simulated below
        // therefore follows the stored angle, not the exact aim.
        plan.velocityX = (int) ((long) dirX * magnitude >> 16);
        plan.velocityY = (int) ((long) dirY * magnitude >> 16);
        int launchDegrees;
        int launchDirX = Game.sin(launchDegrees = plan.angle * 180 >> 16);
        int launchDirY = Game.cos(launchDegrees);
        // The flight starts muzzleOffsetFor(action) away from the start point, along the launch
        // angle.
        int offset = muzzleOffsetFor(action);
        int offsetX = plan.direction * (int) ((long) offset * launchDirX >> 16);
        int offsetY = (int) ((long) offset * launchDirY >> 16);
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
            plan.order = action;
            plan.foeWeight = 0;
            plan.friendWeight = 0;
            plan.planType = 0;
            plan.shooterX = startX;
            plan.shooterY = startY;
            plan.endX = destX;
            plan.endY = destY;
            plan.hitX = hitX << 16;
            plan.hitY = hitY << 16;
            // The radius is stored in 16.16 so it can be compared with vectorLength directly.
            plan.radius = radius << 16;
            plan.edgeDamage = minValue;
            plan.centreDamage = maxValue;
            int impactX = plan.hitX;
            int impactY = plan.hitY;
            int foeScore = 0;
            int friendScore = 0;
            if (plan.radius != 0)
            {
                int low = plan.edgeDamage;
                int high = plan.centreDamage;
                for (int slot = Battlefield.firstWorm; slot < Battlefield.firstWorm + Battlefield.wormCount; slot++)
                {
                    Unit other;
                    if (Battlefield.slotStates[slot] == 1 && (other = Battlefield.units[slot]).type == 1)
                    {
                        int otherY = other.posY;
                        Game.scratch[0] = other.posX - impactX;
                        Game.scratch[1] = otherY - impactY;
                        int distance;
                        int value;
                        // value falls linearly from high at the impact point to low at the radius
                        if ((distance = Game.vectorLength(Game.scratch)) <= plan.radius && (value = (low << 16)
                                + (int) ((long) (high - low << 16)
                                        * (int) (((long) plan.radius - distance << 16) / plan.radius) >> 16))
                                >> 16 > 0)
                        {
                            // The value is divided by a factor that depends on the unit's vertical
                            // distance from Battlefield.waterLevel. From 100 pixels away on the
                            // fixedMul argument is 0, so the divisor never drops below 1.
                            int scaled = (int) (((long) value << 16)
                                    / (Game.fixedMul((6553600 - Math.min(6553600, Math.abs((Battlefield.waterLevel << 16) - otherY))) / 100,
                                            131072) + 65536));
                            int penalty = 0;
                            if (!isHostile(this.stats[3], other.stats[3]))
                            {
                                // A unit of its own side adds three times its value to
                                // friendScore.
                                penalty += 2;
                            }
                            if (penalty == 0)
                            {
                                if (other.stats[12] == 1)
                                {
                                    // A foe with stats[12] equal to 1 counts double.
                                    scaled <<= 1;
                                }
                                foeScore += scaled;
                            }
                            else
                            {
                                friendScore += scaled * (penalty + 1);
                            }
                        }
                    }
                }
                plan.foeWeight = foeScore;
                plan.friendWeight = friendScore;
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
    private Unit moveUntilBlocked(int[] dirOut)
    {
        int startX = this.posX;
        int startY = this.posY;
        int endX = startX + this.dx;
        int endY = startY + dy;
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
                if ((hit = findCollidingUnit(curX, lineY)) != null)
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
                        & ~0xffff) != (prevY & ~0xffff) && (rowHit = findCollidingUnit(curX, lineY)) != null)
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
                if ((hit = findCollidingUnit(lineX, curY)) != null)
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
                        & ~0xffff) != (prevX & ~0xffff) && (columnHit = findCollidingUnit(lineX, curY)) != null)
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
    private Unit findCollidingUnit(int x, int y)
    {
        // This scans every slot up to Battlefield.capacity, not only the firstWorm window used by
        // planning.
        for (int slot = 0; slot < Battlefield.capacity; slot++)
        {
            if (Battlefield.slotStates[slot] == 1)
            {
                Unit other = Battlefield.units[slot];
                if (type == 2 && projectileKind == 4 && napalmStrike)
                {
                    // checked 150 pixels lower down
                    if (targetY - (y >> 16) <= 150 || collidesAt(other, x, y + 9830400))
                    {
                        return other;
                    }
                }
                else if (other != this && collidesAt(other, x, y))
                {
                    return other;
                }
            }
        }
        return null;
    }

    /**
     * Tells whether this unit, placed at {@code (x, y)},
     * collides with {@code other}.
     *
     * @return true when the two units collide
     */
    final boolean collidesAt(Unit other, int x, int y)
    {
        // Both units must have flag 0x20. The other unit's type then picks one category bit, which
        // must be set in this unit's collisionMask.
        if ((flags & 0x20) != 0 && other != null && (other.flags & 0x20) != 0)
        {
            int mask = collisionMask;
            int categoryBit;
            switch (other.type)
            {
                case 1:
                    // A type 1 unit in mode 15 uses bit 512 in place of 2.
                    categoryBit = other.mode != 15 ? 2 : 512;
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
                if (type == 1 && stats[12] == 0 && other.type == 9 && other.counters2[0] == -2)
                {
                    return false;
                }
                // The player does not collide with a type 2 unit whose counters[0] is below 1.
                if (Game.currentWorm != null && Game.currentWorm == other && type == 2 && counters[0] < 1)
                {
                    return false;
                }
                // This unit's box is placed at the tested position, while the other unit's box is at
                // its current position.
                int left = (x >> 16) + bounds[0];
                int top = (y >> 16) + bounds[1];
                int width = bounds[2] - bounds[0];
                int height = bounds[3] - bounds[1];
                if (other.type == 7)
                {
                    // A type 7 other unit is tested through Battlefield.isOccupied on this unit's
                    // box, without using the other unit's box.
                    return Battlefield.isOccupied(left, top, width, height);
                }
                return Game.collides((other.posX >> 16) + other.bounds[0],
                        (other.posY >> 16) + other.bounds[1], other.bounds[2] - other.bounds[0],
                        other.bounds[3] - other.bounds[1], left, top, width, height);
            }
        }
        return false;
    }

    /**
     * Collision handler dispatching behaviour on this unit's type.
     *
     * @param other        the colliding unit
     * @param collisionDir side on which the collision happened
     */
    private void interact(Unit other, int collisionDir)
    {
        switch (type)
        {
            case 1:
            {
                Unit node = this;
                int collide = 1;
                // the player walks through pickups unless in one of these modes
                if (other.type == 9 && node == Game.currentWorm && node.mode != 12 && node.mode != 6 && node.mode != 11)
                {
                    collide = 0;
                }
                if (collide != 0)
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
                    if (!other.resolveCollision(node, collisionDir))
                    {
                        node.bounceOff(other, collisionDir);
                    }
                }
                // Modes 11, 6 and 12 become mode 12 on any collision except one on side 2.
                if ((node.mode == 11 || node.mode == 6 || node.mode == 12) && collisionDir != 2)
                {
                    node.setState((byte) 12);
                }
                if (node == Game.currentWorm && node.mode != 12 && node.mode != 6 && !node.isDead())
                {
                    if (other.type == 9)
                    {
                        // counters2[0] selects the pickup: -1 restores 25 health, -2 is worth 50
                        // points, and values below 36 index Game.teamStock and Game.cratePickups.
                        if (other.counters2[0] == -1)
                        {
                            node.health += 25;
                            if (Game.currentWorm.poisoned)
                            {
                                Game.currentWorm.poisoned = false;
                                Game.currentWorm.active = false;
                            }
                            Battlefield.spawnLabel(0, node.posX >> 16, node.posY >> 16);
                            Battlefield.removeUnit(other.index);
                        }
                        else if (other.counters2[0] == -2)
                        {
                            // A -2 pickup is collected only in game mode 1 by a unit with
                            // stats[12] equal to 1. Otherwise it stays on the field.
                            if (Game.gameMode == 1 && node.stats[12] == 1)
                            {
                                Unit effect;
                                (effect = Battlefield.spawnLabel(3, node.posX >> 16, node.posY >> 16)).drawLayer = 6;
                                effect.counters2[1] = 50;
                                Game.addScore(50);
                                Battlefield.removeUnit(other.index);
                            }
                        }
                        else if (other.counters2[0] < 36)
                        {
                            // Entries of -1 in teamStock are never incremented. Index 18 is
                            // counted only when stats[12] is not 0.
                            if (Game.teamStock[node.stats[3]][other.counters2[0]] != -1
                                    && (node.stats[12] != 0 || other.counters2[0] != 18))
                            {
                                Game.teamStock[node.stats[3]][other.counters2[0]]++;
                            }
                            if (node.stats[12] == 1 && Game.gameMode == 1)
                            {
                                Game.cratePickups[other.counters2[0]]++;
                            }
                            Unit effect;
                            (effect = Battlefield.spawnLabel(2, node.posX >> 16, node.posY >> 16)).counters2[1] = other.counters2[0];
                            effect.drawLayer = 6;
                            Battlefield.removeUnit(other.index);
                        }
                        // This runs after any type 9 contact, including a -2 pickup that was not
                        // collected.
                        if (node.stats[12] == 1 && !Game.canEarnBonus())
                        {
                            Game.bonusCount++;
                            return;
                        }
                    }
                    else if (other.type == 31 && Game.gameMode == 1 && node.stats[12] == 1)
                    {
                        Unit effect;
                        (effect = Battlefield.spawnLabel(3, node.posX >> 16, node.posY >> 16)).drawLayer = 6;
                        effect.counters2[1] = 10;
                        Game.addScore(10);
                        Battlefield.removeUnit(other.index);
                    }
                }
                return;
            }
            case 2:
                switch (projectileKind)
                {
                    case 1:
                    case 6:
                    case 15:
                    case 17:
                        if (!other.resolveCollision(this, collisionDir))
                        {
                            bounceOff(other, collisionDir);
                            return;
                        }
                        return;
                    case 4:
                        if (napalmStrike)
                        {
                            endAction(true);
                        }
                        // Two type 2 units that are both in projectileKind 4 leave each other alone after
                        // endAction.
                        if (other.type == 2 && other.projectileKind == 4)
                        {
                            return;
                        }
                        break;
                    case 11:
                        endAction(true);
                        impactAt(posX, posY);
                        return;
                    default:
                        break;
                }
                impactAt(posX, posY);
                return;
            // Types 11, 23 and 26 ignore collisions entirely.
            case 11:
                return;
            case 20:
                impactAt(posX, posY);
                return;
            case 23:
                return;
            case 26:
                return;
            default:
                if (!other.resolveCollision(this, collisionDir))
                {
                    bounceOff(other, collisionDir);
                }
                break;
        }
    }

	private final boolean resolveCollision(Unit other, int relDir) {
		switch (type) {
		case 1:
			return false;
		case 7:
			if (other.type != 11 && other.type != 23 && other.type != 24
					&& other.type != 26)
				return false;
			return true;
		case 9:
		case 12:
		case 13:
			return false;
		case 11:
		case 15:
		case 23:
			return true;
		case 27:
			return true;
		case 28:
			return false;
		default: {
			int impulseX, impulseY;
			Unit b1 = other;
			Unit b2 = this;
			switch (relDir) {
			case 0:
			case 1: {
				// Work out the effect of each body's X velocity on the other they
				// would hit.
				int v1 = (int) ((long) b1.dx * b1.mass >> 16);
				int v2 = (int) ((long) b2.dx * b2.mass >> 16);
				// Friction on the cross axis. Anything under 0.6 px per tick snaps to zero so the
				// body does not creep.
				b1.dy = (int) ((long) b1.dy * b1.friction >> 16);
				if (Math.abs(b1.dy) < 39321) {
					b1.dy = 0;
				}
				// A zero velocity counts as negative here. If the other body moves the same way
				// and is no faster than this one, no impulse is exchanged.
				if ((v1 > 0 ? 1 : -1) == (v2 > 0 ? 1 : -1)
						&& Math.abs(b1.dx) <= Math.abs(b2.dx)) {
					return true;
				}
				// Large differences are halved by the << 15 >> 16 step, so 131072 (2 px) becomes
				// 65536. Differences under 0.6 px pass unhalved.
				if (Math.abs(v1 - v2) >= 39321) {
					impulseX = (int) ((long) (v1 - v2) << 15 >> 16);
				} else {
					impulseX = v1 - v2;
				}
				impulseY = 0;
				break;
			}
			case 2:
			case 3: {
				// Work out the effect of each body's Y velocity on the other they
				// would hit.
				int v1 = (int) ((long) b1.dy * b1.mass >> 16);
				int v2 = (int) ((long) b2.dy * b2.mass >> 16);
				b1.dx = (int) ((long) b1.dx * b1.friction >> 16);
				if (Math.abs(b1.dx) < 39321) {
					b1.dx = 0;
				}
				if ((v1 > 0 ? 1 : -1) == (v2 > 0 ? 1 : -1)
						&& Math.abs(b1.dy) <= Math.abs(b2.dy)) {
					return true;
				}
				if (Math.abs(v1 - v2) >= 39321) {
					impulseY = (int) ((long) (v1 - v2) << 15 >> 16);
				} else {
					impulseY = v1 - v2;
				}
				impulseX = 0;
				break;
			}
			default:
				impulseY = 0;
				impulseX = 0;
				break;
			}
			// Equal and opposite impulses. Each is divided by that body's own mass in
			// applyImpulse.
			b2.applyImpulse(impulseX, impulseY);
			b1.applyImpulse(-impulseX, -impulseY);
			if (Math.abs(b1.dx) + Math.abs(b1.dy) < 39321) {
				b1.clearVelocity();
			}
			if (Math.abs(b2.dx) + Math.abs(b2.dy) < 39321) {
				b2.clearVelocity();
			}
			return true;
		}
		}
	}

	private final void bounceOff(Unit other, int relDir) {
		if (alwaysBounce) {
			switch (relDir) {
			case 0:
			case 1:
				// A hit on the x axis reverses dx, scaled by restitutionX. The other axis only gets
				// friction.
				dx = -(int) ((long) dx * restitutionX >> 16);
				dy = (int) ((long) dy * friction >> 16);
				break;
			case 2:
			case 3:
				dx = (int) ((long) dx * friction >> 16);
				dy = -(int) ((long) dy * restitutionY >> 16);
				break;
			}
		} else {
			switch (relDir) {
			case 0:
			case 1:
				// Determine if we can move this body up or down by a pixel,
				// and if so just apply some friction and
				// maintain our current velocity, otherwise bounce off.
				int displace = dx < 0 ? -65536 : 65536;
				if (setPosition(this.posX + displace, this.posY - 65536)) {
					dx = (int) ((long) dx * (this.friction * 30 / 32) >> 16);
				} else if (setPosition(this.posX + displace, this.posY
						+ 65536)) {
					dx = (int) ((long) dx * (this.friction * 30 / 32) >> 16);
				} else {
					dx = -(int) ((long) dx * restitutionX >> 16);
					dy = (int) ((long) dy * friction >> 16);
				}
				break;
			case 2:
			case 3:
				dx = (int) ((long) dx * friction >> 16);
				dy = -(int) ((long) dy * restitutionY >> 16);
				break;
			}
			if (Math.abs(dx) + Math.abs(dy) < 39321) {
				clearVelocity();
			}
			if (Math.abs(other.dx) + Math.abs(other.dy) < 39321) {
				other.clearVelocity();
			}
		}
		if (Math.abs(dx) + Math.abs(dy) < 39321) {
			clearVelocity();
		}
		if (Math.abs(other.dx) + Math.abs(other.dy) < 39321) {
			other.clearVelocity();
		}
	}

	final void applyImpulse(int dx, int dy) {
		// Dividing by mass makes heavier bodies change speed less. A zero mass throws
		// ArithmeticException.
		this.dx += (int) (((long) dx << 16) / mass);
		this.dy += (int) (((long) dy << 16) / mass);
	}

	private final boolean applyGravity() {
		// Apply the pull of gravity.
		int multiplier = 65536;
		if (type == 1 && mode == 21) {
			multiplier = 6553;
		} else if (type == 2) {
			multiplier = Game.projectileTable[projectileKind][4];
		}

		// The base pull is half the multiplier. With 65536 this is 32768, or 0.5 px per tick, and
		// it is then scaled by mass. Type 1 in mode 21 uses 6553, about a tenth of that.
		int pull = (int) (((long) mass * (int) ((32768L
				* multiplier) >> 16)) >> 16);
		// Returns false when the scaled pull rounds to zero, so the caller can tell that nothing
		// was applied.
		if (pull == 0)
			return false;

		if (type == 27) {
			// Type 27 falls at a fixed speed instead of speeding up. With multiplier 65536 this
			// gives 32768 * 10 = 327680, or 5 px per tick.
			dy = ((int) ((32768L * multiplier) >> 16)) * 10;
			dx = 0;
			// Can't move down.
			if (!isTerrainSolid(posX, posY + 65536)) {
				// When blocked below, the body slides sideways by Game.slideSpeed instead.
				dx = Game.slideSpeed;
				posX += dx;
			} else {
				dx = 0;
			}
		} else {
			dy += pull; // Update our velocity.
		}
		return true;
	}

	private final void impactAt(int x, int y) {
		if (type != 2 && type != 20) {
			clearVelocity();
			return;
		}
		// Converts 16.16 to whole pixels before the action runs.
		detonate(x >> 16, y >> 16, projectileKind);
	}

	private final void detonate(int tx, int ty, int kind) {
		// The level flag in stats[9] is cleared once the hint has been shown.
		if (Game.currentWorm != null && Game.currentWorm.stats[9] == 1 && Battlefield.hintShown)
			Game.currentWorm.stats[9] = 0;
		int hitSize = Game.projectileTable[kind][2];
		int range = Game.projectileTable[kind][3];
		switch (kind) {
		case 4:
			Game.resetInput();
			Game.setCursor(3);
			// With napalmStrike set, action 4 does its own full effect and returns. This skips the
			// fall-through and the shared blast and effects at the end.
			if (napalmStrike) {
				spawnHitEffects(tx, ty, 0);
				spawnCross(tx, ty, hitSize);
				Game.setCursor(3);
				// Three units at offsets -5, 0 and +5 px.
				for (int i = -5; i <= 5; i += 5) {
					Unit bullet = Battlefield.allocateUnit(27);
					if (bullet != null) {
						bullet.setPosition(((tx + i) << 16), (ty << 16));
						bullet.flameCraters = 49;
					}
				}
				if (targetMarker != null) {
					Battlefield.removeUnit(targetMarker.index);
					targetMarker = null;
				}
				Game.playSound(128);
				return;
			}
			Game.playSound(128);
			// fall through
		case 5:
			if (targetMarker != null) {
				Battlefield.removeUnit(targetMarker.index);
				targetMarker = null;
			}
			// fall through
		case 0:
			endAction(true);
			spawnHitEffects(tx, ty, 0);
			Game.setCursor(2);
			Game.playSound(80);
			break;
		case 1:
			spawnHitEffects(tx, ty, 1);
			Game.resetInput();
			Game.setCursor(2);
			Game.playSound(80);
			break;
		case 3:
			spawnHitEffects(tx, ty, 3);
			Game.resetInput();
			Game.setCursor(2);
			Game.playSound(80);
			break;
		case 6:
			spawnHitEffects(tx, ty, 6);
			Game.resetInput();
			Game.setCursor(3);
			spawnClusterFragments((byte) 7, tx, ty, 5);
			Game.playSound(128);
			break;
		case 7:
			Battlefield.removeUnit(index);
			spawnHitEffects(tx, ty, 7);
			Game.resetInput();
			Game.setCursor(3);
			Game.playSound(32);
			break;
		case 9:
			endAction(true);
			if (Game.currentWorm.stats[15] != 23) {
				spawnHitEffects(tx, ty, 9);
				Game.resetInput();
				Game.setCursor(2);
				Game.playSound(80);
			}
			Game.trackedUnit = null;
			Battlefield.advanceStage();
			break;
		case 10:
			Game.speed = 0;
			if (Game.comboCount < Game.currentWorm.getLength() - 1)
				Battlefield.advanceStage();
			spawnHitEffects(tx, ty, 10);
			break;
		case 11:
			spawnHitEffects(tx, ty, 11);
			Battlefield.carveCrater(tx, ty, hitSize);
			spawnCross(tx, ty, hitSize);
			Game.resetInput();
			Game.setCursor(2);
			Game.playSound(80);
			for (int offset = -15; offset < 15; offset += 10) {
				Unit ent = Battlefield.allocateUnit(27);
				if (ent != null) {
					ent.setPosition((((tx + offset) << 16)), ((ty) << 16));
				}
			}
			Game.playSound(80);
			break;
		case 13:
			Game.comboCount++;
			// Each call counts up. The 31st call (drillHitCount > 30) gives the big hit and a
			// downward dy of 131072, which is 2 px per tick. Returning here skips the shared tail.
			if (drillHitCount > 30) {
				dy = 2097152 / 16;
				drillHitCount = 0;
				endAction(true);
				spawnHitEffects(tx, ty, 13);
				Battlefield.carveCrater(tx, ty, 30);
				Game.resetInput();
				Game.setCursor(2);
			} else {
				drillHitCount++;
				Battlefield.carveCrater(tx, ty, 10);
				Game.playSound(80);
			}
			Battlefield.applyBlast(kind, range, tx << 16, ty << 16);
			return;
		case 15:
			Game.resetInput();
			Game.setCursor(3);
			removeParticles();
			spawnHitEffects(tx, ty, 15);
			Game.playSound(80);
			break;
		case 17:
		case 18:
			spawnHitEffects(tx, ty, 17);
			Game.resetInput();
			Game.setCursor(3);
			if (kind == 17) {
				spawnClusterFragments((byte) 18, tx, ty, 5);
				Game.playSound(128);
				break;
			}
			Game.playSound(32);
			Battlefield.removeUnit(index);
			break;
		case 20:
		case 23:
			Game.playSound(128);
			spawnHitEffects(tx, ty, 20);
			Game.resetInput();
			Game.setCursor(2);
			break;
		case 21:
			Game.comboCount++;
			spawnHitEffects(posX >> 16, posY >> 16, 21);
			Game.resetInput();
			Game.setCursor(3);
			Battlefield.carveCrater(tx, ty, 35);
			restitutionY = 52428;
			Game.playSound(80);
			break;
		case 22:
			endAction(true);
			Game.playSound(32);
			spawnHitEffects(tx, ty, 22);
			Game.resetInput();
			Game.setCursor(3);
			break;
		case 24:
			flags |= 0x40;
			endAction(true);
			spawnHitEffects(tx, ty, 24);
			Game.resetInput();
			Game.setCursor(3);
			Game.playSound(128);
			break;
		case 25:
			spawnHitEffects(tx, ty, 25);
			break;
		case 28:
			spawnHitEffects(tx, ty, 28);
			Game.resetInput();
			Game.setCursor(3);
			break;
		case 29:
			spawnHitEffects(tx, ty, 29);
			Game.resetInput();
			Game.setCursor(3);
			break;
		case 31: {
			Game.playSound(32);
			Unit fireball = Battlefield.allocateUnit(5);
			fireball.setPosition((tx << 16), (ty << 16));
			fireball.setSheet(3);
			fireball.startAnimation(0x14);
			Battlefield.applyBlast(kind, 25, tx << 16, ty << 16);
			Battlefield.removeUnit(index);
			return;
		}
		case 33:
			spawnHitEffects(tx, ty, 33);
			Game.resetInput();
			Game.setCursor(2);
			Game.playSound(80);
			break;
		case 34:
			// The unit adds a 5-wide effect every 250 ticks. Touching a worm adds 5 extra ticks.
			// After 50 such effects the unit removes itself.
			flameTicks++;
			if (flameTicks >= 250) {
				Battlefield.carveCrater(tx, ty, 5);
				flameTicks = 0;
				flameCraters++;
			}
			if (checkWormCollision()) {
				flameTicks += 5;
			}
			if (flameCraters >= 50) {
				Battlefield.removeUnit(index);
			}
			Battlefield.applyBlast(23, 10, tx << 16, ty << 16);
			return;
		default:
			break;
		}

		Battlefield.carveCrater(tx, ty, hitSize);

		// Action 27 gets no sprite. Actions 2 and 16 shift the sprite by half the range in the
		// direction of stats[5].
		if (kind != 27) {
			if (kind == 2 || kind == 16) {
				tx += (stats[5] * Game.projectileTable[kind][3]) / 2;
			}
			Battlefield.applyBlast(kind, range, tx << 16, ty << 16);
		}

		// Scatter units on the ground around the hit area.
		if (kind == 28) {
			// Roughly one column in eight gets a unit. A column gets one only if its ground lies
			// no more than hitSize below ty.
			for (int i = tx - hitSize; i < tx + hitSize; i++) {
				int groundY;
				Unit ent;
				if (Game.random(8) == 0
						&& (groundY = findGround(i, ty, false)) <= ty + hitSize
						&& (ent = Battlefield.allocateUnit(27)) != null) {
					ent.setPosition(i << 16, groundY << 16);
				}
			}
		}
	}

	private final void detonateRayHit(int action, int tx, int ty) {
		// Only 12 and 30 are mapped. Every other action becomes action 0.
		int mapped = 0;
		if (action == 12) {
			mapped = 10;
		} else if (action == 30) {
			mapped = 23;
		}
		detonate(tx, ty, mapped);
	}

	private final void clearVelocity() {
		dx = dy = 0;
	}

	private final void spawnHitEffects(int x, int y, int action) {
		switch (action) {
		case 10:
		case 20:
		case 23:
		case 25: {
			Unit ent = Battlefield.allocateUnit(5);
			ent.setPosition(x << 16, y << 16);
			ent.setSheet(7);
			ent.startAnimation(1);
			// Integer division, so the draw layer is 6.
			ent.drawLayer = 32 / 5;
			return;
		}
		default: {
			Unit ent = Battlefield.allocateUnit(5);
			ent.setPosition(x << 16, y << 16);
			ent.setSheet(7);
			ent.startAnimation(0);
			ent.drawLayer = 32 / 5;
			if (Game.currentWorm.stats[12] == 1) {
				switch (action) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 9:
				case 11:
				case 12:
				case 13:
				case 15:
				case 16:
				case 17:
				case 21:
				case 22:
				case 24:
				case 31:
				case 33:
					// Extra effect units are only added while extraEffectCount is below maxExtraEffects.
					if (extraEffectCount < maxExtraEffects) {
						extraEffectCount++;
						Unit extra = Battlefield.allocateUnit(32);
						extra.setPosition(x << 16, y << 16);
						extra.animFrame = Game.randomBetween(0, 4);
						extra.drawLayer = 32 / 5;
					}
					break;
				default:
					break;
				}
			}
			return;
		}
		}
	}

	/**
	 * Markers at the centre and at range to the right, below and to the left.
	 */
	private static final void spawnCross(int x, int y, int range) {
		Unit ent = Battlefield.allocateUnit(5);
		ent.setPosition(x << 16, y << 16);
		ent.setSheet(7);
		ent.startAnimation(4);

		ent = Battlefield.allocateUnit(5);
		ent.setPosition((x + range) << 16, y << 16);
		ent.setSheet(7);
		ent.startAnimation(4);

		ent = Battlefield.allocateUnit(5);
		ent.setPosition(x << 16, (y + range) << 16);
		ent.setSheet(7);
		ent.startAnimation(4);

		ent = Battlefield.allocateUnit(5);
		ent.setPosition((x - range) << 16, y << 16);
		ent.setSheet(7);
		ent.startAnimation(4);
	}

	private static final void spawnClusterFragments(byte fragmentKind, int tx, int ty, int count) {
		for (int i = 0; i < 5; i++) {
			// The first two go left and the other three go right. Each starts at 2–4 px per tick
			// sideways and 3–6 px per tick upward.
			int dir = (i < 2) ? -1 : 1;
			int velX = dir * Game.randomBetween(131072, 262144);
			int velY = -Game.randomBetween(196608, 393216);
			Unit fragment = Battlefield.allocateUnit(2);
			fragment.projectileKind = fragmentKind;
			fragment.initProjectileFrame();
			fragment.setPosition(tx << 16, ty << 16);
			fragment.dx = velX;
			fragment.dy = velY;
		}
	}

	private final void initMine() {
		flags |= 0x20;
		sheetIndex = 10;
		animationId = -1;
		animFrame = 3;
		flags &= ~0x40;
		// After this, stats has one element, so reads such as stats[3] or stats[5] throw
		// ArrayIndexOutOfBoundsException.
		stats = new byte[1];
		stats[0] = 0;
		mode = 0;
	}

	// The worm that the team's next turn goes to (order 33, select worm).
	final void setChosen(boolean chosen) {
		this.chosen = chosen;
	}

	// Steps of the current lesson: a level here has one, so action 10 never advances the stage.
	final int getLength() {
		return 1;
	}

	// The idle hint of the current worm: this program shows no hints.
	private final void updateHint() {
	}

	private final void setMode(byte mode) {
		if (this.mode == mode)
			return;
		this.mode = mode;
	}

	final boolean checkWormCollision() {
		for (int slot = Battlefield.firstWorm; slot < Battlefield.firstWorm
				+ Battlefield.wormCount; slot++) {
			// The walking bomb starts 20 px ahead of its thrower, the current worm, within the
			// grown box below, so it does not count the thrower.
			if (Battlefield.slotStates[slot] == 1
					&& Battlefield.units[slot].type == 1
					&& !Battlefield.units[slot].isDead() && (type != 24 || Battlefield.units[slot] != Game.currentWorm)) {
				Unit worm = Battlefield.units[slot];

				int x = (posX >> 16) + (bounds[0]);
				int y = (posY >> 16) + (bounds[1]);
				int w = (bounds[2] - bounds[0]);
				int h = (bounds[3] - bounds[1]);

				int ox = (worm.posX >> 16) + (worm.bounds[0]);
				int oy = (worm.posY >> 16) + (worm.bounds[1]);
				int ow = (worm.bounds[2] - worm.bounds[0]);
				int oh = (worm.bounds[3] - worm.bounds[1]);

				// Type 31 returns false at the first live type-1 unit whose stats[3] is nonzero,
				// without checking later slots. Other types test against their box grown by 15 px
				// on every side.
				if (this.type == 31) {
					if (worm.stats[3] != 0)
						return false;
					if (Game.collides(x, y, w, h, ox, oy, ow, oh)) {
						return true;
					}
				} else if (Game.collides(x - 15, y - 15, w + 30, h + 30, ox, oy, ow, oh)) {
					return true;
				}
			}
		}
		return false;
	}

	private final void poisonTouchedWorms() {

		int x = (posX >> 16) + (bounds[0]);
		int y = (posY >> 16) + (bounds[1]);
		int w = (bounds[2] - bounds[0]);
		int h = (bounds[3] - bounds[1]);

		for (int slot = Battlefield.firstWorm; slot < Battlefield.firstWorm
				+ Battlefield.wormCount; slot++) {
			if (Battlefield.slotStates[slot] == 1) {
				Unit worm = Battlefield.units[slot];
				// This skips the level's own unit, this unit itself, and units already made
				// poisoned. Each unit can therefore be triggered only once.
				if (worm != null && worm.type == 1 && !worm.isDead() &&
						worm.index != Game.currentWorm.index &&
						worm != this && !worm.poisoned)
				{
					int ox = (worm.posX >> 16) + (worm.bounds[0]);
					int oy = (worm.posY >> 16) + (worm.bounds[1]);
					int ow = (worm.bounds[2] - worm.bounds[0]);
					int oh = (worm.bounds[3] - worm.bounds[1]);

					if (Game.collides(x, y, w, h, ox, oy, ow, oh)) {
						worm.active = true;
						worm.poisoned = true;
						worm.counters2[9] = 5;
						worm.playAnimation(72);
						Game.lastHitId = worm.index;
					}
				}
			}
		}
		// Remove the unit once it leaves the map.
		if (posX < 0 || posX >> 16 > Battlefield.mapWidth || posY >> 16 > Battlefield.mapHeight || posY >> 16 < 0)
			Battlefield.removeUnit(index);
	}

	private static final void removeParticles() {
		// Scans every slot, and every one of them must hold a unit.
		for (int slot = 0; slot < Battlefield.capacity; slot++) {
			if (Battlefield.units[slot].type == 18) {
				Battlefield.removeUnit(Battlefield.units[slot].index);
			}
		}
	}
}
