/**
 * A Region of a given kind holding a scene id, facing and position.
 */
public final class Box extends Region {
	
	int sceneId= 0, facing= 0, x= 0, y= 0;
    int hintId;

	Box(int kind, int sceneId, int facing, int x, int y) {
		super(kind);

		this.sceneId= sceneId;
		this.facing= facing;
		this.x= x;
		this.y= y;
	}
}
