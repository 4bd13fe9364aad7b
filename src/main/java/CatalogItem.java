/**
 * Plain record pairing a numeric id and label with an Animation.
 */
public final class CatalogItem {

    public CatalogItem() {
    }

    int id;
    String label;
    Animation kind;

}
