/*
 * Parses the item catalogue text into a static array of category records (Menu), each holding its
 * item entries (ItemInfo), and then answers lookups by item id. An id is mapped to its category
 * index by integer division by itemsPerType, and that category's findItem gives the entry, so
 * loadItemTypes must run before any lookup or itemTypes is still null. Many lookups delegate to
 * AttributeCalculator for attributes, effects, values and descriptions, and getDescription joins
 * the results into a string marked up with #, /, $ and &. An instance stands for one owned item
 * with a level and a Vector of extras, whose size is shown after the name. useItem applies fixed
 * recovery effects, keyed by item id, to a Monster and posts a message to the screen.
 */
import java.util.Random;
import java.util.Vector;

// 物品配置类 - 处理游戏物品系统
public final class ItemConfig {
   
   // 物品属性
   int itemId;        // 物品ID
   int level;         // 物品等级
   int slotLimit;     // 等级的5倍
   Vector extras;     // 附加项, 数量显示在名称后
   
   /**
    * Index t follows the order of the records in the file, and lookups index this array with id /
    * itemsPerType, so the file order must match the id ranges.
    */
   static Menu[] itemTypes = null;  // 物品类型数组
   static int basePrice = 40;        // 单价, 由 @onePrice 读取
   /**
    * Divisor that maps an item id to its category index: id 407 gives 407 / 100 = 4, which is
    * itemTypes[4].
    */
   static int itemsPerType = 100;    // 每种类型的物品数量
   
   // 从 /option/itemType.txt 读取物品类型及其物品明细
   static void loadItemTypes(GameCanvas canvas) {
      String file = canvas.readText("/option/itemType.txt");
      
      // The header value ends at "\r\n", so the file needs CRLF line endings for this and every
      // later line-terminated value.
      int countPos = file.indexOf("@count", 0);
      
      int pos = file.indexOf("=", countPos);
      
      int typeCount = Integer.parseInt(file.substring(pos + 1, file.indexOf("\r\n", pos)));
      
      itemTypes = new Menu[typeCount];
      
      // One empty bucket per category is created, so GameScreen.itemBuckets has the same length as
      // itemTypes.
      GameScreen.itemBuckets = new Vector[itemTypes.length];
      
      for (int i = 0; i < GameScreen.itemBuckets.length; i++) {
         GameScreen.itemBuckets[i] = new Vector();
      }
      
      // 图片路径读取后未使用
      pos = file.indexOf("=", file.indexOf("@imgPath", pos));
      
      file.substring(pos + 1, file.indexOf("\r\n", pos));
      
      pos = file.indexOf("=", file.indexOf("@onePrice", pos));
      
      int lineEnd = file.indexOf("\r\n", pos);
      
      basePrice = Integer.parseInt(file.substring(pos + 1, lineEnd));
      
      for (int t = 0; t < itemTypes.length; t++) {
         // Each category search starts from lineEnd, which by now is the end of the last detail
         // line of the previous category, so categories are consumed one after another.
         pos = file.indexOf("=", file.indexOf("@id", file.indexOf("@itemType|", lineEnd)));
         
         int typeId = Integer.parseInt(file.substring(pos + 1, file.indexOf("|", pos)));
         
         pos = file.indexOf("=", file.indexOf("@isU=", pos));
         
         String value = file.substring(pos + 1, file.indexOf("|", pos));
         
         // Only the exact text "true" sets the flag; any other value leaves it false.
         boolean usable = false;
         if (value.equals("false")) {
            usable = false;
         } else if (value.equals("true")) {
            usable = true;
         }
         
         pos = file.indexOf("=", file.indexOf("@isE=", pos));
         
         value = file.substring(pos + 1, file.indexOf("|", pos));
         
         boolean equipable = false;
         if (value.equals("false")) {
            equipable = false;
         } else if (value.equals("true")) {
            equipable = true;
         }
         
         pos = file.indexOf("=", file.indexOf("@isW=", pos));
         
         value = file.substring(pos + 1, file.indexOf("|", pos));
         
         boolean wearable = false;
         if (value.equals("false")) {
            wearable = false;
         } else if (value.equals("true")) {
            wearable = true;
         }
         
         pos = file.indexOf("=", file.indexOf("@isDrop=", pos));
         
         value = file.substring(pos + 1, file.indexOf("|", pos));
         
         // Any value other than exactly "true" gives false.
         boolean droppable;
         if (value.equals("true")) {
            droppable = true;
         } else {
            droppable = false;
         }
         
         pos = file.indexOf("=", file.indexOf("@isShopShow=", pos));
         
         value = file.substring(pos + 1, file.indexOf("|", pos));
         
         // Defaults to true, so only the exact text "false" hides the category from the shop.
         boolean shopShow = true;
         if (value.equals("false")) {
            shopShow = false;
         } else if (value.equals("true")) {
            shopShow = true;
         }
         
         pos = file.indexOf("=", file.indexOf("@imgID=", pos));
         
         int imageIndex = Integer.parseInt(file.substring(pos + 1, file.indexOf("|", pos)));
         
         pos = file.indexOf("=", file.indexOf("|@name=", pos));
         
         String categoryName = file.substring(pos + 1, file.indexOf("|", pos));
         
         // 图片路径读取后未使用
         pos = file.indexOf("=", file.indexOf("|@imgPath=", pos));
         
         file.substring(pos + 1, file.indexOf("|", pos));
         
         pos = file.indexOf("=", file.indexOf("|@itemCount", pos));
         
         lineEnd = file.indexOf("\r\n", pos);
         
         // itemCount sets how many @itemDetail records the inner loop reads for this category.
         int itemCount = Integer.parseInt(file.substring(pos + 1, lineEnd));
         
         itemTypes[t] = new Menu();
         itemTypes[t].typeId = typeId;
         itemTypes[t].equipable = equipable;
         itemTypes[t].name = categoryName;
         itemTypes[t].imageId = imageIndex;
         // The @isW flag is stored as isWeapon; getSlotTypeIds and isWeapon read it.
         itemTypes[t].isWeapon = wearable;
         itemTypes[t].details = new ItemInfo[itemCount];
         itemTypes[t].shopShow = shopShow;
         itemTypes[t].usable = usable;
         itemTypes[t].discardable = droppable;
         
         for (int i = 0; i < itemTypes[t].details.length; i++) {
            // Each detail record is found after the current pos, so its records must follow the
            // category line in order.
            pos = file.indexOf("=", file.indexOf("@id=", file.indexOf("@itemDetail|", pos)));
            
            int itemID = Integer.parseInt(file.substring(pos + 1, file.indexOf("|", pos)));
            
            pos = file.indexOf("=", file.indexOf("|@isShow=", pos));
            
            value = file.substring(pos + 1, file.indexOf("|", pos));
            
            // Defaults to true, so only the exact text "false" hides the entry from getShowIds and
            // getShowIdsUpTo.
            boolean showFlag = true;
            if (value.equals("true")) {
               showFlag = true;
            } else if (value.equals("false")) {
               showFlag = false;
            }
            
            pos = file.indexOf("=", file.indexOf("|@isStone=", pos));
            
            value = file.substring(pos + 1, file.indexOf("|", pos));
            
            // Only the exact text "true" marks the entry as a stone, which getDescription treats
            // like equipment.
            boolean isStone;
            if (value.equals("true")) {
               isStone = true;
            } else {
               isStone = false;
            }
            
            pos = file.indexOf("=", file.indexOf("|@duanCount=", pos));
            
            int forgeCount = Integer.parseInt(file.substring(pos + 1, file.indexOf("|", pos)));
            
            pos = file.indexOf("=", file.indexOf("@att=", pos));
            
            String attrText = file.substring(pos + 1, file.indexOf("|", pos));
            
            // 7个属性值, 以逗号分隔
            int[] itemAttributes = new int[7];
            
            int startPos = 0;
            
            // Each pass takes the text up to the next comma, or to the end for the last value. For
            // "5,0,3,0,0,0,1", pass 6 finds no comma and takes "1". Exactly seven values are
            // required: with fewer, startPos runs past the end and substring throws, and an empty
            // part makes parseInt throw.
            for (int a = 0; a < itemAttributes.length; a++) {
               int c = attrText.indexOf(",", startPos);
               if (c == -1) {
                  c = attrText.length();
               }
               
               String part = attrText.substring(startPos, c);
               
               startPos = c + 1;
               
               itemAttributes[a] = Integer.parseInt(part);
            }
            
            pos = file.indexOf("=", file.indexOf("|@magic=", pos));
            
            String magicText = file.substring(pos + 1, file.indexOf("|", pos));
            
            // 状态魔法解析, 以 & 分隔
            StatusEffect effect = null;
            // An empty @magic value leaves effect null, and getDescription then adds no effect
            // text.
            if (magicText != null && !magicText.equals("")) {
               int index = 0;
               
               Vector num = new Vector();
               
               int amp;
               // Splits on "&": "3&10&2" gives the parts "3", "10" and "2", and the tail after the
               // last "&" is added below.
               while ((amp = magicText.indexOf("&", index)) != -1) {
                  num.addElement(magicText.substring(index, amp));
                  index = amp + 1;
               }
               
               num.addElement(magicText.substring(index, magicText.length()));
               
               effect = new StatusEffect();
               
               int numCount = num.size();
               
               // Parts map to type, amount, turns and chance in that order; missing parts give 0
               // (for "3&10&2", chance is 0) and parts beyond four are ignored.
               for (int k = 0; k < 4; k++) {
                  int tempValue = 0;
                  if (k < numCount) {
                     tempValue = Integer.parseInt((String)num.elementAt(k));
                  }
                  
                  switch (k) {
                     case 0:
                        effect.type = tempValue;
                        break;
                     case 1:
                        effect.amount = tempValue;
                        break;
                     case 2:
                        effect.turns = tempValue;
                        break;
                     case 3:
                        effect.chance = tempValue;
                        break;
                     default:
                        break;
                  }
               }
            }
            
            // This search has no trailing "=" in its key, unlike most others, but still reads from
            // the next "=".
            pos = file.indexOf("=", file.indexOf("@useCount", pos));
            
            int useCount = Integer.parseInt(file.substring(pos + 1, file.indexOf("|", pos)));
            
            // 明细的图片ID读取后未使用
            pos = file.indexOf("=", file.indexOf("|@imgID=", pos));
            
            Integer.parseInt(file.substring(pos + 1, file.indexOf("|", pos)));
            
            pos = file.indexOf("=", file.indexOf("@r=", pos));
            
            int red = Integer.parseInt(file.substring(pos + 1, file.indexOf("|", pos)));
            
            pos = file.indexOf("=", file.indexOf("@g=", pos));
            
            int green = Integer.parseInt(file.substring(pos + 1, file.indexOf("|", pos)));
            
            pos = file.indexOf("=", file.indexOf("@b=", pos));
            
            int blue = Integer.parseInt(file.substring(pos + 1, file.indexOf("|", pos)));
            
            pos = file.indexOf("=", file.indexOf("@price=", pos));
            
            int itemPrice = Integer.parseInt(file.substring(pos + 1, file.indexOf("|", pos)));
            
            pos = file.indexOf("=", file.indexOf("@name=", pos));
            
            String itemName = file.substring(pos + 1, file.indexOf("|", pos));
            
            pos = file.indexOf("=", file.indexOf("@intro=", pos));
            
            // The description runs to the line end, and this lineEnd is where the search for the
            // next category begins.
            lineEnd = file.indexOf("\r\n", pos);
            
            String itemDesc = file.substring(pos + 1, lineEnd);
            
            itemTypes[t].details[i] = new ItemInfo();
            itemTypes[t].details[i].id = itemID;
            itemTypes[t].details[i].red = red;
            itemTypes[t].details[i].green = green;
            itemTypes[t].details[i].blue = blue;
            itemTypes[t].details[i].forgeLimit = forgeCount;
            itemTypes[t].details[i].attributes = itemAttributes;
            itemTypes[t].details[i].name = itemName;
            itemTypes[t].details[i].stone = isStone;
            itemTypes[t].details[i].desc = itemDesc;
            itemTypes[t].details[i].effect = effect;
            itemTypes[t].details[i].useCount = useCount;
            itemTypes[t].details[i].price = itemPrice;
            itemTypes[t].details[i].shown = showFlag;
         }
      }
   }
   
   /**
    * extras starts empty, so getExtraCount is 0 and the name has no "+n" suffix until extras are
    * added.
    */
   public ItemConfig(GameScreen screen, int itemId, int level) {
      this.extras = new Vector();
      this.itemId = itemId;
      this.level = level;
      this.slotLimit = this.level * 5;
   }
   
   /**
    * Requests garbage collection only once the catalogue is loaded; itemTypes itself is kept.
    */
   static void releaseCache() {
      if (itemTypes == null) {
         return;
      }
      System.gc();
   }
   
   /**
    * A new AttributeCalculator is built on every call; the result is its seven-value attribute
    * array for this item and id.
    */
   static int[] getAttributes(ItemConfig item, int id, GameScreen screen) {
      return (new AttributeCalculator(screen)).getAttributes(item, id);
   }
   
   static int[] getColor(int id, GameScreen screen) {
      new AttributeCalculator(screen);
      
      int typeIndex = id / itemsPerType;
      
      int[] color = new int[3];
      
      color[0] = itemTypes[typeIndex].findItem(id).red;
      color[1] = itemTypes[typeIndex].findItem(id).green;
      color[2] = itemTypes[typeIndex].findItem(id).blue;
      return color;
   }
   
   static StatusEffect getMagic(ItemConfig item, int id, GameScreen screen) {
      return (new AttributeCalculator(screen)).getSkill(item, id);
   }
   
   /**
    * Appends "+n" when the item has extras: an item with 2 extras is shown as "name+2", while a
    * null item or an empty extras Vector gives the plain name.
    */
   static String getDisplayName(ItemConfig item, int id, GameScreen screen) {
      new AttributeCalculator(screen);
      
      int typeIndex = id / itemsPerType;
      
      String name = itemTypes[typeIndex].findItem(id).name;
      if (item != null && item.getExtraCount() > 0) {
         name = name + "+" + item.getExtraCount();
      }
      
      return name;
   }
   
   static String getName(int id, GameScreen screen) {
      new AttributeCalculator(screen);
      
      int typeIndex = id / itemsPerType;
      
      String name = itemTypes[typeIndex].findItem(id).name;
      return name;
   }
   
   /**
    * Consumables (neither equipment nor stone) get the effect text followed by the catalogue
    * description. Equipment and stones also get a list of their non-zero attributes. Segments are
    * separated by "&", which acts as the line break in this markup.
    */
   static String getDescription(ItemConfig item, int id, GameScreen screen) {
      AttributeCalculator calc = new AttributeCalculator(screen);
      
      int typeIndex = id / itemsPerType;
      ItemInfo info = itemTypes[typeIndex].findItem(id);
      StatusEffect effect = getMagic(item, id, calc.game);
      String text;
      if (!itemTypes[typeIndex].equipable && !info.stone) {
         text = "";
         if (effect != null) {
            text = text + StatusEffect.describeDetail(effect) + "&";
         }
         
         text = text + calc.getDesc(id);
      } else {
         // Attributes come from the calculator for this item and id, not from the raw parsed
         // array, so they can differ from the catalogue values.
         int[] attrs = calc.getAttributes(item, id);
         text = "";
         if (effect != null) {
            text = text + StatusEffect.describeDetail(effect) + "&";
         }
         
         // 每两项属性换一行
         int shownCount = 0;
         
         // Attribute 0 is checked first, so when shown its count is always 1 and a space always
         // follows it.
         if (attrs[0] != 0) {
            ++shownCount;
            if (attrs[0] > 0) {
               text = text + "#" + AttributeCalculator.attributeName(0) + "/$" + "+" + Math.abs(attrs[0]) + "/";
            } else {
               text = text + "#" + AttributeCalculator.attributeName(0) + "/$" + "-" + Math.abs(attrs[0]) + "/";
            }
            
            text = text + " ";
         }
         
         if (attrs[1] != 0) {
            ++shownCount;
            if (attrs[1] > 0) {
               text = text + "#" + AttributeCalculator.attributeName(1) + "/$" + "+" + Math.abs(attrs[1]) + "/";
            } else {
               text = text + "#" + AttributeCalculator.attributeName(1) + "/$" + "-" + Math.abs(attrs[1]) + "/";
            }
            
            if (shownCount % 2 != 0) {
               text = text + " ";
            } else {
               text = text + "&";
            }
         }
         
         if (attrs[2] != 0) {
            ++shownCount;
            if (attrs[2] > 0) {
               text = text + "#" + AttributeCalculator.attributeName(2) + "/$" + "+" + Math.abs(attrs[2]) + "/";
            } else {
               text = text + "#" + AttributeCalculator.attributeName(2) + "/$" + "-" + Math.abs(attrs[2]) + "/";
            }
            
            if (shownCount % 2 != 0) {
               text = text + " ";
            } else {
               text = text + "&";
            }
         }
         
         if (attrs[4] != 0) {
            ++shownCount;
            if (attrs[4] > 0) {
               text = text + "#" + AttributeCalculator.attributeName(4) + "/$" + "+" + Math.abs(attrs[4]) + "/";
            } else {
               text = text + "#" + AttributeCalculator.attributeName(4) + "/$" + "-" + Math.abs(attrs[4]) + "/";
            }
            
            if (shownCount % 2 != 0) {
               text = text + " ";
            } else {
               text = text + "&";
            }
         }
         
         if (attrs[5] != 0) {
            ++shownCount;
            if (attrs[5] > 0) {
               text = text + "#" + AttributeCalculator.attributeName(5) + "/$" + "+" + Math.abs(attrs[5]) + "/";
            } else {
               text = text + "#" + AttributeCalculator.attributeName(5) + "/$" + "-" + Math.abs(attrs[5]) + "/";
            }
            
            if (shownCount % 2 != 0) {
               text = text + " ";
            } else {
               text = text + "&";
            }
         }
         
         // Index 3 is checked after 4 and 5, so the display order is 0, 1, 2, 4, 5, 3, 6.
         if (attrs[3] != 0) {
            ++shownCount;
            if (attrs[3] > 0) {
               text = text + "#" + AttributeCalculator.attributeName(3) + "/$" + "+" + Math.abs(attrs[3]) + "/";
            } else {
               text = text + "#" + AttributeCalculator.attributeName(3) + "/$" + "-" + Math.abs(attrs[3]) + "/";
            }
            
            if (shownCount % 2 != 0) {
               text = text + " ";
            } else {
               text = text + "&";
            }
         }
         
         if (attrs[6] != 0) {
            ++shownCount;
            if (attrs[6] > 0) {
               text = text + "#" + AttributeCalculator.attributeName(6) + "/$" + "+" + Math.abs(attrs[6]) + "/";
            } else {
               text = text + "#" + AttributeCalculator.attributeName(6) + "/$" + "-" + Math.abs(attrs[6]) + "/";
            }
            
            if (shownCount % 2 != 0) {
               text = text + " ";
            } else {
               text = text + "&";
            }
         }
         // Either parity appends "&" and then the catalogue description.
         if (shownCount % 2 == 0) {
            text = text + "&" + calc.getDesc(id);
         } else {
            text = text + "&" + calc.getDesc(id);
         }
      }
      
      // Falls back to the display name when the assembled text is empty.
      if (text == null || text.equals("")) {
         text = getDisplayName(item, id, calc.game);
      }
      
      return text;
   }
   
   /**
    * Category 1 draws from all of its items. Any other category splits its items' values into five
    * equal bands and draws from band tier, expected to be 0 to 4.
    */
   static int pickRandomItem(int typeIndex, int tier, Random random, GameScreen screen) {
      int[] candidates = null;
      AttributeCalculator calc = new AttributeCalculator(screen);
      switch (typeIndex) {
         case 1:
            candidates = getAllIds(1);
            break;
         default:
            // 按数值范围分5档, 取指定档位内的物品
            int[] ids = getAllIds(typeIndex);
            // minValue starts at 9999 and maxValue at 0, and both are narrowed by each item's
            // value from AttributeCalculator.getValue.
            int minValue = 9999;
            int maxValue = 0;
            
            for (int i = 0; i < ids.length; ++i) {
               int value = calc.getValue(ids[i]);
               if (value < minValue) {
                  minValue = value;
               }
               
               if (value >= maxValue) {
                  maxValue = value;
               }
            }
            
            // Band width uses integer division: min 100 and max 600 give step 100, so tier 2
            // covers 300 to 400 and tier 4 covers 500 to 600. Bounds are inclusive, so a value of
            // 400 falls in both tier 2 and tier 3.
            int step = (maxValue - minValue) / 5;
            int low = minValue + tier * step;
            // 最高档取到最大值
            int high = tier == 4 ? maxValue : minValue + (tier + 1) * step;
            Vector matches = new Vector();
            
            for (int i = 0; i < ids.length; ++i) {
               int value = calc.getValue(ids[i]);
               if (value >= low && value <= high) {
                  // Matching ids are stored as strings in the Vector and parsed back into an int
                  // array below.
                  matches.addElement(ids[i] + "");
               }
            }
            
            // 档位内没有物品时, 从该类全部物品中取
            if (matches.size() == 0) {
               candidates = ids;
               break;
            }
            
            candidates = new int[matches.size()];
            
            for (int i = 0; i < candidates.length; ++i) {
               String entry = (String)matches.elementAt(i);
               candidates[i] = Integer.parseInt(entry);
            }
            
            matches.removeAllElements();
            break;
      }
      
      // The index comes from GfxUtil.randomBelow with the candidate count as its bound.
      int picked = candidates[GfxUtil.randomBelow(random, candidates.length)];
      return picked;
   }
   
   /**
    * Picks from the category's ids in file order at position from plus
    * GfxUtil.randomBelow(GameScreen.random, to - from).
    */
   static int randomId(int typeIndex, int from, int to) {
      int[] ids = getAllIds(typeIndex);
      
      int offset = GfxUtil.randomBelow(GameScreen.random, to - from);
      return ids[offset + from];
   }
   
   static boolean isStone(int id, GameScreen screen) {
      new AttributeCalculator(screen);
      
      int typeIndex = id / itemsPerType;
      
      boolean stone = itemTypes[typeIndex].findItem(id).stone;
      return stone;
   }
   
   static boolean isEquipment(int id, GameScreen screen) {
      new AttributeCalculator(screen);
      
      int typeIndex = id / itemsPerType;
      
      boolean equipable = itemTypes[typeIndex].equipable;
      return equipable;
   }
   
   /**
    * -1 returns a fixed all-weapons label instead of indexing itemTypes.
    */
   static String getTypeName(int typeIndex) {
      if (typeIndex == -1) {
         return "所有武器";
      } else {
         String name = itemTypes[typeIndex].name;
         return name;
      }
   }
   
   /**
    * For example, id 409 maps to category index 4.
    */
   static int getTypeIndex(int id, GameScreen screen) {
      new AttributeCalculator(screen);
      
      int typeIndex = id / itemsPerType;
      return typeIndex;
   }
   
   /**
    * Ids 400 to 402 restore MP and 407 to 409 restore HP, each clamped to its maximum; 403 revives
    * the target; 404 to 406 only report that they can't be used directly.
    */
   static void useItem(ItemConfig item, GameScreen screen, Monster target) {
      new AttributeCalculator(screen);
      String message = "";
      switch (item.itemId) {
         case 400:
            // Division binds tighter than the shift, so this adds (maxMp / 10) << 1, twice a
            // truncated tenth. With maxMp 95 that is 9 << 1 = 18, not 19.
            target.mp += target.maxMp / 10 << 1;
            if (target.mp > target.maxMp) {
               target.mp = target.maxMp;
            }
            
            message = screen.getUnitName(target) + "内力恢复20%";
            break;
         case 401:
            // A truncated tenth times 5: with maxMp 95 this adds 45.
            target.mp += target.maxMp / 10 * 5;
            if (target.mp > target.maxMp) {
               target.mp = target.maxMp;
            }
            
            message = screen.getUnitName(target) + "内力恢复50%";
            break;
         case 402:
            target.mp += target.maxMp / 10 * 7;
            if (target.mp > target.maxMp) {
               target.mp = target.maxMp;
            }
            
            message = screen.getUnitName(target) + "内力恢复70%";
            break;
         // Revival resets HP and MP to their maxima and clears both buff and statusEffect.
         case 403:
            target.alive = true;
            target.hp = target.hpCap;
            target.mp = target.maxMp;
            target.buff = null;
            target.statusEffect = null;
            message = screen.getUnitName(target) + "已经复活";
            break;
         case 404:
            message = "钥匙无法直接使用";
            break;
         case 405:
            message = "声望令碎片无法直接使用";
            break;
         case 406:
            message = "声望令牌无法直接使用";
            break;
         case 407:
            // Same truncated-tenth rule as MP: with hpCap 95 this adds 18.
            target.hp += target.hpCap / 10 << 1;
            if (target.hp > target.hpCap) {
               target.hp = target.hpCap;
            }
            
            message = screen.getUnitName(target) + "体力恢复了20%";
            break;
         case 408:
            target.hp += target.hpCap / 10 * 5;
            if (target.hp > target.hpCap) {
               target.hp = target.hpCap;
            }
            
            message = screen.getUnitName(target) + "体力恢复了50%";
            break;
         case 409:
            target.hp += target.hpCap / 10 * 7;
            if (target.hp > target.hpCap) {
               target.hp = target.hpCap;
            }
            
            message = screen.getUnitName(target) + "体力恢复了70%";
            break;
         // Ids not listed leave the message empty, so nothing is posted.
         default:
            break;
      }
      
      if (!message.equals("")) {
         screen.addText(message);
      }
      
   }
   
   static boolean isUsable(int id, GameScreen screen) {
      new AttributeCalculator(screen);
      
      int typeIndex = id / itemsPerType;
      
      boolean usable = itemTypes[typeIndex].usable;
      return usable;
   }
   
   static int getUseCount(int id, GameScreen screen) {
      new AttributeCalculator(screen);
      
      int typeIndex = id / itemsPerType;
      
      int useCount = itemTypes[typeIndex].findItem(id).useCount;
      return useCount;
   }
   
   /**
    * Collects the typeId of each equipment category that is not flagged as a weapon and whose
    * typeId is not 3. The values are the file's typeIds, not array indexes.
    */
   static int[] getSlotTypeIds() {
      Vector ids = new Vector();
      
      for(int i = 0; i < itemTypes.length; ++i) {
         if (itemTypes[i].equipable && !itemTypes[i].isWeapon && itemTypes[i].typeId != 3) {
            ids.addElement(itemTypes[i].typeId + "");
         }
      }
      
      int[] result = new int[ids.size()];
      
      for(int i = 0; i < result.length; ++i) {
         String entry = (String)ids.elementAt(i);
         result[i] = Integer.parseInt(entry);
      }
      
      return result;
   }
   
   static int getImageId(int typeIndex, GameScreen screen) {
      new AttributeCalculator(screen);
      return itemTypes[typeIndex].imageId;
   }
   
   static int getPrice(int id, GameScreen screen) {
      AttributeCalculator calc = new AttributeCalculator(screen);
      return calc.getValue(id);
   }
   
   static int[] getShowIds(int typeIndex) {
      Vector ids = new Vector();
      
      for(int i = 0; i < itemTypes[typeIndex].details.length; ++i) {
         if (itemTypes[typeIndex].details[i].shown) {
            ids.addElement(itemTypes[typeIndex].details[i].id + "");
         }
      }
      
      int[] result = new int[ids.size()];
      
      for(int i = 0; i < result.length; ++i) {
         String entry = (String)ids.elementAt(i);
         result[i] = Integer.parseInt(entry);
      }
      
      return result;
   }
   
   /**
    * Scans only the first limit entries of the category; a limit larger than the entry count makes
    * the array access throw.
    */
   static int[] getShowIdsUpTo(int typeIndex, int unused, int limit) {
      Vector ids = new Vector();
      
      for(int i = 0; i < limit; ++i) {
         if (itemTypes[typeIndex].details[i].shown) {
            ids.addElement(itemTypes[typeIndex].details[i].id + "");
         }
      }
      
      int[] result = new int[ids.size()];
      
      for(int i = 0; i < result.length; ++i) {
         String entry = (String)ids.elementAt(i);
         result[i] = Integer.parseInt(entry);
      }
      
      return result;
   }
   
   /**
    * Copies every entry id of the category in file order; pickRandomItem and randomId draw from
    * this array.
    */
   static int[] getAllIds(int typeIndex) {
      int[] ids = new int[itemTypes[typeIndex].details.length];
      
      for (int i = 0; i < ids.length; ++i) {
         ids[i] = itemTypes[typeIndex].details[i].id;
      }
      
      return ids;
   }
   
   static boolean isWeapon(int id, GameScreen screen) {
      int typeIndex = getTypeIndex(id, screen);
      return itemTypes[typeIndex].isWeapon;
   }
   
   /**
    * The result comes from AttributeCalculator.getRequiredLevel for the id.
    */
   static int getForgeLimit(int id, GameScreen screen) {
      AttributeCalculator calc = new AttributeCalculator(screen);
      return calc.getRequiredLevel(id);
   }
   
   /**
    * The extras count is the number shown after "+" by getDisplayName.
    */
   final int getExtraCount() {
      int count = this.extras.size();
      return count;
   }
}
