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
    Walker[] animations;
    Vector hitboxes = new Vector();
    Vector armyList = new Vector();
    Vector extraNodes = new Vector();
    Vector hiddenList = new Vector();
    Vector choices = new Vector();
    Vector activeTasks = new Vector();
    Vector doneTasks = new Vector();
    Vector abandonedTasks = new Vector();
    // Opened chests, "*id&" each
    String prevText = "";
    // Event blocks that have run for good, "*beid&" each
    String eventScript = "";
    // Objects whose events a script deleted, "*id&" each
    String focusedIds = "";
    // Map roles a script removed, "*objId&" each
    String enabledIds = "";
    String message;
    boolean autoSave;
    int effectTimer;
    int effectIndex;
    int effectCount;
    int phase = 2;
    int cityOwnerId;
    int sceneId;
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
    private Image chestImage;
    // The area the player stands in, so that it goes off only when stepped into
    private Actor lastArea;
    // The script being run: its owner, its steps, the step running now
    private Actor activeActor;
    private Vector activeRoute;
    private int routeStep;
    private Vector stepEvents;
    private int effectKind = -1;
    private int effectTicks;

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
            textTimer = texts.isEmpty() ? 0 : 50;
        }
        switch (gameState) {
            case 1:
                enterScene(0, 0, 0, 2);
                break;
            case 2:
            case 3:
            case 12:
                updateScene();
                break;
            case 7:
                updateMessages();
                break;
            case 8:
                isFadeDone();
                break;
        }
    }

    // One tick of the map: walkers move, scripts go on, the player's steps set off areas
    private void updateScene() {
        Walker.updateState(player);
        for (int i = 0; actors != null && i < actors.length; i++) {
            Walker.updateState(actors[i]);
        }
        for (int i = 0; animations != null && i < animations.length; i++) {
            Walker.updateState(animations[i]);
        }
        posX = player.posX;
        playerY = player.posY;
        if (effectKind != -1 && --effectTicks == 0) {
            Region effect = (Region) stepEvents.elementAt(0);
            effectKind = -1;
            releaseTask(effect);
            updateActions();
        }
        if (gameState != 2 || player.heading == 2) {
            return;
        }
        Actor area = areaAt(player);
        if (area != lastArea) {
            lastArea = area;
            if (area != null && area.routeQueue != null && !area.routeQueue.isEmpty()) {
                runRoute(area, (Vector) area.routeQueue.elementAt(0));
                return;
            }
        }
        for (int i = -1; i < (actors == null ? 0 : actors.length); i++) {
            Walker walker = i == -1 ? player : actors[i];
            Vector route = autoRoute(walker);
            if (route != null) {
                runRoute(walker, route);
                return;
            }
        }
    }

    // The transfer point or area under the player's feet that its facing sets off
    private Actor areaAt(Walker walker) {
        for (int i = 0; i < hitboxes.size() + armyList.size(); i++) {
            DynamicRegion area = (DynamicRegion) (i < hitboxes.size() ? hitboxes.elementAt(i) : armyList.elementAt(i - hitboxes.size()));
            if (overlaps(walker.posX, walker.posY, TileMap.tileWidth, TileMap.tileHeight, area.posX, area.posY, area.width, area.height)
                    && (area.dir.equals("") || area.dir.equals(String.valueOf(walker.tileX)))) {
                return area;
            }
        }
        return null;
    }

    private static Vector autoRoute(Actor actor) {
        for (int i = 0; actor.routeQueue != null && i < actor.routeQueue.size(); i++) {
            Vector route = (Vector) actor.routeQueue.elementAt(i);
            if (route.elementAt(1).equals("1")) {
                return route;
            }
        }
        return null;
    }

    public final void paint(Graphics g) {
        if (map != null) {
            drawScene(g);
        }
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
            case 2:
                if (player.heading == 2) {
                    break;
                }
                switch (keyCode) {
                    case -1:
                    case 50:
                        stepPlayer(0);
                        break;
                    case -2:
                    case 56:
                        stepPlayer(2);
                        break;
                    case -3:
                    case 52:
                        stepPlayer(-1);
                        break;
                    case -4:
                    case 54:
                        stepPlayer(1);
                        break;
                    case -5:
                    case 53:
                        interact();
                        break;
                }
                break;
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

    // Enters a map scene: its tile map and scripts, the player at x, y facing that way
    final void enterScene(int mapId, int x, int y, int facing) {
        if (map != null) {
            map.unload();
        }
        sceneId = mapId;
        actors = null;
        animations = null;
        hitboxes.removeAllElements();
        armyList.removeAllElements();
        extraNodes.removeAllElements();
        hiddenList.removeAllElements();
        choices.removeAllElements();
        running = false;
        autoSave = false;
        levelName = "";
        activeRoute = null;
        map = new TileMap();
        map.load(new StringBuffer("/maps/").append(mapId).append(".map").toString());
        player = new Walker(this, x, y, 0, phase, 0, 1, 1);
        player.tileX = facing;
        Walker.setStandFrame(player);
        MapScriptParser parser = new MapScriptParser(this);
        parser.loadRsMapScript(mapId);
        parser.loadSsMapScript(mapId);
        parser.loadEsMapScript(mapId);
        posX = x;
        playerY = y;
        centerCamera();
        lastArea = areaAt(player);
        addText(levelName);
        setStateIdle();
    }

    private void centerCamera() {
        cameraX = Math.max(0, Math.min(TileMap.mapPixelWidth - canvas.getWidth(), player.posX - canvas.getWidth() / 2));
        cameraY = Math.max(0, Math.min(TileMap.mapPixelHeight - canvas.getHeight(), player.posY - canvas.getHeight() / 2));
    }

    // The player walks one tile that way if it is free, else only turns
    private void stepPlayer(int dir) {
        player.tileX = dir;
        int x = player.posX + (dir == -1 ? -TileMap.tileWidth : dir == 1 ? TileMap.tileWidth : 0);
        int y = player.posY + (dir == 0 ? -TileMap.tileHeight : dir == 2 ? TileMap.tileHeight : 0);
        if (tryMoveSprite(dir, TileMap.tileWidth, player.posX, player.posY, player) == 0 && isInsideMap(x, y)) {
            Walker.setTarget(player, x, y, null, true);
            player.heading = 2;
            if (player.path == null) {
                player.path = new Vector();
            }
        } else {
            Walker.setStandFrame(player);
        }
    }

    // Fire: talk to the NPC or open the chest the player faces
    private void interact() {
        int x = player.posX + (player.tileX == -1 ? -TileMap.tileWidth : player.tileX == 1 ? TileMap.tileWidth : 0);
        int y = player.posY + (player.tileX == 0 ? -TileMap.tileHeight : player.tileX == 2 ? TileMap.tileHeight : 0);
        for (int i = 0; i < extraNodes.size(); i++) {
            Chest chest = (Chest) extraNodes.elementAt(i);
            if (overlaps(x, y, TileMap.tileWidth, TileMap.tileHeight, chest.posX, chest.posY, TileMap.tileWidth, TileMap.tileHeight)) {
                openChest(chest);
                return;
            }
        }
        for (int i = 0; actors != null && i < actors.length; i++) {
            Walker npc = actors[i];
            if (npc.visible && npc.routeQueue != null && !npc.routeQueue.isEmpty()
                    && overlaps(x, y, TileMap.tileWidth, TileMap.tileHeight, npc.posX, npc.posY, TileMap.tileWidth, TileMap.tileHeight)) {
                npc.tileX = player.tileX == -1 || player.tileX == 1 ? -player.tileX : 2 - player.tileX;
                Walker.setStandFrame(npc);
                runRoute(npc, (Vector) npc.routeQueue.elementAt(0));
                return;
            }
        }
    }

    private void openChest(Chest chest) {
        if (chest.opened) {
            return;
        }
        chest.opened = true;
        prevText = new StringBuffer(prevText).append("*").append(chest.boxId).append("&").toString();
        if (chest.content == null) {
            queueMessage("\u7bb1\u5b50\u662f\u7a7a\u7684", null);
            return;
        }
        addToBag(chest.content);
        queueMessage(new StringBuffer("\u83b7\u5f97 ").append(ItemConfig.getDisplayName(chest.content, chest.content.itemId, this)).toString(), null);
    }

    // Creates the item of that id, as many uses as its table says
    final ItemConfig createPanel(int id) {
        return new ItemConfig(this, id, ItemConfig.getUseCount(id, this));
    }

    static Vector getGroup(int type) {
        return itemBuckets[type];
    }

    // Puts an item in the bag; usable items of one id stack, their level counting them
    final void addToBag(ItemConfig item) {
        Vector group = getGroup(item.itemId / ItemConfig.itemsPerType);
        if (ItemConfig.isUnique(item.itemId, this)) {
            for (int i = 0; i < group.size(); i++) {
                ItemConfig held = (ItemConfig) group.elementAt(i);
                if (held.itemId == item.itemId) {
                    held.level += item.level;
                    return;
                }
            }
        }
        group.addElement(item);
    }

    // Grows the array by the walker; a role (replace) takes the place of one with its id
    static Walker[] appendUnit(Walker[] units, Walker unit, boolean replace) {
        if (units == null) {
            return new Walker[] {unit};
        }
        for (int i = 0; replace && i < units.length; i++) {
            if (units[i].hitWidth == unit.hitWidth) {
                units[i] = unit;
                return units;
            }
        }
        Walker[] grown = new Walker[units.length + 1];
        System.arraycopy(units, 0, grown, 0, units.length);
        grown[units.length] = unit;
        return grown;
    }

    final boolean hasVisited(int blockId) {
        return eventScript.indexOf(new StringBuffer("*").append(blockId).append("&").toString()) != -1;
    }

    // 1 when a script deleted the events of that object
    final int lookupEventState(int id) {
        return focusedIds.indexOf(new StringBuffer("*").append(id).append("&").toString()) != -1 ? 1 : 0;
    }

    final boolean hasOwned(int objId) {
        return enabledIds.indexOf(new StringBuffer("*").append(objId).append("&").toString()) != -1;
    }

    final boolean hasEnabled(int objId, int owner) {
        return owner != 0 && hasOwned(objId);
    }

    final void commitPending() {
    }

    final Monster spawnUnit(int id, int level, int[] skills) {
        Monster unit = new Monster(this, id);
        Monster.advanceToLevel(unit, level);
        for (int i = 0; skills != null && i < skills.length; i++) {
            Monster.addSkill(unit, skills[i], 0);
        }
        return unit;
    }

    // Runs an actor's event block: its steps one after another, the events of a step together
    private void runRoute(Actor actor, Vector route) {
        actor.setRoute(route);
        activeActor = actor;
        activeRoute = route;
        routeStep = 4;
        stepEvents = null;
        gameState = 3;
        updateActions();
    }

    // Goes on to the next step once every event of this one is done
    final void updateActions() {
        while (activeRoute != null) {
            for (int i = 0; stepEvents != null && i < stepEvents.size(); i++) {
                if (!((Region) stepEvents.elementAt(i)).enabled) {
                    return;
                }
            }
            if (routeStep >= activeRoute.size()) {
                endRoute();
                return;
            }
            stepEvents = (Vector) activeRoute.elementAt(routeStep++);
            for (int i = 0; activeRoute != null && i < stepEvents.size(); i++) {
                ((Region) stepEvents.elementAt(i)).enabled = false;
            }
            for (int i = 0; activeRoute != null && i < stepEvents.size(); i++) {
                startEvent((Region) stepEvents.elementAt(i));
            }
        }
    }

    // A walker's automatic block, or one followed by others, runs once; its last block and those of areas repeat
    private void endRoute() {
        Vector route = activeRoute;
        activeRoute = null;
        stepEvents = null;
        activeActor.route = null;
        if (activeActor instanceof Walker && (route.elementAt(1).equals("1") || activeActor.routeQueue.lastElement() != route)) {
            eventScript = new StringBuffer(eventScript).append("*").append(route.elementAt(0)).append("&").toString();
            activeActor.routeQueue.removeElement(route);
        }
        if (gameState == 3 || gameState == 12) {
            setStateIdle();
        }
    }

    private void startEvent(Region event) {
        switch (event.type) {
            case 3: {
                MoveEvent move = (MoveEvent) event;
                Walker walker = (Walker) move.who;
                Walker.setPath(walker, new PathFinder(this, walker).findPath(walker.posX / TileMap.tileWidth, walker.posY / TileMap.tileHeight,
                        move.x / TileMap.tileWidth, move.y / TileMap.tileHeight));
                if (walker.path == null) {
                    walker.path = new Vector();
                }
                Walker.setTarget(walker, move.x, move.y, move, move.isT);
                walker.tolerance = move.speed;
                break;
            }
            case 4: {
                Box stage = (Box) event;
                endRoute();
                enterScene(stage.posX, stage.width2, stage.height2, stage.posY);
                break;
            }
            case 22: {
                CommandEvent place = (CommandEvent) event;
                Walker walker = (Walker) place.actor;
                walker.posX = place.b;
                walker.posY = place.c;
                walker.tileX = place.a;
                Walker.setStandFrame(walker);
                if (walker == player) {
                    centerCamera();
                    lastArea = areaAt(player);
                }
                releaseTask(event);
                break;
            }
            case 62:
                effectKind = ((CommandEvent) event).a;
                effectTicks = 10;
                break;
            default:
                releaseTask(event);
                break;
        }
    }

    // Draws the tiles in view, then the chests and walkers from the back to the front
    private void drawScene(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        for (int col = cameraX / TileMap.tileWidth; col < map.columns && col * TileMap.tileWidth - cameraX < w; col++) {
            for (int row = cameraY / TileMap.tileHeight; row < map.rows && row * TileMap.tileHeight - cameraY < h; row++) {
                map.paintLayers(g, col * TileMap.tileWidth - cameraX, row * TileMap.tileHeight - cameraY, col, row);
            }
        }
        chestImage = GfxUtil.loadImageIfNull(chestImage, "/UI/box.png");
        for (int i = 0; i < extraNodes.size(); i++) {
            Chest chest = (Chest) extraNodes.elementAt(i);
            GfxUtil.drawTiledFrame(display, g, chestImage, chest.posX - cameraX, chest.posY - cameraY, TileMap.tileWidth, TileMap.tileHeight, chest.type * 2 + (chest.opened ? 1 : 0));
        }
        Vector walkers = new Vector();
        for (int i = 0; i <= (actors == null ? 0 : actors.length) + (animations == null ? 0 : animations.length); i++) {
            Walker walker = i == 0 ? player : actors != null && i <= actors.length ? actors[i - 1] : animations[i - 1 - (actors == null ? 0 : actors.length)];
            int at = 0;
            while (at < walkers.size() && ((Walker) walkers.elementAt(at)).posY <= walker.posY) {
                at++;
            }
            walkers.insertElementAt(walker, at);
        }
        for (int i = 0; i < walkers.size(); i++) {
            Walker walker = (Walker) walkers.elementAt(i);
            if (walker.visible) {
                Animation.draw(getSprite(walker), g, walker.posX - cameraX, walker.posY - cameraY, walker.stepIndex, walker.waitTicks, GfxUtil.isNone(walker.tileX));
                if (walker.heading == 10 && bq != null) {
                    Animation.draw(bq, g, walker.posX - cameraX, walker.posY - cameraY - TileMap.tileHeight, walker.heading2, walker.offsetX, false);
                }
            }
        }
        if (effectKind != -1) {
            int cover = (10 - effectTicks) * (effectKind < 2 ? h : w) / 10;
            g.setColor(0);
            if (effectKind == 0) {
                g.fillRect(0, 0, w, cover);
            } else if (effectKind == 1) {
                g.fillRect(0, h - cover, w, cover);
            } else if (effectKind == 2) {
                g.fillRect(0, 0, cover, h);
            } else {
                g.fillRect(w - cover, 0, cover, h);
            }
        }
    }

    // Shows a line of text at the top of the screen for a while
    final void addText(String text) {
        texts.addElement(text);
        if (textTimer == 0) {
            textTimer = 50;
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

    // Marks a script event done
    static void releaseTask(Region region) {
        if (region != null) {
            region.enabled = true;
        }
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
        for (int i = 0; i < extraNodes.size(); i++) {
            Chest chest = (Chest) extraNodes.elementAt(i);
            if (overlaps(x + box.x, y + box.y, box.width, box.height, chest.posX, chest.posY, TileMap.tileWidth, TileMap.tileHeight)) {
                return 1;
            }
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
