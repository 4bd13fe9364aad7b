public final class ItemInfo {
  int id;
  
  String name;
  
  int[] values = null;
  
  String desc = "";
  
  int level;
  
  int price;
  
  boolean stackable;
  
  boolean equipable;
  
  int hp = 0;
  
  int mp = 0;
  
  int exp = 0;
  
  int type;
  
  StatusEffect equipInfo = null;
}
