// A chest on the map; fire while facing it puts its item in the bag, once
public final class Chest extends Actor {
    int type;
    ItemConfig content;
    int boxId;
    /**
     * Set on the first opening and never cleared, so a chest gives its item only once.
     */
    boolean opened;

    Chest(GameScreen game, int x, int y, int type, ItemConfig content, int objId, int boxId) {
        super(game, x, y, objId, boxId, null, 0);
        this.type = type;
        this.content = content;
        this.boxId = boxId;
    }
}
