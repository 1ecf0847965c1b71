package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The level: the pool of units, the terrain, the camera and cursor, the turn timer.
 */
public final class Battlefield
{
    static int capacity = 150;
    static Unit[] units = new Unit[Battlefield.capacity];
    /** Per slot: 1 = live; 2 = freed this frame, free again from the next one. */
    static byte[] slotStates = new byte[Battlefield.capacity];
    static {
        // Every slot gets its Unit once, here; the pool outlives a level, and occupy resets a unit
        // before it is reused.
        for (int i = 0; i < Battlefield.capacity; i++) {
            Battlefield.units[i] = new Unit(i);
        }
    }
    /** The worms' slots. */
    static int firstWorm;
    static int wormCount;
    /** The waypoints' slots. */
    static int waypointStart;
    static int waypointCount;
    /** The objects scanned near waypoints. */
    static int objectStart;
    static int objectCount;
    static int[] trackedIndices = { -1, -1, -1 };
    static int[] teamTargets = new int[4];
    static int currentSide;

    // --- level objects
    static int barrelCount;
    static int firstBarrel = -1;
    static int firstMine = -1;
    static int mineCount;
    static int coinsCollected;
    static int coinsTotal;
    static int remainingTargets;
    static int funds;

    // --- geometry in pixels
    static byte[] terrain;
    static int mapWidth;
    static int mapHeight;
    static int limitY;
    static int waterLevel;
    static int spawnY;
    static int offsetX;
    static int offsetY;
    static int originY;
    static int cameraX;
    static int cameraY;
    static int cursorX;
    static int cursorY;
    static int mouseX;
    static int mouseY;
    static int rayHitX;
    static int rayHitY;

    // --- time
    static long pausedTime;
    static long timerDuration;
    static long timerStart = -1;
    static long clockValue;
    static long timer;
    static boolean halted;
    static boolean frozen;
    static boolean unlimitedMoves;
    static boolean showMenu;
    static boolean hintShown;
    static int transitionMode;
    static int transitionTarget;
    static boolean syncEnabled;

    static Unit getUnit(final int i) {
        return Battlefield.units[i];
    }

    /**
     * Takes a free slot outside the worms' slots for a unit of the type; null when none is free. A
     * slot freed in this frame is not taken, since its unit may still be running.
     */
    static Unit allocateUnit(final int type) {
        final int i = Battlefield.freeSlot();
        return i < 0 ? null : Battlefield.occupy(i, type);
    }

    private static int freeSlot() {
        for (int i = 0; i < Battlefield.capacity; i++) {
            // The lowest free slot wins. Worm slots are never handed out here, so in a level load,
            // with slot 0 taken first, the non-worm records fill the slots just after the worms,
            // in record order.
            if (Battlefield.slotStates[i] == 0 && (i < Battlefield.firstWorm || i >= Battlefield.firstWorm + Battlefield.wormCount)) {
                return i;
            }
        }
        return -1;
    }

    private static Unit occupy(final int i, final int type) {
        final Unit u = Battlefield.units[i];
        // The unit is reset before its type is set and initType runs, so nothing from its last use
        // leaks in.
        u.reset();
        u.type = type;
        Battlefield.slotStates[i] = 1;
        u.initType();
        return u;
    }

    static void removeUnit(final int index) {
        // Only a live slot is freed, so a second removal in the same frame changes nothing.
        if (Battlefield.slotStates[index] == 1) {
            Battlefield.slotStates[index] = 2;
        }
    }

    /** Start of a frame: the slots freed in the last one are free. */
    static void releaseSlots() {
        for (int i = 0; i < Battlefield.capacity; i++) {
            if (Battlefield.slotStates[i] == 2) {
                Battlefield.slotStates[i] = 0;
            }
        }
    }

    /**
     * Loads a level: its size and water line, the team sizes, the ground (points x, top, bottom:
     * each column is solid from its top row down to its bottom row), then the unit records. The
     * worms' records come first, team by team, from slot 1; slot 0 holds the hidden terrain unit
     * that every ground collision goes through.
     */
    static void load(final InputStream in) throws IOException {
        final DataInputStream r = new DataInputStream(in);
        Battlefield.mapWidth = r.readShort();
        Battlefield.mapHeight = r.readShort();
        Battlefield.waterLevel = r.readShort();
        Battlefield.limitY = Battlefield.mapHeight + 64;
        Battlefield.offsetX = Battlefield.offsetY = 0;
        Battlefield.originY = 1;
        final int teams = r.readUnsignedByte();
        Battlefield.firstWorm = 1;
        Battlefield.wormCount = 0;
        for (int t = 0; t < teams; t++) {
            Game.teamSizes[t] = r.readUnsignedByte();
            Battlefield.wormCount += Game.teamSizes[t];
        }
        Battlefield.terrain = new byte[Battlefield.mapWidth * Battlefield.mapHeight];
        // n points make n - 1 segments. Each column's top and bottom are interpolated with integer
        // division, which truncates toward zero. For example, from x 0, top 100 to x 10, top 120,
        // column 5 gets top 110.
        int n = r.readShort();
        int x0 = r.readShort();
        int top0 = r.readShort();
        int bottom0 = r.readShort();
        for (n--; n > 0; n--) {
            final int x1 = r.readShort();
            final int top1 = r.readShort();
            final int bottom1 = r.readShort();
            // A segment whose next x is not greater than the last draws nothing, and so never
            // divides by zero.
            for (int x = x0; x < x1; x++) {
                final int top = top0 + (top1 - top0) * (x - x0) / (x1 - x0);
                final int bottom = bottom0 + (bottom1 - bottom0) * (x - x0) / (x1 - x0);
                for (int y = Math.max(0, top); y < Math.min(bottom, Battlefield.mapHeight); y++) {
                    Battlefield.terrain[y * Battlefield.mapWidth + x] = 1;
                }
            }
            x0 = x1;
            top0 = top1;
            bottom0 = bottom1;
        }
        // The pool and these tables outlive a level, so they are cleared before any unit of the
        // new level is placed.
        java.util.Arrays.fill(Battlefield.slotStates, (byte) 0);
        java.util.Arrays.fill(Game.aliveCounts, 0);
        // the targets the computer teams' member pairs claim (strategy 3) hold for the level
        java.util.Arrays.fill(Actor.firstTeamClaims, 0);
        java.util.Arrays.fill(Actor.secondTeamClaims, 0);
        Battlefield.firstBarrel = Battlefield.firstMine = -1;
        Battlefield.barrelCount = Battlefield.mineCount = Battlefield.remainingTargets = Battlefield.coinsTotal = 0;
        // Slot 0 is taken first, so freeSlot never gives it out to a level record.
        Battlefield.occupy(0, 7);
        int next = Battlefield.firstWorm;
        for (n = r.readShort(); n > 0; n--) {
            final int type = r.readUnsignedByte();
            // Worms take consecutive slots from firstWorm in record order. Other types go through
            // allocateUnit, which skips the worm range counted above.
            final Unit u = type == 1 ? Battlefield.occupy(next, type) : Battlefield.allocateUnit(type);
            // next counts every record, so next - objectStart further on is the number of non-worm
            // records.
            next++;
            u.readState(r, type);
            // crates and coins, which the engine places: a crate's content, then x and y
            if (type == 9) {
                u.counters2[0] = (byte) r.readUnsignedByte();
                u.setSheet(10);
                u.startAnimation(u.counters2[0] == -1 ? 3 : u.counters2[0] == -2 ? 4 : 2);
            }
            if (type == 9 || type == 31) {
                // + binds before <<, so the offset is added in pixels and the sum is then shifted
                // to 16.16.
                u.posX = Battlefield.offsetX + r.readShort() << 16;
                u.posY = Battlefield.offsetY + r.readShort() << 16;
                u.updateBounds();
                // Only type 31 counts toward coinsTotal; crates (type 9) read the same position
                // but do not count.
                Battlefield.coinsTotal += type == 31 ? 1 : 0;
            }
            Battlefield.remainingTargets += type == 19 ? 1 : 0;
        }
        // the settings record, which comes after the worms: entry 0 is the game mode (5: foes
        // respawn), with which the worms take their sides again, on the teams their records gave;
        // entry 1 picks team 1's targeting strategy, entry 2 the other computer teams'; entries 3
        // on list the human team's worm slots, in the order strategies 1 and 3 use
        Game.gameMode = Game.levelSettings[0][0];
        // Sides are assigned only after every record is read, each from the stats[3] its record
        // gave.
        for (int i = Battlefield.firstWorm; i < Battlefield.firstWorm + Battlefield.wormCount; i++) {
            Battlefield.units[i].assignSide(Battlefield.units[i].stats[3]);
        }
        Unit.team1Strategy = Game.levelSettings[0][1];
        Unit.otherTeamStrategy = Game.levelSettings[0][2];
        // The array has one entry per worm of team 0, read from settings entry 3 on.
        Unit.humanWormSlots = new int[Game.teamSizes[0]];
        for (int i = 0; i < Game.teamSizes[0]; i++) {
            Unit.humanWormSlots[i] = Game.levelSettings[0][3 + i];
        }
        // the level's objects, which waypoints note when near; then the computer team's
        // waypoints, one every 32 px along the ground, hidden from update and draw
        Battlefield.objectStart = Battlefield.firstWorm + Battlefield.wormCount;
        Battlefield.objectCount = next - Battlefield.objectStart;
        Battlefield.waypointStart = Battlefield.waypointCount = 0;
        // Waypoints stand at x 16, 48, 80 and so on; a map 240 px wide gets seven.
        for (int x = 16; x < Battlefield.mapWidth; x += 32) {
            final Unit w = Battlefield.occupy(Battlefield.freeSlot(), 0);
            w.stats = new byte[4];
            w.counters = new short[1];
            // Room for four values plus one per worm.
            w.counters2 = new int[4 + Battlefield.wormCount];
            w.posX = x << 16;
            w.posY = w.findGround(x, 0, false) << 16;
            // freeSlot scans from 0, so the waypoints take consecutive slots from the first one,
            // and waypointStart with waypointCount spans them all.
            if (Battlefield.waypointCount++ == 0) {
                Battlefield.waypointStart = w.index;
            }
        }
        Unit.rebuildWaypoints();
    }

    /** A particle emitter bound to a unit: pattern, particle count, frames between particles. */
    static Unit spawnEmitter(final short unitIndex, final byte pattern, final byte count, final byte interval) {
        final Unit u = Battlefield.allocateUnit(17);
        if (u != null) {
            u.counters[0] = unitIndex;
            u.stats[0] = pattern;
            u.stats[1] = count;
            u.stats[2] = interval;
        }
        return u;
    }

    /** A floating HUD label of the kind at a pixel position; the caller sets its number. */
    static Unit spawnLabel(final int kind, final int px, final int py) {
        final Unit u = Battlefield.allocateUnit(10);
        if (u != null) {
            u.counters2[0] = kind;
            u.posX = px << 16;
            u.posY = py << 16;
            u.drawLayer = 6;
        }
        return u;
    }

    /**
     * A blast of the action (x, y in 16.16): every live unit whose box it reaches takes the
     * action's damage, from its centre value down to its edge value at the range; worms and
     * loose bodies are thrown away from the centre, worms into flight. A worm's damage waits in
     * counters2[9]. The close-range strikes and the digging tools' contact blasts (actions 2,
     * 12, 16 and 19) spare the current worm, which strikes or digs. The melee strike's blast (12)
     * does no damage of its own: a worm it reaches loses half its health and is not thrown.
     */
    static void applyBlast(final int action, final int range, final int x, final int y) {
        final int cx = x >> 16;
        final int cy = y >> 16;
        final int[] row = Game.projectileTable[action];
        for (int i = 0; i < Battlefield.capacity; i++) {
            final Unit u = Battlefield.units[i];
            if (Battlefield.slotStates[i] != 1 || u.type == 7 || u.type == 10 || (u.flags & 0x18) == 0x18
                    || u == Game.currentWorm && (action == 2 || action == 12 || action == 16 || action == 19)) {
                continue;
            }
            // (px, py) is the point of the unit's box nearest the blast centre, so a blast centred
            // inside the box gives d 0.
            final int px = Math.max((u.posX >> 16) + u.bounds[0], Math.min(cx, (u.posX >> 16) + u.bounds[2]));
            final int py = Math.max((u.posY >> 16) + u.bounds[1], Math.min(cy, (u.posY >> 16) + u.bounds[3]));
            final int d = (int) Game.sqrt((long) (px - cx) * (px - cx) + (long) (py - cy) * (py - cy));
            if (d > range) {
                continue;
            }
            // Linear falloff. Bazooka row {10, 45} with range 40 and d 20 gives 45 - 35 * 20 / 40
            // = 28. max(1, range) keeps a zero range from dividing by zero.
            final int damage = action == 12 ? 0 : row[1] - (row[1] - row[0]) * d / Math.max(1, range);
            // a barrel or decoy takes the first argument as the damage, at least 1: any blast sets
            // a barrel off
            u.takeHit(u.type == 12 || u.type == 33 ? Math.max(1, damage) : action, damage);
            final boolean worm = u.type == 1 && !u.isDead();
            if (damage > 0 && (worm || u.type == 9 || u.type == 13 || u.type == 15 || u.type == 33)) {
                // the push is a sixth of the damage in px per frame, away from the centre and up
                final int dx = (u.posX >> 16) - cx;
                // The direction is measured from 8 px above the unit's position, so a blast level
                // with its feet still lifts it.
                final int dy = (u.posY >> 16) - 8 - cy;
                final int len = Math.max(1, (int) Game.sqrt((long) dx * dx + (long) dy * dy));
                // The push is in 16.16: damage 30 gives 5 px a frame along the direction, then
                // half of that again upward.
                final int push = (damage << 16) / 6;
                // The 16.16 push times a pixel offset is computed in long, so it cannot overflow
                // int.
                u.applyImpulse((int) ((long) push * dx / len), (int) ((long) push * dy / len) - push / 2);
                if (worm) {
                    u.setState((byte) 12);
                }
            }
        }
    }

    /**
     * A crater carved in the terrain (pixels). The worms near it check their footing, but for one
     * that digs (mode 22), which follows its own hole; the computer team's waypoints are rebuilt.
     */
    static void carveCrater(final int px, final int py, final int radius) {
        // one pixel past the radius: a unit stands on the row under its feet, which a crater
        // reaching down to its feet must take too
        final int r = radius + 1;
        // The loops stop at the map's edges, so a crater near a border never indexes outside the
        // terrain.
        for (int y = Math.max(0, py - r); y <= py + r && y < Battlefield.mapHeight; y++) {
            for (int x = Math.max(0, px - r); x <= px + r && x < Battlefield.mapWidth; x++) {
                // The test is inclusive, so pixels exactly on the circle of radius r are carved
                // too.
                if ((x - px) * (x - px) + (y - py) * (y - py) <= r * r) {
                    Battlefield.terrain[y * Battlefield.mapWidth + x] = 0;
                }
            }
        }
        for (int i = Battlefield.firstWorm; i < Battlefield.firstWorm + Battlefield.wormCount; i++) {
            final Unit u = Battlefield.units[i];
            // Only worms within radius + 8 px sideways and radius + 24 px vertically of the centre
            // are flagged.
            if (Battlefield.slotStates[i] == 1 && u.mode != 22 && Math.abs((u.posX >> 16) - px) <= radius + 8 && Math.abs((u.posY >> 16) - py) <= radius + 24) {
                u.flags |= 0x400;
            }
        }
        // paint rebuilds its terrain image only when this flag is set.
        Game.terrainChanged = true;
        Unit.rebuildWaypoints();
    }

    /** A speech or sound sample at a unit. */
    static void playEffect(final short sample, final Unit source, final boolean flag) {
        Sound.play(sample);
    }

    /** Keeps the unit in view: the camera follows it. */
    static void setCameraTarget(final int index) {
        Game.cameraTarget = index;
    }

    static void placeUnit(final Unit u, final int x, final int y) {
    }

    static void addBarrel(final Unit u, final byte count) {
    }

    /** Starts the timer that Battlefield.timerDuration is then counted from. */
    static void startTimer() {
        // timerStart stays -1 while no timer runs; Game.settle waits on timerStart + timerDuration
        // only when it is 0 or more.
        Battlefield.timerStart = Clock.now();
    }

    /** Input mode 3, a strike or teleport running, holds the scene still for it. */
    static void setInputMode(final int m) {
        Battlefield.frozen = m == 3;
    }

    static void setPhase(final int p) {
    }

    static void clearCameraTarget() {
        Game.cameraTarget = -1;
    }

    static void resetTargets() {
    }

    static void refresh() {
    }

    static void clearTarget() {
    }

    static void clearAll() {
    }

    static void beginFlight() {
    }

    static void advanceStage() {
    }

    static void sync(final int value) {
    }

    // --- terrain

    /** True on an empty pixel: findGround drops objects while it holds. */
    static boolean isEmpty(final int px, final int py) {
        return Battlefield.blockedAt(px, py) == 0;
    }

    /** Non-zero on a solid pixel; outside the map is empty. */
    static int blockedAt(final int px, final int py) {
        // Because outside the map reads as empty, units can fall past its edges and bottom.
        if (px < 0 || py < 0 || px >= Battlefield.mapWidth || py >= Battlefield.mapHeight) {
            return 0;
        }
        return Battlefield.terrain[py * Battlefield.mapWidth + px];
    }

    /**
     * True when a shot's box of half sizes around the centre meets the ground or a worm other than
     * the current one: the gun's ray and the computer's flight plans stop there.
     */
    static boolean isBlocked(final int cx, final int cy, final int halfW, final int halfH) {
        for (int i = Battlefield.firstWorm; i < Battlefield.firstWorm + Battlefield.wormCount; i++) {
            final Unit u = Battlefield.units[i];
            // Live worm boxes are tested before the terrain. The current worm is never tested, so
            // its own shot does not stop on it.
            if (Game.isLiveWorm(u) && u != Game.currentWorm && Game.collides(cx - halfW, cy - halfH, 2 * halfW + 1, 2 * halfH + 1,
                    (u.posX >> 16) + u.bounds[0], (u.posY >> 16) + u.bounds[1], u.bounds[2] - u.bounds[0], u.bounds[3] - u.bounds[1])) {
                return true;
            }
        }
        // The box is 2 * half + 1 wide so it centres on (cx, cy): a half size of 2 covers 5 px.
        return Battlefield.isOccupied(cx - halfW, cy - halfH, 2 * halfW + 1, 2 * halfH + 1);
    }

    /** True when the rectangle holds a solid pixel. */
    static boolean isOccupied(final int x, final int y, final int w, final int h) {
        for (int py = y; py < y + h; py++) {
            for (int px = x; px < x + w; px++) {
                if (Battlefield.blockedAt(px, py) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 0 when the segment (16.16) meets no solid pixel; else the first hit goes to rayHitX/rayHitY. */
    static int castRay(final int x1, final int y1, final int x2, final int y2, final boolean flag, final int unused) {
        // There is one sample per whole pixel of the longer axis, so no step skips a pixel. A
        // segment shorter than a pixel tests only its start point.
        final int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) >> 16;
        for (int i = 0; i <= steps; i++) {
            // The 16.16 difference times the step count is taken in long to avoid int overflow.
            final int x = steps == 0 ? x1 : x1 + (int) ((long) (x2 - x1) * i / steps);
            final int y = steps == 0 ? y1 : y1 + (int) ((long) (y2 - y1) * i / steps);
            if (Battlefield.blockedAt(x >> 16, y >> 16) != 0) {
                Battlefield.rayHitX = x;
                Battlefield.rayHitY = y;
                // The hit stays in 16.16 and is the first solid sample met going from (x1, y1).
                return 1;
            }
        }
        return 0;
    }

    static int nextRandom() {
        // Result is 0..65535.
        return Game.random(65536);
    }
}
