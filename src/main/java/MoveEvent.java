// NPCMOVE: a walker goes to a point (isT: the view follows it; isF: it keeps its facing)
public final class MoveEvent extends Region {
    int x;
    int y;
    Actor who;
    boolean isT;
    boolean isF;
    int speed;

    MoveEvent(int kind, int x, int y, Actor who, boolean isT, boolean isF, int speed) {
        super(kind);
        this.x = x;
        this.y = y;
        this.who = who;
        this.isT = isT;
        this.isF = isF;
        this.speed = speed;
    }
}
