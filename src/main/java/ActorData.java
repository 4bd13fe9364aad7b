/**
 * Holds stats for an actor such as level, hp, mp, atk and def.
 */
public final class ActorData {
   public short id;
   public byte group;
   public int hp;
   public int mp;
   public int atk;
   public int def;
   public byte level;
   public byte flags;
}
