/**
 * Holds stats for an actor such as level, hp, mp, atk and def.
 */
public final class ActorData {
   public short id;
   public byte sheetId;
   public int srcX;
   public int srcY;
   public int srcWidth;
   public int srcHeight;
   public byte mirror;
   public byte rotation;
}
