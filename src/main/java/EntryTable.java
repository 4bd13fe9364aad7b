/**
 * Static lookups. findEntry returns the first CatalogItem in entries with the given id, or null if
 * none matches. copyFrameIds returns a new array holding the values of
 * Monster.groups[i].baseAttrs.
 */
public final class EntryTable {
    public EntryTable(GameScreen ds) {
    }

    static CatalogItem findEntry(int i) {
        for (int j = 0; j < entries.length; j++) {
            if (entries[j].id == i) {
                return entries[j];
            }
        }

        return null;
    }

    static CatalogItem entries[];

    static int[] copyFrameIds(int i) {
        int ai[] = new int[Monster.groups[i].baseAttrs.length];
        for (int j = 0; j < ai.length; j++) {
            ai[j] = Monster.groups[i].baseAttrs[j];
        }

        return ai;
    }
}
