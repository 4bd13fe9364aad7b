// NPCMOVE: a walker goes to a point (panView: the view follows it; keepFacing: it keeps its facing)
public final class MoveEvent extends Region {
    int x;
    int y;
    Actor who;
    boolean panView;
    boolean keepFacing;
    int speed;

    /**
     * Stores every argument unchanged; kind goes to Region and no value is range-checked here.
     */
    MoveEvent(int kind, int x, int y, Actor who, boolean panView, boolean keepFacing, int speed) {
        super(kind);
        this.x = x;
        this.y = y;
        this.who = who;
        this.panView = panView;
        this.keepFacing = keepFacing;
        this.speed = speed;
    }
}
