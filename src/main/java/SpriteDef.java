public final class SpriteDef {
    int originX;
    int originY;
    int count;
    byte type;
    int[] indices;
    StatusEffect[] parts;
    int width;
    int height;
    Monster startFrame;
    Monster endFrame;
    boolean mirrored= false;
}
