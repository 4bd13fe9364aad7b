/*
 * Runs the in-game screen as a state machine on the static gameState: update and keyPressed
 * dispatch on it each tick, and paint first draws the screen that lies under any box and then the
 * box itself. Map scripts run through runRoute and updateActions. The events of one step start
 * together in startEvent, and the block moves on only when releaseTask has marked each of them
 * done. Events that last several ticks therefore return early and release themselves from the tick
 * or key that ends them. Sub-screens push "state@cursor" entries onto stateStack, and popState
 * goes back to them. Battles start in startBattle and come back through finishBattle, escapeBattle
 * or onBattleLost, which resume a script that is waiting on its fight.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The game's shared state and drawing helpers, and the in-game screen
public final class GameScreen implements Screen {
    /**
     * The canvas, which GameCanvas's constructor sets. The static helpers read the screen size and
     * the text resources through it.
     */
    static GameCanvas display;
    /**
     * Set by the constructor and cleared by release. Static helpers such as popState, indexOfUnit
     * and dropWornPiece dereference it, so they can only run while a GameScreen is loaded.
     */
    static GameScreen instance;
    static Random random;
    static MidiPlayer soundPlayer;
    /**
     * The screen's state. Values handled here include 1 (new game), 2 (walking), 3 (script
     * running), 7 and 8 (messages), 9 (yes/no), 10 (caption), 11 (picture), 12 (choice), 15
     * (loading), 16 to 19, 88 and 103 (battle), 20 (bag), 23 to 25 (menu, party, tasks), 27 and 28
     * (choosing a member), 72 (world map), 78 (help) and 80 (sound).
     */
    static int gameState;
    /**
     * Counts ticks up to 1000 and then starts again at 0. Drawing divides it to pick animation
     * frames and blink phases.
     */
    static int animTick;
    // Music on (chosen on the logo screen, changed in the sound options)
    static boolean musicOn;
    static boolean answeredYes;
    static int boxStep;
    static int soundReturnState;
    static String currentMessage;
    static Image cursorImage;
    static Image arrowImage;
    static Image numberImage;
    /**
     * The bag, one Vector per item type. An item's bucket is its id divided by
     * ItemConfig.itemsPerType.
     */
    static Vector[] itemBuckets;
    /**
     * World-map points that are open, indexed like WorldMap.points. A new game opens only point 0.
     */
    static boolean[] openPoints;
    // Monsters seen, for the monster album (INIT_MONSTER_VIEW, SHOW_MONSTER)
    static boolean[] monstersSeen;
    /**
     * Money. Kind 31 adds to it, kind 48 takes from it without going below 0, and won battles add
     * gold.
     */
    static long funds;
    static int reputation;
    static boolean gameStarted;
    // Kept in the save and read by nothing else
    static int[] slots = new int[4];
    static int animSpeed;
    static int expMultiplier;
    static int speedScale;
    static int score;
    static boolean loaded;
    // Yes/no box: the state to go back to, for askYesNo and for showConfirm, and showConfirm's answer
    static int questionReturn;
    static int previousState;
    static boolean escapeConfirmed;
    private static String question;
    private static boolean battleQuestion;
    /**
     * The key that opened the yes/no box. A yes replays it in the state the box returns to, so the
     * handler that asked runs again as if the answer were already known.
     */
    private static int confirmKey;
    /**
     * The last key given to keyPressed. askYesNo and showConfirm copy it into confirmKey.
     */
    private static int currentKey;
    /**
     * The caption box's title, wrapped lines and the state it returns to on a key.
     */
    private static String captionTitle;
    private static String[] captionLines;
    private static int captionReturn;
    // Keys waiting for the game thread
    static Vector keyQueue;
    // Stack of "<state>@<cursor>" entries
    static Vector stateStack;
    // Battle slots a side, the battles won (the story captions), the cursor of the reserve unit's menu
    static int slotsPerSide = 3;
    static int battlesWon;
    static int reserveCursor;
    // Captions of the story milestones: group titles, and four strings an entry (title, text, -, shown)
    static String[] titles;
    static String[][] storyTexts;
    static Region activeTarget;
    static boolean paused2;
    static Image scrollImage;
    static Image goldIcon;
    static Image prestigeIcon;
    // The party screens' images
    static Image scrollArrowImage;
    static Image lineImage;
    static Image attributeImage;
    static Image digitsImage;
    static Image statDownImage;
    static Image statUpImage;
    static Image iconImage;
    static Image bgImage;
    // The shop's menu; its entries 2 to 5 lead nowhere
    private static final String[] SHOP_MENU = {"\u8d2d\u4e70", "\u8d2d\u4e70", "\u2014\u2014", "\u2014\u2014", "\u2014\u2014", "\u2014\u2014", "\u51fa\u552e", "\u79bb\u5f00", "\u4f11\u606f"};
    // The in-game menu's entries and cursor
    private static final String[] MENU = {"\u961f\u4f0d\u72b6\u6001", "\u7269\u54c1\u884c\u56ca", "\u4efb\u52a1\u5217\u8868", "\u58f0\u97f3\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9"};
    /**
     * The cursor of the in-game menu. popState restores it from the stack entry when it returns to
     * state 23.
     */
    private static int menuCursor;
    /**
     * The queued message texts. The box shows the first one, and any key in state 7 drops it.
     */
    private static Vector messages;
    /**
     * Grows from 1 to 5, one step per tick. drawMessage scales the box by messageStep/5 and writes
     * the text only at 5, so a box opens over four ticks.
     */
    private static int messageStep;
    /**
     * The state the message boxes return to. Only the first message of a run records it.
     */
    private static int messageReturn;
    /**
     * Loading-bar steps taken so far. The bar is full once this reaches PROGRESS_STEPS.
     */
    private static int progress;
    private static final int PROGRESS_STEPS = 16;

    boolean fastMode;
    boolean noEncounters;
    String levelName;
    TileMap map;
    /**
     * The player's walker. enterScene and continueGame make a new one each time.
     */
    Walker player;
    Walker enemy;
    /**
     * The scene's scripted walkers. enterScene sets this to null and it stays null while the scene
     * has none, which is why each loop over it tests for null first.
     */
    Walker[] actors;
    Walker[] mapSprites;
    /**
     * Transfer points and trigger areas. Both hold DynamicRegion objects, and areaAt checks
     * transfers before areas.
     */
    Vector transfers = new Vector();
    Vector areas = new Vector();
    Vector chests = new Vector();
    Vector hiddenList = new Vector();
    /**
     * IntBlock entries that random encounters pick from. When this is empty, walking starts no
     * battles.
     */
    Vector encounterKinds = new Vector();
    /**
     * The three task lists. findTask searches active, then done, then abandoned. Kinds 26 and 45
     * move a task between the lists, and kind 21 adds a task only when findTask does not know its
     * id.
     */
    Vector activeTasks = new Vector();
    Vector doneTasks = new Vector();
    Vector abandonedTasks = new Vector();
    // Opened chests, "*id&" each
    String openedChests = "";
    // Event blocks that have run for good, "*beid&" each
    String doneBlocks = "";
    // Objects whose events a script deleted, "*id&" each
    String deletedEventIds = "";
    // Map roles a script removed, "*mapId-objId&" each
    String removedRoles = "";
    String backgroundPath;
    boolean shadowScreen;
    /**
     * Random encounter settings: at most maxEnemies monsters, with levels from minEnemyLevel to
     * maxEnemyLevel inclusive.
     */
    int maxEnemies;
    int minEnemyLevel;
    int maxEnemyLevel;
    int walkSpeed = 2;
    int cityOwnerId;
    int sceneId;
    Animation arrowAnim;
    Animation emoticons;
    /**
     * Index in WorldMap.points of the point whose map is this scene. continueGame re-enters that
     * point's map.
     */
    int worldPoint;
    /**
     * The player's position, copied every tick. continueGame enters the saved scene at this spot.
     */
    int playerX;
    int playerY;
    int worldMapSteps;
    // The party and the units taken out of it
    Vector party = new Vector();
    Vector benchedUnits = new Vector();
    // Followers walking behind the player
    Vector followers = new Vector();
    // Kept in the save: nothing else fills them
    boolean hasSaveData;
    boolean canRecover;
    boolean optionFlag;
    int[] pathGrid = new int[0];
    int[] pendingArgs;
    Vector chatLog = new Vector();
    Vector armies = new Vector();
    // Saving waits while it is not empty
    Vector deployed = new Vector();
    /**
     * Set by script kind 72. While it is set, the player ignores blocking tiles but still stops at
     * chests and other walkers.
     */
    boolean flying;
    Vector commandLog = new Vector();
    Image background;
    // One row of the shadow screen: an image with alpha, which the host blends over the map
    Image veil;
    Image shadowImage;
    Image castImage;
    /**
     * Six cells of the cast image, each 32 pixels wide, stored as {x, y, width, height} rows.
     */
    int[][] castFrames;
    Animation hitAnim;
    Animation attackAnim;
    Animation strike2Anim;
    // The battle: its view (Monster reads the attack style and the key-sequence result from it), the units of
    // both sides and their slide-in offsets, the whole party and all the enemies, the queued commands and actions
    BattleView battleView;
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
    int[] playerShiftX;
    int[] enemyShiftX;
    Vector playerReserve;
    Vector enemyReserve;
    Monster playerReplacement;
    Monster enemyReplacement;
    Vector actionQueue;
    Vector commandQueue;
    // Damage and healing each party member did, {index in playerReserve, amount}: its experience
    Vector damageLog;
    Choice pendingCommand;
    int actionDelay;
    int battlePhase;
    int resumePhase;
    int battleResult;
    boolean playerTurn;
    boolean fixedBattle;
    boolean commandMenuOpen;
    boolean attackMenuOpen;
    boolean rightSide;
    String[] commandNames;
    String[] menuOptions;
    int cursorIndex;
    int selectedIndex;
    int targetIndex;
    int targetMode;
    int panelHeight;
    /**
     * The height of the battle's info panel: two font lines plus 16 pixels.
     */
    int panelMaxHeight;
    int playerBaseX = 50;
    int playerOffsetY;
    int enemyOffsetY;
    Image actedImage;
    Image arrowHintImage;
    Image barImage;
    Image sliderImage;
    Image commandImage;
    Image selectedCommandImage;
    Image badgeImage;
    Image badgeDigits;
    Image badgeSuffix;
    Image statusIcons;
    // The bag, opened from battle, and the shop whose header it shows
    EquipmentShopMenu bagView;
    ShopTable currentShop;
    boolean bagFromBattle;
    Image toolImage;
    Image backdrop;
    // The script's GOTO_FIGHT event waiting for its battle to end
    private CommandEvent fight;
    // The party screens, and the member chosen to wear or use an item of the bag
    EquipmentMenu equipmentMenu;
    private int memberCursor;
    private GameCanvas canvas;
    /**
     * Map sprites cached by object id. getSprite fills this table and clearCache(boolean) empties
     * it.
     */
    private Hashtable sprites = new Hashtable();
    /**
     * Lines shown one at a time at the top of the screen. Each one stays for the 50 ticks that
     * textTimer counts down.
     */
    private Vector texts = new Vector();
    private int textTimer;
    /**
     * The top-left corner of the view in map pixels. centerCamera, updateFocus and the pan methods
     * keep it inside the map.
     */
    private int cameraX;
    private int cameraY;
    private Image chestImage;
    // The area the player stands in, so that it goes off only when stepped into
    private Actor lastArea;
    // The script being run: its owner, its steps, the step running now
    private Actor activeActor;
    private Vector activeRoute;
    private int routeStep;
    /**
     * The events of the step now running. updateActions does not go on until every one of them is
     * done.
     */
    private Vector stepEvents;
    /**
     * True when the block was started as an entry by runRoute, false after a branch. finishBlock
     * retires only entry blocks.
     */
    private boolean entryRun;
    /**
     * A wipe to black that runs for effectTicks ticks. Kind 0 wipes from the top, 1 from the
     * bottom, 2 from the left and any other kind from the right; -1 means no wipe.
     */
    private int effectKind = -1;
    private Region effectEvent;
    private int effectTicks;
    // The speech box: its event, the speaker's name, its lines and page
    private Message speech;
    private String speakerName;
    private String[] speechLines;
    private int speechPage;
    /**
     * Ticks left before a kind 5 speech closes by itself. A value of 0 waits for a key instead.
     */
    private int speechTicks;
    private DialogEvent choice;
    private int choiceCursor;
    /**
     * A kind 35 paid-message offer that is waiting for its yes/no answer.
     */
    private CommandEvent sms;
    /**
     * Portrait images keyed by the speaker actor, set by kind 67.
     */
    private Hashtable heads = new Hashtable();
    private Image picture;
    private Region pictureEvent;
    /**
     * The camera pan that is running. focusBack is set during the return leg to the player.
     */
    private QuakeEvent focus;
    private boolean focusBack;
    // Screen effects of the scripts: letterbox, shake, flashes, a shining walker, a picture or animation over
    // the map, a poem, weather, a full-screen animation, CG pictures
    private int movieBars;
    private int movieTarget;
    private Region movieEvent;
    private boolean quaking;
    private int flashTicks;
    private Region flashEvent;
    private int blackFlash;
    private Walker shining;
    private int shineTicks;
    private Region shineEvent;
    private Animation overlayAni;
    private Image overlayImage;
    private int overlayTicks;
    private Region overlayEvent;
    private Message poem;
    private Image poemImage;
    private int poemY;
    private Vector weather = new Vector();
    private Animation fullScreen;
    private CommandEvent fullScreenEvent;
    /**
     * cgAt holds each CG picture's current x and y. The x slides toward endX by the segment's
     * speed each tick, and the y is endY from the start.
     */
    private CgSegment[] cg;
    private int[][] cgAt;
    private Object[] cgPictures;
    /**
     * The animation row for each CG picture, which kind 206 sets.
     */
    private int[] cgActions;
    private Region cgEvent;
    // Script animations playing on the map, and the events waiting for them
    private Vector playing = new Vector();
    private Vector playingEvents = new Vector();

    /**
     * Registers itself as instance so the static helpers can reach it. Only the arrow animation
     * loads here; the game data waits for state 1 or continueGame.
     */
    public GameScreen(GameCanvas canvas) {
        this.canvas = canvas;
        instance = this;
        arrowAnim = new Animation("/jian.ani");
    }

    public final void load() {
    }

    /**
     * Only clears instance. The canvas makes a new GameScreen for each game.
     */
    public final void release() {
        instance = null;
    }

    /**
     * Runs one tick for the current gameState. States not listed here, such as the menus and the
     * boxes, do nothing per tick and only wait for keys.
     */
    public final void update() {
        if (++animTick > 1000) {
            animTick = 0;
        }
        switch (gameState) {
            // State 1 runs once: enterScene ends with setStateIdle, so the next tick is a walking
            // tick.
            case 1:
                initGameData();
                enterScene(0, 0, 0, 2);
                break;
            case 2:
            case 3:
            case 12:
                updateScene();
                break;
            case 72:
                WorldMap.instance.update();
                break;
            case 7:
                updateMessages();
                break;
            case 8:
                updateTimedMessage();
                break;
            case 24:
                equipmentMenu.updateHeroAnim();
                break;
            // Battle ticks. State 103 runs only the light effect instead of the whole battle
            // update.
            case 16:
            case 103:
                tickTexts();
                if (gameState == 16) {
                    battleView.update();
                } else {
                    battleView.updateLightEffect();
                }
                break;
        }
    }

    // One tick of the map: walkers move, scripts go on, the player's steps set off areas
    private void updateScene() {
        tickTexts();
        // The player moves first, then the scripted walkers, the map sprites and the followers.
        // The player's new position is copied afterwards.
        Walker.updateState(player);
        for (int i = 0; actors != null && i < actors.length; i++) {
            Walker.updateState(actors[i]);
        }
        for (int i = 0; mapSprites != null && i < mapSprites.length; i++) {
            Walker.updateState(mapSprites[i]);
        }
        for (int i = 0; i < followers.size(); i++) {
            Walker.updateState((Walker) followers.elementAt(i));
        }
        playerX = player.posX;
        playerY = player.posY;
        // Counts down a kind 5 speech and closes it when the count reaches 0. A speech with
        // speechTicks 0 is never closed here.
        if (speech != null && speechTicks > 0 && --speechTicks == 0) {
            closeSpeech();
        }
        updateFocus();
        updateEffects();
        // Runs backwards so that removing a finished animation does not skip the next one. Each
        // frame lasts frameDelay ticks (at least 1), and after the last part of its row the
        // animation repeats until loops runs out. For example, frameDelay 3 with 4 parts plays one
        // loop in 12 ticks.
        for (int i = playing.size() - 1; i >= 0; i--) {
            Entity ani = (Entity) playing.elementAt(i);
            if (++ani.timer >= Math.max(1, ani.frameDelay)) {
                ani.timer = 0;
                if (++ani.frame >= Animation.partCount(ani.animation, ani.row)) {
                    ani.frame = 0;
                    if (--ani.loops <= 0) {
                        playing.removeElementAt(i);
                    }
                }
            }
        }
        // A kind 89 event is done once none of its animations is left in playing. Then it is
        // released and the script goes on.
        for (int i = playingEvents.size() - 1; i >= 0; i--) {
            CommandEvent event = (CommandEvent) playingEvents.elementAt(i);
            boolean done = true;
            for (int k = 0; k < event.anis.length; k++) {
                done &= !playing.contains(event.anis[k]);
            }
            if (done) {
                playingEvents.removeElementAt(i);
                releaseTask(event);
                updateActions();
            }
        }
        // The wipe releases its event after 10 ticks and then clears itself.
        if (effectKind != -1 && --effectTicks == 0) {
            effectKind = -1;
            releaseTask(effectEvent);
            updateActions();
        }
        // Areas and automatic blocks are checked only while walking and not in the middle of a
        // step. A script that is running (state 3), or a step still under way, sets nothing off.
        if (gameState != 2 || player.state == 2) {
            return;
        }
        Actor area = areaAt(player);
        // An area goes off only on entry. Standing inside keeps area equal to lastArea, and
        // leaving resets lastArea to null, so stepping back in fires the area again.
        if (area != lastArea) {
            lastArea = area;
            if (area != null && entryRoute(area, null) != null) {
                runRoute(area, entryRoute(area, null));
                return;
            }
        }
        // The player is checked first (i = -1), then each actor. The first automatic block found
        // runs, so at most one block starts per tick.
        for (int i = -1; i < (actors == null ? 0 : actors.length); i++) {
            Walker walker = i == -1 ? player : actors[i];
            Vector route = autoRoute(walker);
            if (route != null) {
                runRoute(walker, route);
                return;
            }
        }
    }

    // One tick of the screen effects; each that holds the script lets it go on when it ends
    private void updateEffects() {
        // The letterbox bars move 4 pixels per tick toward the target. The targets are 40 and 0,
        // both multiples of 4, so the bars land exactly and release the event.
        if (movieEvent != null) {
            movieBars += movieBars < movieTarget ? 4 : movieBars > movieTarget ? -4 : 0;
            if (movieBars == movieTarget) {
                release(movieEvent);
                movieEvent = null;
            }
        }
        // A flash shows white for 6 ticks and then releases its event.
        if (flashTicks > 0 && --flashTicks == 0) {
            release(flashEvent);
        }
        if (shineTicks > 0 && --shineTicks == 0) {
            shining = null;
            release(shineEvent);
        }
        if (overlayTicks > 0 && --overlayTicks == 0) {
            overlayAni = null;
            overlayImage = null;
            release(overlayEvent);
        }
        // The poem scrolls up by its value (at least 1 per tick) and ends once its last line has
        // passed the top. With 5 lines of a 16-pixel font, it ends when poemY drops below -80.
        if (poem != null && (poemY -= Math.max(1, poem.value)) < -GfxUtil.wrapTextAlt(poem.text, canvas.getWidth() - 20).length * GameCanvas.font.getHeight()) {
            Region done = poem;
            poem = null;
            poemImage = null;
            release(done);
        }
        // Each drop falls twice its speed per tick. When advance reports it done, or it leaves the
        // bottom, it restarts above the top at a random x that can lie up to 40 pixels past the
        // right edge.
        for (int i = 0; i < weather.size(); i++) {
            Effect drop = (Effect) weather.elementAt(i);
            drop.y += drop.speed * 2;
            if (drop.advance() || drop.y > canvas.getHeight()) {
                drop.x = GfxUtil.randomBelow(random, canvas.getWidth() + 40);
                drop.y = -drop.size;
            }
        }
        // Each picture moves toward its endX by at most its speed, so speed 8 from x 240 to 40
        // takes 25 ticks. The event is released once, when every picture has arrived.
        boolean arrived = true;
        for (int i = 0; cg != null && i < cg.length; i++) {
            cgAt[i][0] += Math.max(-cg[i].speed, Math.min(cg[i].speed, cg[i].endX - cgAt[i][0]));
            arrived &= cgAt[i][0] == cg[i].endX;
        }
        if (cg != null && arrived && cgEvent != null) {
            release(cgEvent);
            cgEvent = null;
        }
    }

    /**
     * Marks the event done and lets the script go on at once.
     */
    private void release(Region event) {
        releaseTask(event);
        updateActions();
    }

    // The view pans to the point of a FocusMoveEvent at its speed, then (returnToPlayer) back to the player
    private void updateFocus() {
        if (focus == null) {
            return;
        }
        int x = focusBack ? player.posX : focus.x;
        int y = focusBack ? player.posY : focus.y;
        // The target is clamped the same way as in centerCamera. Without that, a target near the
        // map edge would lie outside the camera's range and the pan would never arrive.
        x = Math.max(0, Math.min(TileMap.mapPixelWidth - canvas.getWidth(), x - canvas.getWidth() / 2));
        y = Math.max(0, Math.min(TileMap.mapPixelHeight - canvas.getHeight(), y - canvas.getHeight() / 2));
        // Moves at most focus.speed pixels per tick on each axis, landing exactly when the target
        // is closer than that.
        cameraX += Math.max(-focus.speed, Math.min(focus.speed, x - cameraX));
        cameraY += Math.max(-focus.speed, Math.min(focus.speed, y - cameraY));
        if (cameraX == x && cameraY == y) {
            if (focus.returnToPlayer && !focusBack) {
                focusBack = true;
            } else {
                Region done = focus;
                focus = null;
                focusBack = false;
                releaseTask(done);
                updateActions();
            }
        }
    }

    // The transfer point or area under the player's feet that its facing sets off
    private Actor areaAt(Walker walker) {
        // Transfers come first in the index, so a transfer wins over an area in the same place. A
        // region whose dir is "" goes off for any facing; otherwise the walker's facing, written
        // as text, must match it.
        for (int i = 0; i < transfers.size() + areas.size(); i++) {
            DynamicRegion area = (DynamicRegion) (i < transfers.size() ? transfers.elementAt(i) : areas.elementAt(i - transfers.size()));
            if (overlaps(walker.posX, walker.posY, TileMap.tileWidth, TileMap.tileHeight, area.posX, area.posY, area.width, area.height)
                    && (area.dir.equals("") || area.dir.equals(String.valueOf(walker.facing)))) {
                return area;
            }
        }
        return null;
    }

    /**
     * A block is a Vector holding its id at 0, its automatic flag as text at 1, and its steps from
     * index 4. A flag of "1" runs without being talked to.
     */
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
        // The screen under a box is the state the box will return to, so a yes/no box, a caption
        // or a message keeps its background.
        int under = gameState == 9 ? (battleQuestion ? previousState : questionReturn) : gameState == 10 ? captionReturn
                : gameState == 7 || gameState == 8 ? messageReturn : gameState;
        if (under == 72 && WorldMap.instance != null) {
            WorldMap.instance.draw(g);
        } else if (under == 20 || under == 27 || under == 28) {
            paintBag(g);
            // States 27 and 28 add the member list over the bag.
            if (under != 20) {
                EquipmentShopMenu.drawOptionList(g, memberNames(), 40, 80, canvas.getWidth() - 80, party.size() * GameCanvas.font.getHeight() + 10, memberCursor);
            }
        } else if (under >= 23 && under <= 25 || under == 78 || under == 80) {
            paintMenu(g, under);
        } else if (isBattleState(under)) {
            paintBattle(g, under);
        } else if (map != null) {
            drawScene(g);
        }
        switch (gameState) {
            case 3:
                if (speech != null) {
                    drawBox(g, speech.blackScreen || speech.type == 56, speakerName, speechLines, speechPage * 3, Math.min(3, speechLines.length - speechPage * 3), speech.speaker == null ? null : (Image) heads.get(speech.speaker));
                }
                break;
            case 12: {
                String[] lines = new String[choice.options.length + 1];
                lines[0] = choice.text;
                for (int i = 0; i < choice.options.length; i++) {
                    lines[i + 1] = new StringBuffer("   ").append(choice.options[i]).toString();
                }
                drawBox(g, false, "", lines, 0, lines.length, null);
                int lineH = GameCanvas.font.getHeight() + 2;
                // Places the cursor on the chosen option's row. drawBox puts the box one line
                // above the bottom, and the name line takes the first row, so option k sits in row
                // k + 2 from the box top; the last term centres the cursor in that row.
                g.drawImage(cursorImage, 12, canvas.getHeight() - (lines.length + 2) * lineH - 4 + (choiceCursor + 2) * lineH + (lineH - cursorImage.getHeight() >> 1), 0);
                break;
            }
            case 9: {
                String[] lines = GfxUtil.wrapTextAlt(question, canvas.getWidth() - 20);
                drawBox(g, false, "", lines, 0, lines.length, null);
                drawSoftKeys(g, true, true);
                break;
            }
            case 10:
                drawBox(g, false, captionTitle, captionLines, 0, captionLines.length, null);
                break;
            case 11:
                g.setColor(0);
                g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                // The picture is centred on black, and a confirm key releases its event.
                g.drawImage(picture, canvas.getWidth() - picture.getWidth() >> 1, canvas.getHeight() - picture.getHeight() >> 1, 0);
                break;
            case 7:
            case 8:
                drawMessage(g);
                break;
        }
        // Only the first queued line is drawn, centred at the top. tickTexts moves on to the next
        // one.
        if (!texts.isEmpty()) {
            drawOutlinedString(g, (String) texts.elementAt(0), canvas.getWidth() - GameCanvas.font.stringWidth((String) texts.elementAt(0)) >> 1, 4, 0xffffff, 0);
        }
    }

    /**
     * Draws in layers: the full-screen animation, the CG pictures, the overlay, the poem on black,
     * the white and black flashes, and finally the letterbox bars, which cover everything else.
     */
    private void drawEffects(Graphics g, int w, int h) {
        if (fullScreen != null) {
            // fullScreenEvent.a is the number of ticks per frame (at least 1), and b of -1 mirrors
            // the animation.
            int frame = animTick / Math.max(1, fullScreenEvent.a) % Animation.partCount(fullScreen, 0);
            Animation.draw(fullScreen, g, 0, 0, 0, frame, fullScreenEvent.b == -1);
        }
        for (int i = 0; cg != null && i < cg.length; i++) {
            if (cgPictures[i] instanceof Image) {
                g.drawImage((Image) cgPictures[i], cgAt[i][0], cgAt[i][1], 0);
            } else {
                Animation.draw((Animation) cgPictures[i], g, cgAt[i][0], cgAt[i][1], cgActions[i], animTick / 3, cg[i].flip);
            }
        }
        if (overlayAni != null) {
            // The overlay counts overlayTicks down at two ticks per frame, so the frame runs from
            // 0 to the last part. With 5 parts, overlayTicks starts at 10; ticks 10 and 9 show
            // frame 0 and ticks 2 and 1 show frame 4.
            Animation.draw(overlayAni, g, w / 2, h / 2, 0, Math.max(0, Animation.partCount(overlayAni, 0) - 1 - (overlayTicks - 1) / 2), false);
        } else if (overlayImage != null) {
            g.drawImage(overlayImage, w - overlayImage.getWidth() >> 1, h - overlayImage.getHeight() >> 1, 0);
        }
        if (poem != null) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            g.drawImage(poemImage, w - poemImage.getWidth() >> 1, 20, 0);
            String[] lines = GfxUtil.wrapTextAlt(poem.text, w - 20);
            for (int i = 0; i < lines.length; i++) {
                drawOutlinedString(g, lines[i], w - GameCanvas.font.stringWidth(lines[i]) >> 1, poemY + i * GameCanvas.font.getHeight(), 0xffffff, 0);
            }
        }
        if (flashTicks > 0) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, w, h);
        }
        // Toggles black every blackFlash ticks. With blackFlash 3, ticks 0 to 2 are black, 3 to 5
        // are clear, and so on.
        if (blackFlash > 0 && animTick / blackFlash % 2 == 0) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
        }
        g.setColor(0);
        g.fillRect(0, 0, w, movieBars);
        g.fillRect(0, h - movieBars, w, movieBars);
    }

    // A text box at the bottom: a name line, up to three lines from the first one given, a portrait above it
    private void drawBox(Graphics g, boolean darken, String name, String[] lines, int first, int shown, Image head) {
        // The box is one line taller than its text, for the name, plus 8 pixels of margin, and it
        // leaves one line at the bottom for the soft keys. With a 14-pixel font and three lines, h
        // = 4 * 16 + 8 = 72.
        int lineH = GameCanvas.font.getHeight() + 2;
        int h = (shown + 1) * lineH + 8;
        int y = canvas.getHeight() - h - lineH;
        // Darkening blanks the whole screen first, for black-screen speech and kind 56.
        if (darken) {
            g.setColor(0);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        if (head != null) {
            g.drawImage(head, 4, y - head.getHeight(), 0);
        }
        drawFramedBox(g, 4, y, canvas.getWidth() - 8, h, true);
        drawOutlinedString(g, name, 12, y + 4, 0xffee66, 0);
        g.setColor(0xffffff);
        for (int i = 0; i < shown; i++) {
            GfxUtil.drawColoredText(g, lines[first + i], 12, y + 4 + (i + 1) * lineH);
        }
    }

    /**
     * Handles one queued key for the current state. GameCanvas calls this under TICK_LOCK, and
     * answer calls it again with the key that opened a yes/no box.
     */
    public final void keyPressed(int keyCode) {
        currentKey = keyCode;
        // 53 is Canvas.KEY_NUM5. The codes -5 and -6 count as confirm too, while -7 is used as
        // back throughout.
        boolean confirm = keyCode == -5 || keyCode == 53 || keyCode == -6;
        switch (gameState) {
            case 2:
                // Keys are dropped during a step (player.state 2), so a step in progress is never
                // replaced.
                if (player.state == 2) {
                    break;
                }
                // The number keys 2, 8, 4 and 6 (50, 56, 52, 54) work alongside the arrow codes.
                // Directions are 0 up, 2 down, -1 left and 1 right, as tryMoveSprite reads them.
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
                    // 48 is Canvas.KEY_NUM0, which opens the in-game menu over the scene.
                    case 48:
                        pushState();
                        break;
                }
                break;
            case 3:
                if (speech != null && confirm) {
                    if ((speechPage + 1) * 3 < speechLines.length) {
                        speechPage++;
                    } else {
                        closeSpeech();
                    }
                }
                break;
            case 12:
                if (keyCode == -1 || keyCode == 50) {
                    // Adding length - 1 moves the cursor up without a negative remainder: from 0
                    // with 3 options it goes to 2.
                    choiceCursor = (choiceCursor + choice.options.length - 1) % choice.options.length;
                } else if (keyCode == -2 || keyCode == 56) {
                    choiceCursor = (choiceCursor + 1) % choice.options.length;
                } else if (confirm) {
                    // The state goes back to 3 before branching. branch drops the rest of the
                    // block only when the chosen option's value names a block, and updateActions
                    // then starts the next step.
                    gameState = 3;
                    releaseTask(choice);
                    branch(choice.values[choiceCursor]);
                    updateActions();
                }
                break;
            case 9:
                // -7 answers no; any confirm key answers yes.
                if (confirm || keyCode == -7) {
                    answer(keyCode != -7);
                }
                break;
            case 10:
                if (confirm || keyCode == -7) {
                    gameState = captionReturn;
                }
                break;
            case 11:
                if (confirm) {
                    gameState = 3;
                    releaseTask(pictureEvent);
                    updateActions();
                }
                break;
            case 72:
                WorldMap.instance.onKey(keyCode);
                break;
            case 16:
                battleView.handleBattleKey(keyCode);
                break;
            case 17:
                battleView.handleReserveKey(keyCode);
                break;
            case 18:
                battleView.handleReserveMenuKey(keyCode);
                break;
            case 19:
                battleView.handleSkillKey(keyCode);
                break;
            case 88:
                battleView.handleTargetKey(keyCode);
                break;
            case 20:
                bagView.handleKey(keyCode);
                break;
            case 23:
                if (keyCode == -1 || keyCode == 50 || keyCode == -2 || keyCode == 56) {
                    // Moves the cursor up or down through the five entries, wrapping at both ends.
                    menuCursor = (menuCursor + (keyCode == -1 || keyCode == 50 ? MENU.length - 1 : 1)) % MENU.length;
                } else if (keyCode == -7) {
                    popState();
                } else if (confirm) {
                    openMenuEntry();
                }
                break;
            case 24:
                equipmentMenu.onKey(keyCode);
                break;
            case 25:
                if (confirm || keyCode == -7) {
                    popState();
                }
                break;
            case 27:
            case 28:
                if (keyCode == -1 || keyCode == 50 || keyCode == -2 || keyCode == 56) {
                    // Moves over the party members, wrapping. -7 goes back to the bag without
                    // giving the item.
                    memberCursor = (memberCursor + (keyCode == -1 || keyCode == 50 ? party.size() - 1 : 1)) % party.size();
                } else if (keyCode == -7) {
                    gameState = 20;
                } else if (confirm) {
                    giveItem((Monster) party.elementAt(memberCursor));
                }
                break;
            case 78:
                MainMenuScreen.handleHelpKey(keyCode);
                break;
            case 80:
                MainMenuScreen.handleSoundKey(keyCode);
                break;
            case 7:
                // Any key drops the message on show. When the last one goes, the state that queued
                // the messages returns.
                messages.removeElementAt(0);
                if (messages.isEmpty()) {
                    gameState = messageReturn;
                }
                break;
        }
    }

    // Goes on with the script whose event (a shop) has ended
    final void closeShop(Region region) {
        // Pops the state that openBag pushed and marks the shop event done.
        popState();
        activeTarget = null;
        releaseTask(region);
    }

    private void closeSpeech() {
        // speech is cleared before the release, so paint stops drawing the box even if the next
        // step starts no new speech.
        Region done = speech;
        speech = null;
        releaseTask(done);
        updateActions();
    }

    // The yes/no box answered: a script's paid SMS goes to the billing, else the asking handler gets its key again
    private void answer(boolean yes) {
        // A yes sends the message through SmsBilling, and only a send that succeeds takes block b.
        // A no, or a send that fails, takes block c. d is the price and stringParam the text.
        if (sms != null) {
            CommandEvent offer = sms;
            sms = null;
            gameState = 3;
            releaseTask(offer);
            branch(yes && SmsBilling.send(offer.d, offer.stringParam) ? offer.b : offer.c);
            updateActions();
        } else if (battleQuestion) {
            // A battle's question returns to previousState and leaves its answer in
            // escapeConfirmed. A yes replays the key so the battle handler acts on it.
            gameState = previousState;
            escapeConfirmed = yes;
            if (yes) {
                keyPressed(confirmKey);
            }
        } else {
            gameState = questionReturn;
            answeredYes = yes;
            if (yes) {
                keyPressed(confirmKey);
            }
        }
    }

    public final void keyReleased(int keyCode) {
    }

    // Enters a map scene: its tile map and scripts, the player at x, y facing that way
    final void enterScene(int mapId, int x, int y, int facing) {
        // Unloads the old map first, then clears each per-scene list before the three script
        // loaders refill them.
        if (map != null) {
            map.unload();
        }
        sceneId = mapId;
        // When several world-map points share the map id, the last one wins. When none does,
        // worldPoint keeps its old value.
        for (int i = 0; i < WorldMap.points.length; i++) {
            if (WorldMap.points[i].mapId == mapId) {
                worldPoint = i;
            }
        }
        actors = null;
        mapSprites = null;
        transfers.removeAllElements();
        areas.removeAllElements();
        chests.removeAllElements();
        hiddenList.removeAllElements();
        encounterKinds.removeAllElements();
        noEncounters = false;
        shadowScreen = false;
        backgroundPath = null;
        levelName = "";
        activeRoute = null;
        map = new TileMap();
        map.load(new StringBuffer("/maps/").append(mapId).append(".map").toString());
        player = new Walker(this, x, y, 0, walkSpeed, 0, 1, 1);
        player.facing = facing;
        Walker.setStandFrame(player);
        MapScriptParser parser = new MapScriptParser(this);
        parser.loadRsMapScript(mapId);
        parser.loadSsMapScript(mapId);
        parser.loadEsMapScript(mapId);
        // Roles that a script removed (the removed flag) start hidden in the scene.
        for (int i = 0; actors != null && i < actors.length; i++) {
            actors[i].visible = !actors[i].removed;
        }
        for (int i = 0; i < followers.size(); i++) {
            ((Walker) followers.elementAt(i)).posX = x;
            ((Walker) followers.elementAt(i)).posY = y;
        }
        playerX = x;
        playerY = y;
        centerCamera();
        // lastArea starts as the area under the arrival spot, so arriving on a transfer point does
        // not send the player straight back.
        lastArea = areaAt(player);
        addText(levelName);
        setStateIdle();
    }

    private void centerCamera() {
        // Centres the player inside the map's bounds. On a 640-pixel map with a 240-pixel screen,
        // a player at x 600 gives cameraX 400 rather than 480; a map narrower than the screen
        // gives 0.
        cameraX = Math.max(0, Math.min(TileMap.mapPixelWidth - canvas.getWidth(), player.posX - canvas.getWidth() / 2));
        cameraY = Math.max(0, Math.min(TileMap.mapPixelHeight - canvas.getHeight(), player.posY - canvas.getHeight() / 2));
    }

    // The player walks one tile that way if it is free, else only turns
    private void stepPlayer(int dir) {
        // The facing changes even when the step is blocked, so a blocked key still turns the
        // player.
        player.facing = dir;
        int x = player.posX + (dir == -1 ? -TileMap.tileWidth : dir == 1 ? TileMap.tileWidth : 0);
        int y = player.posY + (dir == 0 ? -TileMap.tileHeight : dir == 2 ? TileMap.tileHeight : 0);
        // tryMoveSprite checks the sprite's cell box at the new place, and isInsideMap checks the
        // target corner. The player therefore cannot leave the map even while flying.
        if (tryMoveSprite(dir, TileMap.tileWidth, player.posX, player.posY, player) == 0 && isInsideMap(x, y)) {
            // Each follower walks to where the walker before it stood, the first one to the
            // player's old place, so the line keeps its order.
            for (int i = 0, toX = player.posX, toY = player.posY; i < followers.size(); i++) {
                Walker follower = (Walker) followers.elementAt(i);
                int fromX = follower.posX;
                int fromY = follower.posY;
                follower.facing = toX < fromX ? -1 : toX > fromX ? 1 : toY < fromY ? 0 : 2;
                if (follower.path == null) {
                    follower.path = new Vector();
                }
                Walker.setTarget(follower, toX, toY, null, false);
                follower.state = 2;
                toX = fromX;
                toY = fromY;
            }
            Walker.setTarget(player, x, y, null, true);
            player.state = 2;
            if (player.path == null) {
                player.path = new Vector();
            }
            // Each step has a 10 in 100 chance of a random battle, provided the scene has
            // encounter kinds and noEncounters is off.
            if (!noEncounters && !encounterKinds.isEmpty() && GfxUtil.randomBelow(random, 100) < 10) {
                meetEnemies();
            }
        } else {
            Walker.setStandFrame(player);
        }
    }

    // Fire: talk to the NPC or open the chest the player faces
    private void interact() {
        // The tile in front of the player, by facing.
        int x = player.posX + (player.facing == -1 ? -TileMap.tileWidth : player.facing == 1 ? TileMap.tileWidth : 0);
        int y = player.posY + (player.facing == 0 ? -TileMap.tileHeight : player.facing == 2 ? TileMap.tileHeight : 0);
        // Chests are checked first, so a chest in front takes the key before any NPC.
        for (int i = 0; i < chests.size(); i++) {
            Chest chest = (Chest) chests.elementAt(i);
            if (overlaps(x, y, TileMap.tileWidth, TileMap.tileHeight, chest.posX, chest.posY, TileMap.tileWidth, TileMap.tileHeight)) {
                openChest(chest);
                return;
            }
        }
        // Only visible actors with an entry block answer. The NPC turns to face the player: left
        // and right swap sign, and up (0) and down (2) map to 2 - facing.
        for (int i = 0; actors != null && i < actors.length; i++) {
            Walker npc = actors[i];
            if (npc.visible && entryRoute(npc, null) != null
                    && overlaps(x, y, TileMap.tileWidth, TileMap.tileHeight, npc.posX, npc.posY, TileMap.tileWidth, TileMap.tileHeight)) {
                npc.facing = player.facing == -1 || player.facing == 1 ? -player.facing : 2 - player.facing;
                Walker.setStandFrame(npc);
                runRoute(npc, entryRoute(npc, null));
                return;
            }
        }
    }

    private void openChest(Chest chest) {
        if (chest.opened) {
            return;
        }
        // The box id is recorded in openedChests before anything else, so an empty chest also
        // stays opened.
        chest.opened = true;
        openedChests = new StringBuffer(openedChests).append("*").append(chest.boxId).append("&").toString();
        if (chest.content == null) {
            queueMessage("\u7bb1\u5b50\u662f\u7a7a\u7684", null);
            return;
        }
        addToBag(chest.content);
        queueMessage(new StringBuffer("\u83b7\u5f97 ").append(ItemConfig.getDisplayName(chest.content, chest.content.itemId, this)).toString(), null);
    }

    // Creates the item of that id, as many uses as its table says
    final ItemConfig createItem(int id) {
        return new ItemConfig(this, id, ItemConfig.getUseCount(id, this));
    }

    static Vector getGroup(int type) {
        return itemBuckets[type];
    }

    // Puts an item in the bag; usable items of one id stack, their level counting them
    final void addToBag(ItemConfig item) {
        // Usable items of the same id stack by adding their level to the item already held, so two
        // potions of level 1 become one entry of level 2. Every other item gets its own entry.
        Vector group = getGroup(item.itemId / ItemConfig.itemsPerType);
        if (ItemConfig.isUsable(item.itemId, this)) {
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
        // Copies the array into a new one that is one longer. With replace, the first unit of the
        // same id is overwritten in place and the same array comes back.
        if (units == null) {
            return new Walker[] {unit};
        }
        for (int i = 0; replace && i < units.length; i++) {
            if (units[i].id == unit.id) {
                units[i] = unit;
                return units;
            }
        }
        Walker[] grown = new Walker[units.length + 1];
        System.arraycopy(units, 0, grown, 0, units.length);
        grown[units.length] = unit;
        return grown;
    }

    final boolean isBlockDone(int blockId) {
        // Entries are wrapped as "*id&" so that id 1 does not match inside "*12&".
        return doneBlocks.indexOf(new StringBuffer("*").append(blockId).append("&").toString()) != -1;
    }

    // 1 when a script deleted the events of that object
    final int lookupEventState(int id) {
        return deletedEventIds.indexOf(new StringBuffer("*").append(id).append("&").toString()) != -1 ? 1 : 0;
    }

    // A script removed the map role of that object id from this scene
    final boolean isRoleRemoved(int objId) {
        return removedRoles.indexOf(new StringBuffer("*").append(sceneId).append("-").append(objId).append("&").toString()) != -1;
    }

    final boolean hasEnabled(int objId, int owner) {
        // True only for a non-zero owner whose role a script removed from this scene.
        return owner != 0 && isRoleRemoved(objId);
    }

    final void commitPending() {
    }

    final Monster spawnUnit(int id, int level, int[] skills) {
        // The unit is raised from its start to the given level, then any script skills are added
        // with 0 as their last argument.
        Monster unit = new Monster(this, id);
        Monster.advanceToLevel(unit, level);
        if (id <= 2) {
            // a hero starts with the first of its four skills, and learns the others at levels 10, 20, 30
            Monster.addSkill(unit, id * 4, 1);
        }
        for (int i = 0; skills != null && i < skills.length; i++) {
            Monster.addSkill(unit, skills[i], 0);
        }
        return unit;
    }

    // Runs an actor's event block: its steps one after another, the events of a step together
    private void runRoute(Actor actor, Vector route) {
        // Steps start at index 4 of the block. State 3 sends keys to the speech box and keeps
        // areas from going off until the block ends.
        actor.setRoute(route);
        activeActor = actor;
        activeRoute = route;
        entryRun = true;
        routeStep = 4;
        stepEvents = null;
        gameState = 3;
        updateActions();
    }

    // The block a talk or a step starts: the first one, other than skip, that no block of the actor branches to
    static Vector entryRoute(Actor actor, Vector skip) {
        // A block that any event of the actor names as a branch target is a continuation, not an
        // entry. With blocks 5, 6 and 7, where a choice in 5 leads to 7, talking starts 5; once 5
        // is retired, 7 is no longer a target and talking starts 6. Ids are compared as text.
        if (actor.routeQueue == null) {
            return null;
        }
        Vector targets = new Vector();
        for (int i = 0; i < actor.routeQueue.size(); i++) {
            Vector route = (Vector) actor.routeQueue.elementAt(i);
            for (int step = 4; step < route.size(); step++) {
                Vector events = (Vector) route.elementAt(step);
                for (int k = 0; k < events.size(); k++) {
                    int[] branches = branches((Region) events.elementAt(k));
                    for (int b = 0; b < branches.length; b++) {
                        targets.addElement(String.valueOf(branches[b]));
                    }
                }
            }
        }
        for (int i = 0; i < actor.routeQueue.size(); i++) {
            Vector route = (Vector) actor.routeQueue.elementAt(i);
            // finishBlock passes the running block as skip, to ask whether another entry block
            // exists.
            if (route != skip && !targets.contains(route.elementAt(0))) {
                return route;
            }
        }
        return null;
    }

    // The blocks an event may jump to
    static int[] branches(Region event) {
        // A choice may jump to any of its option values.
        if (event instanceof DialogEvent) {
            return ((DialogEvent) event).values;
        }
        if (!(event instanceof CommandEvent)) {
            return new int[0];
        }
        CommandEvent command = (CommandEvent) event;
        switch (event.type) {
            case 42:
            case 46:
            case 47:
            case 52:
            case 53:
            case 54:
            case 57:
            case 75:
            case 35:
                // Condition kinds jump to their first id when the condition holds and to their
                // second when it does not.
                return new int[] {command.b, command.c};
            case 76:
                return new int[] {command.c, command.d};
            case 79:
            case 38:
                return new int[] {command.a, command.b};
            case 37:
                return new int[] {command.a};
        }
        return new int[0];
    }

    // Jumps to the block with that id (0 or less: goes on); the rest of this block is dropped
    private boolean branch(int blockId) {
        // Searches the active actor's blocks first, then each actor's. Within one actor a later
        // match overwrites an earlier one, and a block id of 0 or less, or an unknown id, leaves
        // the route where it is.
        if (blockId <= 0) {
            return false;
        }
        Vector block = null;
        for (int i = -1; block == null && i < (actors == null ? 0 : actors.length); i++) {
            Actor owner = i == -1 ? activeActor : actors[i];
            for (int k = 0; owner.routeQueue != null && k < owner.routeQueue.size(); k++) {
                if (((Vector) owner.routeQueue.elementAt(k)).elementAt(0).equals(String.valueOf(blockId))) {
                    block = (Vector) owner.routeQueue.elementAt(k);
                }
            }
        }
        if (block == null) {
            return false;
        }
        // The block being left is finished first, so an entry block is retired before the jump.
        finishBlock();
        activeRoute = block;
        entryRun = false;
        routeStep = 4;
        stepEvents = null;
        return true;
    }

    // Goes on to the next step once every event of this one is done
    final void updateActions() {
        // Loops instead of waiting for a tick: steps whose events all finish at once, such as
        // money, items or flags, run back to back in one call. It returns as soon as an event of
        // the current step is still open.
        while (activeRoute != null) {
            for (int i = 0; stepEvents != null && i < stepEvents.size(); i++) {
                if (!((Region) stepEvents.elementAt(i)).done) {
                    return;
                }
            }
            if (routeStep >= activeRoute.size()) {
                endRoute();
                return;
            }
            Vector step = (Vector) activeRoute.elementAt(routeStep++);
            stepEvents = step;
            // Every event of the step is marked open before any of them starts, so an event
            // released during the loop stays released.
            for (int i = 0; i < step.size(); i++) {
                ((Region) step.elementAt(i)).done = false;
            }
            // Stops starting events once an event has replaced stepEvents, which happens when it
            // branched or ended the route. The rest of the step is then never started.
            for (int i = 0; i < step.size() && stepEvents == step; i++) {
                startEvent((Region) step.elementAt(i));
            }
        }
    }

    // A walker's automatic block, or an entry block followed by others, runs once; the others repeat
    private void finishBlock() {
        Vector route = activeRoute;
        activeActor.route = null;
        // For an NPC with entry blocks 5 and 6, talking runs 5 and retires it. When 6 runs there
        // is no other entry after it, so 6 stays and repeats on every talk.
        if (activeActor instanceof Walker && entryRun && activeActor.routeQueue != null
                && (route.elementAt(1).equals("1") || entryRoute(activeActor, route) != null)) {
            doneBlocks = new StringBuffer(doneBlocks).append("*").append(route.elementAt(0)).append("&").toString();
            activeActor.routeQueue.removeElement(route);
        }
    }

    private void endRoute() {
        finishBlock();
        activeRoute = null;
        stepEvents = null;
        speech = null;
        // Only states 3 and 12 go back to walking, so a route that ends while another screen, such
        // as a battle or a message, is up leaves that screen in place.
        if (gameState == 3 || gameState == 12) {
            setStateIdle();
        }
    }

    /**
     * Starts one event. Cases that are finished at once break to the releaseTask at the end; cases
     * that last, such as speech, moves, pans and timed effects, return early and are released
     * later by the tick or key that ends them.
     */
    private void startEvent(Region event) {
        CommandEvent command = event instanceof CommandEvent ? (CommandEvent) event : null;
        switch (event.type) {
            case 0:
            case 5:
            case 56: {
                Message text = (Message) event;
                Actor speaker = text.speaker;
                // Only kind 0 turns the speaker toward the player; the facing is reversed as in
                // interact.
                if (event.type == 0 && text.turnToPlayer && speaker instanceof Walker && speaker != player) {
                    speaker.facing = player.facing == -1 || player.facing == 1 ? -player.facing : 2 - player.facing;
                    Walker.setStandFrame((Walker) speaker);
                }
                speech = text;
                // The player speaks with group 0's name, and another actor with the name of the
                // group its objId indexes. A speaker outside the groups, or none at all, shows no
                // name.
                speakerName = speaker == player ? Monster.groups[0].name
                        : speaker != null && speaker.objId < Monster.groups.length ? Monster.groups[speaker.objId].name : "";
                speechLines = GfxUtil.wrapTextAlt(text.text, canvas.getWidth() - 20);
                speechPage = 0;
                // Kind 5 closes by itself after 40 ticks; the other kinds wait for a key.
                speechTicks = event.type == 5 ? 40 : 0;
                return;
            }
            case 3: {
                MoveEvent move = (MoveEvent) event;
                Walker walker = (Walker) move.who;
                if (walker.path == null) {
                    walker.path = new Vector();
                }
                walker.path.removeAllElements();
                // The path is found in tiles (pixels divided by the tile size), then the walker
                // gets the exact pixel target. move.speed is kept as the walker's tolerance.
                Walker.setPath(walker, new PathFinder(this, walker).findPath(walker.posX / TileMap.tileWidth, walker.posY / TileMap.tileHeight,
                        move.x / TileMap.tileWidth, move.y / TileMap.tileHeight));
                Walker.setTarget(walker, move.x, move.y, move, move.panView);
                walker.tolerance = move.speed;
                return;
            }
            case 4: {
                Box stage = (Box) event;
                // The route ends before the scene changes, so the finished block is retired while
                // its actor still exists.
                endRoute();
                enterScene(stage.sceneId, stage.x, stage.y, stage.facing);
                return;
            }
            case 6:
                focus = (QuakeEvent) event;
                return;
            case 12:
                choice = (DialogEvent) event;
                choiceCursor = 0;
                gameState = 12;
                return;
            case 13: {
                Walker walker = (Walker) command.actor;
                Walker.setEmote(walker, command.a);
                // savedState keeps the walker's state, and target ties the event to the walker;
                // playing marks the emote as running.
                walker.savedState = walker.state;
                walker.state = 10;
                walker.emoteFrame = 0;
                walker.target = event;
                command.playing = true;
                return;
            }
            case 14:
                command.actor.facing = command.a;
                Walker.setStandFrame((Walker) command.actor);
                break;
            case 15:
                Walker.pause((Walker) command.actor, command.a, event);
                return;
            case 11:
                // Records the id for lookupEventState and drops the events of other actors with
                // that id. The running actor keeps its events so its block can finish.
                deletedEventIds = new StringBuffer(deletedEventIds).append("*").append(command.a).append("&").toString();
                for (int i = 0; actors != null && i < actors.length; i++) {
                    if (actors[i].id == command.a && actors[i] != activeActor) {
                        actors[i].routeQueue = null;
                    }
                }
                break;
            case 205:
                deletedEventIds = without(deletedEventIds, new StringBuffer("*").append(command.a).append("&").toString());
                break;
            case 20: {
                // Uses a random item id when itemType or extraParam is set, and a otherwise. A
                // count of 0 or less gives one item. Each item is added separately, so usable ones
                // stack through addToBag.
                int id = command.itemType > 0 || command.extraParam > 0 ? ItemConfig.randomId(command.itemType, command.a, command.extraParam) : command.a;
                int count = command.b > 0 ? command.b : 1;
                for (int i = 0; i < count; i++) {
                    addToBag(createItem(id));
                }
                addText(new StringBuffer("\u83b7\u5f97 ").append(ItemConfig.getName(id, this)).append(" x").append(count).toString());
                break;
            }
            case 25:
            case 55:
                removeItem(command.a, 1);
                break;
            case 30:
                // Removes every item of that id, whatever countItem finds.
                removeItem(command.a, countItem(command.a));
                break;
            case 80:
                for (int i = 0; i < command.ids.length; i++) {
                    removeItem(command.ids[i], command.counts[i]);
                }
                break;
            case 31:
                funds += command.a;
                addText(new StringBuffer("\u83b7\u5f97\u91d1\u5e01 ").append(command.a).toString());
                break;
            case 48:
                funds = Math.max(0, funds - command.a);
                break;
            case 82:
                reputation += command.a;
                addText(new StringBuffer("\u58f0\u671b +").append(command.a).toString());
                break;
            case 86:
                for (int i = 0; i < party.size(); i++) {
                    Monster unit = (Monster) party.elementAt(i);
                    unit.exp += command.a;
                    // A large gain can pass several levels, one growStats call each.
                    while (unit.exp >= unit.experienceNeed) {
                        Monster.growStats(unit, false);
                    }
                }
                break;
            case 68: {
                Message drops = (Message) event;
                Vector pairs = new Vector();
                // Parses "id&chance" pairs separated by commas into the drop table of group value.
                // For example, "12&30,15&5" becomes {12, 30} and {15, 5}, and finishBattle drops
                // item 12 when a roll below 100 is under 30.
                for (int start = 0; start < drops.text.length();) {
                    int end = drops.text.indexOf(",", start);
                    String pair = drops.text.substring(start, end == -1 ? drops.text.length() : end);
                    int amp = pair.indexOf("&");
                    pairs.addElement(new int[] {Integer.parseInt(pair.substring(0, amp)), Integer.parseInt(pair.substring(amp + 1))});
                    start = end == -1 ? drops.text.length() : end + 1;
                }
                int[][] grid = new int[pairs.size()][];
                pairs.copyInto(grid);
                Monster.groups[drops.value].drops = grid;
                break;
            }
            case 21:
                // A task id is accepted only once, whichever list already holds it.
                if (findTask(command.a) == null) {
                    activeTasks.addElement(new Task(this, command.a));
                    addText(new StringBuffer("\u63a5\u53d7\u4efb\u52a1\uff1a").append(Task.getTaskName(command.a, this)).toString());
                }
                break;
            case 44:
                if (findTask(command.a) != null) {
                    findTask(command.a).done = true;
                    addText(new StringBuffer("\u5b8c\u6210\u4efb\u52a1\uff1a").append(Task.getTaskName(command.a, this)).toString());
                }
                break;
            case 26: {
                // Finishing a task moves it to the done list from either the active or the
                // abandoned list.
                Task task = findTask(command.a);
                if (task != null) {
                    task.done = true;
                    task.allFinished = true;
                    activeTasks.removeElement(task);
                    abandonedTasks.removeElement(task);
                    doneTasks.addElement(task);
                }
                break;
            }
            case 45: {
                Task task = findTask(command.a);
                if (task != null && activeTasks.removeElement(task)) {
                    abandonedTasks.addElement(task);
                }
                break;
            }
            case 42:
            case 46:
            case 47:
            case 52:
            case 53:
            case 54:
            case 57:
            case 75:
            case 76:
            case 79: {
                // The condition is released first. The event then jumps to branches[0] when the
                // condition holds and to branches[1] when it does not; a block id of 0 or less
                // just goes on to the next step.
                releaseTask(event);
                int[] branches = branches(event);
                branch(holds(command) ? branches[0] : branches[1]);
                return;
            }
            case 37:
                releaseTask(event);
                branch(command.a);
                return;
            case 35:
                sms = command;
                // The question shows the offer's text and its price d; answer takes it from there.
                askYesNo(new StringBuffer(command.stringParam).append("&\u4fe1\u606f\u8d39 ").append(command.d).append(" \u5143").toString());
                return;
            case 200:
                for (int i = 0; i < command.actors.length; i++) {
                    command.actors[i].visible = false;
                }
                break;
            case 60:
                command.actor.visible = command.a == 1;
                break;
            case 201: {
                Monster unit = findUnit(event.unitId);
                if (unit != null) {
                    // Lowers a party member by levelDrop, never below 1, by rebuilding it from
                    // level 1 up to the new level.
                    int level = Math.max(1, unit.level - event.levelDrop);
                    unit.level = 1;
                    Monster.advanceToLevel(unit, level);
                }
                break;
            }
            case 66:
                command.actor.objId = command.a;
                Walker.setStandFrame((Walker) command.actor);
                break;
            case 67: {
                Message head = (Message) event;
                heads.put(head.speaker, GfxUtil.loadImageIfNull(null, head.text));
                break;
            }
            case 70:
            case 71:
                for (int i = 0; actors != null && i < actors.length; i++) {
                    if (actors[i].id == command.a) {
                        actors[i].visible = event.type == 71;
                    }
                }
                break;
            case 77:
            case 78: {
                // Kind 77 removes a role and 78 restores it. The entry is first taken out so it is
                // never listed twice, and 77 adds it back. Actors change at once only when the
                // entry's map (b) is this scene.
                String role = new StringBuffer("*").append(command.b).append("-").append(command.a).append("&").toString();
                removedRoles = event.type == 77 ? new StringBuffer(without(removedRoles, role)).append(role).toString() : without(removedRoles, role);
                for (int i = 0; command.b == sceneId && actors != null && i < actors.length; i++) {
                    if (actors[i].objId == command.a) {
                        actors[i].removed = event.type == 77;
                        actors[i].visible = event.type == 78;
                    }
                }
                break;
            }
            case 72:
                flying = command.a == 1;
                break;
            case 87:
                addFollower(command.a, player.posX, player.posY, player.facing, 0);
                break;
            case 88:
                for (int i = followers.size() - 1; i >= 0; i--) {
                    if (((Walker) followers.elementAt(i)).objId == command.a) {
                        followers.removeElementAt(i);
                    }
                }
                break;
            case 84:
                if (findUnit(command.a) == null) {
                    // A new member joins at the level of the first party member, and only if no
                    // member has that kind.
                    party.addElement(spawnUnit(command.a, ((Monster) party.elementAt(0)).level, null));
                }
                break;
            case 85:
            case 43:
                party.removeElement(findUnit(command.a));
                break;
            case 38:
                // The battle's enemies come from the event's list. endBattle resumes this event,
                // with a as the win block and b as the lose block.
                fight = command;
                startBattle(command.list, true);
                return;
            case 91: {
                // gameState is put back after the save, so the script keeps its state whatever the
                // saver set.
                int state = gameState;
                new GameSaver(this, canvas).saveGame(true);
                gameState = state;
                break;
            }
            case 33:
                endGame(82, "/ending");
                return;
            case 34:
                endGame(81, "/gameover");
                return;
            case 28:
            case 103:
                // Kind 28 opens the shop its event names, and kind 103 opens shop 0.
                openShop(event, ShopTable.shops[event.type == 28 ? ((ConfirmEvent) event).shopId : 0]);
                return;
            case 99:
                ShopTable.shops[0].goods = command.stringParam;
                ShopTable.shops[0].goodsCount = command.extraParam;
                break;
            case 36:
                party.addElement(command.monster);
                addText(new StringBuffer(getUnitName(command.monster)).append(" \u52a0\u5165\u961f\u4f0d").toString());
                break;
            case 73: {
                Monster unit = findUnit(command.a);
                if (unit != null && party.removeElement(unit)) {
                    benchedUnits.addElement(unit);
                }
                break;
            }
            case 74:
                for (int i = 0; i < benchedUnits.size(); i++) {
                    Monster unit = (Monster) benchedUnits.elementAt(i);
                    // Brings back the first benched unit of that kind, then stops looking.
                    if (unit.kindId == command.a) {
                        benchedUnits.removeElement(unit);
                        party.addElement(unit);
                        break;
                    }
                }
                break;
            case 49:
                // Removes each member whose kindId is above 2, keeping kinds 0 to 2, which
                // spawnUnit treats as heroes.
                for (int i = party.size() - 1; i >= 0; i--) {
                    if (((Monster) party.elementAt(i)).kindId > 2) {
                        party.removeElementAt(i);
                    }
                }
                break;
            case 202: {
                Monster unit = findUnit(command.a);
                if (unit != null && unit.weapon != null) {
                    addToBag(unit.weapon);
                    unit.weapon = null;
                    Monster.applyPassives(unit);
                }
                break;
            }
            case 207:
            case 208: {
                Monster unit = findUnit(command.a);
                if (unit != null && event.type == 207) {
                    Monster.addSkill(unit, command.b, 0);
                }
                // stringParam lists skill ids separated by "&", so "3&7" removes skills 3 and 7.
                for (int start = 0; unit != null && event.type == 208 && start < command.stringParam.length();) {
                    int end = command.stringParam.indexOf("&", start);
                    Monster.removeSkill(unit, Integer.parseInt(command.stringParam.substring(start, end == -1 ? command.stringParam.length() : end)));
                    start = end == -1 ? command.stringParam.length() : end + 1;
                }
                break;
            }
            case 32:
                for (int i = 0; i < party.size(); i++) {
                    Monster unit = (Monster) party.elementAt(i);
                    // Heals only the living; kind 40 (refreshUnits) also revives the fallen.
                    if (unit.alive) {
                        unit.hp = unit.hpCap;
                        unit.mp = unit.maxMp;
                    }
                }
                break;
            case 40:
                refreshUnits();
                break;
            case 50:
                // Starts the monster album over, with nothing seen.
                monstersSeen = new boolean[Monster.groups.length];
                break;
            case 93:
                monstersSeen[command.a] = true;
                break;
            case 95:
                picture = GfxUtil.loadImageIfNull(null, new StringBuffer("/album/").append(command.a).append(".png").toString());
                pictureEvent = event;
                gameState = 11;
                return;
            case 24:
                endRoute();
                // The route ends before the world map opens, at the scene's own point.
                WorldMap.show(this, worldPoint, 0, 1, 0, 2);
                return;
            case 92:
                // Opens the point first, then shows the world map at it.
                openPoints[command.a] = true;
                endRoute();
                WorldMap.show(this, command.a, 0, 0, 0, 2);
                return;
            case 39:
                endRoute();
                gameState = command.a;
                return;
            case 41:
                endRoute();
                enterScene(command.a, player.posX, player.posY, player.facing);
                return;
            case 94:
                sceneId = command.a;
                break;
            case 58:
                initGameData();
                break;
            case 51:
                gameStarted = true;
                break;
            case 89:
                for (int i = 0; i < command.anis.length; i++) {
                    // Each animation loads again and restarts at frame 0. The event stays open
                    // until updateScene finds all of them finished.
                    command.anis[i].animation = new Animation(command.anis[i].name);
                    command.anis[i].timer = 0;
                    command.anis[i].frame = 0;
                    playing.addElement(command.anis[i]);
                }
                playingEvents.addElement(event);
                return;
            case 22: {
                Walker walker = (Walker) command.actor;
                walker.posX = command.b;
                walker.posY = command.c;
                walker.facing = command.a;
                Walker.setStandFrame(walker);
                // Moving the player recentres the view and resets lastArea, so an area it lands in
                // does not go off at once.
                if (walker == player) {
                    centerCamera();
                    lastArea = areaAt(player);
                }
                break;
            }
            case 62:
                effectKind = command.a;
                effectEvent = event;
                effectTicks = 10;
                return;
            case 1:
            case 2:
                // Kind 1 slides the letterbox in to 40 pixels, and kind 2 slides it out to 0.
                movieTarget = event.type == 1 ? 40 : 0;
                movieEvent = event;
                return;
            case 8:
            case 9:
                quaking = event.type == 8;
                break;
            case 10:
                flashTicks = 6;
                flashEvent = event;
                return;
            case 100:
            case 101:
                // Kind 100 starts a black flash with period a (at least 1), and kind 101 stops it.
                blackFlash = event.type == 100 ? Math.max(1, command.a) : 0;
                break;
            case 59:
                shining = (Walker) command.actor;
                shineTicks = 20;
                shineEvent = event;
                return;
            case 61:
            case 65: {
                String path = event.type == 61 ? command.stringParam : ((Message) event).text;
                overlayAni = path.endsWith(".ani") ? new Animation(path) : null;
                overlayImage = overlayAni == null ? GfxUtil.loadImageIfNull(null, path) : null;
                // A still image stays for 20 ticks; an animation stays for two ticks per part.
                overlayTicks = overlayAni == null ? 20 : Animation.partCount(overlayAni, 0) * 2;
                overlayEvent = event;
                return;
            }
            case 69:
                poem = (Message) event;
                poemImage = GfxUtil.loadImageIfNull(null, poem.imagePath);
                // The poem starts just below the screen and scrolls up from there.
                poemY = canvas.getHeight();
                return;
            case 63:
                weather.removeAllElements();
                // Makes 40 drops. Kind 1 gives sizes 3 to 5 and speeds 1 to 2; other kinds give
                // sizes 8 to 15 and speeds 1 to 4.
                for (int i = 0; i < 40; i++) {
                    Effect drop = new Effect(canvas, command.a);
                    drop.x = GfxUtil.randomBelow(random, canvas.getWidth());
                    drop.y = GfxUtil.randomBelow(random, canvas.getHeight());
                    drop.size = command.a == 1 ? 3 + GfxUtil.randomBelow(random, 3) : 8 + GfxUtil.randomBelow(random, 8);
                    drop.speed = 1 + GfxUtil.randomBelow(random, command.a == 1 ? 2 : 4);
                    weather.addElement(drop);
                }
                break;
            case 64:
                weather.removeAllElements();
                break;
            case 90:
                shadowScreen = command.a == 0;
                break;
            case 96:
                fullScreen = new Animation("/fullscreen.ani");
                fullScreenEvent = command;
                break;
            case 97:
                fullScreen = null;
                break;
            case 203:
                cg = event.parts;
                cgAt = new int[cg.length][2];
                cgPictures = new Object[cg.length];
                cgActions = new int[cg.length];
                for (int i = 0; i < cg.length; i++) {
                    // Flipped pictures start one screen width to the left and the others one to
                    // the right, so both start off screen.
                    cgAt[i][0] = cg[i].flip ? -canvas.getWidth() : canvas.getWidth();
                    cgAt[i][1] = cg[i].endY;
                    cgPictures[i] = cg[i].path.endsWith(".ani") ? new Animation(cg[i].path) : GfxUtil.loadImageIfNull(null, cg[i].path);
                }
                cgEvent = event;
                return;
            case 206:
                cgActions[command.a] = command.b;
                break;
            case 204:
                cg = null;
                cgPictures = null;
                // With the flag set, the CG closes behind a top wipe of 10 ticks, and the wipe
                // releases the event.
                if (command.flag) {
                    effectKind = 0;
                    effectEvent = event;
                    effectTicks = 10;
                    return;
                }
                break;
        }
        releaseTask(event);
    }

    // The condition of an IS_* event
    private boolean holds(CommandEvent condition) {
        switch (condition.type) {
            case 42:
                return findUnit(condition.a) != null;
            case 46:
            case 75:
                // Kind 46 holds when any member is at level a or above; kind 75 holds only when
                // every member is. The loop stops at the first member that decides.
                for (int i = 0; i < party.size(); i++) {
                    boolean high = ((Monster) party.elementAt(i)).level >= condition.a;
                    if (high == (condition.type == 46)) {
                        return high;
                    }
                }
                return condition.type == 75;
            case 47:
                return funds >= condition.a;
            case 52: {
                int seen = 0;
                for (int i = 0; i < monstersSeen.length; i++) {
                    seen += monstersSeen[i] ? 1 : 0;
                }
                // Compares percentages without division: with 30 groups and a of 50, 15 seen is
                // enough.
                return seen * 100 >= condition.a * monstersSeen.length;
            }
            case 53:
                return reputation >= condition.a;
            case 54:
                return countItem(condition.a) > 0;
            case 57:
                return party.size() >= condition.a;
            case 76:
                return countItem(condition.a) >= condition.b;
            default:
                // Any other condition needs at least its count of each listed id.
                for (int i = 0; i < condition.ids.length; i++) {
                    if (countItem(condition.ids[i]) < condition.counts[i]) {
                        return false;
                    }
                }
                return true;
        }
    }

    // How many of that item the bag holds (a usable item's level counts it)
    final int countItem(int id) {
        Vector group = getGroup(id / ItemConfig.itemsPerType);
        int count = 0;
        for (int i = 0; i < group.size(); i++) {
            ItemConfig item = (ItemConfig) group.elementAt(i);
            if (item.itemId == id) {
                // A usable item counts its level, and any other item counts one per entry.
                count += ItemConfig.isUsable(id, this) ? item.level : 1;
            }
        }
        return count;
    }

    final void removeItem(int id, int count) {
        Vector group = getGroup(id / ItemConfig.itemsPerType);
        // Takes from the newest entries first. A usable entry gives up to count from its level and
        // goes when the level reaches 0, while other items go one entry per unit. Asking for more
        // than is held removes what there is.
        for (int i = group.size() - 1; i >= 0 && count > 0; i--) {
            ItemConfig item = (ItemConfig) group.elementAt(i);
            if (item.itemId == id) {
                int used = ItemConfig.isUsable(id, this) ? Math.min(count, item.level) : 1;
                item.level -= ItemConfig.isUsable(id, this) ? used : 0;
                count -= used;
                if (!ItemConfig.isUsable(id, this) || item.level <= 0) {
                    group.removeElementAt(i);
                }
            }
        }
    }

    // The party member made from that monster.txt row
    final Monster findUnit(int template) {
        for (int i = 0; i < party.size(); i++) {
            if (((Monster) party.elementAt(i)).kindId == template) {
                return (Monster) party.elementAt(i);
            }
        }
        return null;
    }

    final Task findTask(int id) {
        // One index runs over the three lists in order: active, then done, then abandoned.
        for (int i = 0; i < activeTasks.size() + doneTasks.size() + abandonedTasks.size(); i++) {
            Task task = (Task) (i < activeTasks.size() ? activeTasks.elementAt(i)
                    : i < activeTasks.size() + doneTasks.size() ? doneTasks.elementAt(i - activeTasks.size())
                    : abandonedTasks.elementAt(i - activeTasks.size() - doneTasks.size()));
            if (task.id == id) {
                return task;
            }
        }
        return null;
    }

    private static String without(String list, String entry) {
        int at = list.indexOf(entry);
        // Removes only the first occurrence of the entry.
        return at == -1 ? list : list.substring(0, at) + list.substring(at + entry.length());
    }

    // A follower with that map sprite walks behind the player
    final void addFollower(int id, int x, int y, int facing, int unused) {
        // The id is used both as the walker's id and as its sprite's object id.
        Walker follower = new Walker(this, x, y, 0, walkSpeed, id, id, 1);
        follower.facing = facing;
        Walker.setStandFrame(follower);
        followers.addElement(follower);
    }

    // A new game's party, bag, money and progress
    final void initGameData() {
        // Resets the party to one level-1 unit of kind 0, and empties the bag, the tasks and the
        // followers.
        party.removeAllElements();
        benchedUnits.removeAllElements();
        party.addElement(spawnUnit(0, 1, null));
        for (int i = 0; i < itemBuckets.length; i++) {
            itemBuckets[i].removeAllElements();
        }
        funds = 0;
        reputation = 0;
        activeTasks.removeAllElements();
        doneTasks.removeAllElements();
        abandonedTasks.removeAllElements();
        followers.removeAllElements();
        monstersSeen = new boolean[Monster.groups.length];
        openPoints = new boolean[WorldMap.points.length];
        openPoints[0] = true;
        worldPoint = 0;
        battlesWon = 0;
    }

    // Draws the tiles in view, then the chests and walkers from the back to the front
    private void drawScene(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // A quake shifts the view by -3 to 3 pixels on each axis every frame.
        int viewX = this.cameraX + (quaking ? GfxUtil.randomBelow(random, 7) - 3 : 0);
        int viewY = this.cameraY + (quaking ? GfxUtil.randomBelow(random, 7) - 3 : 0);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        // Only the tiles in view are drawn: from the camera's tile onward, until a tile starts
        // past the right or bottom edge.
        for (int col = viewX / TileMap.tileWidth; col < map.columns && col * TileMap.tileWidth - viewX < w; col++) {
            for (int row = viewY / TileMap.tileHeight; row < map.rows && row * TileMap.tileHeight - viewY < h; row++) {
                map.paintLayers(g, col * TileMap.tileWidth - viewX, row * TileMap.tileHeight - viewY, col, row);
            }
        }
        chestImage = GfxUtil.loadImageIfNull(chestImage, "/UI/box.png");
        for (int i = 0; i < chests.size(); i++) {
            Chest chest = (Chest) chests.elementAt(i);
            // Each chest type has two frames in the sheet: type * 2 for closed and the next one
            // for opened.
            GfxUtil.drawTiledFrame(display, g, chestImage, chest.posX - viewX, chest.posY - viewY, TileMap.tileWidth, TileMap.tileHeight, chest.type * 2 + (chest.opened ? 1 : 0));
        }
        Vector walkers = new Vector();
        int roles = actors == null ? 0 : actors.length;
        int spriteCount = mapSprites == null ? 0 : mapSprites.length;
        // Sorts by posY through insertion into a new list, so lower walkers draw over higher ones.
        // Equal y goes after the walkers already placed, so the player, inserted first, draws
        // under others on its row.
        for (int i = 0; i <= roles + spriteCount + followers.size(); i++) {
            Walker walker = i == 0 ? player : i <= roles ? actors[i - 1] : i <= roles + spriteCount ? mapSprites[i - 1 - roles] : (Walker) followers.elementAt(i - 1 - roles - spriteCount);
            int at = 0;
            while (at < walkers.size() && ((Walker) walkers.elementAt(at)).posY <= walker.posY) {
                at++;
            }
            walkers.insertElementAt(walker, at);
        }
        for (int i = 0; i < walkers.size(); i++) {
            Walker walker = (Walker) walkers.elementAt(i);
            if (walker.visible) {
                // a sprite facing left is drawn mirrored about its left edge, so it moves right by its width
                int mirrored = GfxUtil.isNone(walker.facing) ? Animation.cellSize(getSprite(walker), walker.stepIndex, walker.frame)[0] : 0;
                Animation.draw(getSprite(walker), g, walker.posX - viewX + mirrored, walker.posY - viewY, walker.stepIndex, walker.frame, GfxUtil.isNone(walker.facing));
                // The shining walker blinks with a white tile on every other tick.
                if (walker == shining && animTick % 2 == 0) {
                    g.setColor(0xffffff);
                    g.fillRect(walker.posX - viewX, walker.posY - viewY, TileMap.tileWidth, TileMap.tileHeight);
                }
                // An emote (state 10) is drawn one tile above the walker.
                if (walker.state == 10 && emoticons != null) {
                    Animation.draw(emoticons, g, walker.posX - viewX, walker.posY - viewY - TileMap.tileHeight, walker.emote, walker.emoteFrame, false);
                }
            }
        }
        for (int i = 0; i < playing.size(); i++) {
            Entity ani = (Entity) playing.elementAt(i);
            Animation.draw(ani.animation, g, ani.x - viewX, ani.y - viewY, ani.row, ani.frame, false);
        }
        if (shadowScreen) {
            // A one-pixel row of 0xa0-alpha black is made once and drawn on every row, since a
            // MIDP fillRect cannot blend. The row keeps the width it had when first made.
            if (veil == null) {
                int[] shade = new int[w];
                for (int i = 0; i < w; i++) {
                    shade[i] = 0xa0000000;
                }
                veil = Image.createRGBImage(shade, w, 1, true);
            }
            for (int y = 0; y < h; y++) {
                g.drawImage(veil, 0, y, 0);
            }
        }
        for (int i = 0; i < weather.size(); i++) {
            ((Effect) weather.elementAt(i)).draw(g, this.cameraX, this.cameraY);
        }
        drawEffects(g, w, h);
        if (effectKind != -1) {
            // The wipe covers (10 - effectTicks)/10 of the height for kinds 0 and 1 and of the
            // width otherwise. After 4 ticks on a 320-pixel-high screen, kinds 0 and 1 cover 128
            // pixels.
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

    // A random encounter of the scene's @appearEnemy: up to maxEnemies of its monsters, of levels minEnemyLevel to maxEnemyLevel
    private void meetEnemies() {
        Vector enemies = new Vector();
        // If randomBelow(n) gives 0 to n - 1, counting down to 0 inclusive makes 1 to maxEnemies
        // enemies. Each enemy picks its kind and a level from min to max.
        for (int i = GfxUtil.randomBelow(random, maxEnemies); i >= 0; i--) {
            IntBlock kind = (IntBlock) encounterKinds.elementAt(GfxUtil.randomBelow(random, encounterKinds.size()));
            enemies.addElement(spawnUnit(kind.monsterId, minEnemyLevel + GfxUtil.randomBelow(random, maxEnemyLevel - minEnemyLevel + 1), kind.magics));
        }
        startBattle(enemies, false);
    }

    // Starts a battle: the first living party members and enemies take the slots of their side and slide in
    final void startBattle(Vector enemies, boolean fixed) {
        fixedBattle = fixed;
        playerUnits = new Monster[slotsPerSide];
        enemyUnits = new Monster[slotsPerSide];
        playerSlideX = new int[slotsPerSide];
        enemySlideX = new int[slotsPerSide];
        playerShiftX = new int[slotsPerSide];
        enemyShiftX = new int[slotsPerSide];
        playerReserve = new Vector();
        // The reserve is a copy of the party, so a unit that joins the party during the battle
        // does not shift the indexes damageLog keeps into playerReserve.
        for (int i = 0; i < party.size(); i++) {
            playerReserve.addElement(party.elementAt(i));
        }
        enemyReserve = enemies;
        // The first living units of each side fill its slots in order, and dead units and those
        // past the last slot stay in the reserve. Every unit is reset, even those left out.
        for (int i = 0; i < playerReserve.size() + enemies.size(); i++) {
            boolean mine = i < playerReserve.size();
            Monster unit = (Monster) (mine ? playerReserve.elementAt(i) : enemies.elementAt(i - playerReserve.size()));
            Monster[] units = mine ? playerUnits : enemyUnits;
            int slot = 0;
            while (slot < slotsPerSide && units[slot] != null) {
                slot++;
            }
            Monster.resetState(unit);
            unit.acted = false;
            unit.facing = mine ? 1 : -1;
            if (unit.alive && slot < slotsPerSide) {
                // Each unit placed in a slot starts half a screen away and slides in.
                units[slot] = unit;
                (mine ? playerSlideX : enemySlideX)[slot] = canvas.getWidth() / 2;
            }
        }
        actionQueue = new Vector();
        commandQueue = new Vector();
        damageLog = new Vector();
        pendingCommand = new Choice();
        attacker = null;
        target = null;
        affectedUnits = null;
        playerReplacement = null;
        enemyReplacement = null;
        commandMenuOpen = false;
        attackMenuOpen = false;
        battlePhase = 0;
        battleResult = 0;
        playerTurn = true;
        cursorIndex = 0;
        // The first action waits 15 ticks.
        actionDelay = 15;
        panelHeight = 0;
        panelMaxHeight = GameCanvas.font.getHeight() * 2 + 16;
        // Uses the scene's battle background when one is set, and bg0 otherwise.
        background = GfxUtil.loadImageIfNull(null, backgroundPath != null ? backgroundPath : "/attack/bg0.png");
        actedImage = GfxUtil.loadImageIfNull(actedImage, "/attack/acted.png");
        shadowImage = GfxUtil.loadImageIfNull(shadowImage, "/attack/shadow.png");
        castImage = GfxUtil.loadImageIfNull(castImage, "/attack/cast.png");
        numberImage = GfxUtil.loadImageIfNull(numberImage, "/UI/number.png");
        castFrames = new int[6][];
        for (int i = 0; i < castFrames.length; i++) {
            castFrames[i] = new int[] {i * 32, 0, 32, 32};
        }
        barImage = GfxUtil.loadImageIfNull(barImage, "/attack/bar.png");
        sliderImage = GfxUtil.loadImageIfNull(sliderImage, "/attack/slider.png");
        arrowHintImage = GfxUtil.loadImageIfNull(arrowHintImage, "/attack/arrowhint.png");
        commandImage = GfxUtil.loadImageIfNull(commandImage, "/attack/command.png");
        selectedCommandImage = GfxUtil.loadImageIfNull(selectedCommandImage, "/attack/command2.png");
        hitAnim = new Animation("/attack/hit.ani");
        attackAnim = new Animation("/attack/strike.ani");
        strike2Anim = new Animation("/attack/strike2.ani");
        battleView = new BattleView(this, canvas);
        soundPlayer.play(2);
        gameState = 16;
    }

    // A battle won: each member's experience is the damage and healing it did, then the enemies' gold and items
    final void finishBattle() {
        StringBuffer result = new StringBuffer("\u6218\u6597\u80dc\u5229\uff01");
        // A member earns exactly the damage and healing it logged. An index below 0, or an amount
        // of 0, earns nothing.
        for (int i = 0; i < damageLog.size(); i++) {
            int[] entry = (int[]) damageLog.elementAt(i);
            if (entry[0] >= 0 && entry[1] > 0) {
                Monster unit = (Monster) playerReserve.elementAt(entry[0]);
                unit.exp += entry[1];
                result.append("&").append(getUnitName(unit)).append(" \u7ecf\u9a8c+").append(entry[1]);
                // Each level passed adds its own line to the result.
                while (unit.exp >= unit.experienceNeed) {
                    Monster.growStats(unit, false);
                    result.append("&").append(getUnitName(unit)).append(" \u5347\u5230").append(unit.level).append("\u7ea7");
                }
            }
        }
        int gold = 0;
        for (int i = 0; i < enemyReserve.size(); i++) {
            Monster enemy = (Monster) enemyReserve.elementAt(i);
            int[][] drops = Monster.getDropTable(enemy.kindId);
            for (int k = 0; drops != null && k < drops.length; k++) {
                // drops[k][1] is a chance out of 100.
                if (GfxUtil.randomBelow(random, 100) < drops[k][1]) {
                    addToBag(createItem(drops[k][0]));
                    result.append("&\u83b7\u5f97 ").append(ItemConfig.getName(drops[k][0], this));
                }
            }
            // Each enemy gives its level times 10 plus 0 to 9 gold, so two level-3 enemies give 60
            // to 78.
            gold += enemy.level * 10 + GfxUtil.randomBelow(random, 10);
        }
        funds += gold;
        result.append("&\u91d1\u94b1+").append(gold).append("&\u58f0\u671b+").append(Monster.rewardBonus);
        // endBattle runs first, so the result box returns to the state it leaves: state 3 for a
        // script's fight, otherwise walking.
        endBattle(fight == null ? 0 : fight.a);
        queueMessage(result.toString(), null);
    }

    final void escapeBattle() {
        endBattle(0);
    }

    // A battle lost: a script's fight goes on at its lose block, else the title menu comes back
    final void onBattleLost() {
        // A script's fight goes on at its lose block only when b is above 0. Otherwise the game is
        // over.
        boolean story = fight != null && fight.b > 0;
        endBattle(story ? fight.b : 0);
        if (!story) {
            endGame(81, "/gameover");
        }
    }

    // The game ends: its text (82 the ending, 81 game over) scrolls on the title screen, then the title menu
    private void endGame(int state, String path) {
        // nextState 1 makes the canvas switch to the title screen on its next tick, and applyState
        // then sets gameState to pendingState.
        MainMenuScreen.getInstance(canvas).showEndingScroll();
        MainMenuScreen.scrollLines = GfxUtil.wrapTextAlt(canvas.readText(path), canvas.getWidth() - 10);
        MainMenuScreen.scrollOffset = 0;
        canvas.nextState = 1;
        canvas.pendingState = state;
    }

    // Back to the scene; the script that started the fight goes on at the given block
    private void endBattle(int blockId) {
        // no unit acts after the battle: the saver refuses to save while one does
        target = null;
        Monster.releaseSprites();
        StatusEffect.releaseAnimations();
        // Any sub-screen entries left from the battle are dropped.
        stateStack.removeAllElements();
        soundPlayer.play(1);
        setStateIdle();
        // A script's fight is released and resumed at the given block; a block of 0 just goes on.
        if (fight != null) {
            CommandEvent done = fight;
            fight = null;
            gameState = 3;
            releaseTask(done);
            branch(blockId);
            updateActions();
        }
    }

    // Any unit of that side (true: the player's) still standing
    final boolean hasActiveUnit(boolean playerSide) {
        Monster[] units = playerSide ? playerUnits : enemyUnits;
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].alive) {
                return true;
            }
        }
        return false;
    }

    // A reserve unit that can take a slot: alive and not fighting
    final boolean isReady(Monster unit) {
        // A unit already in a player slot is not ready.
        return unit.alive && indexOfUnit(unit, true) == -1;
    }

    // The first unit of the reserve that is alive, not in a slot and not already coming in by a queued action
    static Monster findFreeUnit(Vector reserve, Monster[] units, Vector actions) {
        // A unit already named as a queued action's replacement counts as taken, so two actions
        // never bring in the same unit.
        for (int i = 0; i < reserve.size(); i++) {
            Monster unit = (Monster) reserve.elementAt(i);
            boolean free = unit.alive;
            for (int k = 0; k < units.length; k++) {
                free &= units[k] != unit;
            }
            for (int k = 0; k < actions.size(); k++) {
                free &= ((SpriteDef) actions.elementAt(k)).replacement != unit;
            }
            if (free) {
                return unit;
            }
        }
        return null;
    }

    // What an HP change does, credited to the unit that made it: the damage an enemy can still take, the healing an ally needs
    static int creditedAmount(Monster source, int amount, Monster target) {
        amount = Math.abs(amount);
        // The amount is capped by what the target can lose or gain. 50 damage on an enemy with 20
        // HP credits 20, and 50 healing on an ally at 90 of 100 credits 10. A target not in the
        // enemy slots counts as an ally.
        return indexOfUnit(target, false) != -1 ? Math.min(amount, target.hp) : Math.min(amount, target.hpCap - target.hp);
    }

    static int countSkills(Monster unit) {
        return unit.skillCount;
    }

    // The bottom panel of a battle: a unit's name, level, HP and MP
    final void drawUnitInfo(Graphics g, Monster unit) {
        int y = canvas.getHeight() - panelMaxHeight;
        drawFramedBox(g, 0, y, canvas.getWidth(), panelMaxHeight, true);
        g.setColor(0xffffff);
        g.drawString(new StringBuffer(getUnitName(unit)).append("  LV ").append(unit.level).toString(), 8, y + 6, 0);
        g.drawString(new StringBuffer("HP ").append(unit.hp).append("/").append(unit.hpCap).append("   MP ").append(unit.mp).append("/").append(unit.maxMp).toString(),
                8, y + 10 + GameCanvas.font.getHeight(), 0);
    }

    // The party screens on that unit, over the battle
    final void showUnitStatus(Monster unit) {
        openParty(party.indexOf(unit));
    }

    // The skill list of a battle unit (state 19): names and MP costs, the chosen skill's description below
    private void drawSkillList(Graphics g) {
        int w = canvas.getWidth();
        int lineH = GameCanvas.font.getHeight() + 2;
        String[] names = new String[countSkills(attacker)];
        for (int i = 0; i < names.length; i++) {
            names[i] = new StringBuffer(ItemHelper.getName(attacker.skills[i][0], this)).append("  MP ").append(ItemHelper.getMagicCost(attacker.skills[i][0], this)).toString();
        }
        EquipmentShopMenu.drawOptionList(g, names, 10, 30, w - 20, names.length * GameCanvas.font.getHeight() + 10, selectedIndex);
        // The description is wrapped once while scrollLines is null, so it changes only after
        // something sets scrollLines back to null.
        if (MainMenuScreen.scrollLines == null) {
            MainMenuScreen.scrollLines = GfxUtil.wrapTextAlt(ItemHelper.getDescription(attacker.skills[selectedIndex][0], this), w - 40);
            MainMenuScreen.scrollOffset = 0;
        }
        int y = canvas.getHeight() - 3 * lineH - 30;
        drawFramedBox(g, 10, y, w - 20, 3 * lineH + 10, true);
        g.setColor(0xffffff);
        // Shows three description lines, starting at scrollOffset.
        for (int i = 0; i < 3 && MainMenuScreen.scrollOffset + i < MainMenuScreen.scrollLines.length; i++) {
            GfxUtil.drawColoredText(g, MainMenuScreen.scrollLines[MainMenuScreen.scrollOffset + i], 20, y + 5 + i * lineH);
        }
        drawSoftKeys(g, true, true);
    }

    private void paintBattle(Graphics g, int state) {
        if (state == 88) {
            battleView.drawTargetSelect(g);
        } else if (state == 103) {
            battleView.drawLightEffect(g);
        } else {
            battleView.drawBattle(g);
        }
        // The reserve list draws over the battle in states 17 and 18, and state 18 adds its menu
        // on top.
        if (state == 17 || state == 18) {
            battleView.drawReserveList(g);
        }
        if (state == 18) {
            battleView.drawReserveMenu(g);
        } else if (state == 19) {
            drawSkillList(g);
        }
    }

    static boolean isBattleState(int state) {
        return state >= 16 && state <= 19 || state == 88 || state == 103;
    }

    // The bag (state 20); from battle it opens on 道具
    final void openBag() {
        bagView = new EquipmentShopMenu(this, canvas, 0);
        // Remembers whether the bag came from a battle, then pushes the state under it with the
        // menu cursor so popState returns there.
        bagFromBattle = isBattleState(gameState);
        bagView.loadItemList();
        currentShop = ShopTable.shops[0];
        toolImage = GfxUtil.loadImageIfNull(toolImage, "/UI/tool.png");
        backdrop = GfxUtil.loadImageIfNull(backdrop, "/UI/tool2.png");
        goldIcon = GfxUtil.loadImageIfNull(goldIcon, "/UI/gold.png");
        prestigeIcon = GfxUtil.loadImageIfNull(prestigeIcon, "/UI/prestige.png");
        scrollImage = GfxUtil.loadImageIfNull(scrollImage, "/UI/scroll.png");
        stateStack.addElement(gameState + "@" + menuCursor);
        gameState = 20;
    }

    // A script's shop (GOTO_ITEMSHOP) or the tent (GOTO_TENT, shop 0): the shop's menu; leaving it goes on with the script
    private void openShop(Region event, ShopTable shop) {
        openBag();
        // The shop replaces shop 0, which openBag set, and the bag starts on the shop's menu
        // (state 0).
        currentShop = shop;
        bagView.state = 0;
        activeTarget = event;
    }

    private void paintBag(Graphics g) {
        // State 0 is the shop menu, states 1 and 8 are lists, and the rest are detail views.
        // States 6 and 9 add an action list on top.
        if (bagView.state == 0) {
            drawBackground(g);
            EquipmentShopMenu.drawGoldHeader(g);
            EquipmentShopMenu.drawOptionList(g, SHOP_MENU, 50, 40, canvas.getWidth() - 100, SHOP_MENU.length * GameCanvas.font.getHeight() + 10, bagView.cursor);
            drawSoftKeys(g, true, true);
        } else if (bagView.state == 1 || bagView.state == 8) {
            bagView.paintList(g);
        } else {
            bagView.paintDetail(g);
        }
        if (bagView.state == 6 || bagView.state == 9) {
            EquipmentShopMenu.drawOptionList(g, bagView.actions, canvas.getWidth() - 110, 60, 100, bagView.actions.length * GameCanvas.font.getHeight() + 10, bagView.cursor);
        }
    }

    // 给予使用: when the bag was opened to win over the chosen enemy (收服), the item is spent and the enemy joins the
    // party; else a member is chosen to use it
    final void chooseMemberToUse() {
        memberCursor = 0;
        gameState = 28;
        // When the bag was opened from target selection (88 on top of the stack), the item is
        // spent and the target moves from the enemies to the party. Two pops then leave the bag
        // and the target screen.
        if (((String) stateStack.lastElement()).startsWith("88@")) {
            removeItem(bagView.selected.itemId, 1);
            enemyReserve.removeElement(target);
            party.addElement(target);
            addText(new StringBuffer(getUnitName(target)).append(" \u52a0\u5165\u961f\u4f0d").toString());
            popState();
            popState();
            battleView.summonNextEnemy();
        }
    }

    // 给予装备: a member is chosen to wear it
    final void chooseMemberToWear() {
        memberCursor = 0;
        gameState = 27;
    }

    // The chosen member wears the bag's item in its slot (what the slot held goes back to the bag), or uses it
    private void giveItem(Monster unit) {
        ItemConfig item = bagView.selected;
        // The item leaves the bag before it is used or worn, so a usable stack loses one level
        // here.
        removeItem(item.itemId, 1);
        if (gameState == 28) {
            ItemConfig.useItem(item, this, unit);
        } else if (ItemConfig.isWeapon(item.itemId, this)) {
            // The old weapon or equipment piece goes back to the bag before the new one takes its
            // slot.
            if (unit.weapon != null) {
                addToBag(unit.weapon);
            }
            unit.weapon = item;
        } else {
            int slot = Monster.findSkillSlot(unit, ItemConfig.getTypeIndex(item.itemId, this));
            if (unit.equips[slot] != null) {
                addToBag(unit.equips[slot]);
            }
            unit.equips[slot] = item;
        }
        // Attributes are worked out again after any change of gear or use.
        Monster.applyPassives(unit);
        bagView.resetMenu();
        // The list goes back to the groups (mode 0) when the shown group is now empty.
        bagView.mode = getGroup(bagView.itemIds[bagView.itemCursor]).isEmpty() ? 0 : 1;
        bagView.subCursor = 0;
        gameState = 20;
    }

    private String[] memberNames() {
        String[] names = new String[party.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = getUnitName((Monster) party.elementAt(i));
        }
        return names;
    }

    // The in-game menu (23), the party screens (24), the tasks (25), help (78) and sound (80), over a black screen
    private void paintMenu(Graphics g, int state) {
        drawBackground(g);
        switch (state) {
            case 23:
                EquipmentShopMenu.drawOptionList(g, MENU, 50, 60, canvas.getWidth() - 100, MENU.length * GameCanvas.font.getHeight() + 10, menuCursor);
                drawSoftKeys(g, true, true);
                break;
            case 24:
                equipmentMenu.render(g);
                break;
            case 25: {
                int lineH = GameCanvas.font.getHeight() + 2;
                int y = 14;
                drawFramedBox(g, 4, 4, canvas.getWidth() - 8, canvas.getHeight() - lineH - 8, true);
                // Lists the active tasks, then the done ones; abandoned tasks are not shown.
                for (int list = 0; list < 2; list++) {
                    Vector tasks = list == 0 ? activeTasks : doneTasks;
                    drawOutlinedString(g, list == 0 ? "\u8fdb\u884c\u4e2d\u7684\u4efb\u52a1" : "\u5df2\u5b8c\u6210\u7684\u4efb\u52a1", 14, y, 0xffee66, 0);
                    y += lineH;
                    g.setColor(0xffffff);
                    for (int i = 0; i < tasks.size(); i++, y += lineH) {
                        g.drawString(Task.getTaskName(((Task) tasks.elementAt(i)).id, this), 24, y, 0);
                    }
                    y += lineH;
                }
                drawSoftKeys(g, false, true);
                break;
            }
            case 78:
                MainMenuScreen.paintHelp(g);
                break;
            case 80:
                MainMenuScreen.paintSoundOptions(g);
                break;
        }
    }

    private void openMenuEntry() {
        switch (menuCursor) {
            case 0:
                openParty(0);
                break;
            case 1:
                openBag();
                break;
            case 2:
                // The tasks screen pushes the menu's own state directly; popState brings the
                // cursor back.
                stateStack.addElement("23@" + menuCursor);
                gameState = 25;
                break;
            case 3:
                MainMenuScreen.openSoundOptions(23);
                break;
            default:
                MainMenuScreen.loadHelp(canvas);
                break;
        }
    }

    // The party screens (status, skills, equipment), on that member
    private void openParty(int slot) {
        scrollArrowImage = GfxUtil.loadImageIfNull(scrollArrowImage, "/UI/arrow2.png");
        lineImage = GfxUtil.loadImageIfNull(lineImage, "/UI/line.png");
        attributeImage = GfxUtil.loadImageIfNull(attributeImage, "/UI/attr.png");
        digitsImage = GfxUtil.loadImageIfNull(digitsImage, "/UI/digit.png");
        statDownImage = GfxUtil.loadImageIfNull(statDownImage, "/UI/statdown.png");
        statUpImage = GfxUtil.loadImageIfNull(statUpImage, "/UI/statup.png");
        equipmentMenu = new EquipmentMenu(this);
        // EquipmentMenu.mode is static, so each opening resets it to the first screen.
        EquipmentMenu.mode = 0;
        selectHero(slot);
        stateStack.addElement(gameState + "@" + menuCursor);
        gameState = 24;
    }

    // The party screens show this member, with its battle sprite
    final void selectHero(int slot) {
        equipmentMenu.selectedSlot = slot;
        equipmentMenu.hero = (Monster) party.elementAt(slot);
        equipmentMenu.heroSprite = Monster.getSprite(equipmentMenu.hero.kindId, this);
    }

    final void closeMenu() {
        equipmentMenu.releaseResources();
        equipmentMenu = null;
        popState();
    }

    // A value over its most, after the experience icon
    static void drawFraction(Graphics g, int x, int y, int value, int most) {
        // The value starts 30 pixels after the icon. The 12 pixels after it leave room for cell 10
        // of the digit sheet, which is drawn between the two numbers.
        GfxUtil.drawTiledFrame(display, g, attributeImage, x, y, 27, 13, 7);
        int w = 30 + drawWideNumber(g, value, x + 30, y + 2);
        GfxUtil.drawTiledFrame(display, g, digitsImage, x + w, y + 1, 7, 10, 10);
        drawWideNumber(g, most, x + w + 12, y + 2);
    }

    // The inn: the whole party alive, with full life and mana
    final void refreshUnits() {
        for (int i = 0; i < party.size(); i++) {
            Monster unit = (Monster) party.elementAt(i);
            unit.alive = true;
            unit.hp = unit.hpCap;
            unit.mp = unit.maxMp;
        }
    }

    // Leaves a sub-screen: back to the state on top of the stack
    static void popState() {
        String entry = (String) stateStack.lastElement();
        stateStack.removeElementAt(stateStack.size() - 1);
        // An entry such as "20@3" returns to state 20. Only state 23 takes the cursor back, and
        // the bag returns to its first view.
        gameState = Integer.parseInt(entry.substring(0, entry.indexOf('@')));
        if (gameState == 23) {
            menuCursor = Integer.parseInt(entry.substring(entry.indexOf('@') + 1));
        } else if (gameState == 20) {
            instance.bagView.state = 0;
        }
    }

    final void drawBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    // The frame of the bag and the shops under their header, down to the soft keys or (full) to the bottom
    final void drawFrame(Graphics g, boolean full) {
        // The frame starts under an 18-pixel header and, unless full, stops one font line above
        // the bottom.
        drawFramedBox(g, 0, 18, canvas.getWidth(), canvas.getHeight() - (full ? 18 : 18 + GameCanvas.font.getHeight()), true);
    }

    // Shows a line of text at the top of the screen for a while
    final void addText(String text) {
        texts.addElement(text);
        // The timer starts only when none is running, so a line added while another shows waits
        // its turn: three lines show for 50 ticks each, 150 in all.
        if (textTimer == 0) {
            textTimer = 50;
        }
    }

    // A unit's own name, else its monster's
    final String getUnitName(Monster unit) {
        // A unit with an empty name shows its monster's name.
        return unit.name.equals("") ? Monster.getMonsterName(unit.kindId, this) : unit.name;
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
        // Touching edges do not overlap, so a 16-pixel tile at x 0 and one at x 16 are apart.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    static int snapToTileWidth(int x) {
        // Rounds down to a tile edge for non-negative x: 37 with 16-pixel tiles gives 32.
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
        // Level 1 needs 50 and level 5 needs 290.
        return level * level * 10 + 40;
    }

    // Wears an equipped item by one use of its durability (its level, which a repair restores); true when it is worn out
    final boolean wearDown(ItemConfig item) {
        // An item of level 0 never wears out. Level 1 goes to 0 and reports worn out once.
        return item.level > 0 && --item.level == 0;
    }

    // The worn-out piece of that type goes back to the bag, and no longer counts in the unit's attributes
    static void dropWornPiece(Monster unit, int type) {
        ItemConfig worn;
        if (ItemConfig.itemTypes[type].isWeapon) {
            worn = unit.weapon;
            unit.weapon = null;
        } else {
            int slot = Monster.findSkillSlot(unit, type);
            worn = unit.equips[slot];
            unit.equips[slot] = null;
        }
        instance.addToBag(worn);
        instance.addText(new StringBuffer(instance.getUnitName(unit)).append(" \u7684 ").append(ItemConfig.getName(worn.itemId, instance)).append(" \u635f\u574f\u4e86").toString());
        Monster.applyPassives(unit);
    }

    // Continue: the save read back in the order GameSaver writes it; the game goes on in the scene of its world-map
    // point, where the player stood
    final void continueGame() {
        // The reads follow GameSaver's write order: state, three task lists, each item bucket,
        // party, benched units, walkers. initGameData first sets the defaults that the save then
        // overwrites.
        initGameData();
        player = new Walker(this, 0, 0, 0, walkSpeed, 0, 1, 1);
        GameSaver saver = new GameSaver(this, canvas);
        try {
            // The save is record 1 of the store named by the profile id plus "Game". Failures are
            // only printed.
            RecordStore store = RecordStore.openRecordStore(new StringBuffer(GameCanvas.profileId).append("Game").toString(), false);
            saver.statsStream = new ByteArrayInputStream(store.getRecord(1));
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        saver.statsReader = new DataInputStream(saver.statsStream);
        saver.loadState();
        saver.loadTasks(true, false);
        saver.loadTasks(false, false);
        saver.loadTasks(false, true);
        for (int i = 0; i < itemBuckets.length; i++) {
            itemBuckets[i] = saver.loadItems();
        }
        party = saver.loadUnits();
        benchedUnits = saver.loadUnits();
        saver.loadWalkers();
        // Enters the map of the saved point at the saved spot and facing.
        enterScene(WorldMap.points[worldPoint].mapId, playerX, playerY, player.facing);
    }

    // A saved "point*list" entry; nothing in the game makes such entries
    static void setPointList(int point, String list) {
    }

    // Marks a script event done
    static void releaseTask(Region region) {
        if (region != null) {
            region.done = true;
        }
    }

    // Timers that go on on the map and the world map: the lines of text at the top
    final void tickTexts() {
        // Drops the shown line after 50 ticks. The next line, if any, gets a new 50.
        if (textTimer > 0 && --textTimer == 0 && !texts.isEmpty()) {
            texts.removeElementAt(0);
            textTimer = texts.isEmpty() ? 0 : 50;
        }
    }

    // Opens the in-game menu over the scene or the world map; popState goes back
    static void pushState() {
        // The menu's entry always keeps cursor 0, and the menu itself opens on its first entry.
        stateStack.addElement(gameState + "@0");
        menuCursor = 0;
        gameState = 23;
    }

    // Yes/no box: a yes sets answeredYes and hands the key to the caller again
    static void askYesNo(String text) {
        question = text;
        battleQuestion = false;
        // Captures the key and the state so answer can return to them.
        confirmKey = currentKey;
        questionReturn = gameState;
        gameState = 9;
    }

    // Yes/no box of a battle: a yes sets escapeConfirmed and hands the key back
    static void showConfirm(String text) {
        question = text;
        battleQuestion = true;
        confirmKey = currentKey;
        previousState = gameState;
        gameState = 9;
    }

    // A box with a title and a text over the current screen; a key closes it
    static void showCaptionNotice(String title, String text, Object unused) {
        captionTitle = title;
        // The text is wrapped to the screen width less 20 pixels.
        captionLines = GfxUtil.wrapTextAlt(text, display.getWidth() - 20);
        captionReturn = gameState;
        gameState = 10;
    }

    // Frees the battle's cached sprites before the world map opens
    static void clearCache() {
        Monster.releaseSprites();
        StatusEffect.releaseAnimations();
    }

    // Frees the scene's tile sheets and map sprites, the player's kept if asked
    final void clearCache(boolean keepPlayer) {
        // The player's sprite can be kept across the clear, so it does not have to load again.
        map.clearSheetImages();
        Animation own = (Animation) sprites.get(new Integer(player.objId));
        sprites.clear();
        if (keepPlayer && own != null) {
            sprites.put(new Integer(player.objId), own);
        }
    }

    // Back from the world map: the scene's view is set on the player again
    final void recenterView() {
        centerCamera();
    }

    static void loadEmoticons() {
        if (instance.emoticons == null) {
            instance.emoticons = new Animation("/bq.ani");
        }
    }

    final Animation getEmoticons() {
        return emoticons;
    }

    // Map sprite of an actor: /role/<object id>.ani
    final Animation getSprite(Actor actor) {
        // Loads a walker's sprite on first use and caches it by object id.
        Integer id = new Integer(actor.objId);
        Animation sprite = (Animation) sprites.get(id);
        if (sprite == null) {
            sprite = new Animation(new StringBuffer("/role/").append(actor.objId).append(".ani").toString());
            sprites.put(id, sprite);
        }
        return sprite;
    }

    final boolean isInsideMap(int x, int y) {
        return x >= 0 && y >= 0 && x < TileMap.mapPixelWidth && y < TileMap.mapPixelHeight;
    }

    // The mapValue of the first blocking tile under the area, 0 when it is free
    final int isAreaBlocked(int x, int y, int w, int h) {
        // Checks every tile the box touches: a 16-pixel-wide box at x 8 on 16-pixel tiles spans
        // columns 0 and 1. Anything outside the map counts as blocked with value 1; otherwise the
        // first non-zero tile value over the layers is returned.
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
        // Collisions use the sprite's current cell box, not the whole tile.
        Rect2 box = Animation.cellRect(getSprite(walker), walker.stepIndex, walker.frame);
        int blocked = flying && walker == player ? 0 : isAreaBlocked(x + box.x, y + box.y, box.width, box.height);
        if (blocked != 0) {
            return blocked;
        }
        for (int i = 0; i < chests.size(); i++) {
            Chest chest = (Chest) chests.elementAt(i);
            if (overlaps(x + box.x, y + box.y, box.width, box.height, chest.posX, chest.posY, TileMap.tileWidth, TileMap.tileHeight)) {
                return 1;
            }
        }
        // Runs one past the actors to test the player last. When actors is null, no walker is
        // tested.
        for (int i = 0; actors != null && i <= actors.length; i++) {
            Walker other = i < actors.length ? actors[i] : player;
            if (other != walker && other.visible) {
                Rect2 otherBox = Animation.cellRect(getSprite(other), other.stepIndex, other.frame);
                if (overlaps(x + box.x, y + box.y, box.width, box.height, other.posX + otherBox.x, other.posY + otherBox.y, otherBox.width, otherBox.height)) {
                    return 1;
                }
            }
        }
        return 0;
    }

    final void panLeft(int amount) {
        // Each pan moves the view only once the player has passed the screen's middle on that
        // side, and never past the map's edges.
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
        // Clips to the target area and shifts the image so that its region (srcX, srcY) lands at
        // x, y.
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, 0);
        GfxUtil.resetClip(g);
    }

    // Draws a number in outlined figures and returns its width
    static int drawWideNumber(Graphics g, long value, int x, int y) {
        // The sign is dropped, so -25 draws as 25.
        String digits = String.valueOf(value < 0 ? -value : value);
        drawOutlinedString(g, digits, x, y, 0xffffff, 0);
        return GameCanvas.font.stringWidth(digits);
    }

    static void drawBigNumber(Graphics g, int value, int x, int y) {
        drawWideNumber(g, value, x, y);
    }

    // Draws the digits of a number, each raised by its own bounce offset
    static void drawBouncingNumber(Graphics g, boolean[] rising, int[] offsets, int value, int x, int y) {
        String digits = String.valueOf(value < 0 ? -value : value);
        // Digits beyond the length of offsets are not drawn.
        for (int i = 0, at = x; i < digits.length() && i < offsets.length; at += GameCanvas.font.charWidth(digits.charAt(i++))) {
            drawOutlinedString(g, digits.substring(i, i + 1), at, y - offsets[i], 0xffffff, 0);
        }
    }

    // First start-up stage: what the logo and the menu need at once
    static void prepareResources() {
        // Makes the random source, the sound player and the shared queues before anything uses
        // them.
        random = new Random();
        soundPlayer = new MidiPlayer(display);
        keyQueue = new Vector();
        stateStack = new Vector();
        messages = new Vector();
    }

    static void prepareTables() {
        progress = 0;
    }

    static void loadResources() {
        cursorImage = GfxUtil.loadImageIfNull(cursorImage, "/UI/cursor.png");
        arrowImage = GfxUtil.loadImageIfNull(arrowImage, "/UI/arrow.png");
    }

    // The story captions: "@group|@name=title|@count=n" lines, each followed by n "@entry|@title=..|@text=.." lines
    static void loadTables() {
        // The first @count gives the number of groups, and each group's own @count gives its
        // entries, stored in four slots each. Every value ends at the next "\r\n", so the file
        // needs CRLF line ends; a group of 2 entries takes 8 strings.
        String s = display.readText("/option/story.txt");
        int i = s.indexOf("=", s.indexOf("@count", 0));
        int end = s.indexOf("\r\n", i);
        titles = new String[Integer.parseInt(s.substring(i + 1, end))];
        storyTexts = new String[titles.length][];
        for (int n = 0; n < titles.length; n++) {
            i = s.indexOf("=", s.indexOf("@name=", s.indexOf("@group|", end)));
            titles[n] = s.substring(i + 1, s.indexOf("|", i));
            i = s.indexOf("=", s.indexOf("@count=", i));
            end = s.indexOf("\r\n", i);
            storyTexts[n] = new String[Integer.parseInt(s.substring(i + 1, end)) * 4];
            for (int k = 0; k < storyTexts[n].length; k += 4) {
                i = s.indexOf("=", s.indexOf("@title=", end));
                storyTexts[n][k] = s.substring(i + 1, s.indexOf("|", i));
                i = s.indexOf("=", s.indexOf("@text=", i));
                end = s.indexOf("\r\n", i);
                storyTexts[n][k + 1] = s.substring(i + 1, end);
                storyTexts[n][k + 2] = "";
                storyTexts[n][k + 3] = "false";
            }
        }
    }

    static void loadSettings(GameCanvas canvas) {
        MainMenuScreen.loadEntries(canvas);
        // The open points are sized from WorldMap.points, so the world map must be loaded first.
        openPoints = new boolean[WorldMap.points.length];
    }

    // Advances the loading bar and shows it at once; done ends the bar
    static void advanceProgress(int step, boolean done) {
        // Sets state 15 so that GameCanvas.paint draws the bar, and paints at once so the bar
        // shows before the next load step.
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
        // Clamped to the full bar once progress reaches 16. On a 240-pixel screen the bar is 200
        // wide, so 4 steps fill 200 * 4 / 16 = 50 pixels.
        int filled = progress >= PROGRESS_STEPS ? barW : barW * progress / PROGRESS_STEPS;
        g.setColor(0);
        g.fillRect(20, h - 30, barW, 8);
        g.setColor(0xffcc00);
        g.fillRect(20, h - 30, filled, 8);
        g.setColor(0xffffff);
        g.drawRect(20, h - 30, barW, 8);
    }

    // Always filled, in a middle tone where the dark and the white text of the boxes both read
    static void drawFramedBox(Graphics g, int x, int y, int w, int h, boolean unused) {
        // A fill with two inset borders, the inner one 2 pixels inside the outer.
        g.setColor(0x6a88b8);
        g.fillRect(x, y, w, h);
        g.setColor(0xd0b060);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0x6a5020);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    static void drawOutlinedString(Graphics g, String s, int x, int y, int color, int outline) {
        g.setFont(GameCanvas.font);
        g.setColor(outline);
        // The outline colour is drawn one pixel to each side, then the text itself on top.
        g.drawString(s, x - 1, y, 0);
        g.drawString(s, x + 1, y, 0);
        g.drawString(s, x, y - 1, 0);
        g.drawString(s, x, y + 1, 0);
        g.setColor(color);
        g.drawString(s, x, y, 0);
    }

    // Left soft key label "确定", right soft key label "返回"
    static void drawSoftKeys(Graphics g, boolean left, boolean right) {
        // The labels sit on the bottom line, 3 pixels from the edges.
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
        // Only the first message of a run records the state to return to; messages queued while
        // one shows join the queue.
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
    static boolean updateTimedMessage() {
        // Opens over four ticks, then closes on the fifth without a key and returns to its state.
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
        // Steps 1 to 5 scale the box from a fifth to full size around the centre: at step 2 a 220
        // x 60 box is drawn at 88 x 24.
        int bw = w * messageStep / 5;
        int bh = h * messageStep / 5;
        drawFramedBox(g, display.getWidth() - bw >> 1, display.getHeight() - bh >> 1, bw, bh, true);
        // The text waits until the box has fully opened.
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
