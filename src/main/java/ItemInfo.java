public final class ItemInfo {
  int id;
  
  String name;
  
  int[] attributes = null;
  
  String desc = "";
  
  int level;
  
  int price;
  
  boolean shown;
  
  boolean stone;
  
  int hp = 0;
  
  int mp = 0;
  
  int exp = 0;
  
  int forgeCount;
  
  StatusEffect equipInfo = null;
}
