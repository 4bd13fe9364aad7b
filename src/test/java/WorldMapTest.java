/*
 * Starts a new game through ScriptTest, reuses SceneTest's game object, and reaches the world map
 * (state 72) by talking to the driver in scene 0. The marker is then moved with timed key taps.
 * The tests check the selected point, the step counter, the open-point flags and the state after
 * FIRE or a soft key. The tests share one game, so a test that needs point 1 locked clears its
 * flag directly first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The world map: opened by scripts, travel between points, locked points, entering a scene
public class WorldMapTest {
    /**
     * Shared game object, read here for worldMapSteps and sceneId.
     */
    static Object game;

    @BeforeClass
    public static void newGame() throws Exception {
        ScriptTest.newGame();
        game = SceneTest.game;
    }

    static Object map() {
        // Null once the map has closed, as the first test checks after entering a scene.
        return GameDriver.get("WorldMap", "instance");
    }

    static int selected() {
        // The map reports -1 here when the marker is over no point.
        return GameDriver.number("WorldMap", "selectedPoint");
    }

    static boolean open(int point) {
        return ((boolean[]) GameDriver.get("GameScreen", "openPoints"))[point];
    }

    // The driver of scene 0 offers the world map (option 2) and opening point 1 (option 1)
    static void askDriver(int option) throws Exception {
        // Taps the character at 208,48, then presses DOWN option-1 times from the first choice;
        // for option 2 that is a single DOWN before FIRE.
        ScriptTest.talk(0, 208, 48);
        ScriptTest.readAll();
        for (int i = 1; i < option; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        ScriptTest.readAll();
    }

    @Test
    public void travelToAnOpenPointAndEnterIt() throws Exception {
        ((boolean[]) GameDriver.get("GameScreen", "openPoints"))[1] = false;
        // Point 1's flag was just cleared, so the map opens with it locked.
        askDriver(2);
        GameDriver.waitState(72);
        assertNotNull(map());
        assertEquals(0, selected());
        assertFalse(open(1));
        GameDriver.screen();
        // Snapshot of the step counter, so only this test's moves are counted.
        int steps = SceneTest.at(game, "worldMapSteps");
        GameDriver.tap(GameDriver.RIGHT, 110);
        GameDriver.tap(GameDriver.DOWN, 60);
        // 110 taps right plus 60 taps down add 110+60 = 170 steps.
        assertEquals(170, SceneTest.at(game, "worldMapSteps") - steps);
        assertEquals(1, selected());
        // With point 1's flag false, FIRE leads to state 7, and a second FIRE returns to the map
        // in state 72.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(7, GameDriver.state());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(72, GameDriver.state());
        // Reversing the same 110 and 60 taps puts the marker back over point 0.
        GameDriver.tap(GameDriver.LEFT, 110);
        GameDriver.tap(GameDriver.UP, 60);
        assertEquals(0, selected());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(9, GameDriver.state());
        GameDriver.press(GameDriver.LEFT_SOFT);
        // Entering takes time, so this polls until state 2 with the player at 64,64.
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.state() == 2 && SceneTest.at(SceneTest.player(), "posX") == 64 && SceneTest.at(SceneTest.player(), "posY") == 64;
            }
        });
        assertEquals(0, SceneTest.at(game, "sceneId"));
        assertEquals(null, map());
    }

    @Test
    public void openMapPointUnlocksAPointAndShowsIt() throws Exception {
        ((boolean[]) GameDriver.get("GameScreen", "openPoints"))[1] = false;
        // Option 1 unlocks point 1, and the map opens with that point already selected.
        askDriver(1);
        GameDriver.waitState(72);
        assertTrue(open(1));
        assertEquals(1, selected());
        GameDriver.screen();
        // RIGHT_SOFT leaves the map straight back to state 2.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(2, GameDriver.state());
    }

    // The marker finds the point under it only inside the point's box; a step away there is none
    @Test
    public void theMarkerFindsPointsOnlyOverThem() throws Exception {
        askDriver(2);
        GameDriver.waitState(72);
        // Point 0's box reaches fewer than 9 steps left and fewer than 16 steps up from where the
        // marker starts.
        GameDriver.tap(GameDriver.LEFT, 9);
        assertEquals(-1, selected());
        GameDriver.tap(GameDriver.RIGHT, 9);
        assertEquals(0, selected());
        GameDriver.tap(GameDriver.UP, 16);
        assertEquals(-1, selected());
        GameDriver.tap(GameDriver.DOWN, 16);
        // Back over point 0, FIRE and LEFT_SOFT enter the scene as in the first test, leaving
        // state 2 for the next test.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitState(2);
    }
}
