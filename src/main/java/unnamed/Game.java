package unnamed;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Random;

/**
 * The game around the units: whose turn it is, the game state, the per-team tables, the HUD and
 * the maths helpers.
 */
public final class Game
{
    // --- the current worm and its turn
    static Unit currentWorm;
    static int selectedIndex = -1;
    static int controlledIndex = -1;
    static int highlightIndex = -1;
    static int focusIndex = -1;
    static Unit gasEmitter;
    static Unit trackedUnit;
    static int actionsTaken;
    static boolean turnLocked;
    static boolean turnEnded;
    static int fuseSeconds = 3;
    /** A turn's time (ms) and when the current one runs out. */
    static int turnTime = 45000;
    static long turnEnds;
    private static int[] lastOfTeam = new int[4];
    /** The level's NPC targets: when there are some, destroying them all wins it. */
    static int initialTargets;
    static int timerValue;
    static boolean waiting;
    static int playerSide;
    static Object selection;
    static boolean selectionLocked;

    // --- frame counters
    static int frame;
    static int lastAttackFrame;
    static int animTick;
    static int framesPerSecond = 20;
    /** The unit the camera follows, -1 for the current worm. */
    static int cameraTarget = -1;
    static boolean terrainChanged;
    private static BufferedImage terrainImage;
    static int bombRestTicks;
    static int idleTicks;
    static int cutsceneFrames;
    static long playTime;
    static int levelIndex;

    // --- level and mode settings
    static int difficulty;
    static boolean startRight;
    static int[] startLevels = new int[4];
    static short[][] levelSettings = new short[1][20];
    static int[] teamSizes = new int[4];
    static int team1AimOffset;
    static int team2AimOffset;
    static int stage;
    static int mode;
    static int nextStage;
    static boolean trainingMode;
    static int gameMode;
    static int gameState;
    static int nextPhase;
    static int controlMode;
    static boolean autoMode;
    static boolean autoMove;
    static boolean aiEnabled;
    static int aiCooldown;
    static int[] options = new int[4];

    // --- order tables
    /**
     * Per projectile kind and action id: the damage at the edge of the blast and at its centre,
     * the crater radius, the blast radius (px), the gravity and wind factors (16.16), and 1 when a
     * shot of the kind may end without a hit (a fuse).
     */
    static int[][] projectileTable = {
        { 10, 45, 20, 40, 65536, 65536, 0 },  // 0 bazooka
        { 10, 45, 18, 36, 65536, 0, 1 },      // 1 grenade
        { 10, 30, 0, 20, 0, 0, 0 },           // 2 fire punch
        { 10, 40, 16, 32, 65536, 0, 0 },      // 3 mine
        { 8, 30, 14, 28, 0, 0, 0 },           // 4 air strike missile
        { 10, 45, 20, 40, 65536, 0, 0 },      // 5 homing missile
        { 5, 25, 12, 24, 65536, 0, 1 },       // 6 cluster bomb
        { 5, 20, 10, 20, 65536, 0, 0 },       // 7 its fragment
        { 0, 0, 0, 0, 65536, 0, 0 },          // 8
        { 10, 45, 18, 36, 65536, 0, 0 },      // 9 creature
        { 15, 25, 3, 12, 0, 0, 0 },           // 10 shotgun
        { 10, 35, 16, 30, 65536, 65536, 0 },  // 11 incendiary
        { 0, 50, 0, 20, 0, 0, 0 },            // 12 melee strike: half the health; 50 weighs the computer's plan
        { 5, 20, 10, 20, 65536, 0, 0 },       // 13 drill drop
        { 0, 0, 0, 0, 65536, 0, 0 },          // 14
        { 10, 50, 22, 44, 65536, 0, 1 },      // 15 bomb that rests, then blows
        { 15, 25, 0, 20, 0, 0, 0 },           // 16 bat
        { 5, 25, 12, 24, 65536, 0, 1 },       // 17 second cluster bomb
        { 5, 20, 10, 20, 65536, 0, 0 },       // 18 its fragment
        { 1, 2, 0, 13, 0, 0, 0 },             // 19 walking bomb, torch and drill contact
        { 5, 10, 8, 16, 0, 0, 0 },            // 20 kamikaze step
        { 10, 35, 35, 40, 65536, 0, 0 },      // 21 heavy bouncing drop
        { 5, 20, 12, 24, 65536, 0, 0 },       // 22 meteor
        { 1, 2, 0, 10, 0, 0, 0 },             // 23 uzi bullet, flame
        { 15, 60, 30, 60, 65536, 0, 1 },      // 24 dynamite
        { 0, 0, 0, 0, 0, 0, 0 },              // 25
        { 0, 0, 0, 0, 0, 0, 0 },              // 26
        { 0, 0, 5, 0, 0, 0, 0 },              // 27 flame crater
        { 10, 40, 20, 40, 0, 0, 0 },          // 28 barrel
        { 5, 15, 10, 20, 0, 0, 0 },           // 29 grave
        { 1, 2, 0, 10, 65536, 0, 0 },         // 30 uzi
        { 10, 25, 0, 25, 0, 0, 0 },           // 31 short fast shot
        { 0, 0, 0, 0, 0, 0, 0 },              // 32
        { 10, 40, 30, 36, 0, 0, 0 },          // 33 walking bomb
        { 0, 0, 0, 0, 0, 0, 0 },              // 34 flame
        { 0, 0, 0, 0, 0, 0, 0 },              // 35
    };
    /** Per order: the row of {@link #projectileTable} its shot uses. */
    static int[][] projectileRows = {
        { 0 }, { 1 }, { 2 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }, { 8 }, { 8 }, { 9 }, { 4 },
        { 10 }, { 11 }, { 14 }, { 12 }, { 9 }, { 13 }, { 0 }, { 15 }, { 19 }, { 16 }, { 33 }, { 8 },
        { 8 }, { 17 }, { 19 }, { 31 }, { 21 }, { 22 }, { 23 }, { 24 }, { 20 }, { 8 }, { 8 }, { 8 },
    };
    /** Full-power launch speed (16.16) per order; the step of the gun orders 12 and 30. */
    private static final int[] launchSpeeds = {
        24 << 16, 20 << 16, 0, 0, 0, 6 << 16, 20 << 16, 20 << 16, 0, 0, 0, 6 << 16,
        4 << 16, 20 << 16, 0, 0, 0, 0, 0, 20 << 16, 0, 0, 0, 2 << 16,
        0, 20 << 16, 0, 0, 0, 0, 4 << 16, 0, 0, 0, 0, 0,
    };
    /** Item names of the orders. */
    private static final String[] names = {
        "Bazooka", "Grenade", "Jet pack", "Fire punch", "Mine", "Air strike", "Homing missile",
        "Cluster bomb", "Parachute", "Halo", "Walker", "Napalm strike", "Shotgun", "Incendiary",
        "Teleport", "Melee strike", "Flyer", "Drill drop", "Decoy", "Resting bomb",
        "Pneumatic drill", "Bat", "Walking bomb", "Poison gas", "Revive", "Cluster bomb 2",
        "Blowtorch", "Fast shot", "Heavy drop", "Meteor shower", "Uzi", "Dynamite", "Kamikaze",
        "Select worm", "Skip go", "Surrender",
    };
    /** Each team's stock of every order at the start: -1 unlimited. */
    private static final int[] stock = {
        -1, -1, 1, 2, 2, 1, 1, 2, 2, 1, 1, 1, -1, 2, 2, 2, 1, 1, 1, 1,
        1, 2, 1, 1, 1, 1, 1, 2, 1, 1, 2, 1, 1, -1, -1, -1,
    };
    /**
     * The computer's weapons, for the side that plays by Unit.team1Strategy and for the others: the
     * weights of the three cases (a foe it can walk to, one out of reach, one far away), then
     * each case's orders.
     */
    static byte[] team1Weapons = { 2, 3, 2, 0, 15, 21, 0, 1, 12, 0, 5 };
    static byte[] otherTeamWeapons = { 2, 3, 2, 0, 15, 3, 0, 13, 30, 0, 11 };
    static int[] deathFrames = new int[4];
    static int[] downFrames = new int[4];
    static Animation[] sheets = new Animation[17];
    static {
        for (int i = 0; i < Game.sheets.length; i++) {
            Game.sheets[i] = Animation.placeholder();
        }
    }
    static int[] frameBounds = new int[4];
    static int itemDuration = 8000;
    static int[] maxCounts = new int[36];
    static int[][] teamStock = new int[4][36];
    static int wind;
    static int slideSpeed;
    static int speed;

    // --- scores
    static int score;
    static int[] itemsUsed = new int[4];
    static String message;
    static long messageUntil;
    static int[] aliveCounts = new int[4];
    static int[] deathCounts = new int[4];
    static int reviveCount;
    static int ownLosses;
    static int enemyKills;
    static boolean roundOver;
    static boolean playerWon;
    static int result;
    static int bonusCount;
    static int[] cratePickups = new int[36];
    static int comboCount;
    static int bounceCount;
    static boolean teammateHit;
    static boolean specialHit;
    static boolean alertShown;
    static boolean alertDouble;
    static int alertType;
    static int alertTarget = -1;
    static int lastHitId;
    static int[] holdTimes = new int[4];
    static int eventCount;

    // --- orders in play
    static boolean awaitingOrder;
    static boolean simulating;
    static boolean orderChanged;
    static long orderTime;
    static boolean specialRequested;
    static int trackCounter;
    static boolean projectileActive;
    static boolean eventActive;
    static boolean launchStarted;
    static boolean aimMode;
    static boolean justHopped;
    static int syncValue;
    static boolean hintReady;
    static boolean hintShowing;
    static int hintLevel;

    // --- input, menus and view
    static boolean controlsEnabled = true;
    static boolean inputLocked;
    static boolean actionLocked;
    static boolean cursorVisible;
    /** The placement phase: the cursor puts the parked worms in. */
    static boolean placing;
    static int cursorMode;
    static boolean menuOpen;
    /** The order the weapon menu shows, -1 when it is closed. */
    static int menuOrder = -1;
    static boolean inMenu;
    static int scrollOffset;
    static int scrollRange = 60;
    static boolean viewOnly;
    static int viewMode;
    static int viewState;
    static int displayMode;
    static boolean showAll;
    static boolean hudHidden;
    static Graphics hudLayer;
    static TextBuffer textBuffer = new TextBuffer();
    static Icon iconSprite = new Icon();
    static Style styleSide0 = new Style(0xFFFFFF);
    static Style styleSide1 = new Style(0xFF4040);
    static Style styleSide2 = new Style(0x4080FF);
    static int offsetX;
    static int[] scratch = new int[2];

    static final Random rng = new Random();

    /** The game state: 2 play, 3 aim a cursor, 5 action over, 13 pick a worm. */
    static void setState(final int s) {
        Game.gameState = s;
    }

    static int getPhase() {
        return Game.gameState;
    }

    static boolean canAct() {
        return false;
    }

    static boolean isPaused() {
        return false;
    }

    static boolean isDrawingSuppressed() {
        return false;
    }

    /** Opens the window that stands in for the phone and runs the game in it. */
    public static void main(final String[] args) throws Exception {
        Game.start();
        final Canvas canvas = new Canvas();
        // The canvas is twice the screen size; each frame is drawn at 240 by 320 and scaled up.
        canvas.setPreferredSize(new java.awt.Dimension(Actor.SCREEN_WIDTH * 2, Actor.SCREEN_HEIGHT * 2));
        canvas.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(final KeyEvent e) {
                Clock.key(Game.keyMask(e), true);
            }

            @Override
            public void keyReleased(final KeyEvent e) {
                Clock.key(Game.keyMask(e), false);
            }
        });
        final Frame window = new Frame("unnamed");
        window.add(canvas);
        window.pack();
        window.setResizable(false);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                System.exit(0);
            }
        });
        window.setVisible(true);
        canvas.requestFocus();
        final BufferedImage screen = new BufferedImage(Actor.SCREEN_WIDTH, Actor.SCREEN_HEIGHT, BufferedImage.TYPE_INT_RGB);
        while (true) {
            // The deadline is taken before step and paint, so their time counts toward the frame's
            // 50 ms at 20 fps. The sleep is at least 1 ms even when a frame runs late.
            final long next = System.currentTimeMillis() + 1000 / Game.framesPerSecond;
            Game.step();
            final Graphics g = screen.getGraphics();
            Game.paint(g);
            g.dispose();
            final Graphics out = canvas.getGraphics();
            if (out != null) {
                out.drawImage(screen, 0, 0, canvas.getWidth(), canvas.getHeight(), null);
                out.dispose();
            }
            Thread.sleep(Math.max(1L, next - System.currentTimeMillis()));
        }
    }

    /** The keypad bits of a key: see the README. */
    static int keyMask(final KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_UP: return 0x1;
            case KeyEvent.VK_DOWN: return 0x2;
            case KeyEvent.VK_LEFT: return 0x4;
            case KeyEvent.VK_RIGHT: return 0x8;
            case KeyEvent.VK_ENTER:
            case KeyEvent.VK_SPACE: return 0x10;
            case KeyEvent.VK_R: return 0x20;
            case KeyEvent.VK_W:
            case KeyEvent.VK_0: return 0x20000;
            case KeyEvent.VK_E: return 0x4000;
            case KeyEvent.VK_C: return 0x800000;
            case KeyEvent.VK_F:
            case KeyEvent.VK_MULTIPLY: return 0x40000;
            default:
                final char c = e.getKeyChar();
                // Digits 1 to 9 give 0x100 through 0x10000; '0' is caught above as 0x20000.
                return c >= '1' && c <= '9' ? 0x100 << (c - '1') : 0;
        }
    }

    /** Loads the shipped level and gives the first worm of team 0 its turn. */
    static void start() throws IOException {
        Game.frame = Game.score = Game.ownLosses = Game.enemyKills = Game.bombRestTicks = Game.bounceCount = 0;
        java.util.Arrays.fill(Game.itemsUsed, 0);
        Game.cameraTarget = Game.highlightIndex = Game.menuOrder = -1;
        java.util.Arrays.fill(Game.lastOfTeam, 0);
        Game.trackedUnit = Game.gasEmitter = null;
        Game.roundOver = Game.turnEnded = Game.turnLocked = Game.eventActive = Game.projectileActive = false;
        Game.controlsEnabled = true;
        Unit.cursorTargeting = Unit.meteorShowerActive = Unit.gameOver = Unit.frozen = false;
        Unit.targetMarker = Unit.pickedWorm = Unit.followTarget = null;
        Unit.placedWormCount = 0;
        Unit.meteorDropCount = 0;
        for (int t = 0; t < Game.teamStock.length; t++) {
            // Each team gets its own copy, so one team's use never draws down another's stock.
            Game.teamStock[t] = Game.stock.clone();
        }
        Battlefield.load(Game.class.getResourceAsStream("/level.dat"));
        Game.terrainChanged = true;
        Game.initialTargets = Battlefield.remainingTargets;
        Game.startTurn(Battlefield.units[Battlefield.firstWorm]);
        // worms parked by the level are placed with the cursor before play
        Game.placing = Game.firstParkedWorm() != null;
        if (Game.placing) {
            Unit.parkOtherUnits();
            Battlefield.cursorX = Game.currentWorm.posX >> 16;
            Battlefield.cursorY = (Game.currentWorm.posY >> 16) - 40;
            Game.cursorVisible = true;
        }
    }

    /** The first worm of the placement window still parked, or null. */
    static Unit firstParkedWorm() {
        // The placement window is the first six worm slots.
        for (int i = Battlefield.firstWorm; i < Battlefield.firstWorm + 6 && i < Battlefield.firstWorm + Battlefield.wormCount; i++) {
            if ((Battlefield.units[i].flags & 0x18) == 0x18 && Battlefield.slotStates[i] == 1) {
                return Battlefield.units[i];
            }
        }
        return null;
    }

    /** The direction keys move the cursor; true when fire confirms it. */
    static boolean moveCursor() {
        // 8200 is 0x2008, right arrow or digit 6; 2052 is 0x804, left arrow or digit 4. The cursor
        // moves 4 px a frame.
        Battlefield.cursorX += (Clock.isHeld(8200) ? 4 : 0) - (Clock.isHeld(2052) ? 4 : 0);
        // 32770 is 0x8002, down arrow or digit 8; 513 is 0x201, up arrow or digit 2.
        Battlefield.cursorY += (Clock.isHeld(32770) ? 4 : 0) - (Clock.isHeld(513) ? 4 : 0);
        Battlefield.cursorX = Math.max(0, Math.min(Battlefield.mapWidth - 1, Battlefield.cursorX));
        Battlefield.cursorY = Math.max(0, Math.min(Battlefield.mapHeight - 1, Battlefield.cursorY));
        // 4112 is 0x1010: fire (Enter or Space) or digit 5.
        return Clock.isPressed(4112);
    }

    /** The orders aimed with the cursor: strikes, drops, homing missile, teleport, halo, revive. */
    static boolean isCursorOrder(final int order) {
        switch (order) {
            case 5: case 6: case 9: case 11: case 14: case 17: case 24: case 28:
                return true;
            default:
                return false;
        }
    }

    /**
     * The cursor picks the target of the worm's order: left and right also set a strike's
     * direction, fire confirms. A strike, drop or teleport then goes at once; the homing missile
     * is then aimed and charged; halo takes the worm under the cursor, revive a dead teammate.
     */
    static void target(final Unit worm) {
        // Left or right sets a strike's direction on every frame, before and without a confirm.
        if (Clock.isHeld(2052 | 8200)) {
            Unit.strikeDirection = Clock.isHeld(8200) ? 1 : -1;
        }
        if (!Game.moveCursor()) {
            return;
        }
        Unit.targetX = Battlefield.cursorX;
        Unit.targetY = Battlefield.cursorY;
        if (Game.gameState == 13) {
            Unit picked = null;
            for (int i = Battlefield.firstWorm; i < Battlefield.firstWorm + Battlefield.wormCount; i++) {
                final Unit u = Battlefield.units[i];
                // The last matching worm in slot order wins. For revive (order 24) only a dead
                // teammate counts; otherwise any worm that is not parked. The pick box is under 12
                // px either side and under 16 px around a point 10 px above the worm.
                if (Battlefield.slotStates[i] == 1 && (u.flags & 0x18) != 0x18
                        && (worm.stats[15] != 24 || u.isDead() && u.stats[3] == worm.stats[3])
                        && Math.abs((u.posX >> 16) - Unit.targetX) < 12 && Math.abs((u.posY >> 16) - 10 - Unit.targetY) < 16) {
                    picked = u;
                }
            }
            if (picked != null) {
                Unit.pickedWorm = picked;
                Unit.targetX = picked.posX >> 16;
                Unit.targetY = picked.posY >> 16;
                Game.setState(2);
                worm.setState((byte) 27);
            }
            return;
        }
        Game.setState(2);
        // The homing missile (6) goes on to aim and charge. Every other order gets the fire bit
        // 0x10 and goes at once.
        if (worm.stats[15] == 6) {
            Unit.cursorTargeting = false;
        } else {
            Unit.inputBits |= 0x10;
        }
    }

    /** A living worm in play: not dead, not parked. */
    static boolean isLiveWorm(final Unit u) {
        return Battlefield.slotStates[u.index] == 1 && u.type == 1 && !u.isDead();
    }

    /** True when nothing flies, falls, burns, ticks or dies. */
    static boolean quiet() {
        for (int i = 0; i < Battlefield.capacity; i++) {
            if (Battlefield.slotStates[i] == 1) {
                final int c = Battlefield.units[i].activityCode();
                // Any other code from a live unit keeps the action running.
                if (c != 200 && c != 6) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Game state 5, the action is over. Once nothing moves, a worm with actions left goes on;
     * otherwise, when the timer has run, each worm's damage comes off its health, the deaths
     * play, and the level ends or the next team's worm takes its turn.
     */
    static void settle() {
        final Unit worm = Game.currentWorm;
        if (!Game.quiet()) {
            return;
        }
        // With no timer running, the worm goes on while it has actions left and its turn has not
        // ended.
        if (Battlefield.timerStart < 0 && !Game.turnEnded && Game.isLiveWorm(worm) && Game.actionsTaken < worm.getActionLimit()) {
            Game.setState(2);
            return;
        }
        // A running timer holds the turn until it has run its full duration.
        if (Battlefield.timerStart >= 0 && Clock.now() < Battlefield.timerStart + Battlefield.timerDuration) {
            return;
        }
        boolean hurt = false;
        for (int i = Battlefield.firstWorm; i < Battlefield.firstWorm + Battlefield.wormCount; i++) {
            final Unit u = Battlefield.units[i];
            if (Game.isLiveWorm(u) && u.counters2[9] > 0) {
                final Unit label = Battlefield.spawnLabel(1, u.posX >> 16, (u.posY >> 16) - 40);
                if (label != null) {
                    label.counters2[1] = u.counters2[9];
                }
                // Damage held in counters2[9] comes off health only here; until now it was only
                // shown over the worm.
                u.health -= u.counters2[9];
                u.counters2[9] = 0;
                hurt = true;
            }
        }
        // Return after dealing damage. A later frame waits for quiet again, so the deaths play out
        // before the turn passes.
        if (hurt) {
            return;
        }
        final Unit next = Game.nextWorm();
        // The level ends when fewer than two teams live, or when a level that had targets has none
        // left.
        if (next == null || Battlefield.remainingTargets == 0 && Game.initialTargets > 0) {
            Game.endLevel();
            return;
        }
        Game.startTurn(next);
    }

    /** The team's worm that plays next: the one chosen for it, else the one after its last. */
    static Unit nextWormOf(final int team) {
        Unit pick = null;
        for (int j = 1; j <= Battlefield.wormCount; j++) {
            // The scan starts after the team's last worm and wraps around. Adding wormCount keeps
            // the index non-negative while lastOfTeam is still 0, which lies below firstWorm. j
            // reaches wormCount, so the last worm itself is tried last and a lone worm plays
            // again.
            final Unit u = Battlefield.units[Battlefield.firstWorm + (Game.lastOfTeam[team] - Battlefield.firstWorm + j + Battlefield.wormCount) % Battlefield.wormCount];
            // A chosen worm beats the rotation; among several chosen worms, the first in rotation
            // order wins.
            if (Game.isLiveWorm(u) && u.stats[3] == team && (pick == null || u.chosen && !pick.chosen)) {
                pick = u;
            }
        }
        return pick;
    }

    /** The next team's worm after the current team; null when fewer than two teams live. */
    static Unit nextWorm() {
        Unit next = null;
        int teams = 0;
        // k = 4 lands on the current team, so teams counts every living team, the current one
        // included.
        for (int k = 1; k <= 4; k++) {
            final Unit pick = Game.nextWormOf((Game.currentWorm.stats[3] + k) % 4);
            if (pick != null) {
                teams++;
                if (next == null) {
                    next = pick;
                }
            }
        }
        // Otherwise it returns the worm of the first living team after the current one.
        return teams < 2 ? null : next;
    }

    /**
     * The level is over: the losing side's living worms take the team-lost pose, and the results
     * screen comes up. Team 0 wins if it still lives.
     */
    static void endLevel() {
        Game.roundOver = true;
        // The win depends only on team 0 still having a living worm.
        Game.playerWon = Game.nextWormOf(0) != null;
        for (int i = Battlefield.firstWorm; i < Battlefield.firstWorm + Battlefield.wormCount; i++) {
            final Unit u = Battlefield.units[i];
            if (Game.isLiveWorm(u) && (u.stats[3] == 0) != Game.playerWon) {
                u.setState((byte) 24);
            }
        }
        Unit.gameOver = true;
    }

    /** Makes the worm the current one: every name the code reads it by. */
    static void startTurn(final Unit worm) {
        Game.currentWorm = worm;
        Game.selectedIndex = Game.controlledIndex = worm.index;
        Battlefield.currentSide = worm.stats[3];
        Game.controlMode = worm.stats[12] == 1 ? 3 : 0;
        // Recorded so the team's next turn goes on from this worm.
        Game.lastOfTeam[worm.stats[3]] = worm.index;
        worm.chosen = false;
        Game.actionsTaken = 0;
        Game.menuOrder = -1;
        Game.controlsEnabled = true;
        Game.turnEnded = false;
        Battlefield.timerStart = -1;
        Battlefield.frozen = false;
        Game.turnEnds = Clock.now() + Game.turnTime;
        Unit.clearInputBits();
        worm.setState((byte) 0);
        Game.setState(2);
        // Wind lies in -4000..4000; paint scales it to a bar of up to 30 px.
        Game.wind = Game.randomBetween(-4000, 4001);
        // stats[12] is 0 for a computer worm; step reads keys only for a worm with 1.
        if (worm.stats[12] == 0) {
            // the computer plays this worm: its plan starts afresh from waypoints that know where
            // the worms are now, and no key reaches it
            Unit.rebuildWaypoints();
            Unit.retreating = Unit.approachDone = Unit.gunAimWaited = false;
            Unit.reviveAllowed = true;
            Unit.jumpCount = Unit.stuckFrames = Unit.noPlanPasses = Unit.batPlanFailures = 0;
            Game.controlledIndex = -1;
            worm.applyCommand((byte) 49);
        }
    }

    /** The weapon key: the menu shows the next order the worm's team still has. */
    static void nextOrder(final Unit worm) {
        for (int i = 1; i <= 36; i++) {
            // Adding 36 keeps the sum non-negative when the current order is -1. i runs to 36, so
            // the order shown now is checked last. When the team has nothing left, menuOrder stays
            // as it was.
            final int order = ((Game.menuOrder < 0 ? worm.stats[15] : Game.menuOrder) + i + 36) % 36;
            // A stock of -1 (unlimited) is non-zero and counts as available.
            if (Game.teamStock[worm.stats[3]][order] != 0) {
                Game.menuOrder = order;
                return;
            }
        }
    }

    /** The take key: the worm takes the order the menu shows. */
    static void takeOrder(final Unit worm) {
        final byte order = (byte) Game.menuOrder;
        // The menu closes before the order is tried, whether or not the worm can take it.
        Game.menuOrder = -1;
        Game.setState(2);
        if (worm.tryOrder(order)) {
            worm.prepareAttack(order);
        }
    }

    /** One frame: keys, every live unit, the camera. */
    static void step() {
        // poll comes first so this frame sees the keys. releaseSlots comes next so the slots freed
        // last frame are reusable before any unit allocates.
        Clock.poll(1000 / Game.framesPerSecond);
        Battlefield.releaseSlots();
        Game.frame++;
        Game.animTick++;
        final Unit current = Game.currentWorm;
        if (Game.placing) {
            if (Game.moveCursor()) {
                current.placeParkedUnit();
                // Placement ends when no worm in the window is parked, or once six have been
                // placed.
                if (Game.firstParkedWorm() == null || Unit.placedWormCount > 5) {
                    Game.placing = Game.cursorVisible = false;
                    // The turn starts again so the first worm gets a full turn time after
                    // placement.
                    Game.startTurn(current);
                }
            }
        } else if (current != null && current.stats[12] == 1 && Game.controlsEnabled && !Game.inputLocked) {
            // These input bits are rebuilt from the keys every frame, so they are cleared first.
            Unit.inputBits &= ~(0x04 | 0x08 | 0x20 | 0x40 | 0x80);
            // letting go of fire releases a charging shot
            if ((current.mode == 4 || current.mode == 39) && Game.isPoweredAttack(current.stats[15]) && !Clock.isHeld(4112)) {
                Unit.inputBits |= 0x20;
            }
            if (Game.gameState != 5 && (current.mode == 1 || current.mode == 3)) {
                if (Clock.isPressed(0x20000)) {
                    Game.nextOrder(current);
                } else if (Clock.isPressed(0x4000) && Game.menuOrder >= 0) {
                    Game.takeOrder(current);
                }
            }
            final boolean targeting = Unit.cursorTargeting && (current.mode == 1 || current.mode == 3) && Game.isCursorOrder(current.stats[15]);
            if (targeting && !Game.cursorVisible) {
                // When targeting begins, the cursor starts 20 px above the worm.
                Battlefield.cursorX = current.posX >> 16;
                Battlefield.cursorY = (current.posY >> 16) - 20;
            }
            Game.cursorVisible = targeting;
            if (targeting) {
                Game.target(current);
            } else {
                current.readActionKeys();
            }
        }
        for (int i = 0; i < Battlefield.capacity; i++) {
            if (Battlefield.slotStates[i] == 1) {
                final Unit u = Battlefield.units[i];
                u.update();
                // a drowning worm sinks on at 2 px a frame, though a wall it touched as it went
                // under took that speed: out of the map, or onto ground, where it is a grave
                if (u.type == 1 && u.mode == 14) {
                    u.dy = 131072;
                }
                // a drowning worm's bubbles rise to the surface and burst there
                if (u.type == 8 && (u.posY -= 65536) >> 16 < Battlefield.waterLevel) {
                    Battlefield.removeUnit(i);
                }
            }
        }
        // the meteor shower takes the rest of the worm's turn: its end passes the turn on
        if (Unit.meteorShowerActive) {
            Game.turnEnded = true;
        }
        if (Unit.gameOver) {
            Unit.handleGameOverKeys();
        } else if (Game.gameState == 5) {
            Game.settle();
        } else if ((Game.gameState == 2 || Game.gameState == 3) && current != null && (Clock.now() > Game.turnEnds || current.mode == 15)) {
            // the turn's time is up, or the worm lies dead where it sank
            current.setState((byte) 1);
            Game.endTurn();
        }
        // The camera follows, in order of priority: the cursor, a live cameraTarget, a live
        // trackedUnit, then the current worm.
        Unit target = Game.cursorVisible ? null : Game.cameraTarget >= 0 && Battlefield.slotStates[Game.cameraTarget] == 1 ? Battlefield.units[Game.cameraTarget] : null;
        if (target == null && Game.trackedUnit != null && Battlefield.slotStates[Game.trackedUnit.index] == 1) {
            target = Game.trackedUnit;
        }
        if (target == null) {
            target = Game.currentWorm;
        }
        if (Game.cursorVisible) {
            // When the map is narrower than the screen, min gives a negative value and max turns
            // it into 0.
            Battlefield.cameraX = Math.max(0, Math.min(Battlefield.mapWidth - Actor.SCREEN_WIDTH, Battlefield.cursorX - Actor.SCREEN_WIDTH / 2));
            Battlefield.cameraY = Math.max(0, Math.min(Battlefield.mapHeight - Actor.SCREEN_HEIGHT, Battlefield.cursorY - Actor.SCREEN_HEIGHT / 2));
        } else if (target != null) {
            Battlefield.cameraX = Math.max(0, Math.min(Battlefield.mapWidth - Actor.SCREEN_WIDTH, (target.posX >> 16) - Actor.SCREEN_WIDTH / 2));
            Battlefield.cameraY = Math.max(0, Math.min(Battlefield.mapHeight - Actor.SCREEN_HEIGHT, (target.posY >> 16) - Actor.SCREEN_HEIGHT / 2));
        }
        // Presses are cleared here, so each press is seen by one frame only.
        Clock.endFrame();
    }

    /** Draws the screen: sky, terrain and water, the units by layer, the HUD. */
    static void paint(final Graphics g) {
        // The terrain image is rebuilt only after a change. Its colour alternates every four rows.
        if (Game.terrainChanged || Game.terrainImage == null) {
            Game.terrainChanged = false;
            Game.terrainImage = new BufferedImage(Battlefield.mapWidth, Battlefield.mapHeight, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < Battlefield.mapHeight; y++) {
                for (int x = 0; x < Battlefield.mapWidth; x++) {
                    if (Battlefield.blockedAt(x, y) != 0) {
                        Game.terrainImage.setRGB(x, y, (y & 4) == 0 ? 0xFF6B4A2B : 0xFF5E4126);
                    }
                }
            }
        }
        g.setColor(new Color(0x8FC8F0));
        g.fillRect(0, 0, Actor.SCREEN_WIDTH, Actor.SCREEN_HEIGHT);
        g.drawImage(Game.terrainImage, -Battlefield.cameraX, -Battlefield.cameraY, null);
        g.setColor(new Color(0x2060C0));
        // The water fills from waterLevel down past the screen's bottom.
        g.fillRect(0, Battlefield.waterLevel - Battlefield.cameraY, Actor.SCREEN_WIDTH, Actor.SCREEN_HEIGHT);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
        Game.hudLayer = g;
        // Layers 0 to 6 are drawn in order, so units on higher layers cover lower ones; labels use
        // 6.
        for (int layer = 0; layer <= 6; layer++) {
            for (int i = 0; i < Battlefield.capacity; i++) {
                final Unit u = Battlefield.units[i];
                if (Battlefield.slotStates[i] == 1 && u.drawLayer == layer) {
                    g.setColor(Game.colorOf(u));
                    u.draw(g);
                }
            }
        }
        if (Game.cursorVisible) {
            final int x = Battlefield.cursorX - Battlefield.cameraX;
            final int y = Battlefield.cursorY - Battlefield.cameraY;
            g.setColor(Color.YELLOW);
            g.drawLine(x - 6, y, x + 6, y);
            g.drawLine(x, y - 6, x, y + 6);
        }
        // a worm's damage floats over it until the turn settles
        g.setColor(Color.RED);
        for (int i = Battlefield.firstWorm; i < Battlefield.firstWorm + Battlefield.wormCount; i++) {
            final Unit u = Battlefield.units[i];
            if (Game.isLiveWorm(u) && u.counters2[9] > 0) {
                Game.textBuffer.clear();
                Game.textBuffer.append(-u.counters2[9]);
                // The number bobs 0..7 px over eight frames. Anchor 33 puts it centred, with y as
                // the baseline.
                Game.drawText(Game.textBuffer, (u.posX >> 16) - Battlefield.cameraX, (u.posY >> 16) - Battlefield.cameraY - 44 - Game.frame % 8, 33);
            }
        }
        // the HUD: the current worm's order with its fuse, and the wind
        Overlay.bind(g);
        g.setColor(Color.WHITE);
        final Unit worm = Game.currentWorm;
        Game.textBuffer.clear();
        if (Game.menuOrder >= 0) {
            Game.textBuffer.append("> " + Game.itemName(Game.menuOrder));
        } else if (worm != null && worm.stats[15] >= 0 && worm.stats[15] < 36) {
            Game.textBuffer.append(Game.itemName(worm.stats[15]));
            if (Game.hasFuse(worm.stats[15])) {
                Game.textBuffer.append(" " + Game.fuseSeconds + " s");
            }
        }
        Game.drawText(Game.textBuffer, 4, 4, 0);
        if (Clock.now() < Game.messageUntil) {
            Game.textBuffer.clear();
            Game.textBuffer.append(Game.message);
            Game.drawText(Game.textBuffer, Actor.SCREEN_WIDTH / 2, 40, 1);
        }
        Game.textBuffer.clear();
        // Seconds left, never below 0.
        Game.textBuffer.append((int) Math.max(0L, (Game.turnEnds - Clock.now()) / 1000));
        Game.drawText(Game.textBuffer, Actor.SCREEN_WIDTH - 4, Actor.SCREEN_HEIGHT - 4, 40);
        if (Unit.gameOver) {
            // the results screen, scrolled with left and right
            g.setColor(Color.BLACK);
            g.fillRect(30, 100 - Game.scrollOffset, 180, 106);
            g.setColor(Color.WHITE);
            final String[] lines = {
                Game.playerWon ? "You win" : "You lose", "Kills: " + Game.enemyKills, "Own losses: " + Game.ownLosses,
                "Score: " + Game.score, "Weapons used: " + Game.itemsUsed[0], "R: again   C: continue",
            };
            for (int i = 0; i < lines.length; i++) {
                Game.textBuffer.clear();
                Game.textBuffer.append(lines[i]);
                Game.drawText(Game.textBuffer, Actor.SCREEN_WIDTH / 2, 110 + 16 * i - Game.scrollOffset, 1);
            }
        }
        g.drawRect(Actor.SCREEN_WIDTH - 64, 6, 60, 6);
        // Wind 2000 gives a 15 px bar right of x = SCREEN_WIDTH - 34; wind -2000 gives the same
        // bar to its left.
        g.fillRect(Actor.SCREEN_WIDTH - 34 + Math.min(0, Game.wind * 30 / 4000), 6, Math.abs(Game.wind * 30 / 4000), 6);
    }

    /** The placeholder colour of a unit: its team's for worms and targets, else its kind's. */
    private static Color colorOf(final Unit u) {
        if (u.type == 1 || u.type == 19) {
            // Every side other than 0 takes side 1's colour.
            return new Color(u.stats[3] == 0 ? Game.styleSide0.color : Game.styleSide1.color);
        }
        return u.type == 12 || u.type == 13 ? Color.RED : Color.DARK_GRAY;
    }

    static boolean hasTrackedUnit() {
        return Game.trackedUnit != null;
    }

    static int getView() {
        return Game.viewMode;
    }

    static void endTurn() {
        Game.turnEnded = true;
        Game.setState(5);
    }

    static void endSequence() {
    }

    static void confirmAction() {
    }

    static void notifyRespawn() {
    }

    static void notifyAttack(final int order) {
    }

    static void triggerEvent(final int id) {
    }

    static void setFlag(final int flag) {
    }

    static void abort() {
    }

    static void resetInput() {
    }

    /** Cursor 5 follows a skipped, given up or surrendered go: the turn is over. */
    static void setCursor(final int cursor) {
        if (cursor == 5) {
            Game.endTurn();
        }
    }

    /** Menu 7 is the level: it starts again. */
    static void setMenu(final int menu) {
        if (menu == 7) {
            try {
                Game.start();
            } catch (final IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
    }

    static void openWindow(final int id, final int x, final int y) {
    }

    static void showHint(final int id) {
    }

    /** Shows the order's name for two seconds: 34 skipped, 35 surrendered. */
    static void showMessage(final int id) {
        Game.message = Game.itemName(id);
        Game.messageUntil = Clock.now() + 2000;
    }

    static void showScreen(final int id) {
    }

    static void showStatus(final int id) {
    }

    static void showDialog(final int title, final int text) {
    }

    static void setTimer(final int id, final int value) {
    }

    static void playSound(final int id) {
        Sound.play(id);
    }

    static void playMusic(final int id) {
        Sound.play(id);
    }

    static void addScore(final int points) {
        Game.score += points;
    }

    static int offMapPoints(final boolean ai, final int health) {
        return 0;
    }

    static boolean canEarnBonus() {
        return false;
    }

    /** Counts each use of a team's limited orders, for the results screen. */
    static void useItem(final Unit unit, final int order) {
        Game.itemsUsed[unit.stats[3]]++;
    }

    /** The timed orders, whose fuse the fuse key sets. */
    static boolean hasFuse(final int order) {
        return order == 1 || order == 7 || order == 13 || order == 19 || order == 25;
    }

    /** The orders aimed with up and down. */
    static boolean isDirectional(final int order) {
        switch (order) {
            case 0: case 1: case 6: case 7: case 12: case 13: case 19: case 20: case 21: case 23:
            case 25: case 26: case 30: case 32:
                return true;
            default:
                return false;
        }
    }

    /** The orders whose launch speed the power charge scales. */
    static boolean isPoweredAttack(final int order) {
        return order == 0 || order == 1 || order == 6 || order == 7 || order == 13 || order == 19 || order == 25;
    }

    /** The orders that act at once, with no aim, cursor or charge. */
    static boolean isQuickOrder(final byte order) {
        return order == 2 || order == 8 || order == 33 || order == 34 || order == 35;
    }

    /** A team has one decoy out at a time. */
    static boolean isDecoyOut() {
        for (int i = 0; i < Battlefield.capacity; i++) {
            if (Battlefield.slotStates[i] == 1 && Battlefield.units[i].type == 33) {
                return true;
            }
        }
        return false;
    }

    static boolean canUseAttack(final byte order) {
        return true;
    }

    static int fullLaunchSpeed(final int order) {
        return Game.launchSpeeds[order];
    }

    static int toFixed(final int px) {
        return px << 16;
    }

    static String itemName(final int id) {
        return Game.names[id];
    }

    /** Draws the text on the bound overlay; the anchor bits are 1 centred, 8 right, 32 bottom. */
    static void drawText(final TextBuffer text, final int x, final int y, final int anchor) {
        final Graphics g = Overlay.target;
        final int w = g.getFontMetrics().stringWidth(text.text.toString());
        final int left = (anchor & 1) != 0 ? x - w / 2 : (anchor & 8) != 0 ? x - w : x;
        // With anchor 32, y is the baseline; otherwise y is the top of the text.
        g.drawString(text.text.toString(), left, (anchor & 32) != 0 ? y : y + g.getFontMetrics().getAscent());
    }

    static void drawTextAligned(final TextBuffer text, final int x, final int y, final int width, final int align) {
        Game.drawText(text, align == 1 ? x + width / 2 : x, y, align == 1 ? 1 : 0);
    }

    /** Draws the icon's number (a worm's health) in the team's colour. */
    static void drawIcon(final Icon icon, final int x, final int y, final int anchor, final Style style) {
        final Graphics g = Overlay.target;
        final Color before = g.getColor();
        g.setColor(new Color(style.color));
        Game.textBuffer.clear();
        Game.textBuffer.append(icon.image);
        Game.drawText(Game.textBuffer, x, y, anchor);
        g.setColor(before);
    }

    // --- maths

    /** 0..n-1 for a positive n, n+1..0 for a negative one, 0 for 0. */
    static int random(final int n) {
        // abs is taken in long, since the int abs of Integer.MIN_VALUE stays negative.
        return n == 0 ? 0 : (int) (Math.abs((long) Game.rng.nextInt()) % n);
    }

    /** Uniform in [lo, hi). */
    static int randomBetween(final int lo, final int hi) {
        // When hi is at most lo, the result is lo.
        return hi <= lo ? lo : lo + Game.random(hi - lo);
    }

    static long sqrt(final long v) {
        if (v <= 0L) {
            return 0L;
        }
        // The double root can be a step off for large values; the two loops correct it to the
        // floor.
        long r = (long) Math.sqrt(v);
        while (r * r > v) {
            r--;
        }
        while ((r + 1) * (r + 1) <= v) {
            r++;
        }
        return r;
    }

    /** Pixel distance from a squared pixel distance. */
    static int toDistance(final int sq) {
        return (int) Game.sqrt(sq);
    }

    /** Sine of whole degrees, 16.16. */
    static int sin(final int deg) {
        // For example, sin(30) gives 32768.
        return (int) Math.round(Math.sin(Math.toRadians(deg)) * 65536.0);
    }

    /** Cosine of whole degrees, 16.16. */
    static int cos(final int deg) {
        return (int) Math.round(Math.cos(Math.toRadians(deg)) * 65536.0);
    }

    /** Degrees of the vector (a, b) from +b, -180..180, its sign that of a. */
    static int angleTo(final int a, final int b) {
        return (int) Math.round(Math.toDegrees(Math.atan2(a, b)));
    }

    /** Heading of (x, yUp), 65536 to the full turn, 0 = up, clockwise. */
    static int angleOf(final int x, final int y) {
        final double a = Math.atan2(x, y);
        // & 0xFFFF folds negative angles into range: (x -1, y 0) gives -16384, stored as 49152.
        return ((int) Math.round(a * 65536.0 / (2.0 * Math.PI))) & 0xFFFF;
    }

    /** 16.16 length of the 16.16 vector (dx, dy). */
    static int distance(final int dx, final int dy) {
        // Squares are taken in long, since one pixel is 65536 and its square, 2^32, is already
        // beyond int.
        return (int) Game.sqrt((long) dx * dx + (long) dy * dy);
    }

    static int vectorLength(final int[] v) {
        return Game.distance(v[0], v[1]);
    }

    static int fixedMul(final int a, final int b) {
        // For example, 32768 (0.5) times 196608 (3 px) gives 98304 (1.5 px).
        return (int) ((long) a * b >> 16);
    }

    /** The velocity's frame: 0 keeps the frame there is. */
    static int terrainAt(final int dx, final int dy) {
        return 0;
    }

    static boolean collides(final int x, final int y, final int w, final int h,
                            final int x2, final int y2, final int w2, final int h2) {
        // The comparisons are strict, so boxes that only share an edge do not collide.
        return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
    }

    static boolean hitsRect(final int x, final int y, final int w, final int h,
                            final int px, final int py, final int r) {
        // Likewise, a square of half size r that only touches the box's edge is no hit.
        return px + r > x && px - r < x + w && py + r > y && py - r < y + h;
    }
}
