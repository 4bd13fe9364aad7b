/**
 * Holds a level and position, both starting at zero, and an owning ActorData.
 */
public final class Cursor {
    int level;
    int position = 0;
    ActorData owner;

    public Cursor() {
        this.level = 0;
    }
}
