public final class Menu {
    int code;            // menu identifier
    String label;        // menu display label
    boolean locked;
    boolean hidden;
    boolean selected;
    int cost;
    ItemInfo[] entries;
    boolean active;
    boolean ready;

    /** Linear search entries[] for an ItemInfo with matching id. */
    final ItemInfo findItem(int id) {
        for (int idx = 0; idx < entries.length; idx++) {
            if (entries[idx].id == id) {
                return entries[idx];
            }
        }
        return null;
    }
}
