// One shop of /option/shop.txt: its menus (10 = the reputation shop) and the item types it sells
public final class ShopTable {
    static ShopTable[] shops = null;
    int[] modeIds;
    int modeIndex;
    String goods;
    int goodsCount;

    /**
     * Reads the whole text once and walks it with one moving index. The shop count comes first.
     * Then each shop's menu, goods and num fields are each searched from where the previous field
     * ended, so the fields must appear in that order and every value line must end in \r\n.
     */
    static void load(GameCanvas canvas) {
        String s = canvas.readText("/option/shop.txt");
        int i = s.indexOf("=", s.indexOf("@count", 0));
        int end = s.indexOf("\r\n", i);
        shops = new ShopTable[Integer.parseInt(s.substring(i + 1, end))];
        for (int n = 0; n < shops.length; n++) {
            ShopTable shop = new ShopTable();
            i = s.indexOf("=", s.indexOf("@menu=", s.indexOf("@shop|", end)));
            String menus = s.substring(i + 1, s.indexOf("|", i));
            // The ids are separated by '&', so there is one more id than there are separators. For
            // example "3&10" gives count 2 and modeIds {3, 10}, with the last id running to the
            // end of the string.
            int count = 1;
            for (int k = menus.indexOf("&"); k != -1; k = menus.indexOf("&", k + 1)) {
                count++;
            }
            shop.modeIds = new int[count];
            int start = 0;
            for (int k = 0; k < count; k++) {
                int stop = menus.indexOf("&", start);
                if (stop == -1) {
                    stop = menus.length();
                }
                shop.modeIds[k] = Integer.parseInt(menus.substring(start, stop));
                start = stop + 1;
            }
            i = s.indexOf("=", s.indexOf("@goods=", i));
            shop.goods = s.substring(i + 1, s.indexOf("|", i));
            i = s.indexOf("=", s.indexOf("@num=", i));
            end = s.indexOf("\r\n", i);
            shop.goodsCount = Integer.parseInt(s.substring(i + 1, end));
            shops[n] = shop;
        }
    }
}
