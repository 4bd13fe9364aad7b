/**
 * Mutable record of hit, frame, cooldown, mode and count values, a lock flag, a direction flag and
 * a Monster; the constructor zeroes hits, frame and mode and clears both flags, and the rest keep
 * Java defaults.
 */
public final class BattleState
{
    int hits;
    int frame;
    int cooldown;
    int mode;
    int count;
    boolean locked;
    boolean myDirection;
    Monster unit;

    public BattleState() {
        super();
        this.mode = 0;
        this.locked = false;
        this.myDirection = false;
        this.mode = 0;
        this.hits = 0;
        this.frame = 0;
        this.locked = false;
        this.myDirection = false;
    }
}
