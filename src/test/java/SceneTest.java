/*
 * Starts one game from the main menu and drives it through GameDriver to check the map layer:
 * where a new game begins, walking by arrow keys, blocking by walls and NPCs, camera scrolling,
 * transfer points, chests, collision helpers, the scene script as the game builds it, and path
 * finding. newGame runs once per class and keeps the game object and the player's start point in
 * static fields that every test reads. ScriptTest and ShopTest call it too and reuse
 * SceneTest.game. Most tests first call enter to stand the player on a fixed tile of a known
 * scene, while records such as opened chests and done blocks stay with the game between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

// New game and the map scene: walking, walls and NPCs, transfers, chests
public class SceneTest {
    /**
     * The one game screen object all tests act on; set in startFromMenu and copied by the other
     * test classes.
     */
    static Object game;

    /**
     * Runs once before this class's tests. After the menu it waits until the first actor has left
     * 160, 96, which shows the scene loop is moving its actors, and only then samples where the
     * new game put the player and the scene's name.
     */
    @BeforeClass
    public static void newGame() throws Exception {
        GameDriver.toMainMenu(false);
        startFromMenu();
        final Object wanderer = ((Object[]) GameDriver.get(game, "actors"))[0];
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return at(wanderer, "posX") != 160 || at(wanderer, "posY") != 96;
            }
        });
        startX = at(player(), "posX");
        startY = at(player(), "posY");
        startName = (String) GameDriver.get(game, "levelName");
    }

    // The main menu's new game: its intro, then the first scene once its opening blocks have run
    static void startFromMenu() throws Exception {
        // The first fire leaves the menu and leads to state 77; the second fire moves past it.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(77);
        GameDriver.press(GameDriver.FIRE);
        // Both checks are needed: the static instance existing does not by itself show that state
        // 2 has been reached.
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.get("GameScreen", "instance") != null && GameDriver.state() == 2;
            }
        });
        game = GameDriver.get("GameScreen", "instance");
        // Finished blocks are written into doneBlocks as *id&, the same form later tests search
        // for, so this waits until block 102 has run and the game is back in state 2.
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return ((String) GameDriver.get(game, "doneBlocks")).indexOf("*102&") != -1 && GameDriver.state() == 2;
            }
        });
    }

    /**
     * Sampled once by newGame, before any test moves the player, for the first test to compare
     * with.
     */
    static int startX;
    static int startY;
    static String startName;

    static Object player() {
        return GameDriver.get(game, "player");
    }

    /**
     * Reads an int field of an actor or of the game; the cast and intValue throw if the value is
     * null or not an Integer.
     */
    static int at(Object actor, String field) {
        return ((Integer) GameDriver.get(actor, field)).intValue();
    }

    // Runs a change to the game between two ticks of its loop
    static void halted(Runnable change) throws Exception {
        // Fields set together inside one change are therefore seen together by the next tick; a
        // change that blocks here also stalls the loop.
        synchronized (GameDriver.get("GameCanvas", "TICK_LOCK")) {
            change.run();
        }
    }

    /**
     * Places the player at pixel x, y of the scene; the fourth argument to enterScene is 2 on
     * every call made here. Waiting for state 2 afterwards keeps a test from pressing keys before
     * the scene is playable.
     */
    static void enter(final int scene, final int x, final int y) throws Exception {
        halted(new Runnable() {
            public void run() {
                GameDriver.call(game, "enterScene", new Object[] {new Integer(scene), new Integer(x), new Integer(y), new Integer(2)});
                // wandering NPCs stand still, so that they never get in a test's way
                Object[] actors = (Object[]) GameDriver.get(game, "actors");
                // actors may be null after entry, so it is checked before indexing; only actors in
                // state 1 are set to 0, others keep their state.
                for (int i = 0; actors != null && i < actors.length; i++) {
                    if (at(actors[i], "state") == 1) {
                        GameDriver.set(actors[i], "state", new Integer(0));
                    }
                }
            }
        });
        GameDriver.waitState(2);
    }

    // Presses an arrow and waits until the player's step is over
    static void walk(int key, int times) throws Exception {
        // Each press is one step, and the wait keeps the next press from arriving mid-step. If a
        // press starts no step, the player's state is already not 2 and the condition holds at
        // once.
        for (int i = 0; i < times; i++) {
            GameDriver.press(key);
            GameDriver.waitFor(new GameDriver.Condition() {
                public boolean holds() {
                    return at(player(), "state") != 2;
                }
            });
        }
    }

    @Test
    public void newGameStartsInTheFirstSceneAtItsStartPoint() throws Exception {
        // The expected name is given in escapes; the start point 64, 64 is where a new game puts
        // the player, and non-null cells show the player's sprite got its graphics.
        assertEquals("\u9752\u77f3\u6751", startName);
        assertEquals(64, startX);
        assertEquals(64, startY);
        assertNotNull(GameDriver.get(GameDriver.call(game, "getSprite", new Object[] {player()}), "cells"));
        GameDriver.screen();
    }

    @Test
    public void arrowsWalkAndWallsAndNpcsStopThePlayer() throws Exception {
        enter(0, 64, 48);
        // From 64, 48 one step down lands on 64, the grid being 16 pixels a step.
        walk(GameDriver.DOWN, 1);
        assertEquals(64, at(player(), "posY"));
        assertEquals(1, at(player(), "stepIndex"));
        // This wait catches the player between tiles, so stepIndex is read during an upward step
        // rather than after one.
        GameDriver.press(GameDriver.UP);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return at(player(), "posY") < 64 && at(player(), "posY") > 48;
            }
        });
        assertEquals(4, at(player(), "stepIndex"));
        // The player ends at 16, not at 48 - 4 * 16 = -16, so the presses past 16 move nothing.
        walk(GameDriver.UP, 4);
        assertEquals(16, at(player(), "posY"));
        final Object npc = ((Object[]) GameDriver.get(game, "actors"))[0];
        // The NPC is stopped and put at 96, 16 in one change under the tick lock, so the loop
        // never sees it half moved.
        halted(new Runnable() {
            public void run() {
                GameDriver.set(npc, "state", new Integer(0));
                GameDriver.set(npc, "posX", new Integer(96));
                GameDriver.set(npc, "posY", new Integer(16));
            }
        });
        // Three presses from 64 would reach 112; the NPC at 96 stops the player after one step, at
        // 80.
        walk(GameDriver.RIGHT, 3);
        assertEquals(80, at(player(), "posX"));
        assertEquals(0, at(game, "cameraY"));
        // cameraY is 0 while the player is near the top; twenty steps down make the camera scroll.
        walk(GameDriver.DOWN, 20);
        assertTrue(at(game, "cameraY") > 0);
    }

    @Test
    public void transferPointsLeadToTheOtherSceneAndBack() throws Exception {
        // From 288, 320 two steps down reach 288, 352, the scene's one transfer point
        // (theScriptBuildsTheScene checks it), and the game moves to scene 1 with the player at
        // 32, 48.
        enter(0, 288, 320);
        walk(GameDriver.DOWN, 2);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return at(game, "sceneId") == 1 && GameDriver.state() == 2 && at(player(), "posY") == 48;
            }
        });
        assertEquals(32, at(player(), "posX"));
        assertEquals(48, at(player(), "posY"));
        // Two steps up in scene 1 lead back to scene 0 at 288, 320, one tile above the pad.
        walk(GameDriver.UP, 2);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return at(game, "sceneId") == 0 && GameDriver.state() == 2 && at(player(), "posY") == 320;
            }
        });
        assertEquals(288, at(player(), "posX"));
        assertEquals(320, at(player(), "posY"));
    }

    @Test
    public void aChestGivesItsItemOnce() throws Exception {
        enter(0, 96, 128);
        // The bucket is kept as the live Vector, so size() read later sees the potion without
        // fetching it again.
        Vector potions = ((Vector[]) GameDriver.get("GameScreen", "itemBuckets"))[4];
        int before = potions.size();
        // Two presses from 128 would reach 160, but the chest stops the second, leaving the player
        // at 144 facing it.
        walk(GameDriver.DOWN, 2);
        assertEquals(144, at(player(), "posY"));
        // The first fire shows a box in state 7; the second closes it and returns to state 2.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(7, GameDriver.state());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, GameDriver.state());
        assertEquals(before + 1, potions.size());
        assertTrue(((String) GameDriver.get(game, "openedChests")).indexOf("*1&") != -1);
        Object chest = ((Vector) GameDriver.get(game, "chests")).elementAt(0);
        assertTrue(((Boolean) GameDriver.get(chest, "opened")).booleanValue());
        // A third fire at the opened chest changes neither the state nor the count.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, GameDriver.state());
        assertEquals(before + 1, potions.size());
        // Entering again builds the scene anew; the chest, recorded as *1& in openedChests, is not
        // placed again.
        enter(0, 96, 128);
        assertTrue(((Vector) GameDriver.get(game, "chests")).isEmpty());
    }

    /**
     * Boxes each int, calls the named game method and turns the result into an int: a Boolean
     * becomes 1 or 0, anything else is cast to Integer, so another return type would throw
     * ClassCastException.
     */
    static int call(String name, int[] args) {
        Object[] boxed = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            boxed[i] = new Integer(args[i]);
        }
        Object result = GameDriver.call(game, name, boxed);
        return result instanceof Boolean ? (((Boolean) result).booleanValue() ? 1 : 0) : ((Integer) result).intValue();
    }

    // Walls, the map's edge and chests block; tiles snap to the 16-pixel grid
    @Test
    public void collisionBoundsAndSnapping() throws Exception {
        enter(0, 96, 128);
        assertTrue(call("isAreaBlocked", new int[] {0, 0, 16, 16}) != 0);
        assertEquals(0, call("isAreaBlocked", new int[] {32, 32, 16, 16}));
        // 40 and 184 are not multiples of 16, so this area covers parts of four tiles, and it
        // still reports blocked.
        assertTrue(call("isAreaBlocked", new int[] {40, 184, 16, 16}) != 0);
        // The last point inside is 319, 399; x 320 and y -1 are outside.
        assertEquals(1, call("isInsideMap", new int[] {319, 399}));
        assertEquals(0, call("isInsideMap", new int[] {320, 0}));
        assertEquals(0, call("isInsideMap", new int[] {0, -1}));
        // The same 16-pixel move from 96, 144 returns non-zero for direction 2 and 0 for direction
        // 1.
        assertTrue(((Integer) GameDriver.call(game, "tryMoveSprite", new Object[] {new Integer(2), new Integer(16), new Integer(96), new Integer(144), player()})).intValue() != 0);
        assertEquals(new Integer(0), GameDriver.call(game, "tryMoveSprite", new Object[] {new Integer(1), new Integer(16), new Integer(96), new Integer(144), player()}));
        // Snapping rounds down to a multiple of 16: 47 gives 32, and 16, already on the grid,
        // stays 16.
        assertEquals(new Integer(32), GameDriver.call("GameScreen", "snapToTileWidth", new Object[] {new Integer(47)}));
        assertEquals(new Integer(16), GameDriver.call("GameScreen", "snapToTileHeight", new Object[] {new Integer(16)}));
    }

    // The scene script's roles, walks, event blocks and transfer points
    @Test
    public void theScriptBuildsTheScene() throws Exception {
        enter(0, 96, 128);
        assertEquals(Boolean.TRUE, GameDriver.get(game, "noEncounters"));
        Object[] actors = (Object[]) GameDriver.get(game, "actors");
        assertEquals(7, actors.length);
        assertEquals(2, at(actors[0], "id"));
        assertEquals(6, at(actors[0], "objId"));
        assertEquals(20, at(actors[0], "turnInterval"));
        assertEquals(3, at(actors[1], "id"));
        // routeQueue holds one Vector per route; here the first route's element 0 is the string
        // 101, element 1 is 0, and element 4 is a Vector whose first command has type 0.
        Vector route = (Vector) ((Vector) GameDriver.get(actors[0], "routeQueue")).elementAt(0);
        assertEquals("101", route.elementAt(0));
        assertEquals("0", route.elementAt(1));
        assertEquals(new Integer(0), GameDriver.get(((Vector) route.elementAt(4)).elementAt(0), "type"));
        Vector pads = (Vector) GameDriver.get(game, "transfers");
        assertEquals(1, pads.size());
        assertEquals(288, at(pads.elementAt(0), "posX"));
        assertEquals(352, at(pads.elementAt(0), "posY"));
        // The pad's first route keeps its commands at index 5, and the first one names scene 1,
        // where the transfer test arrives.
        Vector stage = (Vector) ((Vector) ((Vector) GameDriver.get(pads.elementAt(0), "routeQueue")).elementAt(0)).elementAt(5);
        assertEquals(new Integer(1), GameDriver.get(stage.elementAt(0), "sceneId"));
    }

    // A path from above the inner wall to below it goes round it, tile by tile; a long way over open ground is straight
    @Test
    public void pathFindingGoesRoundAWall() throws Exception {
        enter(0, 96, 128);
        Object finder = GameDriver.make("PathFinder", new Object[] {game, player()});
        int[][] path = (int[][]) GameDriver.call(finder, "findPath", new Object[] {new Integer(5), new Integer(10), new Integer(5), new Integer(14)});
        // The path is given goal first: path[0] is the goal 5, 14, so the loop below reads it from
        // the last entry back toward the start.
        assertEquals(5, path[0][0]);
        assertEquals(14, path[0][1]);
        int x = 5;
        int y = 10;
        // Starting at 5, 10, each entry must be at most one tile from the one before in x and in
        // y, diagonals allowed, and its 16-pixel tile must be open.
        for (int i = path.length - 1; i >= 0; i--) {
            assertTrue(Math.abs(path[i][0] - x) <= 1 && Math.abs(path[i][1] - y) <= 1);
            x = path[i][0];
            y = path[i][1];
            assertEquals(0, call("isAreaBlocked", new int[] {x * 16, y * 16, 16, 16}));
        }
        // A straight line from row 10 to row 14 takes 4 entries; more than 4 shows the path went
        // round.
        assertTrue(path.length > 4);
        finder = GameDriver.make("PathFinder", new Object[] {game, player()});
        path = (int[][]) GameDriver.call(finder, "findPath", new Object[] {new Integer(2), new Integer(8), new Integer(15), new Integer(8)});
        // From 2, 8 to 15, 8 over open ground the path holds 13 entries, one per column 3 to 15,
        // so the start tile is not in it.
        assertEquals(13, path.length);
    }
}
