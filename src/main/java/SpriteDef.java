/**
 * Plain data holder of counts, indices, parts, skill fields and two Monster references.
 */
public final class SpriteDef {
    int kind;
    int side;
    int count;
    byte position;
    int[] indices;
    StatusEffect[] parts;
    int skillId;
    int skillLevel;
    Monster actor;
    Monster replacement;
    boolean mirrored= false;
}
