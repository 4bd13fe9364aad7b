import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The one full-screen canvas: runs the game thread and switches between the screens
public final class GameCanvas extends Canvas implements Runnable {
    static Font font;
    static int canvasWidth;
    static int canvasHeight;
    static int scrollStart;
    static boolean soundOn = true;
    static String profileId = "rpg";
    // Set by the MIDlet's and the display's threads, read by the game thread
    static volatile boolean suspended;
    static boolean showBounds;
    static volatile boolean running;
    static boolean fastMode;
    /**
     * Milliseconds per tick; the loop sleeps the rest of it, so there are about 16 ticks a second
     * at most.
     */
    private static final int TICK = 60;
    // Held during a game tick (keys and update); others that change the game hold it too
    static final Object TICK_LOCK = new Object();
    Screen currentScreen;
    int transitionState;
    int transitionStep;
    /**
     * -1 means no switch is asked; applyState takes the value once and clears it.
     */
    int nextState = -1;
    int pendingState;
    int lastKey;
    // The saved party's units by strength bracket, for the "score" store
    int tier0Count;
    int tier1Count;
    int tier2Count;
    int tier3Count;
    GameMidlet midlet;
    // The game asked to end (stopScreen): the MIDlet ends when the game thread stops
    boolean ending;

    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        scrollStart = canvasWidth;
        GameScreen.display = this;
        currentScreen = LogoScreen.getInstance(this);
        currentScreen.load();
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!suspended) {
                synchronized (TICK_LOCK) {
                    // Fade to the title menu: each tick covers one more fifth of the screen in
                    // black, and the tick after the fifth swaps in the menu.
                    if (transitionState == 1 && ++transitionStep > 5) {
                        transitionState = 0;
                        currentScreen.release();
                        currentScreen = MainMenuScreen.getInstance(this);
                        MainMenuScreen.returnToStart();
                        currentScreen.load();
                    }
                    // A switch asked in the last tick happens before this tick's keys, so they go
                    // to the new screen.
                    applyState();
                    while (!GameScreen.keyQueue.isEmpty()) {
                        int key = ((Integer) GameScreen.keyQueue.elementAt(0)).intValue();
                        GameScreen.keyQueue.removeElementAt(0);
                        currentScreen.keyPressed(key);
                    }
                    currentScreen.update();
                }
                // Painting runs outside the lock; serviceRepaints waits for the frame, so a paint
                // always finishes before the next tick starts.
                repaint();
                serviceRepaints();
            }
            // the rest of the tick; a clock set back meanwhile must not stop the loop
            long left = TICK - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 0 && left <= TICK ? left : 1);
            } catch (InterruptedException e) {
            }
        }
        // after the tick that asked, so a request its caller makes next still reaches the phone
        if (ending) {
            midlet.notifyDestroyed();
        }
    }

    // Performs the screen switch asked for by nextState
    final void applyState() {
        // Cleared before switching, so a screen's load may ask for another switch, which then runs
        // next tick.
        int state = nextState;
        nextState = -1;
        switch (state) {
            case 0:
                ((MainMenuScreen) currentScreen).startGame();
                // a new game; or (10) a saved one, which the caller reads with continueGame
            case 10:
                currentScreen.release();
                currentScreen = new GameScreen(this);
                currentScreen.load();
                break;
            case 1:
                currentScreen.release();
                currentScreen = MainMenuScreen.getInstance(this);
                ((MainMenuScreen) currentScreen).reset();
                // The end state from endGame (81 or 82) becomes gameState before the menu loads.
                GameScreen.gameState = pendingState;
                currentScreen.load();
                break;
        }
    }

    protected final void paint(Graphics g) {
        if (currentScreen != null) {
            currentScreen.paint(g);
        }
        if (GameScreen.gameState == 15) {
            GameScreen.drawLoading(g);
        }
        if (transitionState != 0) {
            g.setColor(0);
            g.fillRect(0, 0, canvasWidth, canvasHeight * transitionStep / 5);
        }
    }

    protected final void keyPressed(int keyCode) {
        // Runs on the display's thread: it only queues the key, and the game thread handles it
        // inside its tick.
        lastKey = keyCode;
        GameScreen.keyQueue.addElement(new Integer(keyCode));
    }

    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        if (currentScreen != null) {
            currentScreen.keyReleased(keyCode);
        }
    }

    // The game thread starts once the canvas is shown
    protected final void showNotify() {
        // Only one game thread: showNotify may come again after the canvas was hidden.
        if (!running) {
            running = true;
            new Thread(this).start();
        }
        if (suspended) {
            suspended = false;
            if (GameScreen.musicOn) {
                GameScreen.soundPlayer.resume();
            }
        }
    }

    final void destroy() {
        running = false;
        GameScreen.soundPlayer.stop();
        if (currentScreen != null) {
            currentScreen.release();
        }
    }

    final void stopScreen() {
        // Set before destroy, so the loop calls notifyDestroyed as it leaves.
        ending = true;
        destroy();
    }

    // Reads a text resource as UTF-8, null when it is absent
    final String readText(String path) {
        InputStream in = midlet.getClass().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // The whole resource is gathered before decoding, so a character split between two
            // reads still decodes.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
