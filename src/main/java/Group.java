/**
 * Record of a name, image id, element, base attributes and drop table.
 */
public final class Group {

    String name;
    int imageId;
    int element;
    int[] baseAttrs;
    int drops[][];

    public Group() {
        baseAttrs = null;
        drops = null;
    }


}
