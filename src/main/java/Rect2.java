// Rectangle of an animation cell (Animation.cellRect).
public class Rect2 {
    int x;
    int y;
    int width;
    int height;

    /**
     * Width and height are stored as given; nothing is validated.
     */
    public Rect2(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
