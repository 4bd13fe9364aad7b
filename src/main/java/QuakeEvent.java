// FocusMoveEvent: the view pans to a point at a speed (isT: and back to the player)
public final class QuakeEvent extends Region {
    int x;
    int y;
    int speed;
    boolean isT;

    QuakeEvent(int kind, int x, int y, int speed, boolean isT) {
        super(kind);
        this.x = x;
        this.y = y;
        this.speed = speed;
        this.isT = isT;
    }
}
