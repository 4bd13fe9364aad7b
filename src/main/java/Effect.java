import javax.microedition.lcdui.Graphics;

public final class Effect {

	GameCanvas view;

	int startX;
    int startY;
	int x;
    int y;
	int speed;
	int kind;
	int size= 0;
	int timer= 0;
	int step = 1;
	int limit = 3;

	/**
 * Paints the effect onto the specified Graphics based on its field of view.
 *
 * @param g The Graphics to paint the effect with.
 * @param fovX The x coordinates of the field of view.
 * @param fovY The y coordinates of the field of view.
 */
	final void draw(Graphics g, int fovX, int fovY) {
		int color, oldColor;
		// Each drawing case restores the caller's color, so an effect never changes the color used
		// by later drawing.
		switch(kind) {
			case 0:
				oldColor= g.getColor();
				g.setColor(0xFFFFFF);
				// Kind 0 is a white streak slanting left by size/4 over size pixels, with a short
				// vertical tick at its lower end.
				g.drawLine(x, y, x - size / 4, y + size);
				g.drawLine(x - size / 4 + 1, y + size - 2, x - size / 4 + 1, y + size);
				g.setColor(oldColor);
				break;
			case 1:
				oldColor= g.getColor();
				g.setColor(0xFFFFFF);
				// Only kind 1 follows the view: it is shifted back by how far fovX and fovY have
				// moved from startX and startY.
				g.fillRoundRect(x - (fovX - startX), y - (fovY - startY), size, size, 5, 5);
				g.setColor(oldColor);
				break;
			case 2:
				color= g.getColor();
				g.setColor(0xFFFF00);
				g.fillRect(x, y, size, 1);
				g.setColor(color);
			default:
				break;
		}
	}

	/*************************************************************************
	* Nom:
	*	advance
	* Rôle:
	*	Avancer l'effet
	* Algorithme:
	*	Mettre à jour la position X
	*	Si l'effet est totalement à la gauche du canevas
	*		Retourner vrai
	*	Sinon retourner faux
	************************************************************************/
	final boolean advance () {
		x -= speed;
		// Done once the whole effect is past the left edge; with size 8 that is when x drops below
		// -8.
		if(x < -1 * size)
		{
		    return true;
		}

		return false;
	}

	/*************************************************************************
	* Nom:
	*	constructeur Effect
	* Rôle:
	*	Création de l'effet avec kind
	* Arguments:
	*	view		Le canevas
	*	kind		Le 'kind' de l'effet
	* Résultats:
	*	Création de l'effet
	* Algorithme:
	*	Initialisation du canevas et de la nature de l'effet
	*************************************************************************/
	public Effect(GameCanvas view, int kind) {
		this.view = view;
		this.kind = kind;
	}
}
