/**
 * Plain data holder for an animation, an anchor name, target coordinates and a direction flag,
 * starting at null, "middle", (0, 0) and false.
 */
public final class Alignment
{
    Animation animation;
    String anchor;
    int targetX;
    int targetY;
    boolean myDirection;

    public Alignment(final GameScreen gameScreen) {
        this.animation = null;
        this.anchor = "middle";
        this.targetX = 0;
        this.targetY = 0;
        this.myDirection = false;
    }
}
