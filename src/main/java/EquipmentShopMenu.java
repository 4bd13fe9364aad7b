/*
 * Runs a shop and bag screen as a key-driven state machine. handleKey dispatches on state: 0 main
 * menu, 1 and 2 buy list, 4 sell list, 5 bag, 6 item action menu, 8 upgrade target list, 9 upgrade
 * action menu. Inside each list it also dispatches on mode: 0 moves across a strip of item
 * categories and 1 moves through the rows of one category. The load methods fill itemIds with
 * category type ids, reset the cursors and set the state, and the paint methods draw rows either
 * from owned groups (GameScreen.getGroup) or from ItemConfig's show ids. Gold, reputation, the bag
 * and the yes/no flag live in GameScreen statics shared with the rest of the game, and confirmed
 * actions take two calls gated on GameScreen.answeredYes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EquipmentShopMenu {
    GameScreen game;
    GameCanvas canvas;
    /**
     * Row in the main menu (0 to 8) and, in states 6 and 9, the index into actions.
     */
    int cursor = 0;
    /**
     * Category type ids shown in the top strip; itemCursor indexes it, and each id is passed to
     * GameScreen.getGroup or ItemConfig to get the rows below.
     */
    int[] itemIds = null;
    /**
     * Filled only by loadFilteredList, with every entry set to the same count; it is read through
     * getShowIdsUpTo on the buy screens.
     */
    int[] itemCounts = null;
    int itemCursor;
    /**
     * 0 while moving across the category strip, 1 while moving through the rows of the chosen
     * category; the back key also turns 2 into 1.
     */
    int mode;
    /**
     * Row inside the current category, wrapped between 0 and the row count minus one.
     */
    int subCursor;
    /**
     * Screen in use: 0 main menu, 1 buy list, 4 sell list, 5 bag, 6 item action menu, 8 upgrade
     * target list, 9 upgrade action menu.
     */
    int state;
    /**
     * Labels of the action menu for states 6 and 9, rebuilt each time an item is picked.
     */
    String[] actions = null;
    /**
     * Item the action menu acts on; in the upgrade flow it is the equipment being strengthened.
     */
    ItemConfig selected = null;
    /**
     * Word-wrapped description of the highlighted row, built lazily by the paint methods; any key
     * that changes the row nulls it so the next frame rebuilds it.
     */
    String[] wrappedText = null;
    /**
     * First wrapped line shown; left/right in mode 1 wrap it around wrappedText, and each rebuild
     * resets it to 0.
     */
    private int textScroll = 0;
    /**
     * Snapshot taken by loadUpgradeList and restored when backing out of the upgrade list;
     * savedSelected keeps the stone chosen in the bag so the final upgrade step can attach it and
     * take it out of the bag.
     */
    private int savedState;
    private int savedSubCursor;
    private int savedItemCursor;
    private ItemConfig savedSelected;
    private int savedMode;
    private String[] savedActions;

    /**
     * Starts on the main menu with the cursor on the first row.
     */
    public EquipmentShopMenu(GameScreen game, GameCanvas canvas, int mode) {
        this.game = game;
        this.canvas = canvas;
        this.state = 0;
        this.cursor = 0;
    }

    /**
     * Closes an action menu. From the upgrade action menu (9) it returns to the upgrade list (8),
     * and from any other state to the bag (5). actions and selected are dropped so a stale item is
     * not acted on.
     */
    final void resetMenu() {
        this.actions = null;
        this.selected = null;
        if (this.state == 9) {
            this.state = 8;
        } else {
            this.state = 5;
        }
    }

    /**
     * Builds the bag view: resets all cursors, then copies the type id of every non-null
     * ItemConfig.itemTypes entry except ids 3 and 8 into itemIds in table order, and enters state
     * 5.
     */
    final void loadItemList() {
        this.cursor = 0;
        this.itemCursor = 0;
        this.mode = 0;
        this.subCursor = 0;
        // 跳过类型 3 和 8
        this.itemIds = new int[ItemConfig.itemTypes.length - 2];
        // idx counts the slots filled so far; the array is two shorter than the type table,
        // matching the two skipped ids.
        int idx = 0;
        for (int i = 0; i < ItemConfig.itemTypes.length; i++) {
            if (ItemConfig.itemTypes[i] != null && ItemConfig.itemTypes[i].typeId != 3 && ItemConfig.itemTypes[i].typeId != 8) {
                this.itemIds[idx++] = ItemConfig.itemTypes[i].typeId;
            }
        }
        // When the bag is opened from battle, the strip starts on the category named "道具"; if no
        // category has that name, itemCursor stays 0.
        if (game.bagFromBattle) {
            for (int i = 0; i < this.itemIds.length; i++) {
                String typeName = ItemConfig.getTypeName(this.itemIds[i]);
                if (typeName.equals("道具")) {
                    this.itemCursor = i;
                    break;
                }
            }
        }
        // Nulling the cached text forces the description to be rewrapped for the new list.
        this.wrappedText = null;
        this.state = 5;
    }

    /**
     * Builds the sell list from every type id in ItemConfig.itemTypes, in table order and without
     * filtering, and enters state 4.
     */
    private void loadSellList() {
        this.cursor = 0;
        this.itemCursor = 0;
        this.mode = 0;
        this.subCursor = 0;
        this.itemIds = new int[ItemConfig.itemTypes.length];
        for (int i = 0; i < this.itemIds.length; i++) {
            this.itemIds[i] = ItemConfig.itemTypes[i].typeId;
        }
        this.wrappedText = null;
        this.state = 4;
    }

    /**
     * Enters the upgrade target list. It first saves the state, selection, cursors, mode and
     * actions, because the resets below overwrite them and both the back key and the final upgrade
     * step restore from the snapshot.
     */
    private void loadUpgradeList() {
        this.savedState = this.state;
        this.savedSelected = this.selected;
        this.savedSubCursor = this.subCursor;
        this.savedMode = this.mode;
        this.savedItemCursor = this.itemCursor;
        this.savedActions = this.actions;
        this.cursor = 0;
        this.itemCursor = 0;
        this.mode = 0;
        this.subCursor = 0;
        // Ids pass through the vector as strings and are parsed back, so itemIds ends up listing
        // each type that is both equipable and shown in shops, in table order.
        Vector<String> extraList = new Vector<>();
        for (int i = 0; i < ItemConfig.itemTypes.length; i++) {
            if (ItemConfig.itemTypes[i].equipable && ItemConfig.itemTypes[i].shopShow) {
                extraList.addElement(new StringBuffer(String.valueOf(ItemConfig.itemTypes[i].typeId)).toString());
            }
        }
        int count = extraList.size();
        this.itemIds = new int[count];
        for (int i = 0; i < count; i++) {
            this.itemIds[i] = Integer.parseInt(extraList.elementAt(i).toString());
        }
        this.wrappedText = null;
        this.state = 8;
    }

    /**
     * Builds the buy list from an '&'-separated string of type ids. For example, "2&5&7" splits
     * into "2", "5" and "7". A string with no '&' yields one part, and an empty string yields one
     * empty part that matches no id.
     */
    final void loadFilteredList(String filterStr, int count) {
        this.cursor = 0;
        this.itemCursor = 0;
        this.mode = 0;
        this.subCursor = 0;
        Vector<String> filterParts = new Vector<>();
        int start = 0;
        int idx = filterStr.indexOf("&");
        while (idx != -1) {
            filterParts.addElement(filterStr.substring(start, idx));
            start = idx + 1;
            idx = filterStr.indexOf("&", start);
        }
        filterParts.addElement(filterStr.substring(start, filterStr.length()));
        Vector<String> resultList = new Vector<>();
        // Walks ItemConfig.itemTypes rather than the parts, so itemIds follows table order. Types
        // without shopShow are dropped even if listed, and a part repeated in the string adds its
        // id once per repetition.
        for (int i = 0; i < ItemConfig.itemTypes.length; i++) {
            if (ItemConfig.itemTypes[i].shopShow) {
                for (int j = 0; j < filterParts.size(); j++) {
                    if (filterParts.elementAt(j).toString().equals(new StringBuffer(String.valueOf(ItemConfig.itemTypes[i].typeId)).toString())) {
                        resultList.addElement(new StringBuffer(String.valueOf(ItemConfig.itemTypes[i].typeId)).toString());
                    }
                }
            }
        }
        int resultCount = resultList.size();
        this.itemIds = new int[resultCount];
        for (int i = 0; i < resultCount; i++) {
            this.itemIds[i] = Integer.parseInt(resultList.elementAt(i).toString());
        }
        this.itemCounts = new int[resultCount];
        // Every category gets the same count; when called from the main menu this is the shop's
        // goodsCount.
        for (int i = 0; i < this.itemCounts.length; i++) {
            this.itemCounts[i] = count;
        }
        this.wrappedText = null;
        this.state = 1;
    }

    /**
     * Draws the 85 by 17 box at the top left with the gold icon and GameScreen.funds.
     */
    static void drawGoldHeader(Graphics graphics) {
        GameScreen.drawFramedBox(graphics, 0, 0, 85, 17, true);
        graphics.drawImage(GameScreen.goldIcon, 5, 4, 0);
        GameScreen.drawWideNumber(graphics, GameScreen.funds, 12, 4);
    }

    /**
     * Same box as drawGoldHeader, but showing the reputation icon and value at slightly different
     * offsets.
     */
    private static void drawPrestigeHeader(Graphics graphics) {
        GameScreen.drawFramedBox(graphics, 0, 0, 85, 17, true);
        graphics.drawImage(GameScreen.prestigeIcon, 5, 5, 0);
        GameScreen.drawWideNumber(graphics, GameScreen.reputation, 18, 3);
    }

    /**
     * Draws the options one per font-height row inside a framed box, with text 30 pixels from the
     * left, then the cursor image beside row highlightIdx. The previous graphics colour is
     * restored afterwards.
     */
    static void drawOptionList(Graphics graphics, String[] options, int x, int y, int width, int height, int highlightIdx) {
        GameScreen.drawFramedBox(graphics, x, y, width, height, true);
        int savedColor = graphics.getColor();
        graphics.setColor(0);
        int rowHeight = GameCanvas.font.getHeight();
        for (int i = 0; i < options.length; i++) {
            graphics.drawString(options[i], x + 30, y + 5 + i * rowHeight, 0);
        }
        // (animTick / 6) % 2 << 1 alternates between 0 and 2 every six ticks, so the cursor bobs
        // sideways.
        graphics.drawImage(GameScreen.cursorImage, x + 5 + ((GameScreen.animTick / 6) % 2 << 1), y + 5 + highlightIdx * rowHeight, 0);
        graphics.setColor(savedColor);
    }

    /**
     * Main menu keys: up and down wrap the cursor over nine rows (0 to 8), and the back key leaves
     * the shop. Select acts only on rows 0, 1, 6, 7 and 8; the other rows do nothing.
     */
    private void handleMainKey(int keyCode) {
        switch (keyCode) {
            case -1:
            case 50:
                this.cursor--;
                if (this.cursor < 0) {
                    // Up from row 0 wraps to row 8, and down from row 8 wraps to row 0 below.
                    this.cursor = 8;
                    return;
                }
                return;
            case -2:
            case 56:
                this.cursor++;
                if (this.cursor >= 9) {
                    this.cursor = 0;
                    return;
                }
                return;
            case -7:
                exitMenu();
                return;
            case -6:
            case -5:
            case 53:
                switch (this.cursor) {
                    case 0:
                    case 1:
                        // the shop's goods; leaving the list comes back to this menu
                        GameScreen.stateStack.addElement("20@0");
                        loadFilteredList(this.game.currentShop.goods, this.game.currentShop.goodsCount);
                        return;
                    case 6:
                        loadSellList();
                        return;
                    case 7:
                        exitMenu();
                        return;
                    case 8:
                        // Healing asks first. The charge runs on a later select once
                        // GameScreen.answeredYes is true, and the flag is cleared straight away so
                        // the next action asks again.
                        if (!GameScreen.answeredYes) {
                            GameScreen.askYesNo("队伍生命全部恢复，收费500金币，是否确定");
                            return;
                        }
                        GameScreen.answeredYes = false;
                        // Funds minus 500 is checked before anything changes. For example, 400
                        // gold gives -100, so only the shortage message appears; 900 gold leaves
                        // 400 and refreshes the units.
                        long cost = GameScreen.funds - 500;
                        if (cost < 0) {
                            GameScreen.queueMessage("金钱不足！", null);
                            GameScreen.paused2 = true;
                            return;
                        }
                        GameScreen.funds = cost;
                        game.refreshUnits();
                        GameScreen.queueMessage("队伍已经恢复到最佳状态", null);
                        GameScreen.paused2 = true;
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Keys for the buy list. Left/right move between categories in mode 0 or scroll the
     * description in mode 1, and up/down move through the buyable rows in mode 1. Back leaves the
     * list or drops to mode 0, and select opens a category or buys the highlighted row.
     */
    private void handleListKey(int keyCode) {
        switch (keyCode) {
            case -3:
            case 52:
                if (this.mode == 0) {
                    this.itemCursor--;
                    if (this.itemCursor < 0) {
                        // Left from the first category wraps to the last, and right from the last
                        // wraps to the first.
                        this.itemCursor = this.itemIds.length - 1;
                        return;
                    }
                    return;
                } else if (this.mode == 1) {
                    this.textScroll--;
                    if (this.textScroll < 0) {
                        this.textScroll = this.wrappedText.length - 1;
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case -4:
            case 54:
                if (this.mode == 0) {
                    this.itemCursor++;
                    if (this.itemCursor >= this.itemIds.length) {
                        this.itemCursor = 0;
                        return;
                    }
                    return;
                } else if (this.mode == 1) {
                    this.textScroll++;
                    if (this.textScroll >= this.wrappedText.length) {
                        this.textScroll = 0;
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case -1:
            case 50:
                if (this.mode == 1) {
                    // Changing row nulls wrappedText so the next paint wraps the new description.
                    this.wrappedText = null;
                    // The row count comes from ItemConfig.getShowIdsUpTo with this category's
                    // itemCounts entry; a null result leaves the cursor where it is.
                    int[] openTiers = ItemConfig.getShowIdsUpTo(this.itemIds[this.itemCursor], 0, this.itemCounts[this.itemCursor]);
                    if (openTiers == null) {
                        return;
                    }
                    this.subCursor--;
                    if (this.subCursor < 0) {
                        this.subCursor = openTiers.length - 1;
                        return;
                    }
                    return;
                }
                return;
            case -2:
            case 56:
                if (this.mode == 1) {
                    this.wrappedText = null;
                    int[] openTiers = ItemConfig.getShowIdsUpTo(this.itemIds[this.itemCursor], 0, this.itemCounts[this.itemCursor]);
                    if (openTiers == null) {
                        return;
                    }
                    this.subCursor++;
                    if (this.subCursor >= openTiers.length) {
                        this.subCursor = 0;
                        return;
                    }
                    return;
                }
                return;
            case -7:
                if (this.mode == 0) {
                    if (this.state == 8) {
                        // 从强化列表返回上一级
                        loadItemList();
                        this.state = this.savedState;
                        this.subCursor = this.savedSubCursor;
                        this.itemCursor = this.savedItemCursor;
                        this.mode = this.savedMode;
                        this.selected = this.savedSelected;
                        return;
                    } else {
                        // Leaves the buy list by popping the state pushed as "20@0" when the list
                        // was opened, with the main menu cursor back on row 0.
                        GameScreen.popState();
                        this.cursor = 0;
                        return;
                    }
                } else if (this.mode == 1) {
                    // Back from the rows returns to the category strip with the row cursor at the
                    // top.
                    this.mode = 0;
                    this.subCursor = 0;
                    this.wrappedText = null;
                    return;
                } else {
                    return;
                }
            case -6:
            case -5:
            case 53:
                if (this.mode == 0) {
                    // Mode 1 is entered only when the category has at least one buyable row.
                    int[] openTiers = ItemConfig.getShowIdsUpTo(this.itemIds[this.itemCursor], 0, this.itemCounts[this.itemCursor]);
                    if (openTiers == null || openTiers.length <= 0) {
                        return;
                    }
                    this.mode = 1;
                    this.subCursor = 0;
                    return;
                } else if (this.mode == 1) {
                    // The id to buy is read from getShowIds at subCursor; a null result ends the
                    // press with nothing asked.
                    int[] showIds = ItemConfig.getShowIds(this.itemIds[this.itemCursor]);
                    if (showIds == null) {
                        return;
                    }
                    int selectedItem = showIds[this.subCursor];
                    // The first select shows the confirmation with name and price and returns. The
                    // purchase runs when select arrives again with answeredYes set.
                    if (!GameScreen.answeredYes) {
                        GameScreen.askYesNo(new StringBuffer("是否确定购买 ").append(ItemConfig.getDisplayName(null, selectedItem, this.game)).append(" ? 价格 ").append(ItemConfig.getPrice(selectedItem, this.game)).append(" 金币!").toString());
                        return;
                    }
                    GameScreen.answeredYes = false;
                    // The price is looked up again after confirmation and checked before paying.
                    // For example, 120 gold against a price of 150 gives -30, so only the shortage
                    // message appears and nothing is bought.
                    int price = ItemConfig.getPrice(selectedItem, this.game);
                    // mode 10 pays with reputation, the others with gold
                    int menuID = this.game.currentShop.modeIds[this.game.currentShop.modeIndex];
                    if (menuID == 10) {
                        if (GameScreen.reputation - price < 0) {
                            GameScreen.queueMessage("你目前的声望不够，等有了足够的声望再来购买吧！", null);
                            return;
                        }
                        GameScreen.reputation -= price;
                    } else {
                        if (GameScreen.funds - price < 0) {
                            GameScreen.queueMessage("金钱不足！", null);
                            return;
                        }
                        GameScreen.funds -= price;
                    }
                    // The bought item is a new instance from game.createItem, added to the bag.
                    ItemConfig newItem = this.game.createItem(selectedItem);
                    this.game.addToBag(newItem);
                    GameScreen.gameState = GameScreen.questionReturn;
                    GameScreen.queueMessage("购买成功！已经放入行囊", null);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Takes one unit of an item out of its bag group. Usable items, and types whose name contains
     * "任务道具" or "材料", are treated as stacks whose level is the count: a level of 3 becomes 2 and
     * the entry stays. Anything else, or a stack reaching 0, is removed from the group. Returns
     * the group's size afterwards, which callers use to tell whether the list is now empty.
     */
    private int removeOneItem(ItemConfig item) {
        int itemType = ItemConfig.getTypeIndex(item.itemId, this.game);
        Vector<?> items = GameScreen.getGroup(itemType);
        if (ItemConfig.isUsable(item.itemId, this.game) || ItemConfig.getTypeName(itemType).indexOf("任务道具") != -1 || ItemConfig.getTypeName(itemType).indexOf("材料") != -1) {
            item.level--;
            if (item.level > 0) {
                return items.size();
            }
        }
        items.removeElement(item);
        return items.size();
    }

    /**
     * Single entry point for key presses, dispatching on state. States 1 and 2 go to
     * handleListKey; the others are handled inline below with the same mode 0 / mode 1 key layout.
     */
    final void handleKey(int keyCode) {
        switch (this.state) {
            case 0: // main menu
                handleMainKey(keyCode);
                return;
            case 1: // buy list
            case 2: // empty list
                handleListKey(keyCode);
                return;
            case 4: // sell list
                // Sell-list rows are the items owned in the category, as returned by
                // GameScreen.getGroup.
                Vector<?> sellItems;
                switch (keyCode) {
                    case -3:
                    case 52:
                        if (this.mode == 0) {
                            this.itemCursor--;
                            if (this.itemCursor < 0) {
                                this.itemCursor = this.itemIds.length - 1;
                                return;
                            }
                            return;
                        } else if (this.mode == 1) {
                            this.textScroll--;
                            if (this.textScroll < 0) {
                                this.textScroll = this.wrappedText.length - 1;
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    case -1:
                    case 50:
                        if (this.mode == 1) {
                            this.wrappedText = null;
                            // Up and down need a non-null, non-empty owned group; otherwise the
                            // cursor stays put.
                            sellItems = GameScreen.getGroup(this.itemIds[this.itemCursor]);
                            if (sellItems == null) {
                                return;
                            }
                            int count = sellItems.size();
                            if (count <= 0) {
                                return;
                            }
                            this.subCursor--;
                            if (this.subCursor < 0) {
                                this.subCursor = count - 1;
                                return;
                            }
                            return;
                        }
                        return;
                    case -4:
                    case 54:
                        if (this.mode == 0) {
                            this.itemCursor++;
                            if (this.itemCursor >= this.itemIds.length) {
                                this.itemCursor = 0;
                                return;
                            }
                            return;
                        } else if (this.mode == 1) {
                            this.textScroll++;
                            if (this.textScroll >= this.wrappedText.length) {
                                this.textScroll = 0;
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    case -2:
                    case 56:
                        if (this.mode == 1) {
                            this.wrappedText = null;
                            sellItems = GameScreen.getGroup(this.itemIds[this.itemCursor]);
                            if (sellItems == null) {
                                return;
                            }
                            int count = sellItems.size();
                            if (count <= 0) {
                                return;
                            }
                            this.subCursor++;
                            if (this.subCursor >= count) {
                                this.subCursor = 0;
                                return;
                            }
                            return;
                        }
                        return;
                    case -7:
                        if (this.mode == 0) {
                            // Back from the sell list's category strip returns to the main menu on
                            // row 0.
                            this.state = 0;
                            this.cursor = 0;
                            return;
                        } else if (this.mode == 1) {
                            this.mode = 0;
                            this.subCursor = 0;
                            this.wrappedText = null;
                            return;
                        } else if (this.mode == 2) {
                            this.mode = 1;
                            return;
                        } else {
                            return;
                        }
                    case -6:
                    case -5:
                    case 53:
                        if (this.mode == 0) {
                            // Mode 1 is entered only when the category holds at least one owned
                            // item.
                            sellItems = GameScreen.getGroup(this.itemIds[this.itemCursor]);
                            if (sellItems == null || sellItems.size() <= 0) {
                                return;
                            }
                            this.mode = 1;
                            this.subCursor = 0;
                            return;
                        } else if (this.mode == 1) {
                            // Sell the selected item
                            Vector<?> sellGroup = GameScreen.getGroup(this.itemIds[this.itemCursor]);
                            ItemConfig sellItem = (ItemConfig) sellGroup.elementAt(this.subCursor);
                            int sellItemId = sellItem.itemId;
                            int sellLevel = sellItem.level;
                            int sellPrice = ItemConfig.getPrice(sellItemId, this.game);
                            // sell formula: price / 2 / maxLevel * currentLevel
                            int maxLevel = ItemConfig.getUseCount(sellItemId, this.game);
                            // Integer division runs left to right. For example, price 300,
                            // maxLevel 5 and level 3 give 300/2 = 150, 150/5 = 30 and 30*3 = 90.
                            // Price 100, maxLevel 10 and level 1 give 5, which the floor below
                            // raises to 10.
                            sellPrice = sellPrice / 2 / maxLevel * sellLevel;
                            if (sellPrice < 10) {
                                sellPrice = 10;
                            }
                            // Same confirmation pattern as elsewhere: ask first, then act on the
                            // repeat select with answeredYes set.
                            if (!GameScreen.answeredYes) {
                                GameScreen.askYesNo(new StringBuffer("是否确定出售 ").append(ItemConfig.getDisplayName(sellItem, sellItem.itemId, this.game)).append(" ").append(sellPrice).append("?").toString());
                                return;
                            }
                            GameScreen.answeredYes = false;
                            GameScreen.funds += sellPrice;
                            // The whole entry is removed regardless of its level, unlike
                            // removeOneItem.
                            sellGroup.removeElement(sellItem);
                            // Stepping back one row keeps subCursor inside the shrunken group.
                            // When the first row was sold, the view returns to the category strip
                            // and the gold message is queued.
                            this.subCursor--;
                            if (this.subCursor < 0) {
                                this.mode = 0;
                                this.subCursor = 0;
                                GameScreen.queueMessage(new StringBuffer("金币增加 ").append(sellPrice).append(" !").toString(), null);
                            }
                            this.wrappedText = null;
                            return;
                        } else {
                            return;
                        }
                    default:
                        return;
                }
            case 5: // inventory list
                // Bag keys mirror the sell list, with three differences: changing category
                // releases ItemConfig's cache, back leaves the shop through exitMenu, and select
                // in mode 1 opens an action menu instead of selling.
                switch (keyCode) {
                    case -3:
                    case 52:
                        if (this.mode == 0) {
                            this.itemCursor--;
                            if (this.itemCursor < 0) {
                                this.itemCursor = this.itemIds.length - 1;
                            }
                            ItemConfig.releaseCache();
                            return;
                        } else if (this.mode == 1) {
                            this.textScroll--;
                            if (this.textScroll < 0) {
                                this.textScroll = this.wrappedText.length - 1;
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    case -1:
                    case 50:
                        if (this.mode == 1) {
                            this.wrappedText = null;
                            Vector<?> discardItems = GameScreen.getGroup(this.itemIds[this.itemCursor]);
                            if (discardItems == null) {
                                return;
                            }
                            int count = discardItems.size();
                            if (count <= 0) {
                                return;
                            }
                            this.subCursor--;
                            if (this.subCursor < 0) {
                                this.subCursor = count - 1;
                                return;
                            }
                            return;
                        }
                        return;
                    case -4:
                    case 54:
                        if (this.mode == 0) {
                            this.itemCursor++;
                            if (this.itemCursor >= this.itemIds.length) {
                                this.itemCursor = 0;
                            }
                            ItemConfig.releaseCache();
                            return;
                        } else if (this.mode == 1) {
                            this.textScroll++;
                            if (this.textScroll >= this.wrappedText.length) {
                                this.textScroll = 0;
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    case -2:
                    case 56:
                        if (this.mode == 1) {
                            this.wrappedText = null;
                            Vector<?> discardItems = GameScreen.getGroup(this.itemIds[this.itemCursor]);
                            if (discardItems == null) {
                                return;
                            }
                            int count = discardItems.size();
                            if (count <= 0) {
                                return;
                            }
                            this.subCursor++;
                            if (this.subCursor >= count) {
                                this.subCursor = 0;
                                return;
                            }
                            return;
                        }
                        return;
                    case -7:
                        if (this.mode == 0) {
                            // Back from the bag's category strip closes the whole screen rather
                            // than returning to the main menu.
                            exitMenu();
                            this.cursor = 0;
                            return;
                        } else if (this.mode == 1) {
                            this.mode = 0;
                            this.subCursor = 0;
                            this.wrappedText = null;
                            return;
                        } else if (this.mode == 2) {
                            this.mode = 1;
                            return;
                        } else {
                            return;
                        }
                    case -6:
                    case -5:
                    case 53:
                        if (this.mode == 0) {
                            Vector<?> discardList = GameScreen.getGroup(this.itemIds[this.itemCursor]);
                            if (discardList != null && discardList.size() > 0) {
                                this.mode = 1;
                                this.subCursor = 0;
                                return;
                            }
                            return;
                        } else if (this.mode == 1) {
                            Vector<?> discardList = GameScreen.getGroup(this.itemIds[this.itemCursor]);
                            // Builds the action list for the chosen item; the order of the
                            // additions below is the order shown, and "取消" is always the last
                            // entry.
                            ItemConfig discardItem = (ItemConfig) discardList.elementAt(this.subCursor);
                            EquipmentShopMenu saveThis = this;
                            saveThis.actions = null;
                            saveThis.selected = discardItem;
                            Vector<String> discardActions = new Vector<>();
                            // "给予装备" needs equipment with a level above 0, while "修理装备" is offered
                            // for any equipment, including one at level 0.
                            if (discardItem.level > 0 && ItemConfig.isEquipment(discardItem.itemId, saveThis.game)) {
                                discardActions.addElement("给予装备");
                            }
                            if (ItemConfig.isEquipment(discardItem.itemId, saveThis.game)) {
                                discardActions.addElement("修理装备");
                            }
                            // A stone with a level above 0 offers "强化装备". Otherwise, a usable item
                            // with a level above 0 offers "给予使用", unless its id lies between 100
                            // and 200.
                            if (discardItem.level > 0 && ItemConfig.isStone(discardItem.itemId, saveThis.game)) {
                                discardActions.addElement("强化装备");
                            } else if (discardItem.level > 0 && ItemConfig.isUsable(discardItem.itemId, saveThis.game)) {
                                if (discardItem.itemId < 100 || discardItem.itemId > 200) {
                                    discardActions.addElement("给予使用");
                                }
                            }
                            // Items whose type id is 9 are not offered for sale, and "丢弃" depends
                            // on the type's discardable flag.
                            int itemType = ItemConfig.getTypeIndex(discardItem.itemId, saveThis.game);
                            if (ItemConfig.itemTypes[itemType].typeId != 9) {
                                discardActions.addElement("卖出");
                            }
                            if (ItemConfig.itemTypes[itemType].discardable) {
                                discardActions.addElement("丢弃");
                            }
                            discardActions.addElement("取消");
                            // copyInto fills the array in insertion order; the cursor starts on
                            // the first action and state 6 shows the menu.
                            saveThis.actions = new String[discardActions.size()];
                            discardActions.copyInto(saveThis.actions);
                            discardActions.removeAllElements();
                            saveThis.cursor = 0;
                            saveThis.state = 6;
                            saveThis.wrappedText = null;
                            return;
                        } else {
                            return;
                        }
                    default:
                        return;
                }
            case 6: // item action menu
                // The label under the cursor is read before the switch, so actions must be
                // non-null and cursor inside it whenever state is 6.
                String selectedAction = this.actions[this.cursor];
                switch (keyCode) {
                    case -1:
                    case 50:
                        this.cursor--;
                        if (this.cursor < 0) {
                            this.cursor = this.actions.length - 1;
                            return;
                        }
                        return;
                    case -2:
                    case 56:
                        this.cursor++;
                        if (this.cursor >= this.actions.length) {
                            this.cursor = 0;
                            return;
                        }
                        return;
                    case -7:
                        resetMenu();
                        return;
                    case -6:
                    case -5:
                    case 53:
                        if (selectedAction.equals("开始强化")) {
                            if (!GameScreen.answeredYes) {
                                GameScreen.askYesNo(new StringBuffer("是否确定用 ").append(ItemConfig.getDisplayName(this.savedSelected, this.savedSelected.itemId, this.game)).append(" 对 ").append(ItemConfig.getDisplayName(this.selected, this.selected.itemId, this.game)).append(" 进行强化?").toString());
                                return;
                            }
                            GameScreen.answeredYes = false;
                            int maxLimit = ItemConfig.getForgeLimit(this.selected.itemId, this.game);
                            if (this.selected.getExtraCount() >= maxLimit) {
                                GameScreen.queueMessage("此装备已经达到强化次数上限，无法继续强化！", null);
                                return;
                            }
                            // The stone is attached to the target's extras before one unit is
                            // taken from the bag. loadItemList then rebuilds the bag view in state
                            // 5, and itemCursor returns to the category saved when the upgrade
                            // list was opened.
                            this.selected.extras.addElement(this.savedSelected);
                            removeOneItem(this.savedSelected);
                            loadItemList();
                            this.itemCursor = this.savedItemCursor;
                            this.mode = 0;
                            this.savedSelected = null;
                            GameScreen.queueMessage("已经强化完成！", null);
                            return;
                        } else if (selectedAction.equals("卖出")) {
                            if (!GameScreen.answeredYes) {
                                GameScreen.askYesNo(new StringBuffer("是否确定卖出").append(ItemConfig.getDisplayName(this.selected, this.selected.itemId, this.game)).append(" ?").toString());
                                return;
                            }
                            GameScreen.answeredYes = false;
                            // Selling from the action menu pays a quarter of the price, e.g. 300
                            // becomes 75, without the level scaling used on the sell list.
                            int sellPrice = ItemConfig.getPrice(this.selected.itemId, this.game);
                            sellPrice >>= 2;
                            GameScreen.funds += sellPrice;
                            // removeOneItem's returned size decides the view. An empty group sends
                            // it back to the category strip. Otherwise the row cursor steps up
                            // one, never below 0, and resetMenu returns to the bag.
                            int itemsLeft = removeOneItem(this.selected);
                            if (itemsLeft <= 0) {
                                resetMenu();
                                this.mode = 0;
                                this.subCursor = 0;
                                this.wrappedText = null;
                            } else {
                                this.subCursor--;
                                if (this.subCursor < 0) {
                                    this.subCursor = 0;
                                }
                                resetMenu();
                            }
                            GameScreen.gameState = GameScreen.questionReturn;
                            GameScreen.queueMessage("已经卖出", null);
                            return;
                        } else if (selectedAction.equals("丢弃")) {
                            if (!GameScreen.answeredYes) {
                                GameScreen.askYesNo(new StringBuffer("是否确定丢弃 ").append(ItemConfig.getDisplayName(this.selected, this.selected.itemId, this.game)).append(" ?").toString());
                                return;
                            }
                            GameScreen.answeredYes = false;
                            int discardType = ItemConfig.getTypeIndex(this.selected.itemId, this.game);
                            // Type id 9 is refused here too: the menu closes with a message and
                            // the item is kept.
                            if (ItemConfig.itemTypes[discardType].typeId == 9) {
                                resetMenu();
                                GameScreen.gameState = GameScreen.questionReturn;
                                GameScreen.queueMessage("任务道具不能丢弃！", null);
                                return;
                            } else {
                                int itemsLeft = removeOneItem(this.selected);
                                if (itemsLeft <= 0) {
                                    resetMenu();
                                    this.mode = 0;
                                    this.subCursor = 0;
                                    this.wrappedText = null;
                                } else {
                                    this.subCursor--;
                                    if (this.subCursor < 0) {
                                        this.subCursor = 0;
                                    }
                                    resetMenu();
                                }
                                GameScreen.gameState = GameScreen.questionReturn;
                                GameScreen.queueMessage("已经丢弃", null);
                                return;
                            }
                        } else {
                            if (selectedAction.equals("修理装备")) {
                                // Equipment whose level already reaches getUseCount needs no
                                // repair and is charged nothing.
                                if (this.selected.level >= ItemConfig.getUseCount(this.selected.itemId, this.game)) {
                                    GameScreen.queueMessage(new StringBuffer(String.valueOf(ItemConfig.getName(this.selected.itemId, this.game))).append(" 无需修理！").toString(), null);
                                    return;
                                }
                                // repair cost: (price / maxLevel / 2) * (maxLevel - level), at least 100
                                int price = ItemConfig.getPrice(this.selected.itemId, this.game);
                                int maxLevel = ItemConfig.getUseCount(this.selected.itemId, this.game);
                                // Worked example: price 1000, maxLevel 10 and level 4 give
                                // 1000/10/2 = 50 per level, and 50 * 6 = 300. Price 300, maxLevel
                                // 10 and level 8 give 15 * 2 = 30, which is raised to the 100
                                // minimum.
                                int costPerLevel = price / maxLevel / 2;
                                int cost = costPerLevel * (maxLevel - this.selected.level);
                                if (cost < 100) {
                                    cost = 100;
                                }
                                if (!GameScreen.answeredYes) {
                                    GameScreen.askYesNo(new StringBuffer("完全修理此装备需要").append(cost).append("金币，是否确定？").toString());
                                    return;
                                }
                                GameScreen.answeredYes = false;
                                // Funds are checked only after confirmation. A successful repair
                                // restores level to the full use count and closes the menu.
                                if (GameScreen.funds - cost < 0) {
                                    GameScreen.queueMessage("金钱不足！", null);
                                    return;
                                } else {
                                    GameScreen.funds -= cost;
                                    this.selected.level = ItemConfig.getUseCount(this.selected.itemId, this.game);
                                    GameScreen.gameState = GameScreen.questionReturn;
                                    GameScreen.queueMessage("已经完全修复！", null);
                                    resetMenu();
                                    return;
                                }
                            } else if (selectedAction.equals("取消")) {
                                resetMenu();
                                return;
                            } else if (selectedAction.equals("给予装备")) {
                                // Equipping and using hand off to GameScreen's member choosers;
                                // this method leaves the menu state unchanged.
                                this.game.chooseMemberToWear();
                                return;
                            } else {
                                if (selectedAction.equals("强化装备")) {
                                    // Opening the upgrade list saves this menu's state, including
                                    // selected, the stone, so backing out or finishing can restore
                                    // it.
                                    loadUpgradeList();
                                    GameScreen.queueMessage("选择您要强化的装备!", null);
                                    return;
                                }
                                if (selectedAction.equals("给予使用")) {
                                    ItemConfig.getTypeIndex(this.selected.itemId, this.game);
                                    // Item id 404 gets a message instead of opening the member
                                    // chooser.
                                    if (this.selected.itemId == 404) {
                                        GameScreen.queueMessage("钥匙只能在开启宝箱时使用", null);
                                        return;
                                    } else {
                                        this.game.chooseMemberToUse();
                                        return;
                                    }
                                }
                                return;
                            }
                        }
                    default:
                        return;
                }
            case 8: // upgrade list
                // Upgrade target list: categories come from loadUpgradeList, rows are the owned
                // items of each category, and left/right/up/down behave as in the bag.
                switch (keyCode) {
                    case -3:
                    case 52:
                        if (this.mode == 0) {
                            this.itemCursor--;
                            if (this.itemCursor < 0) {
                                this.itemCursor = this.itemIds.length - 1;
                                return;
                            }
                            return;
                        } else if (this.mode == 1) {
                            this.textScroll--;
                            if (this.textScroll < 0) {
                                this.textScroll = this.wrappedText.length - 1;
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    case -4:
                    case 54:
                        if (this.mode == 0) {
                            this.itemCursor++;
                            if (this.itemCursor >= this.itemIds.length) {
                                this.itemCursor = 0;
                                return;
                            }
                            return;
                        } else if (this.mode == 1) {
                            this.textScroll++;
                            if (this.textScroll >= this.wrappedText.length) {
                                this.textScroll = 0;
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    case -1:
                    case 50:
                        if (this.mode == 1) {
                            this.wrappedText = null;
                            Vector<?> upgradedItems = GameScreen.getGroup(this.itemIds[this.itemCursor]);
                            if (upgradedItems == null) {
                                return;
                            }
                            int count = upgradedItems.size();
                            if (count <= 0) {
                                return;
                            }
                            this.subCursor--;
                            if (this.subCursor < 0) {
                                this.subCursor = count - 1;
                                return;
                            }
                            return;
                        }
                        return;
                    case -2:
                    case 56:
                        if (this.mode == 1) {
                            this.wrappedText = null;
                            Vector<?> upgradedItems = GameScreen.getGroup(this.itemIds[this.itemCursor]);
                            if (upgradedItems == null) {
                                return;
                            }
                            int count = upgradedItems.size();
                            if (count <= 0) {
                                return;
                            }
                            this.subCursor++;
                            if (this.subCursor >= count) {
                                this.subCursor = 0;
                                return;
                            }
                            return;
                        }
                        return;
                    case -7:
                        if (this.mode == 0) {
                            if (this.state == 8) {
                                // Back from the strip restores the snapshot taken by
                                // loadUpgradeList. loadItemList runs first because it rebuilds
                                // itemIds for the bag and zeroes the cursors; restoring before it
                                // would lose the saved values. Restoring state and actions brings
                                // back the stone's action menu.
                                loadItemList();
                                this.state = this.savedState;
                                this.subCursor = this.savedSubCursor;
                                this.itemCursor = this.savedItemCursor;
                                this.mode = this.savedMode;
                                this.selected = this.savedSelected;
                                this.actions = this.savedActions;
                                return;
                            }
                            return;
                        } else if (this.mode == 1) {
                            this.mode = 0;
                            this.subCursor = 0;
                            this.wrappedText = null;
                            return;
                        } else {
                            return;
                        }
                    case -6:
                    case -5:
                    case 53:
                        if (this.mode == 0) {
                            Vector<?> upgradedItems = GameScreen.getGroup(this.itemIds[this.itemCursor]);
                            if (upgradedItems == null || upgradedItems.size() <= 0) {
                                return;
                            }
                            this.mode = 1;
                            this.subCursor = 0;
                            return;
                        } else if (this.mode == 1) {
                            Vector<?> upgradedItems = GameScreen.getGroup(this.itemIds[this.itemCursor]);
                            // Picking an owned item opens state 9; "开始强化" is offered only when the
                            // item is equipment, otherwise just "取消".
                            ItemConfig upgradedItem = (ItemConfig) upgradedItems.elementAt(this.subCursor);
                            EquipmentShopMenu saveThis = this;
                            saveThis.actions = null;
                            saveThis.selected = upgradedItem;
                            Vector<String> upgradeActions = new Vector<>();
                            if (ItemConfig.isEquipment(upgradedItem.itemId, saveThis.game)) {
                                upgradeActions.addElement("开始强化");
                            }
                            upgradeActions.addElement("取消");
                            saveThis.actions = new String[upgradeActions.size()];
                            upgradeActions.copyInto(saveThis.actions);
                            upgradeActions.removeAllElements();
                            saveThis.cursor = 0;
                            saveThis.state = 9;
                            saveThis.wrappedText = null;
                            return;
                        } else {
                            return;
                        }
                    default:
                        return;
                }
            case 9: // upgrade action menu
                // As in state 6, actions must be non-null with cursor inside it here.
                String selectedAction2 = this.actions[this.cursor];
                switch (keyCode) {
                    case -1:
                    case 50:
                        this.cursor--;
                        if (this.cursor < 0) {
                            this.cursor = this.actions.length - 1;
                            return;
                        }
                        return;
                    case -2:
                    case 56:
                        this.cursor++;
                        if (this.cursor >= this.actions.length) {
                            this.cursor = 0;
                            return;
                        }
                        return;
                    case -7:
                        resetMenu();
                        return;
                    case -6:
                    case -5:
                    case 53:
                        if (selectedAction2.equals("开始强化")) {
                            if (!GameScreen.answeredYes) {
                                // The confirmation names both items: savedSelected is the stone
                                // chosen in the bag, and selected is the equipment picked in this
                                // list.
                                GameScreen.askYesNo(new StringBuffer("是否确定用 ").append(ItemConfig.getDisplayName(this.savedSelected, this.savedSelected.itemId, this.game)).append(" 对 ").append(ItemConfig.getDisplayName(this.selected, this.selected.itemId, this.game)).append(" 进行强化?").toString());
                                return;
                            }
                            GameScreen.answeredYes = false;
                            int maxLimit = ItemConfig.getForgeLimit(this.selected.itemId, this.game);
                            // For example, with a forge limit of 3 and three extras already
                            // attached, only the limit message appears and nothing is consumed.
                            if (this.selected.getExtraCount() >= maxLimit) {
                                GameScreen.queueMessage("此装备已经达到强化次数上限，无法继续强化！", null);
                                return;
                            }
                            // The stone object itself is appended to the equipment's extras, then
                            // removeOneItem takes it, or one unit of its stack, out of the bag.
                            // Afterwards the bag view is rebuilt on the saved category and
                            // savedSelected is cleared.
                            this.selected.extras.addElement(this.savedSelected);
                            removeOneItem(this.savedSelected);
                            loadItemList();
                            this.itemCursor = this.savedItemCursor;
                            this.mode = 0;
                            this.savedSelected = null;
                            GameScreen.queueMessage("已经强化完成！", null);
                            return;
                        } else if (selectedAction2.equals("取消")) {
                            // Cancel returns to the upgrade list through resetMenu.
                            resetMenu();
                            return;
                        } else {
                            return;
                        }
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Leaves the shop. With no GameScreen.activeTarget it pops the state stack; otherwise it
     * closes the shop for that target and refreshes the game's actions. Either way the item cache
     * is released and currentShop is cleared.
     */
    private void exitMenu() {
        if (GameScreen.activeTarget == null) {
            GameScreen.popState();
        } else {
            game.closeShop(GameScreen.activeTarget);
            game.updateActions();
        }
        ItemConfig.releaseCache();
        game.currentShop = null;
    }

    /**
     * Draws the screens whose rows are owned items. It draws the header chosen by shop mode and
     * the category strip. It then draws the wrapped description of the highlighted item in mode 1,
     * or the category title in mode 0. Last come the rows from GameScreen.getGroup.
     */
    final void paintDetail(Graphics graphics) {
        int savedColor = graphics.getColor();
        game.drawBackground(graphics);
        int h = this.canvas.getHeight() - 20;
        int screenWidth = this.canvas.getWidth() - 10;
        int menuId = this.game.currentShop.modeIds[this.game.currentShop.modeIndex];
        if (menuId == 10) {
            drawPrestigeHeader(graphics);
        } else {
            drawGoldHeader(graphics);
        }
        game.drawFrame(graphics, true);
        drawItemStrip(graphics, 21, screenWidth - 32, -2);
        // The description box is 45 pixels high, or 60 on screens at least 320 pixels tall.
        int detailH = 45;
        if (this.canvas.getHeight() >= 320) {
            detailH = 60;
        }
        graphics.setColor(16777215);
        if (this.mode != 0) {
            // detail mode - show item detail
            if (this.wrappedText == null) {
                // The description is wrapped to screenWidth - 40 and cached; keys that move
                // subCursor null the cache so this runs again.
                ItemConfig item = (ItemConfig) GameScreen.getGroup(this.itemIds[this.itemCursor]).elementAt(this.subCursor);
                String desc = ItemConfig.getDescription(item, item.itemId, this.game);
                this.wrappedText = GfxUtil.wrapTextAlt(desc, screenWidth - 40);
                this.textScroll = 0;
            }
            int lineH = GameCanvas.font.getHeight() + 2;
            // Whole lines that fit, plus the leftover pixels. For example, a font height of 12
            // gives lineH 14. With detailH 45 that is 42/14 = 3 lines and rem 0; with 60 it is
            // 57/14 = 4 lines and rem 1, half of which pads the top.
            int lines = (detailH - 3) / lineH;
            int rem = (detailH - 3) - (lines * lineH);
            // Top of the description box, 5 pixels above the bottom edge.
            int dY = (this.canvas.getHeight() - 5) - detailH;
            // The left marker appears when earlier lines exist, and the mirrored copy (transform
            // 2) appears while textScroll is not on the last line.
            if (this.textScroll > 0) {
                GfxUtil.drawTiledFrame(GameScreen.display, graphics, GameScreen.scrollImage, 5 + (((GameScreen.animTick / 4) % 2) << 1), (this.canvas.getHeight() - detailH) + 10 + ((detailH - GameScreen.scrollImage.getHeight()) >> 1), 18, 13, 0);
            }
            if (this.textScroll < this.wrappedText.length - 1) {
                graphics.drawRegion(GameScreen.scrollImage, 0, 0, GameScreen.scrollImage.getWidth(), GameScreen.scrollImage.getHeight(), 2, (screenWidth + 5) - 13 - (((GameScreen.animTick / 4) % 2) << 1), dY + ((detailH - GameScreen.scrollImage.getHeight()) >> 1), 0);
            }
            graphics.setColor(16777215);
            for (int i = 0; i < lines; i++) {
                if (this.textScroll + i < this.wrappedText.length) {
                    GfxUtil.drawColoredText(graphics, this.wrappedText[this.textScroll + i], 25, dY + 3 + (i * lineH) + (rem / 2));
                }
            }
        } else {
            // category selection mode
            String catTitle = ItemConfig.getTypeName(this.itemIds[this.itemCursor]);
            // In the sell list the title is prefixed with "卖 ".
            if (this.state == 4) {
                catTitle = new StringBuffer("卖 ").append(catTitle).toString();
            }
            graphics.drawString(catTitle, (this.canvas.getWidth() - GameCanvas.font.stringWidth(catTitle)) >> 1, (this.canvas.getHeight() - GameCanvas.font.getHeight()) - ((detailH - GameCanvas.font.getHeight()) >> 1), 0);
        }
        // The rows area ends 50 pixels above the description box, and the row cursor shows only in
        // mode 1.
        int optionsTop = (this.canvas.getHeight() - detailH) - 50;
        drawItemRows(graphics, GameScreen.getGroup(this.itemIds[this.itemCursor]), 20, 55, this.canvas.getWidth() - 20, optionsTop - 10, this.subCursor, this.mode == 1, 16);
        GameScreen.drawSoftKeys(graphics, true, true);
        graphics.setColor(savedColor);
    }

    /**
     * Draws the buy list and the upgrade target list. It works like paintDetail, but in state 8
     * the rows come from owned items, and otherwise from ItemConfig.getShowIdsUpTo with prices.
     */
    final void paintList(Graphics graphics) {
        int savedColor = graphics.getColor();
        game.drawBackground(graphics);
        game.drawFrame(graphics, false);
        this.canvas.getHeight();
        int screenWidth = this.canvas.getWidth() - 10;
        int menuId = this.game.currentShop.modeIds[this.game.currentShop.modeIndex];
        if (menuId == 10) {
            drawPrestigeHeader(graphics);
        } else {
            drawGoldHeader(graphics);
        }
        // the list is drawn only after a few frames
        if (GameScreen.boxStep < 5) {
            // GameScreen.boxStep is a shared counter. Each paint adds one until it reaches 5, so
            // the first frames show only the frame and header; this method never resets it.
            GameScreen.boxStep++;
        }
        if (GameScreen.boxStep >= 5) {
            drawItemStrip(graphics, 21, screenWidth - 31, 27);
            int detailH = 45;
            if (this.canvas.getHeight() >= 320) {
                detailH = 60;
            }
            graphics.setColor(16777215);
            if (this.mode != 0) {
                // detail mode
                if (this.wrappedText == null) {
                    // Outside state 8 the description comes from the show id at subCursor, with no
                    // item instance.
                    int[] ids = ItemConfig.getShowIds(this.itemIds[this.itemCursor]);
                    String display;
                    if (this.state == 8) {
                        ItemConfig item = (ItemConfig) GameScreen.getGroup(this.itemIds[this.itemCursor]).elementAt(this.subCursor);
                        display = ItemConfig.getDescription(item, item.itemId, this.game);
                    } else {
                        display = ItemConfig.getDescription(null, ids[this.subCursor], this.game);
                    }
                    this.wrappedText = GfxUtil.wrapTextAlt(display, screenWidth - 40);
                    this.textScroll = 0;
                }
                int lineH = GameCanvas.font.getHeight() + 2;
                if (this.textScroll > 0) {
                    GfxUtil.drawTiledFrame(GameScreen.display, graphics, GameScreen.scrollImage, 5 + (((GameScreen.animTick / 4) % 2) << 1) - 2, (this.canvas.getHeight() - detailH) + ((detailH - GameScreen.scrollImage.getHeight()) >> 1), 18, 13, 0);
                }
                if (this.textScroll < this.wrappedText.length - 1) {
                    graphics.drawRegion(GameScreen.scrollImage, 0, 0, GameScreen.scrollImage.getWidth(), GameScreen.scrollImage.getHeight(), 2, (screenWidth + 5) - 16 - (((GameScreen.animTick / 4) % 2) << 1), (this.canvas.getHeight() - detailH) + ((detailH - GameScreen.scrollImage.getHeight()) >> 1), 0);
                }
                int lines = (detailH - 3) / lineH;
                int rem = (detailH - 3) - (lines * lineH);
                int dY = (this.canvas.getHeight() - 5) - detailH;
                for (int i = 0; i < lines; i++) {
                    if (this.textScroll + i < this.wrappedText.length) {
                        GfxUtil.drawColoredText(graphics, this.wrappedText[this.textScroll + i], 20, dY + 3 + (i * lineH) + (rem / 2));
                    }
                }
            } else {
                // category filter mode
                String prefix = this.state == 8 ? "强化 " : "买 ";
                String catTitle = new StringBuffer(String.valueOf(prefix)).append(ItemConfig.getTypeName(this.itemIds[this.itemCursor])).toString();
                graphics.drawString(catTitle, (this.canvas.getWidth() - GameCanvas.font.stringWidth(catTitle)) >> 1, (this.canvas.getHeight() - GameCanvas.font.getHeight()) - ((detailH - GameCanvas.font.getHeight()) >> 1), 0);
            }
            int optionsTop = (this.canvas.getHeight() - detailH) - 50;
            // The upgrade list draws owned equipment; the buy list draws ids capped by this
            // category's itemCounts entry.
            if (this.state == 8) {
                drawItemRows(graphics, GameScreen.getGroup(this.itemIds[this.itemCursor]), 20, 55, this.canvas.getWidth() - 20, optionsTop - 10, this.subCursor, this.mode == 1, 16);
            } else {
                drawItemIdRows(graphics, ItemConfig.getShowIdsUpTo(this.itemIds[this.itemCursor], 0, this.itemCounts[this.itemCursor]), 20, 55, this.canvas.getWidth() - 20, optionsTop - 10, this.subCursor, this.mode == 1, 0, 16);
            }
        }
        GameScreen.drawSoftKeys(graphics, true, true);
        graphics.setColor(savedColor);
    }

    /**
     * Draws a scrolling window of owned items. Each row shows the item's coloured display name,
     * then its level number, or "坏" when the level is 0 or less. An empty vector shows "无物品"
     * centred instead.
     */
    private void drawItemRows(Graphics graphics, Vector<?> items, int leftMargin, int topY, int width, int areaHeight, int selectedIdx, boolean showSub, int rowSpacing) {
        int savedColor = graphics.getColor();
        graphics.setColor(255, 255, 255);
        if (items.size() > 0) {
            int fontH = GameCanvas.font.getHeight();
            // Row height is the font height, but at least 16 pixels.
            int twentyPx = fontH > 16 ? fontH : 16;
            int maxVisible = areaHeight / twentyPx;
            int totalItems = items.size();
            int startIdx, endIdx;
            // Past the first page, the window keeps the selected row as the last visible one. For
            // example, areaHeight 120 and row height 16 give 7 rows. With selectedIdx 9 of 12,
            // rows 3 to 9 show; with selectedIdx 4, rows 0 to 6 show.
            if (selectedIdx < maxVisible) {
                startIdx = 0;
                endIdx = maxVisible + 0 < totalItems ? maxVisible + 0 : totalItems;
            } else {
                startIdx = selectedIdx - (maxVisible - 1);
                endIdx = startIdx + maxVisible < totalItems ? startIdx + maxVisible : totalItems;
            }
            int y = topY + 8;
            for (int i = startIdx; i < endIdx; i++) {
                ItemConfig item = (ItemConfig) items.elementAt(i);
                // The cursor is drawn only in mode 1 (showSub), bobbing 0 or 3 pixels every six
                // ticks.
                if (selectedIdx == i && showSub) {
                    graphics.drawImage(GameScreen.cursorImage, leftMargin + (showSub ? (GameScreen.animTick / 6) % 2 * 3 : 0) - 4, y + (16 - GameScreen.cursorImage.getHeight()) / 2, 0);
                }
                String name = ItemConfig.getDisplayName(item, item.itemId, this.game);
                int[] color = ItemConfig.getColor(item.itemId, this.game);
                graphics.setColor(color[0], color[1], color[2]);
                int nameColor = graphics.getColor();
                // The name is drawn through drawOutlinedString, then again with drawString at the
                // same spot, in the colour from ItemConfig.getColor.
                GameScreen.drawOutlinedString(graphics, name, 38, y + ((16 - fontH) / 2), nameColor, 930634);
                graphics.drawString(name, 38, y + ((16 - fontH) / 2), 0);
                if (item.level > 0) {
                    GameScreen.drawWideNumber(graphics, item.level, width + 20 - 33 - 10, y + ((16 - fontH) / 2) + ((fontH - 9) >> 1));
                } else {
                    graphics.drawString("坏", width + 20 - 33 - 10, y, 0);
                }
                y += twentyPx;
            }
            // Up and down arrows show when rows exist above or below the window; tile frames 0 and
            // 1 select the two directions.
            if (startIdx > 0) {
                GfxUtil.drawTiledFrame(GameScreen.display, graphics, GameScreen.arrowImage, (this.canvas.getWidth() - 14) >> 1, 49 - ((GameScreen.animTick / 6) % 2 << 1), 14, 8, 0);
            }
            if (endIdx < totalItems) {
                GfxUtil.drawTiledFrame(GameScreen.display, graphics, GameScreen.arrowImage, (this.canvas.getWidth() - 14) >> 1, areaHeight + 55 - ((GameScreen.animTick / 6) % 2 << 1), 14, 8, 1);
            }
        } else {
            String text = "无物品";
            GameScreen.drawOutlinedString(graphics, text, (this.canvas.getWidth() - GameCanvas.font.stringWidth(text)) >> 1, 75, 16777215, 3355443);
        }
        graphics.setColor(savedColor);
    }

    /**
     * Draws the category strip, with icons 28 pixels apart, scrolled like the row lists so
     * itemCursor stays visible. For example, stripW 198 gives 198/28 - 1 = 6 slots and slotX 30 +
     * 2 = 32, half of which indents the first icon.
     */
    private void drawItemStrip(Graphics graphics, int stripX, int stripW, int yOff) {
        int slots = (stripW / 28) - 1;
        int slotX = 30 + (stripW % 28);
        int total = this.itemIds.length;
        int startSlot, endSlot;
        if (this.itemCursor < slots) {
            startSlot = 0;
            endSlot = (0 + slots < total) ? 0 + slots : total;
        } else {
            startSlot = this.itemCursor - (slots - 1);
            endSlot = startSlot + slots < total ? startSlot + slots : total;
        }
        int col = 0;
        for (int i = startSlot; i < endSlot; i++) {
            int itemId = this.itemIds[i];
            int imageIdx = ItemConfig.getImageId(itemId, this.game);
            // The highlighted category uses a 20-pixel tile from game.backdrop and, in mode 0,
            // bobs up by 1 or 3 pixels. The others use 16-pixel tiles from game.toolImage. Both
            // take their tile index from ItemConfig.getImageId.
            if (this.itemCursor == i) {
                GfxUtil.drawTiledFrame(GameScreen.display, graphics, this.game.backdrop, stripX + (col * 28) + slotX / 2 + 4, yOff + 9 - (this.mode == 0 ? (this.itemCursor == i ? ((GameScreen.animTick / 4) % 2 << 1) + 1 : 0) : 0), 20, 20, imageIdx);
            } else {
                GfxUtil.drawTiledFrame(GameScreen.display, graphics, this.game.toolImage, stripX + (col * 28) + slotX / 2 + 4, yOff + 9 - (this.mode == 0 ? (this.itemCursor == i ? ((GameScreen.animTick / 4) % 2 << 1) + 1 : 0) : 0), 16, 16, imageIdx);
            }
            col++;
        }
        // Left and right markers frame the strip only while categories are being chosen.
        if (this.mode == 0) {
            graphics.drawImage(GameScreen.scrollImage, 15 + (((GameScreen.animTick / 6) % 2) << 1), yOff + 11, 0);
            graphics.drawRegion(GameScreen.scrollImage, 0, 0, GameScreen.scrollImage.getWidth(), GameScreen.scrollImage.getHeight(), 2, (this.canvas.getWidth() - 30) - (((GameScreen.animTick / 6) % 2) << 1), yOff + 11, 0);
        }
    }

    /**
     * Buy-row counterpart of drawItemRows, working over item ids. It uses the same window and
     * cursor logic, but each row also shows the price, with the reputation icon in shop mode 10
     * and the gold icon otherwise. An empty array shows "无物品" without an outline.
     */
    private void drawItemIdRows(Graphics graphics, int[] ids, int leftMargin, int topY, int width, int areaHeight, int selectedIdx, boolean showSub, int rowSpacing, int paddingTop) {
        int savedColor = graphics.getColor();
        graphics.setColor(255, 255, 255);
        if (ids.length > 0) {
            int fontH = GameCanvas.font.getHeight();
            int twentyPx = fontH > 16 ? fontH : 16;
            int maxVisible = areaHeight / twentyPx;
            int totalItems = ids.length;
            int startIdx, endIdx;
            if (selectedIdx < maxVisible) {
                startIdx = 0;
                endIdx = maxVisible + 0 < totalItems ? maxVisible + 0 : totalItems;
            } else {
                startIdx = selectedIdx - (maxVisible - 1);
                endIdx = startIdx + maxVisible < totalItems ? startIdx + maxVisible : totalItems;
            }
            // Rows start 3 pixels below topY here, against 8 in drawItemRows.
            int y = topY + 3;
            for (int i = startIdx; i < endIdx; i++) {
                int itemId = ids[i];
                if (selectedIdx == i && showSub) {
                    graphics.drawImage(GameScreen.cursorImage, leftMargin + (showSub ? (GameScreen.animTick / 6) % 2 * 3 : 0) - 4, y + (16 - GameScreen.cursorImage.getHeight()) / 2, 0);
                }
                String name = ItemConfig.getDisplayName(null, itemId, this.game);
                int[] color = ItemConfig.getColor(itemId, this.game);
                graphics.setColor(color[0], color[1], color[2]);
                int nameColor = graphics.getColor();
                GameScreen.drawOutlinedString(graphics, name, 38, y + ((16 - fontH) / 2), nameColor, 930634);
                graphics.drawString(name, 38, y + ((16 - fontH) / 2), 0);
                // The price shown is the same ItemConfig.getPrice value that the purchase charges.
                int price = ItemConfig.getPrice(itemId, this.game);
                // mode 10 prices in reputation, the others in gold
                int menuID = this.game.currentShop.modeIds[this.game.currentShop.modeIndex];
                if (menuID == 10) {
                    graphics.drawImage(GameScreen.prestigeIcon, width + 20 - 78, y + ((16 - fontH) / 2) + ((fontH - 9) >> 1) + 1, 0);
                } else {
                    graphics.drawImage(GameScreen.goldIcon, width + 20 - 73, y + ((16 - fontH) / 2) + ((fontH - 9) >> 1), 0);
                }
                GameScreen.drawWideNumber(graphics, price, width + 20 - 63, y + ((16 - fontH) / 2) + ((fontH - 9) >> 1));
                y += twentyPx;
            }
            if (startIdx > 0) {
                GfxUtil.drawTiledFrame(GameScreen.display, graphics, GameScreen.arrowImage, (this.canvas.getWidth() - 14) >> 1, 49 - ((GameScreen.animTick / 6) % 2 << 1), 14, 8, 0);
            }
            if (endIdx < totalItems) {
                GfxUtil.drawTiledFrame(GameScreen.display, graphics, GameScreen.arrowImage, (this.canvas.getWidth() - 14) >> 1, areaHeight + 55 - ((GameScreen.animTick / 6) % 2 << 1), 14, 8, 1);
            }
        } else {
            graphics.setColor(0);
            String text = "无物品";
            graphics.drawString(text, 20 + ((width - GameCanvas.font.stringWidth(text)) >> 1), 75, 0);
        }
        graphics.setColor(savedColor);
    }
}
