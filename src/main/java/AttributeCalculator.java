/**
 * Derives item stats from the static ItemConfig tables. An item index divided by
 * ItemConfig.itemsPerType picks the type table, and its findItem returns the base entry.
 * getAttributes and getSkill layer an item instance's extras over that entry, and computeValue
 * prices an item that has no fixed price.
 */
public final class AttributeCalculator {
  GameScreen game;
  
  public AttributeCalculator(GameScreen g) { this.game = g; }
  
  /**
   * Copies the base array so the table entry stays unchanged, then adds each extra's values index
   * by index; a null item yields base values only. Example: base {5,0,3} plus extra {1,2,0} gives
   * {6,2,3}.
   */
  final int[] getAttributes(ItemConfig item, int itemIdx) {
    int type = itemIdx / ItemConfig.itemsPerType;
    int[] attrs = new int[(ItemConfig.itemTypes[type]).findItem(itemIdx).attributes.length];
    for (int i = 0; i < attrs.length; i++)
      attrs[i] = (ItemConfig.itemTypes[type]).findItem(itemIdx).attributes[i]; 
    if (item != null) {
      int s = item.extras.size();
      for (int i = 0; i < s; i++) {
        ItemConfig extra = (ItemConfig)item.extras.elementAt(i);
        int[] t = ItemConfig.getAttributes(extra, extra.itemId, this.game);
        for (int b = 0; b < t.length; b++)
          attrs[b] += t[b];
      } 
    } 
    return attrs;
  }
  
  static String attributeName(int idx) {
    switch (idx) {
      case 0:
        return "体力";
      case 1:
        return "法力";
      case 2:
        return "武力";
      case 3:
        return "智力";
      case 4:
        return "防御";
      case 5:
        return "敏捷";
      case 6:
        return "爆击";
    } 
    return "";
  }
  
  /**
   * Finds the type through ItemConfig.getTypeIndex instead of dividing, and returns the entry's
   * forgeLimit.
   */
  final int getRequiredLevel(int item) {
    int i;
    return (ItemConfig.itemTypes[
        i = ItemConfig.getTypeIndex(item, this.game)])
      .findItem(item).forgeLimit;
  }
  
  final String getDesc(int item) {
    int i = item;
    return (ItemConfig.itemTypes[i /= ItemConfig.itemsPerType]).findItem(item).desc;
  }
  
  /**
   * A non-null effect from the extras wins; otherwise the base effect is copied field by field
   * into a new StatusEffect, so callers can change it without altering the table.
   */
  final StatusEffect getSkill(ItemConfig item, int itemIdx) {
    if (item != null) {
      StatusEffect s = null;
      int i = 0;
      // only the last extra's effect is kept
      for (int idx = item.extras.size(); i < idx; i++) {
        ItemConfig magic = (ItemConfig)item.extras.elementAt(i);
        s = ItemConfig.getMagic(magic, magic.itemId, this.game);
      } 
      if (s != null)
        return s; 
    } 
    int x = itemIdx;
    StatusEffect ep;
    if ((ep = (ItemConfig.itemTypes[x /= ItemConfig.itemsPerType]).findItem(itemIdx).effect) == null)
      return null; 
    StatusEffect magic = new StatusEffect();
    magic.type = ep.type;
    magic.turns = ep.turns;
    magic.amount = ep.amount;
    magic.chance = ep.chance;
    return magic;
  }
  
  /**
   * Indices 0 and 1 weigh a fifth of basePrice (multiplied before dividing), the rest a full
   * basePrice; the level adds twice that, and a base effect adds 40 times it. Example: basePrice
   * 10, attrs {5,0,2,0,0,0,0}, level 3, no effect gives 10+20+60=90.
   */
  private int computeValue(int item) {
    int[] attrs = getAttributes(null, item);
    int i = 0;
    i += attrs[0] * ItemConfig.basePrice / 5;
    i += attrs[1] * ItemConfig.basePrice / 5;
    i += attrs[2] * ItemConfig.basePrice;
    i += attrs[4] * ItemConfig.basePrice;
    i += attrs[5] * ItemConfig.basePrice;
    i += attrs[3] * ItemConfig.basePrice;
    i += attrs[6] * ItemConfig.basePrice;
    i += (getRequiredLevel(item) << 1) * ItemConfig.basePrice;
    if (getSkill(null, item) != null)
      i += 40 * ItemConfig.basePrice; 
    return i;
  }
  
  /**
   * Equipable types fall back to computeValue when their price is 0; other types fall back only
   * for stone entries and otherwise return the stored price, even 0.
   */
  final int getValue(int item) {
    int v;
    int type = item / ItemConfig.itemsPerType;
    if ((ItemConfig.itemTypes[type]).equipable) {
      if ((v = (ItemConfig.itemTypes[type]).findItem(item).price) == 0)
        v = computeValue(item); 
    } else if ((v = (ItemConfig.itemTypes[type]).findItem(item).price) == 0 && (ItemConfig.itemTypes[type]).findItem(item).stone) {
      v = computeValue(item);
    } 
    return v;
  }
}
