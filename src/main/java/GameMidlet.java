import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	/************************************************************************
	* Nom:
	*	GameMidlet
	* Rôle:
	*	MIDlet du jeu, accès global au canevas
	* Variables:
	*	private static GameCanvas gameView			Le canevas
	*	private Display display						Le contrôleur d'affichage
	* Constructeurs:
	*	public GameMidlet()
	* Méthodes:
	*	startApp()
	*	pauseApp()
	*	destroyApp()
	************************************************************************/
	private Display display;

	/**
	 * Created once in the constructor and shared by every use of this class.
	 */
	private static GameCanvas gameView;

	/***********************************************************************
	* Nom:
	*	GameMidlet()
	* Rôle:
	*	Constructeur de la classe
	* Arguments:
	*	aucun
	* Résultats:
	*	Création du contrôleur d'affichage et du canevas
	* Algorithme:
	*	Accès au contrôleur d'affichage
	*	Création du canevas
	***********************************************************************/
	public GameMidlet() {
		display= Display.getDisplay(this);
		gameView= new GameCanvas(this);
	}

	/************************************************************************
	* Nom:
	*	startApp
	* Rôle:
	*	Jouer
	* Algorithme
	*	Afficher le canevas
	************************************************************************/
	protected void startApp(){
		display.setCurrent(gameView);
	}

	/************************************************************************
	* Nom:
	*	pauseApp
	* Rôle:
	*	Pause
	* Algorithme
	*	Si le canevas ne tourne pas
	*		Quitter
	*	Vider le journal des actions
	*	Si le canevas est déjà suspendu
	*		Quitter
	*	Mettre le son en pause si besoin
	*	Marquer le canevas comme suspendu
	************************************************************************/
	protected void pauseApp() {
		if(!GameCanvas.running)
			return;

		// The key queue is emptied on every pause call, before the already-suspended check, so a
		// second pause still drops queued keys.
		GameScreen.keyQueue.removeAllElements();

		if(GameCanvas.suspended)
			return;

		// Music is paused only on the first pause of a suspension, because the check above returns
		// early otherwise.
		if(GameScreen.musicOn)
			GameScreen.soundPlayer.pause();

		GameCanvas.suspended= true;
	}

	/************************************************************************
	* Nom:
	*	destroyApp
	* Rôle:
	*	Quitter
	* Variables:
	*	condition	Indique si la destruction est inconditionnelle
	* Algorithme
	*	Arrêter le canevas en ignorant les erreurs
	************************************************************************/
	protected void destroyApp(boolean condition) {
		try {
			// Exceptions from destroy are swallowed and condition is not checked, so this never
			// refuses destruction.
			gameView.destroy();
		}
		catch(Exception exception) {
            return;
		}
	}
}
