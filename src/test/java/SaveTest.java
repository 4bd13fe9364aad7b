/*
 * Tests saving and continuing on a game first brought up by ScriptTest.newGame. The game object is
 * shared with SceneTest, ScriptTest and BattleTest, and each of them keeps its own static copy, so
 * every path that replaces the game (a continue, a new game) resets those copies. event runs a
 * script event inside SceneTest.halted. scrollToTitle waits for the game screen to go, checks the
 * end text and skips to the menu. continueFromMenu picks the second entry and takes the new game
 * object. text turns every saved field into one string, so the state before a save and after a
 * continue can be compared as two strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

// Saving at a save point, continuing from the title menu, game over and the ending
public class SaveTest {
    static Object game;

    @BeforeClass
    public static void newGame() throws Exception {
        ScriptTest.newGame();
        game = SceneTest.game;
    }

    // Runs a script event of that type with no parameters
    static void event(final int type) throws Exception {
        SceneTest.halted(new Runnable() {
            public void run() {
                // A Region built from the type alone is the event's source, so the event runs with
                // no parameters.
                GameDriver.call(game, "startEvent", new Object[] {GameDriver.make("Region", new Object[] {new Integer(type)})});
            }
        });
    }

    // The end text scrolls on the title screen (fire skips it), then the title menu
    static void scrollToTitle(final int state) throws Exception {
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                // A null instance means the game screen is gone, and the expected state tells
                // which end text is scrolling: the callers pass 81 after event 34 and 82 after the
                // chief's ending.
                return GameDriver.get("GameScreen", "instance") == null && GameDriver.state() == state;
            }
        });
        // The end text must have been split into at least one line.
        assertTrue(((String[]) GameDriver.get("MainMenuScreen", "scrollLines")).length > 0);
        GameDriver.screen();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(21);
        GameDriver.skipToMenu();
    }

    // The title menu's second entry
    static void continueFromMenu() throws Exception {
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                // Continue builds a new GameScreen instance, so the wait needs both that instance
                // and the scene state 2.
                return GameDriver.get("GameScreen", "instance") != null && GameDriver.state() == 2;
            }
        });
        // The new object replaces the stale copies here and in SceneTest and ScriptTest.
        game = GameDriver.get("GameScreen", "instance");
        SceneTest.game = game;
        ScriptTest.game = game;
    }

    static Vector party() {
        return (Vector) GameDriver.get(game, "party");
    }

    @Test
    public void theSavePointSavesAndContinueAfterGameOverPutsThePlayerBack() throws Exception {
        // Marked values are set before saving: funds of 777, open point 1, a second party member
        // and one item 407. Each is checked after the continue.
        GameDriver.set("GameScreen", "funds", new Long(777));
        ((boolean[]) GameDriver.get("GameScreen", "openPoints"))[1] = true;
        party().addElement(GameDriver.call(game, "spawnUnit", new Object[] {new Integer(1), new Integer(3), null}));
        GameDriver.call(game, "addToBag", new Object[] {GameDriver.call(game, "createItem", new Object[] {new Integer(407)})});
        // Talking at 64, 112 in scene 0 and pressing fire use the save point.
        ScriptTest.talk(0, 64, 112);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                // The wait ends once the speech shows the expected message.
                return ScriptTest.speech() != null && ScriptTest.said().equals("\u6e38\u620f\u5df2\u4fdd\u5b58");
            }
        });
        GameDriver.screen();
        ScriptTest.readAll();
        // Funds are changed after the save, so only the continue can bring back 777.
        GameDriver.set("GameScreen", "funds", new Long(1));
        // Event 34 ends the game, and the end text scrolls in state 81.
        event(34);
        scrollToTitle(81);
        continueFromMenu();
        GameDriver.screen();
        assertEquals(0, SceneTest.at(game, "sceneId"));
        assertEquals(64, SceneTest.at(SceneTest.player(), "posX"));
        // The player comes back in scene 0 at 64, 128, which is 16 below where the talk took
        // place.
        assertEquals(128, SceneTest.at(SceneTest.player(), "posY"));
        assertEquals(777, ScriptTest.funds());
        assertTrue(((boolean[]) GameDriver.get("GameScreen", "openPoints"))[1]);
        assertEquals(2, party().size());
        // The item added before the save is still in the bag.
        assertEquals(1, ScriptTest.count(407));
    }

    @Test
    public void theChiefEndsTheJourneyWithTheEndingScroll() throws Exception {
        ScriptTest.talk(0, 32, 288);
        ScriptTest.readAll();
        // Talking at 32, 288 runs the chief's script, and once its speech is read the game reaches
        // state 12.
        GameDriver.waitState(12);
        GameDriver.press(GameDriver.FIRE);
        scrollToTitle(82);
        assertTrue(GameDriver.menuShown());
        // A fresh game is started from the menu, and its object is copied into this class and
        // ScriptTest.
        SceneTest.startFromMenu();
        game = SceneTest.game;
        ScriptTest.game = game;
    }

    // A battle won through the game's own battle code leaves no acting unit, so the save after it is made;
    // the count of battles won is saved with it, so after a new game and a continue the first win's 500 is not paid again
    @Test
    public void aSaveAfterABattleKeepsWhatTheBattleGaveAndTheWinCount() throws Exception {
        // With the count at 0, the next win is the first one.
        GameDriver.set("GameScreen", "battlesWon", new Integer(0));
        long before = ScriptTest.funds();
        win();
        assertEquals(1, GameDriver.number("GameScreen", "battlesWon"));
        long funds = ScriptTest.funds();
        // The first win pays at least 500 on top of the funds before it.
        assertTrue(funds >= before + 500);
        // Event 91 saves, and event 34 then ends the game to the state 81 scroll.
        event(91);
        event(34);
        scrollToTitle(81);
        SceneTest.startFromMenu();
        game = SceneTest.game;
        ScriptTest.game = game;
        // A new game starts with battlesWon at 0, so only the continue can bring back the 1.
        assertEquals(0, GameDriver.number("GameScreen", "battlesWon"));
        SceneTest.halted(new Runnable() {
            public void run() {
                GameDriver.call(game, "continueGame", new Object[0]);
            }
        });
        assertEquals(funds, ScriptTest.funds());
        // The continue restores both the funds and the win count from the save.
        assertEquals(1, GameDriver.number("GameScreen", "battlesWon"));
        win();
        // Because the count came back as 1, a second win pays less than another 500.
        assertTrue(ScriptTest.funds() < funds + 500);
    }

    // One foe with 1 hp struck down, and the win's messages closed
    static void win() throws Exception {
        // BattleTest keeps its own copy of the game, so it is updated before the fight.
        BattleTest.game = game;
        BattleTest.fight(new int[] {3}, 1, false);
        // With the foe at 1 hp and the hero's attack and agility set to 500, the one strike ends
        // the battle.
        BattleTest.put(BattleTest.unit(0, false), "hp", 1);
        BattleTest.put(BattleTest.unit(0, true), "attack", 500);
        BattleTest.put(BattleTest.unit(0, true), "agility", 500);
        BattleTest.strike();
        BattleTest.battleOver();
        GameDriver.press(GameDriver.FIRE);
        // Fire closes the win's messages, and the scene state 2 returns.
        GameDriver.waitState(2);
    }

    // After a world-map trip to point 1 and a pad back to scene 0, continue enters scene 0 where the save was made
    @Test
    public void continueAfterAPadBackFromATripEntersTheSceneOfTheSave() throws Exception {
        ((boolean[]) GameDriver.get("GameScreen", "openPoints"))[1] = true;
        // Asking the driver (2) brings up the world map (72), where the cursor is moved and the
        // point is chosen.
        WorldMapTest.askDriver(2);
        GameDriver.waitState(72);
        GameDriver.tap(GameDriver.RIGHT, 110);
        GameDriver.tap(GameDriver.DOWN, 60);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                // The trip ends in scene 1.
                return GameDriver.state() == 2 && SceneTest.at(game, "sceneId") == 1;
            }
        });
        SceneTest.enter(1, 32, 48);
        // From 32, 48 in scene 1, two steps up reach the pad back to scene 0, which arrives at y
        // 320.
        SceneTest.walk(GameDriver.UP, 2);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return SceneTest.at(game, "sceneId") == 0 && GameDriver.state() == 2 && SceneTest.at(SceneTest.player(), "posY") == 320;
            }
        });
        // Event 91 saves at this spot.
        event(91);
        SceneTest.halted(new Runnable() {
            public void run() {
                GameDriver.call(game, "continueGame", new Object[0]);
            }
        });
        assertEquals(0, SceneTest.at(game, "sceneId"));
        assertEquals(288, SceneTest.at(SceneTest.player(), "posX"));
        // Continue must bring the player back in scene 0 at 288, 320, where the save was made.
        assertEquals(320, SceneTest.at(SceneTest.player(), "posY"));
    }

    // Every field the saver writes comes back as it was; a save while a battle unit is acting is not made
    @Test
    public void aSaveAndContinueKeepEverySavedField() throws Exception {
        // Each saved field is given a value of its own, so a lost or swapped field shows up as a
        // difference in the text comparison.
        SceneTest.halted(new Runnable() {
            public void run() {
                GameDriver.set("GameScreen", "slots", new int[] {1, 2, 3, 4});
                GameDriver.set("GameScreen", "battlesWon", new Integer(5));
                GameDriver.set("GameScreen", "gameStarted", Boolean.TRUE);
                GameDriver.set("GameScreen", "animSpeed", new Integer(6));
                GameDriver.set("GameScreen", "expMultiplier", new Integer(7));
                GameDriver.set("GameScreen", "speedScale", new Integer(8));
                GameDriver.set("GameScreen", "reputation", new Integer(9));
                GameDriver.set("GameScreen", "score", new Integer(10));
                GameDriver.set("GameScreen", "loaded", Boolean.TRUE);
                ((boolean[]) GameDriver.get("GameScreen", "monstersSeen"))[2] = true;
                ((String[][]) GameDriver.get("GameScreen", "storyTexts"))[1][3] = "true";
                GameDriver.set(game, "hasSaveData", Boolean.TRUE);
                GameDriver.set(game, "canRecover", Boolean.TRUE);
                GameDriver.set(game, "optionFlag", Boolean.TRUE);
                GameDriver.set(game, "cityOwnerId", new Integer(11));
                GameDriver.set(game, "worldPoint", new Integer(1));
                GameDriver.set(game, "playerX", new Integer(112));
                GameDriver.set(game, "playerY", new Integer(160));
                GameDriver.set(SceneTest.player(), "posX", new Integer(112));
                GameDriver.set(SceneTest.player(), "posY", new Integer(160));
                // The four list strings are set in the same *...& form, each with a different
                // value.
                GameDriver.set(game, "doneBlocks", "*300&");
                GameDriver.set(game, "deletedEventIds", "*2&");
                GameDriver.set(game, "removedRoles", "*1-3&");
                GameDriver.set(game, "openedChests", "*5&");
                GameDriver.set(game, "pendingArgs", new int[] {4, 2});
                ((Vector) GameDriver.get(game, "activeTasks")).addElement(GameDriver.make("Task", new Object[] {game, new Integer(1)}));
                ((Vector) GameDriver.get(game, "doneTasks")).addElement(GameDriver.make("Task", new Object[] {game, new Integer(2)}));
                ((Vector) GameDriver.get(game, "abandonedTasks")).addElement(GameDriver.make("Task", new Object[] {game, new Integer(1)}));
                GameDriver.call(game, "addFollower", new Object[] {new Integer(3), new Integer(0), new Integer(0), new Integer(1), new Integer(0)});
                // The sword in the bag carries an extra item 410 in its extras, so a nested item
                // inside an item is saved too.
                Object sword = GameDriver.make("ItemConfig", new Object[] {game, new Integer(2), new Integer(30)});
                ((Vector) GameDriver.get(sword, "extras")).addElement(GameDriver.call(game, "createItem", new Object[] {new Integer(410)}));
                GameDriver.call(game, "addToBag", new Object[] {sword});
                Object hero = party().elementAt(0);
                GameDriver.set(hero, "weapon", GameDriver.call(game, "createItem", new Object[] {new Integer(6)}));
                ((Object[]) GameDriver.get(hero, "equips"))[1] = GameDriver.call(game, "createItem", new Object[] {new Integer(206)});
                // The hero gets a weapon, an item in equips slot 1, grown stats and a name.
                GameDriver.call("Monster", "growStats", new Object[] {hero, Boolean.TRUE});
                GameDriver.set(hero, "name", "\u5c0f\u5f64");
                ((Vector) GameDriver.get(game, "benchedUnits")).addElement(GameDriver.call(game, "spawnUnit", new Object[] {new Integer(2), new Integer(4), null}));
                ((Vector) GameDriver.get(game, "armies")).addElement(GameDriver.make("Walker", new Object[] {game, new Integer(32), new Integer(48), new Integer(1), new Integer(2), new Integer(9), new Integer(9), new Integer(3)}));
            }
        });
        // saved holds the text from before the first save; acting is the hero, used later as the
        // target; units counts the party plus the benched units.
        final String[] saved = new String[1];
        final Object acting = party().elementAt(0);
        final Object canvas = GameDriver.get("GameScreen", "display");
        final int units = party().size() + ((Vector) GameDriver.get(game, "benchedUnits")).size();
        SceneTest.halted(new Runnable() {
            public void run() {
                saved[0] = text();
                GameDriver.call(GameDriver.make("GameSaver", new Object[] {game, canvas}), "saveGame", new Object[] {Boolean.FALSE});
                int counted = 0;
                for (int i = 0; i < 4; i++) {
                    counted += ((Integer) GameDriver.get(canvas, "tier" + i + "Count")).intValue();
                }
                // After saving, the canvas's four tier counters must add up to the number of
                // units.
                assertEquals(units, counted);
                GameDriver.set("GameScreen", "funds", new Long(12345));
                GameDriver.set(game, "target", acting);
                // With target set to the hero, this second save must not be written; the funds of
                // 12345 set in between show whether it was.
                GameDriver.call(GameDriver.make("GameSaver", new Object[] {game, canvas}), "saveGame", new Object[] {Boolean.FALSE});
                GameDriver.set(game, "target", null);
                // The continue loads whatever the saves left on record.
                GameDriver.call(game, "continueGame", new Object[0]);
            }
        });
        // The funds did not come back as 12345, so the second save was not made.
        assertFalse(ScriptTest.funds() == 12345);
        // Every field in the text is back as it was before the first save.
        assertEquals(saved[0], text());
        assertEquals(1, SceneTest.at(game, "sceneId"));
        // The follower saved with id 3 is the first follower again.
        assertEquals(3, ((Integer) GameDriver.get(((Vector) GameDriver.get(game, "followers")).elementAt(0), "id")).intValue());
        // The menu screen now reports that save data exists.
        assertTrue((Boolean) GameDriver.call("MainMenuScreen", "hasSaveData", new Object[0]));
    }

    /**
     * STATICS are read by class name from GameScreen, and FIELDS are read from the game object.
     * Together they make up what text compares.
     */
    private static final String[] STATICS = {"slots", "openPoints", "battlesWon", "gameStarted", "animSpeed", "expMultiplier", "speedScale", "funds",
        "reputation", "score", "monstersSeen", "loaded", "storyTexts", "itemBuckets"};
    private static final String[] FIELDS = {"hasSaveData", "canRecover", "optionFlag", "cityOwnerId", "worldPoint", "playerX", "playerY",
        "doneBlocks", "deletedEventIds", "removedRoles", "openedChests", "pendingArgs", "activeTasks", "doneTasks", "abandonedTasks",
        "party", "benchedUnits", "armies"};
    /**
     * Each row starts with a class name and lists the fields that text prints for objects of that
     * class; the Monster row covers party members and benched units.
     */
    private static final String[][] MEMBERS = {
        {"Task", "id", "done", "allFinished"},
        {"ItemConfig", "itemId", "level", "slotLimit", "extras"},
        {"Walker", "id", "posX", "posY", "stepIndex", "objId", "hitHeight", "state", "tolerance", "spare", "targetX"},
        {"Monster", "name", "state2", "level", "isPlayer", "kindId", "hp", "maxHp", "hpCap", "attack", "orgAtt", "defense", "orgDef",
            "agility", "orgAgi", "luck", "orgLuck", "magicAttack", "orgMagicAttack", "mp", "maxMp", "orgMaxMp", "exp", "experienceNeed",
            "alive", "round", "skillCount", "nextRound2", "x", "action", "dodge", "crt", "skills", "modelling", "weapon", "equips"}};

    // The saved fields as text
    static String text() {
        // Each field becomes one name=value line in a fixed order, so two texts can be compared
        // with equals.
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < STATICS.length; i++) {
            b.append(STATICS[i]).append('=').append(text(GameDriver.get("GameScreen", STATICS[i]))).append('\n');
        }
        for (int i = 0; i < FIELDS.length; i++) {
            b.append(FIELDS[i]).append('=').append(text(GameDriver.get(game, FIELDS[i]))).append('\n');
        }
        return b.toString();
    }

    /**
     * Recurses into values: null prints as null, arrays and Vectors print as bracketed elements,
     * each followed by a comma, and objects of a MEMBERS class print their listed fields. For
     * example, pendingArgs {4, 2} prints as [4,2,].
     */
    static String text(Object value) {
        if (value == null) {
            return "null";
        }
        StringBuffer b = new StringBuffer("[");
        if (value.getClass().isArray() || value instanceof Vector) {
            // A Vector is turned into an array first, so both cases index the same way; for a real
            // array items stays null and Array reads each element, which also covers int[] and
            // boolean[].
            Object[] items = value instanceof Vector ? ((Vector) value).toArray() : null;
            int n = items != null ? items.length : Array.getLength(value);
            for (int i = 0; i < n; i++) {
                b.append(text(items != null ? items[i] : Array.get(value, i))).append(',');
            }
            return b.append(']').toString();
        }
        for (int k = 0; k < MEMBERS.length; k++) {
            // The match is on the full class name, so it only works for classes in the default
            // package, such as these.
            if (value.getClass().getName().equals(MEMBERS[k][0])) {
                for (int i = 1; i < MEMBERS[k].length; i++) {
                    b.append(MEMBERS[k][i]).append('=').append(text(GameDriver.get(value, MEMBERS[k][i]))).append(' ');
                }
                return b.append(']').toString();
            }
        }
        // Any other value, such as a number, string or flag, prints as String.valueOf.
        return String.valueOf(value);
    }
}
