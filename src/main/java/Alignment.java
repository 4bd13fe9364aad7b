public final class Alignment
{
    Animation animation;
    String anchor;
    int offsetX;
    int offsetY;
    boolean visible;

    public Alignment(final GameScreen gameScreen) {
        this.animation = null;
        this.anchor = "middle";
        this.offsetX = 0;
        this.offsetY = 0;
        this.visible = false;
    }
}
