/**
 * One item table entry: attributes, text, price, flags, colour parts, forge limit and optional
 * effect.
 */
public final class ItemInfo {
  int id;
  
  String name;
  
  int[] attributes = null;
  
  String desc = "";
  
  int useCount;
  
  int price;
  
  boolean shown;
  
  boolean stone;
  
  int red = 0;
  
  int green = 0;
  
  int blue = 0;
  
  int forgeLimit;
  
  StatusEffect effect = null;
}
