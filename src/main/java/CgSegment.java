// One leg of a scripted camera/CG sequence (Region kind 203).
public class CgSegment {
    /**
     * Where the picture stops; it slides along x only, from the left when flip is set.
     */
    int endX;
    int endY;
    int speed;
    boolean flip;
    String path;

    public CgSegment(int endX, int endY, int speed, boolean flip, String path) {
        this.endX = endX;
        this.endY = endY;
        this.speed = speed;
        this.flip = flip;
        this.path = path;
    }
}
