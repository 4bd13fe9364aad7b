// FocusMoveEvent: the view pans to a point at a speed (returnToPlayer: and back to the player)
public final class QuakeEvent extends Region {
    int x;
    int y;
    int speed;
    boolean returnToPlayer;

    /**
     * Stores every argument unchanged; kind goes to Region and nothing is validated here.
     */
    QuakeEvent(int kind, int x, int y, int speed, boolean returnToPlayer) {
        super(kind);
        this.x = x;
        this.y = y;
        this.speed = speed;
        this.returnToPlayer = returnToPlayer;
    }
}
