/*
 * Holds an actor's position, identifiers, animation cursor and routes. setSequence keeps stepIndex
 * below the sprite's row count. setRoute takes a route only while GameScreen.gameState is 2.
 * addRoute queues routes in a Vector created on first use, and applyEventState(1) drops that
 * queue.
 */
import java.util.Vector;

public class Actor {
	GameScreen world = null;
	int state = 0;
    int savedState;
	Region target = null;
    boolean moving= false;
    boolean alive= false;

	int facing, tileY, emoteFrame = 0, freezeTicks = 0;
    boolean visible= true;
    int posX= 0, posY= 0;
    Vector route, routeQueue;
    int objId, id, hitHeight;

	int stepIndex= 0;
	int frame= 0;

	// Moves to the given animation step, wrapping to 0 past the sprite's frame count
	final void setSequence(int newIndex, Animation sprite) {
		int step_count = Animation.rowCount(sprite);

		// Example with 4 rows: an index of 4 or more resets both step and frame to 0, while moving
		// from step 1 to step 2 restarts the frame.
		if(newIndex >= step_count) {
			stepIndex = 0;
			frame = 0;
		}
		else {
			if(newIndex != stepIndex)
				frame = 0;
			stepIndex = newIndex;
		}
	}

	public Actor(GameScreen world, int posX, int posY, int objId, int id, Vector tasks, int height) {
        this.world = world;

		this.posX= posX;
        this.posY= posY;
        
		this.route= null;

		this.objId = objId;
		this.id= id;
		
		this.hitHeight = height;
    }

    final void setRoute(Vector r) {

		if(GameScreen.gameState != 2)
			return;

		route= r;
    }

    // State 1: the object's events were deleted by a script
    final void applyEventState(int state) {
        if (state == 1)
            routeQueue = null;
    }

    final void addRoute(Vector r) {
		if(routeQueue == null)
			routeQueue = new Vector();

		routeQueue.addElement(r);
    }
}
