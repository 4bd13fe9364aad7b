/*
 * Checks the map script engine by talking to NPCs at fixed tiles in scenes 1 and 2: paged speech,
 * choices and their branches, tasks and rewards, conditions on what the player holds, scripted
 * moves and scene changes, the SMS offer and how blocks repeat or run once. newGame reuses
 * SceneTest's setup, so both classes drive the same game. Most tests repeat two steps: talk stands
 * below an NPC and presses fire, then readAll presses fire through every speech until the script's
 * state 3 ends. Funds, items and task lists are set or read directly by name between those steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

// Map scripts: talk, choices, tasks, conditions, scripted moves, the paid SMS offer
public class ScriptTest {
    /**
     * The same object as SceneTest.game, copied once SceneTest.newGame has set it.
     */
    static Object game;

    /**
     * Builds the game through SceneTest's class setup, so this class can run on its own.
     */
    @BeforeClass
    public static void newGame() throws Exception {
        SceneTest.newGame();
        game = SceneTest.game;
    }

    static Object speech() {
        return GameDriver.get(game, "speech");
    }

    /**
     * Reads the showing speech's text; callers use it right after talk, while a speech is up.
     */
    static String said() {
        return (String) GameDriver.get(speech(), "text");
    }

    // Stands below the NPC at x, y in a scene, faces it and presses fire
    static void talk(int scene, int x, int y) throws Exception {
        // One UP press turns the player toward the NPC; the NPC's tile blocks the step, as
        // SceneTest shows NPCs do.
        SceneTest.enter(scene, x, y + 16);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        // Only leaving state 2 is awaited; which state follows depends on the script, and callers
        // check it.
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.state() != 2;
            }
        });
    }

    // Fire on each speech until the script leaves the waiting state
    static void readAll() throws Exception {
        // Capped at 500 passes so a script stuck in state 3 cannot hang the test; while no speech
        // is up it sleeps 20 ms instead of pressing, so fire is only sent to a speech.
        for (int i = 0; i < 500 && GameDriver.state() == 3; i++) {
            if (speech() != null) {
                GameDriver.press(GameDriver.FIRE);
            } else {
                Thread.sleep(20);
            }
        }
    }

    static int count(int item) {
        return ((Integer) GameDriver.call(game, "countItem", new Object[] {new Integer(item)})).intValue();
    }

    /**
     * A static long on GameScreen, so scene changes do not reset it and all three test classes
     * share it.
     */
    static long funds() {
        return ((Long) GameDriver.get("GameScreen", "funds")).longValue();
    }

    @Test
    public void talkShowsTheLinesPageByPageUnderNoPartyName() throws Exception {
        talk(1, 80, 48);
        assertEquals(3, GameDriver.state());
        assertEquals("", GameDriver.get(game, "speakerName"));
        // Three lines per page, rounded up by adding 2: seven lines make (7 + 2) / 3 = 3 pages.
        int pages = (((String[]) GameDriver.get(game, "speechLines")).length + 2) / 3;
        assertTrue(pages > 1);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(new Integer(1), GameDriver.get(game, "speechPage"));
        GameDriver.screen();
        // With the first fire already spent, pages - 1 more fires in all pass the last page, after
        // which the choice appears in state 12.
        for (int i = 1; i < pages; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        assertEquals(12, GameDriver.state());
        // DOWN then FIRE takes the second entry, and its branch is read to the end.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        readAll();
        assertEquals(2, GameDriver.state());
    }

    @Test
    public void eachChoiceRunsItsOwnBranch() throws Exception {
        talk(1, 80, 48);
        readAll();
        assertEquals(12, GameDriver.state());
        GameDriver.screen();
        long before = funds();
        int pills = count(401);
        // DOWN then UP leaves the cursor on the first entry, whose branch gives 200 gold and one
        // item 401.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        readAll();
        assertEquals(before + 200, funds());
        assertEquals(pills + 1, count(401));
        talk(1, 80, 48);
        readAll();
        // Taking the second entry this time leaves funds at before + 200, so that branch pays
        // nothing.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        readAll();
        assertEquals(2, GameDriver.state());
        assertEquals(before + 200, funds());
    }

    @Test
    public void aTaskIsGivenAndFinishedWithItsReward() throws Exception {
        talk(1, 144, 48);
        readAll();
        GameDriver.waitState(2);
        // The first talk gives task 1, which then sits in activeTasks.
        Object task = GameDriver.call(game, "findTask", new Object[] {new Integer(1)});
        assertNotNull(task);
        assertTrue(((Vector) GameDriver.get(game, "activeTasks")).contains(task));
        // A second talk without the item gets a speech containing the escaped text checked here.
        talk(1, 144, 48);
        assertTrue(said().indexOf("\u6e05\u5fc3\u4e39") != -1);
        readAll();
        // With one item 400 added, the third talk finishes the task: it moves to doneTasks, pays
        // 300 and takes the item, so count(400) falls to 0.
        GameDriver.call(game, "addToBag", new Object[] {GameDriver.call(game, "createItem", new Object[] {new Integer(400)})});
        long before = funds();
        talk(1, 144, 48);
        readAll();
        GameDriver.waitState(2);
        assertTrue(((Vector) GameDriver.get(game, "doneTasks")).contains(task));
        assertTrue(((Boolean) GameDriver.get(task, "allFinished")).booleanValue());
        assertEquals(before + 300, funds());
        assertEquals(0, count(400));
    }

    @Test
    public void aConditionAnswersByWhatThePlayerHolds() throws Exception {
        // The same NPC answers differently at 0 gold and at 150, so its condition's threshold lies
        // between 1 and 150.
        GameDriver.set("GameScreen", "funds", new Long(0));
        talk(1, 192, 48);
        String poor = said();
        readAll();
        GameDriver.set("GameScreen", "funds", new Long(150));
        talk(1, 192, 48);
        String rich = said();
        readAll();
        assertFalse(poor.equals(rich));
        assertTrue(rich.indexOf("\u6b22\u8fce") != -1);
    }

    @Test
    public void scriptedMovesWalkTurnWaitAndVanish() throws Exception {
        talk(1, 64, 160);
        Object[] actors = (Object[]) GameDriver.get(game, "actors");
        Object walker = null;
        // Each actor with id 5 replaces walker, so the last match is kept.
        for (int i = 0; i < actors.length; i++) {
            walker = SceneTest.at(actors[i], "id") == 5 ? actors[i] : walker;
        }
        final Object npc = walker;
        readAll();
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.state() == 2;
            }
        });
        // talk stood the player at 64, 176; the script leaves it at 48, 160, so its moves shift
        // the player as well as the NPC.
        assertEquals(48, SceneTest.at(SceneTest.player(), "posX"));
        assertEquals(160, SceneTest.at(SceneTest.player(), "posY"));
        assertEquals(128, SceneTest.at(npc, "posX"));
        assertEquals(160, SceneTest.at(npc, "posY"));
        // The NPC ends at 128, 160 with facing -1 and hidden.
        assertEquals(-1, SceneTest.at(npc, "facing"));
        assertFalse(((Boolean) GameDriver.get(npc, "visible")).booleanValue());
        // This NPC's script ends by taking the game to scene 2 with the player at 112, 48.
        talk(1, 176, 240);
        readAll();
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return SceneTest.at(game, "sceneId") == 2 && GameDriver.state() == 2 && SceneTest.at(SceneTest.player(), "posY") == 48;
            }
        });
        assertEquals(112, SceneTest.at(SceneTest.player(), "posX"));
    }

    @Test
    public void thePaidSmsOfferGetsTheUnpaidAnswer() throws Exception {
        talk(1, 112, 240);
        readAll();
        assertEquals(9, GameDriver.state());
        assertTrue(((String) GameDriver.get("GameScreen", "question")).indexOf("2") != -1);
        GameDriver.screen();
        int pills = count(409);
        // With the paid flag false, LEFT_SOFT on the question gets a speech with the checked
        // escaped text and item 409 is not given.
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue(said().indexOf("\u672a\u6210\u529f") != -1);
        readAll();
        assertEquals(pills, count(409));
        // With setPaid(TRUE) the same answer adds one 409; the flag is put back to FALSE so later
        // talks see the unpaid answer.
        GameDriver.call("SmsBilling", "setPaid", new Object[] {Boolean.TRUE});
        talk(1, 112, 240);
        readAll();
        GameDriver.press(GameDriver.LEFT_SOFT);
        readAll();
        assertEquals(pills + 1, count(409));
        GameDriver.call("SmsBilling", "setPaid", new Object[] {Boolean.FALSE});
    }

    // A jump drops the rest of its block; an entry block followed by another runs once, the last repeats; automatic blocks run once
    @Test
    public void blocksJumpRunOnceAndRepeat() throws Exception {
        talk(2, 176, 224);
        readAll();
        assertEquals(12, GameDriver.state());
        // Two DOWN presses take the third entry; its jump drops the rest of the block, and the
        // game stays in scene 2.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        readAll();
        GameDriver.waitState(2);
        assertEquals(2, SceneTest.at(game, "sceneId"));
        // Three talks to the NPC at 112, 128: the first speech differs from the second, and the
        // third repeats the second.
        talk(2, 112, 128);
        String first = said();
        readAll();
        talk(2, 112, 128);
        String second = said();
        readAll();
        talk(2, 112, 128);
        assertFalse(first.equals(second));
        assertEquals(second, said());
        readAll();
        // The *id& form matches the marker startFromMenu waits for with *102&.
        String done = (String) GameDriver.get(game, "doneBlocks");
        assertTrue(done.indexOf("*496&") != -1 && done.indexOf("*497&") == -1 && done.indexOf("*100&") != -1);
        SceneTest.enter(0, 64, 64);
        // At 64, 64 in scene 0 there is no entry route for the player, so null is expected.
        assertNull(GameDriver.call(game, "entryRoute", new Object[] {SceneTest.player(), null}));
    }

    static boolean holds(int kind, int a) {
        // The trailing 1 and 2 are the same for every condition built by this helper.
        Object condition = GameDriver.make("CommandEvent", new Object[] {new Integer(kind), new Integer(a), new Integer(1), new Integer(2)});
        return ((Boolean) GameDriver.call(game, "holds", new Object[] {condition})).booleanValue();
    }

    // Each IS_* condition, with what makes it yes and no
    @Test
    public void everyConditionAnswersYesAndNo() throws Exception {
        SceneTest.enter(0, 64, 64);
        GameDriver.set("GameScreen", "funds", new Long(100));
        GameDriver.set("GameScreen", "reputation", new Integer(10));
        // Removing as many 400s as are counted, then adding one, leaves the bag holding exactly
        // one.
        GameDriver.call(game, "removeItem", new Object[] {new Integer(400), new Integer(count(400))});
        GameDriver.call(game, "addToBag", new Object[] {GameDriver.call(game, "createItem", new Object[] {new Integer(400)})});
        boolean[] seen = (boolean[]) GameDriver.get("GameScreen", "monstersSeen");
        for (int i = 0; i < seen.length; i++) {
            // The array is changed in place: the first length / 2 entries, rounded down, become
            // seen and the rest unseen, whatever earlier tests left.
            seen[i] = i < seen.length / 2;
        }
        Vector party = (Vector) GameDriver.get(game, "party");
        int level = SceneTest.at(party.elementAt(0), "level");
        // Each pair puts the yes case on the boundary and the no case just past it, such as funds
        // 100 against 101.
        assertTrue(holds(42, 0) && !holds(42, 5));
        assertTrue(holds(46, level) && !holds(46, level + 1));
        assertTrue(holds(75, level) && !holds(75, level + 1));
        assertTrue(holds(47, 100) && !holds(47, 101));
        assertTrue(holds(52, 50) && !holds(52, 51));
        assertTrue(holds(53, 10) && !holds(53, 11));
        assertTrue(holds(54, 400) && !holds(54, 409));
        assertTrue(holds(57, party.size()) && !holds(57, party.size() + 1));
        // Kind 76 takes an item id and a count: one 400 is held, so a count of 1 holds and 2 does
        // not.
        Object enough = GameDriver.make("CommandEvent", new Object[] {new Integer(76), new Integer(400), new Integer(1), new Integer(1), new Integer(2)});
        Object more = GameDriver.make("CommandEvent", new Object[] {new Integer(76), new Integer(400), new Integer(2), new Integer(1), new Integer(2)});
        assertEquals(Boolean.TRUE, GameDriver.call(game, "holds", new Object[] {enough}));
        assertEquals(Boolean.FALSE, GameDriver.call(game, "holds", new Object[] {more}));
        // Kind 79 takes parallel arrays of ids and counts; 400 x1 with 401 x0 holds, while the
        // pair naming 409 does not.
        Object all = GameDriver.make("CommandEvent", new Object[] {new Integer(79), new int[] {400, 401}, new int[] {1, 0}, new Integer(1), new Integer(2)});
        Object missing = GameDriver.make("CommandEvent", new Object[] {new Integer(79), new int[] {400, 409}, new int[] {1, 1}, new Integer(1), new Integer(2)});
        assertEquals(Boolean.TRUE, GameDriver.call(game, "holds", new Object[] {all}));
        assertEquals(Boolean.FALSE, GameDriver.call(game, "holds", new Object[] {missing}));
    }
}
