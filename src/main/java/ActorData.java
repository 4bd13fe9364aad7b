/**
 * One entry of a map's tile table: its id, sheet, source rectangle, mirror and rotation.
 */
public final class ActorData {
   /**
    * Signed short, so ids range from -32768 to 32767.
    */
   public short id;
   public byte sheetId;
   public int srcX;
   public int srcY;
   public int srcWidth;
   public int srcHeight;
   public byte mirror;
   public byte rotation;
}
