package unnamed;

/**
 * The level: the pool of units, the terrain, the camera and cursor, the turn timer.
 */
public final class Battlefield
{
    static int capacity = 150;
    static Unit[] units = new Unit[Battlefield.capacity];
    /** Per slot: 1 = live. */
    static byte[] slotStates = new byte[Battlefield.capacity];
    /** The worms' slots. */
    static int firstUnit;
    static int unitCount;
    static int firstEnemy;
    /** The waypoints' slots. */
    static int sideStart;
    static int sideCount;
    /** The objects scanned near waypoints. */
    static int otherStart;
    static int otherCount;
    static int turnIndex = -1;
    static int selected = -1;
    static int[] trackedIndices = { -1, -1, -1 };
    static int[] teamTargets = new int[4];
    static int currentSide;

    // --- level objects
    static int barrelCount;
    static int firstBarrel = -1;
    static int firstPickup = -1;
    static int pickupCount;
    static int coinsCollected;
    static int coinsTotal;
    static int remainingTargets;
    static int funds;

    // --- geometry in pixels
    static byte[] terrain;
    static int mapWidth;
    static int mapHeight;
    static int mapRight;
    static int height;
    static int limitY;
    static int baseRow;
    static int floorY;
    static int groundY;
    static int spawnY;
    static int offsetX;
    static int offsetY;
    static int originX;
    static int originY;
    static int cameraX;
    static int cameraY;
    static int cursorX;
    static int cursorY;
    static int mouseX;
    static int mouseY;
    static int probeX;
    static int probeY;

    // --- time
    static long timeOffset;
    static long deadline;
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

    /** Takes a free slot for a unit of the type; null when none is free. */
    static Unit allocateUnit(final int type) {
        return null;
    }

    static void removeUnit(final int index) {
        Battlefield.slotStates[index] = 0;
    }

    /** A particle emitter bound to a unit. */
    static Unit spawnUnit(final short unitIndex, final byte pattern, final byte count, final byte interval) {
        return null;
    }

    /** A floating HUD label at a pixel position. */
    static Unit spawnEffect(final int kind, final int px, final int py) {
        return null;
    }

    /** A blast: hurts and pushes the units in range (x, y in 16.16). */
    static void addEffect(final int kind, final int size, final int x, final int y) {
    }

    /** A crater carved in the terrain (pixels). */
    static void addMarker(final int px, final int py, final int radius) {
    }

    static void playEffect(final short sample, final Unit source, final boolean flag) {
    }

    static void markActive(final int index) {
    }

    static void placeUnit(final Unit u, final int x, final int y) {
    }

    static void addBarrel(final Unit u, final byte count) {
    }

    static void startTimer() {
    }

    static void setInputMode(final int m) {
    }

    static void setPhase(final int p) {
    }

    static void followUnit(final int index) {
    }

    static void clearFollow() {
    }

    static void resetView() {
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

    /** True on an empty pixel (findGround drops objects while it holds). */
    static boolean isSolid(final int px, final int py) {
        return true;
    }

    /** Non-zero on a solid pixel. */
    static int blockedAt(final int px, final int py) {
        return 0;
    }

    static boolean isBlocked(final int cx, final int cy, final int halfW, final int halfH) {
        return false;
    }

    static boolean isOccupied(final int x, final int y, final int w, final int h) {
        return false;
    }

    /** 0 when the segment (16.16) meets no solid pixel; else the hit goes to probeX/probeY. */
    static int castRay(final int x1, final int y1, final int x2, final int y2, final boolean flag, final int unused) {
        return 0;
    }

    static int randomRange(final int lo, final int hi) {
        return Game.randomBetween(lo, hi);
    }

    static int nextRandom() {
        return Game.random(65536);
    }
}
