import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's shared state and drawing helpers, and the in-game screen
public final class GameScreen implements Screen {
    static GameCanvas display;
    static GameScreen instance;
    static Random random;
    static MidiPlayer soundPlayer;
    static int gameState;
    static int animTick;
    // Music on (chosen on the logo screen, changed in the sound options)
    static boolean paused;
    static boolean confirmed2;
    static int gameSpeed;
    static int counter;
    static int frameCount;
    static String currentMessage;
    static Image cursorImage;
    static Image arrowImage;
    static Image numberImage;
    static Vector[] itemBuckets;
    static boolean[] flags;
    // Keys waiting for the game thread
    static Vector actionLog;
    // Stack of "<state>@<cursor>" entries
    static Vector messageLog;
    private static Vector messages;
    private static int messageStep;
    private static int messageReturn;
    private static int progress;
    private static final int PROGRESS_STEPS = 16;

    boolean fastMode;
    boolean running;
    String levelName;
    TileMap map;
    Walker player;
    Walker enemy;
    Walker[] actors;
    Animation animation;
    Animation bq;
    int offset;
    int posX;
    int playerY;
    int actionCount;
    Vector actorList;
    Vector commandLog;
    Image background;
    Image shadowImage;
    Image effectImage;
    int[][] effectFrames;
    Animation hitAnim;
    Animation attackAnim;
    Animation cachedSpriteB;
    AttackMode mapData;
    Monster attacker;
    Monster target;
    Monster[] affectedUnits;
    Monster[] playerUnits;
    Monster[] enemyUnits;
    int[] playerSlideX;
    int[] enemySlideX;
    int attackerDrawX;
    int attackerDrawY;
    int targetDrawX;
    int targetDrawY;
    private GameCanvas canvas;
    private Hashtable sprites = new Hashtable();
    private Vector texts = new Vector();
    private int textTimer;
    private int cameraX;
    private int cameraY;

    public GameScreen(GameCanvas canvas) {
        this.canvas = canvas;
        instance = this;
        mapData = new AttackMode();
    }

    public final void load() {
    }

    public final void release() {
        instance = null;
    }

    public final void update() {
        if (++animTick > 1000) {
            animTick = 0;
        }
        if (textTimer > 0 && --textTimer == 0 && !texts.isEmpty()) {
            texts.removeElementAt(0);
            textTimer = texts.isEmpty() ? 0 : 30;
        }
        switch (gameState) {
            case 7:
                updateMessages();
                break;
            case 8:
                isFadeDone();
                break;
        }
    }

    public final void paint(Graphics g) {
        switch (gameState) {
            case 7:
            case 8:
                drawMessage(g);
                break;
        }
        if (!texts.isEmpty()) {
            drawOutlinedString(g, (String) texts.elementAt(0), canvas.getWidth() - GameCanvas.font.stringWidth((String) texts.elementAt(0)) >> 1, 4, 0xffffff, 0);
        }
    }

    public final void keyPressed(int keyCode) {
        switch (gameState) {
            case 7:
                messages.removeElementAt(0);
                if (messages.isEmpty()) {
                    gameState = messageReturn;
                }
                break;
        }
    }

    public final void keyReleased(int keyCode) {
    }

    // Shows a line of text at the top of the screen for a while
    final void addText(String text) {
        texts.addElement(text);
        if (textTimer == 0) {
            textTimer = 30;
        }
    }

    final String getUnitName(Monster unit) {
        return unit.name;
    }

    // Slot of the unit among the player's (true) or the enemy's (false) units, -1 if absent
    static int indexOfUnit(Monster unit, boolean playerSide) {
        Monster[] units = playerSide ? instance.playerUnits : instance.enemyUnits;
        for (int i = 0; i < units.length; i++) {
            if (units[i] == unit) {
                return i;
            }
        }
        return -1;
    }

    static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    static int snapToTileWidth(int x) {
        return x - x % TileMap.tileWidth;
    }

    static int snapToTileHeight(int y) {
        return y - y % TileMap.tileHeight;
    }

    static void setStateIdle() {
        gameState = 2;
    }

    // Experience a unit needs to pass the given level
    static int expRequired(Monster unit, int level) {
        return level * level * 10 + 40;
    }

    // Wears an equipped item by one use; true when it is worn out
    final boolean tickEffect(ItemConfig item) {
        return item.slotLimit > 0 && --item.slotLimit == 0;
    }

    static void applyItem(Monster unit, int type) {
    }

    final void continueGame() {
    }

    final void enterScene(int mapId, int x, int y, int facing) {
    }

    static void releaseTask(Region region) {
    }

    final void updateActions() {
    }

    final void tickEvents() {
    }

    static void pushState() {
    }

    // Yes/no box: a yes sets confirmed2 and hands the key to the caller again
    static void showMessage(String question) {
    }

    static void clearCache() {
    }

    final void clearCache(boolean keepPlayer) {
    }

    final void redrawMapCache() {
    }

    static void loadEmoticons() {
        if (instance.bq == null) {
            instance.bq = new Animation("/bq.ani");
        }
    }

    final Animation getAnimation() {
        return bq;
    }

    // Map sprite of an actor: /role/<object id>.ani
    final Animation getSprite(Actor actor) {
        Integer id = new Integer(actor.speed);
        Animation sprite = (Animation) sprites.get(id);
        if (sprite == null) {
            sprite = new Animation(new StringBuffer("/role/").append(actor.speed).append(".ani").toString());
            sprites.put(id, sprite);
        }
        return sprite;
    }

    final boolean isInsideMap(int x, int y) {
        return x >= 0 && y >= 0 && x < TileMap.mapPixelWidth && y < TileMap.mapPixelHeight;
    }

    // The mapValue of the first blocking tile under the area, 0 when it is free
    final int isAreaBlocked(int x, int y, int w, int h) {
        for (int col = x / TileMap.tileWidth; col <= (x + w - 1) / TileMap.tileWidth; col++) {
            for (int row = y / TileMap.tileHeight; row <= (y + h - 1) / TileMap.tileHeight; row++) {
                if (col < 0 || row < 0 || col >= map.columns || row >= map.rows) {
                    return 1;
                }
                for (int layer = 0; layer < map.layers.length; layer++) {
                    int value = map.tileValue(map.layers[layer][col][row]);
                    if (value != 0) {
                        return value;
                    }
                }
            }
        }
        return 0;
    }

    // 0 when the walker can take the step in that direction (-1 left, 0 up, 1 right, 2 down)
    final int tryMoveSprite(int dir, int amount, int x, int y, Walker walker) {
        if (dir == -1) {
            x -= amount;
        } else if (dir == 0) {
            y -= amount;
        } else if (dir == 1) {
            x += amount;
        } else {
            y += amount;
        }
        Rect2 box = Animation.cellRect(getSprite(walker), walker.stepIndex, walker.waitTicks);
        int blocked = isAreaBlocked(x + box.x, y + box.y, box.width, box.height);
        if (blocked != 0) {
            return blocked;
        }
        for (int i = 0; actors != null && i <= actors.length; i++) {
            Walker other = i < actors.length ? actors[i] : player;
            if (other != walker && other.visible) {
                Rect2 otherBox = Animation.cellRect(getSprite(other), other.stepIndex, other.waitTicks);
                if (overlaps(x + box.x, y + box.y, box.width, box.height, other.posX + otherBox.x, other.posY + otherBox.y, otherBox.width, otherBox.height)) {
                    return 1;
                }
            }
        }
        return 0;
    }

    final void panLeft(int amount) {
        if (player.posX - cameraX < canvas.getWidth() / 2) {
            cameraX = Math.max(0, cameraX - amount);
        }
    }

    final void panRight(int amount) {
        if (player.posX - cameraX > canvas.getWidth() / 2) {
            cameraX = Math.max(0, Math.min(TileMap.mapPixelWidth - canvas.getWidth(), cameraX + amount));
        }
    }

    final void panUp(int amount) {
        if (player.posY - cameraY < canvas.getHeight() / 2) {
            cameraY = Math.max(0, cameraY - amount);
        }
    }

    final void panDown(int amount) {
        if (player.posY - cameraY > canvas.getHeight() / 2) {
            cameraY = Math.max(0, Math.min(TileMap.mapPixelHeight - canvas.getHeight(), cameraY + amount));
        }
    }

    // Draws an image region at x, y
    static void drawClipped(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, 0);
        GfxUtil.resetClip(g);
    }

    // Draws a number with the digit cells of numberImage and returns its width
    static int drawWideNumber(Graphics g, long value, int x, int y) {
        String digits = String.valueOf(value < 0 ? -value : value);
        for (int i = 0; i < digits.length(); i++) {
            GfxUtil.drawTiledFrame(display, g, numberImage, x + i * 12, y, 12, 16, digits.charAt(i) - '0');
        }
        return digits.length() * 12;
    }

    static void drawBigNumber(Graphics g, int value, int x, int y) {
        drawWideNumber(g, value, x, y);
    }

    // Draws the digits of a number, each raised by its own bounce offset
    static void drawBouncingNumber(Graphics g, boolean[] rising, int[] offsets, int value, int x, int y) {
        String digits = String.valueOf(value < 0 ? -value : value);
        for (int i = 0; i < digits.length() && i < offsets.length; i++) {
            GfxUtil.drawTiledFrame(display, g, numberImage, x + i * 12, y - offsets[i], 12, 16, digits.charAt(i) - '0');
        }
    }

    // First start-up stage: what the logo and the menu need at once
    static void prepareResources() {
        random = new Random();
        soundPlayer = new MidiPlayer(display);
        actionLog = new Vector();
        messageLog = new Vector();
        messages = new Vector();
    }

    static void prepareTables() {
        progress = 0;
    }

    static void loadResources() {
        cursorImage = GfxUtil.loadImageIfNull(cursorImage, "/UI/cursor.png");
        arrowImage = GfxUtil.loadImageIfNull(arrowImage, "/UI/arrow.png");
    }

    static void loadTables() {
    }

    static void loadSettings(GameCanvas canvas) {
        MainMenuScreen.loadEntries(canvas);
        flags = new boolean[WorldMap.points.length];
    }

    // Advances the loading bar and shows it at once; done ends the bar
    static void advanceProgress(int step, boolean done) {
        gameState = 15;
        progress += step;
        display.repaint();
        display.serviceRepaints();
        if (done) {
            progress = 0;
        }
    }

    static void drawLoading(Graphics g) {
        int w = display.getWidth();
        int h = display.getHeight();
        int barW = w - 40;
        int filled = progress >= PROGRESS_STEPS ? barW : barW * progress / PROGRESS_STEPS;
        g.setColor(0);
        g.fillRect(20, h - 30, barW, 8);
        g.setColor(0xffcc00);
        g.fillRect(20, h - 30, filled, 8);
        g.setColor(0xffffff);
        g.drawRect(20, h - 30, barW, 8);
    }

    static void drawFramedBox(Graphics g, int x, int y, int w, int h, boolean fill) {
        if (fill) {
            g.setColor(0x1c2a4a);
            g.fillRect(x, y, w, h);
        }
        g.setColor(0xd0b060);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0x6a5020);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    static void drawOutlinedString(Graphics g, String s, int x, int y, int color, int outline) {
        g.setFont(GameCanvas.font);
        g.setColor(outline);
        g.drawString(s, x - 1, y, 0);
        g.drawString(s, x + 1, y, 0);
        g.drawString(s, x, y - 1, 0);
        g.drawString(s, x, y + 1, 0);
        g.setColor(color);
        g.drawString(s, x, y, 0);
    }

    // Left soft key label "确定", right soft key label "返回"
    static void drawSoftKeys(Graphics g, boolean left, boolean right) {
        int y = display.getHeight() - GameCanvas.font.getHeight() - 2;
        if (left) {
            drawOutlinedString(g, "\u786e\u5b9a", 3, y, 0xffffff, 0);
        }
        if (right) {
            drawOutlinedString(g, "\u8fd4\u56de", display.getWidth() - GameCanvas.font.stringWidth("\u8fd4\u56de") - 3, y, 0xffffff, 0);
        }
    }

    // Shows an information box; a key closes it
    static void queueMessage(String text, Object unused) {
        if (gameState != 7) {
            messages.removeAllElements();
            messageReturn = gameState;
            messageStep = 1;
        }
        messages.addElement(text);
        gameState = 7;
    }

    static void updateMessages() {
        if (messageStep < 5) {
            messageStep++;
        }
    }

    // Message box of state 8, closes by itself
    static boolean isFadeDone() {
        if (messageStep < 5) {
            messageStep++;
            return false;
        }
        messages.removeAllElements();
        gameState = messageReturn;
        return true;
    }

    static void drawMessage(Graphics g) {
        if (messages.isEmpty()) {
            return;
        }
        int w = display.getWidth() - 20;
        String[] lines = GfxUtil.wrapTextAlt((String) messages.elementAt(0), w - 20);
        int lineH = GameCanvas.font.getHeight() + 2;
        int h = lines.length * lineH + 20;
        int bw = w * messageStep / 5;
        int bh = h * messageStep / 5;
        drawFramedBox(g, display.getWidth() - bw >> 1, display.getHeight() - bh >> 1, bw, bh, true);
        if (messageStep < 5) {
            return;
        }
        int y = (display.getHeight() - h >> 1) + 10;
        g.setFont(GameCanvas.font);
        g.setColor(0xffffff);
        for (int i = 0; i < lines.length; i++) {
            GfxUtil.drawColoredText(g, lines[i], display.getWidth() - GameCanvas.font.stringWidth(lines[i]) >> 1, y + i * lineH);
        }
    }
}
