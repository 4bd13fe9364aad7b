/**
 * Mutable record of one chosen action; both index fields start at -1.
 */
public final class Choice  {
    public int targetIndex = -1;
    public int type;
    public boolean rightSide;
    public boolean areaSkill;
    public Monster actor;
    public int skillIndex = -1;
}
