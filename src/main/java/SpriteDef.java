public final class SpriteDef {
    int kind;
    int side;
    int count;
    byte position;
    int[] indices;
    StatusEffect[] parts;
    int skillId;
    int skillLevel;
    Monster startFrame;
    Monster endFrame;
    boolean mirrored= false;
}
