/**
 * Plain record of a named animation placement: row, position, loop count, frame delay and current
 * frame. The full constructor resets the frame to 0; other fields keep their defaults.
 */
public final class Entity {

    public Entity() {
    }

    public Entity(String name, int row, int x, int y, int loops, int frameDelay) {
        this.name = name;
        this.row = row;
        frame = 0;
        this.x = x;
        this.y = y;
        this.loops = loops;
        this.frameDelay = frameDelay;
    }

    int row;
    int x;
    int y;
    int loops;
    int speed;
    int frameDelay;
    int frame;
    String name;
    Animation animation;

    boolean visible;
    int timer;

}
