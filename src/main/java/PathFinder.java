import java.util.Vector;

public class PathFinder {
	/************************************************************************
	* Nom:
	*	PathFinder
	* Rôle:
	*	Trouver une route
	* Variables:
	*	private GameScreen world			Le monde du jeu
	*	private Actor actor					L'acteur qui cherche la route
	*	private Role[][] nodes				Les noeuds de la grille
	*	private Vector openList				La liste ouverte
	*	private Vector closedList			La liste fermée
	* Constructeurs:
	*	public PathFinder(GameScreen world, Actor actor)
	*	public PathFinder()
	* Méthodes:
	*	public final int[][] findPath(int startX, int startY,int endX, int endY)
	************************************************************************/
	private GameScreen world;
	private Actor actor;
	private Role[][] nodes;
	private Vector openList = new Vector();
	private Vector closedList = new Vector();

	public PathFinder(GameScreen world, Actor actor) {
		this.world= world;
		this.actor= actor;

		// One node per tile, indexed [column][row], sized from the map at construction.
		nodes= new Role[this.world.map.columns][this.world.map.rows];

		for(byte col = 0; col < this.world.map.columns; col++)
			for(byte row = 0; row < this.world.map.rows; row++)
				nodes[col][row]= new Role(this, col, row);
	}

	/************************************************************************
	* Nom:
	*	findPath
	* Rôle:
	*	Trouver la route
	* Arguments:
	*	int startX					Les coordonnées initiales
	*	int startY					Les coordonnées initiales
	*	int endX					Les coordonnées finales
	*	int endY					Les coordonnées finales
	* Résultats:
	*	int[][]						Les cases de la route, de l'arrivée vers le départ, ou null
	* Algorithme
	*	Ramener la position de départ dans la grille
	*	Placer le noeud de départ dans la liste ouverte
	*	Si le départ est l'arrivée, retourner cette seule case
	*	Tant qu'il y a un élément dans la liste ouverte
	*		Trouver le noeud de coût minimum de la liste ouverte
	*		L'enlever de la liste ouverte et l'ajouter à la liste fermée
	*		Pour chaque direction
	*			Si le voisin est dans la carte et pas dans la liste fermée
	*				Ignorer le voisin si sa zone est bloquée
	*				Calculer le nouveau coût
	*				Si le voisin n'est pas dans la liste ouverte
	*					L'ajouter et mettre à jour ses attributs
	*				Sinon si le nouveau coût est plus petit
	*					Mettre à jour ses attributs
	*		Si le noeud actuel est le noeud cible
	*			Remonter les noeuds précédents jusqu'au départ
	*			Retourner le tableau rempli avec les données de la route
	*	Attraper toutes les exceptions
	************************************************************************/
	public final int[][] findPath(int startX, int startY,int endX, int endY) {
		// Ramener la position de départ dans la grille
		if(startX < 0)
			startX+= 1;

		// Clamping moves the start by one tile only, so it may be at most one tile outside the
		// grid.
		if(startX >= nodes.length)
			startX-= 1;

		if(startY < 0)
			startY+= 1;

		if(startY >= nodes[0].length)
			startY-= 1;

		// The lists are reused on every call. Node fields keep values from earlier searches but
		// are rewritten when a node first enters the open list.
		openList.removeAllElements();
		closedList.removeAllElements();

		// Initialiser le noeud de départ
		Role startNode= nodes[startX][startY];
		startNode.cost= 0;
		// The estimate is in tiles while each step costs 16, so it weighs little: 3 tiles away
		// gives 3 against a real 48. Distances above 127 wrap in the byte cast.
		startNode.estimate= (byte) (Math.abs(startNode.x - endX) + Math.abs(startNode.y - endY));
		startNode.total= startNode.cost + startNode.estimate;
		// A self-parented node ends the backtrack.
		startNode.parent = startNode;

		openList.addElement(startNode);

		// Checked after clamping, so a start clamped onto the goal returns just the goal.
		if(startX == endX && startY == endY) {
			int[][] trivialPath= new int[1][2];
			trivialPath[0][0]= endX;
			trivialPath[0][1]= endY;

			return trivialPath;
		}

		// Directions possibles de l'acteur
		final int[][] directions= new int[][] {
			{0, -1},
			{-1, 0},
			{1, 0},
			{0, 1}
		};

		int[][] calculatedPath= null;

		try {
			// Continuer la recherche jusqu'à trouver le chemin ou vider la liste ouverte
			while(true) {
				Vector list= openList;
				Role minNode= null;
				int minTotal= Integer.MAX_VALUE;

				// Rechercher le noeud avec le plus petit coût total
				for(int i= 0; i < list.size(); i++) {
					// Strict comparison: among equal totals the earliest in the list wins.
					if(minTotal > ((Role) list.elementAt(i)).total) {
						minTotal= ((Role) list.elementAt(i)).total;
						minNode= (Role) list.elementAt(i);
					}
				}

				// Analyser le voisinage du noeud actuel
				Role currentNode= minNode;
				openList.removeElement(currentNode);
				closedList.addElement(currentNode);

				for(int i= 0; i < directions.length; i++) {
					// Migrer si la nouvelle direction ne quitte pas la carte
					if(currentNode.y + directions[i][1] >= 0 && currentNode.y + directions[i][1] <= world.map.rows - 1 && currentNode.x + directions[i][0] >= 0 && currentNode.x + directions[i][0] <= world.map.columns - 1) {
						Role adjNode= nodes[currentNode.x + directions[i][0]][currentNode.y + directions[i][1]];
						if(closedList.contains(adjNode))
							continue;
						else {
							Animation sprite= world.getSprite(actor);
							Rect2 box= Animation.cellRect(sprite, actor.stepIndex, actor.frame);

							// The actor's current cell box is placed on the neighbour tile at the
							// actor's offset within its tile; with 16-pixel tiles and posX 37 the
							// offset is 5.
							int topLeftX= adjNode.x * TileMap.tileWidth + actor.posX % TileMap.tileWidth + box.x;
							int topLeftY= adjNode.y * TileMap.tileHeight + actor.posY % TileMap.tileHeight + box.y;

							if(adjNode.x == endX && adjNode.y == endY) {
								// On the goal tile the test box starts at the tile corner, without
								// the actor's offset or the cell's x and y.
								topLeftX= adjNode.x * TileMap.tileWidth;
								topLeftY= adjNode.y * TileMap.tileHeight;
							}

							// Déterminer si le voisinage n'est pas une zone occupée
							if(world.isAreaBlocked(topLeftX, topLeftY, box.width, box.height) != 0)
								continue;

							// Calculer le nouveau coût
							int newCost= currentNode.cost;

							if(directions[i][0] != 0 && directions[i][1] != 0)
								newCost+= 16 * 2;
							else
								newCost+= 16;

							// Calculer l'utilité du noeud voisin et la comparer
							if(!openList.contains(adjNode)) {
								// Add the neighbour node in the open list
								openList.addElement(adjNode);
								adjNode.parent= currentNode;
								adjNode.cost= newCost;

								adjNode.estimate= (byte) (Math.abs(adjNode.x - endX) + Math.abs(adjNode.y - endY));
								adjNode.total= adjNode.cost + adjNode.estimate;
							}
							else if(newCost < adjNode.cost) {
								// New path is cheaper than the old path
								adjNode.parent= currentNode;
								adjNode.cost= newCost;

								adjNode.estimate= (byte) (Math.abs(adjNode.x - endX) + Math.abs(adjNode.y - endY));
								adjNode.total= adjNode.cost + adjNode.estimate;
							}
						}
					}
				}

				// The goal is tested after its neighbours are opened, when it is taken as the
				// cheapest node.
				if(currentNode.x == endX && currentNode.y == endY) {
					// Marquer un chemin vers la destination
					Vector pathList1= new Vector();
					Vector pathList2= new Vector();
					Role next= currentNode;

					// Remonter les noeuds précédents jusqu'au départ
					while(true) {
						// The start tile is left out and the path runs goal first: start (2,2) to
						// goal (4,2) gives {{4,2},{3,2}}.
						if(next.x != startX || next.y != startY) {
							if(next.parent == next)
								break;

							pathList1.addElement(new Integer(next.x));
							pathList2.addElement(new Integer(next.y));
							next= next.parent;
						}
						else
							break;
					}

					// Créer un tableau afin de contenir les données du chemin
					int size= pathList1.size();
					calculatedPath= new int[size][2];
					for(int j= 0; j < size; j++) {
						calculatedPath[j][0]= ((Integer) pathList1.elementAt(j)).intValue();
						calculatedPath[j][1]= ((Integer) pathList2.elementAt(j)).intValue();
					}

					break;
				}

				// An emptied open list, or any exception inside the loop, returns null.
				if (openList.isEmpty())
					break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return calculatedPath;
	}

	/**
	 * Leaves nodes null, so findPath throws at its first grid check on such an instance.
	 */
	public PathFinder() {
	}
}
