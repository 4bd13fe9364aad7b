import java.util.Vector;

public class Actor {
	GameScreen world = null;
	int heading = 0;
    int animFrame;
	Region target = null;
    boolean moving= false;
    boolean alive= false;

	int tileX, tileY, offsetX = 0, offsetY = 0;
    boolean visible= true;
    int posX= 0, posY= 0;
    Vector route, routeQueue;
    int speed, hitWidth, hitHeight;

	int stepIndex= 0;
	int waitTicks= 0;

	// Moves to the given animation step, wrapping to 0 past the sprite's frame count
	final void setSequence(int newIndex, Animation sprite) {
		int step_count = Animation.frameCount(sprite);

		if(newIndex >= step_count) {
			stepIndex = 0;
			waitTicks = 0;
		}
		else {
			if(newIndex != stepIndex)
				waitTicks = 0;
			stepIndex = newIndex;
		}
	}

	public Actor(GameScreen canvas, int posX, int posY, int speed, int width, Vector tasks, int height) {
        this.world = canvas;

		this.posX= posX;
        this.posY= posY;
        
		this.route= null;

		this.speed = speed;
		this.hitWidth= width;
		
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
