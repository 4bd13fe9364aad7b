public final class Menu {
    int typeId;            // item type identifier
    String name;        // item type display label
    boolean usable;
    boolean equipable;
    boolean isWeapon;
    int imageId;
    ItemInfo[] details;
    boolean discardable;
    boolean shopShow;

    /** Linear search details[] for an ItemInfo with matching id. */
    final ItemInfo findItem(int id) {
        // Returns the first detail with that id, or null. details and its entries must be
        // non-null.
        for (int idx = 0; idx < details.length; idx++) {
            if (details[idx].id == id) {
                return details[idx];
            }
        }
        return null;
    }
}
