package unnamed;

/**
 * A plan of the computer team for one order: where to aim, how hard, and how good the expected
 * hit is.
 */
public final class Task
{
    /** The order the plan is for. */
    byte order;
    /**
     * Plans are ranked only by foeWeight less friendWeight, so plans with equal margins tie.
     */
    int foeWeight;
    int friendWeight;
    /** 3 = close range, 0 = thrown. */
    int planType;
    int shooterX;
    int shooterY;
    int direction;
    int edgeDamage;
    int centreDamage;
    /** Aim, 0..65536 for 0..180 degrees. */
    int angle;
    int velocityX;
    int velocityY;
    /** Launch power, a 16.16 percentage. */
    int powerPercent;
    int endX;
    int endY;
    int hitX;
    int hitY;
    int radius;
    /** -1 when the plan has no target. */
    int slot;

    /**
     * Below 0 when {@code other} is the better plan: more weight on the units it should hit
     * (foeWeight, counted where isHostile holds) less the weight on its own side.
     */
    int compareTo(final Task other) {
        // For example, 5 foe and 1 friend against 3 foe and 0 friend gives 4 - 3 = 1, so this plan
        // ranks above the other.
        return (this.foeWeight - this.friendWeight) - (other.foeWeight - other.friendWeight);
    }
}
