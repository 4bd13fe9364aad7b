public final class BattleState
{
    int hits;
    int damage;
    int cooldown;
    int mode;
    int count;
    boolean locked;
    boolean done;
    Monster target;

    public BattleState() {
        super();
        this.mode = 0;
        this.locked = false;
        this.done = false;
        this.mode = 0;
        this.hits = 0;
        this.damage = 0;
        this.locked = false;
        this.done = false;
    }
}
