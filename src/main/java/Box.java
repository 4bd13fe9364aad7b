public final class Box extends Region {
	
	int posX= 0, posY= 0, width2= 0, height2= 0;
    int hintId;

	Box(int kind, int posX, int posY, int width2, int height2) {
		super(kind);

		this.posX= posX;
		this.posY= posY;
		this.width2= width2;
		this.height2= height2;
	}
}
