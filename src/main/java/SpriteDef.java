public final class SpriteDef {
    int originX;
    int originY;
    int count;
    byte position;
    int[] indices;
    StatusEffect[] parts;
    int width;
    int height;
    Monster startFrame;
    Monster endFrame;
    boolean mirrored= false;
}
