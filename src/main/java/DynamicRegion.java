// A map area (transfer point or trigger area) that starts its events when the player steps in
public final class DynamicRegion extends Actor {
    /**
     * In pixels; the player's tile must overlap some part of it.
     */
    int width;
    int height;
    int kind;
    // Facing the player must have to set it off ("" = any)
    String dir;

    DynamicRegion(GameScreen game, int x, int y, int width, int height, int objId, int id, int kind, String dir) {
        super(game, x, y, objId, id, null, 0);
        this.width = width;
        this.height = height;
        this.kind = kind;
        // Matched against the facing as text: "-1", "0", "1" or "2".
        this.dir = dir;
    }
}
