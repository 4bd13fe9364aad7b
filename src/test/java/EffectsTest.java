/*
 * Plays scripted scenes of the running game and checks its screen effects by reading the game's
 * fields by name through `SceneTest.at` and `GameDriver.get`. `newGame` starts one game before all
 * the tests, and every test shares it. Each test drives a scene through `ScriptTest` and
 * `SceneTest`: it talks to a person at a map spot or enters a map, reads or answers the speech,
 * and waits for state 2 before it checks anything. Some tests read pixels from a painted screen or
 * place a focus target while the game thread is halted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Screen effects and cut-scenes of the scripts
public class EffectsTest {
    /**
     * The one game object every test reads and changes, so the map, camera and effects a test
     * leaves behind are what the next test starts from.
     */
    static Object game;

    @BeforeClass
    public static void newGame() throws Exception {
        ScriptTest.newGame();
        game = SceneTest.game;
    }

    /**
     * Reads an int field of the shared game object by name.
     */
    static int at(String field) {
        return SceneTest.at(game, field);
    }

    // The cut-scene of scene 2's story teller: every effect shows and lets the script go on to its end
    @Test
    public void aCutSceneShowsEachEffectAndEnds() throws Exception {
        ScriptTest.talk(2, 80, 256);
        Vector seen = new Vector();
        int cameraX = at("cameraX");
        int cameraY = at("cameraY");
        // At most 2000 rounds run, each pressing FIRE while speech shows or else sleeping 20 ms,
        // until the state turns 2. A cut-scene that never ends uses up the rounds and fails the
        // state check below.
        for (int i = 0; i < 2000 && GameDriver.state() != 2; i++) {
            String[] effects = {"movieEvent", "flashEvent", "shining", "overlayAni", "overlayImage", "poem", "fullScreen", "cg", "focus", "playing"};
            for (int k = 0; k < effects.length; k++) {
                Object value = GameDriver.get(game, effects[k]);
                // A field counts as seen once it is non-null, and a Vector field only once it is
                // non-empty. Each name goes in once, so the size of `seen` counts distinct
                // effects.
                if (value != null && !(value instanceof Vector && ((Vector) value).isEmpty()) && !seen.contains(effects[k])) {
                    seen.addElement(effects[k]);
                }
            }
            // The bars count only at their full height of 40, not while they slide.
            if (at("movieBars") == 40 && !seen.contains("bars")) {
                seen.addElement("bars");
            }
            if (((Boolean) GameDriver.get(game, "quaking")).booleanValue() && !seen.contains("quake")) {
                seen.addElement("quake");
            }
            if (at("blackFlash") > 0 && !seen.contains("blackFlash")) {
                seen.addElement("blackFlash");
            }
            // `cgArrived` needs a cg shown with row 1, column 0 of `cgAt` at 120.
            if (GameDriver.get(game, "cg") != null && ((int[][]) GameDriver.get(game, "cgAt"))[1][0] == 120 && !seen.contains("cgArrived")) {
                seen.addElement("cgArrived");
            }
            if (ScriptTest.speech() != null) {
                GameDriver.press(GameDriver.FIRE);
            } else {
                Thread.sleep(20);
            }
        }
        assertEquals(2, GameDriver.state());
        // 14 is the ten polled fields plus bars, quake, blackFlash and cgArrived. The message
        // lists the effects that were seen, so a missing one can be found.
        assertEquals(seen.toString(), 14, seen.size());
        assertEquals(0, at("movieBars"));
        assertNull(GameDriver.get(game, "cg"));
        assertNull(GameDriver.get(game, "fullScreen"));
        // The camera must end where it was before the cut-scene.
        assertEquals(cameraX, at("cameraX"));
        assertEquals(cameraY, at("cameraY"));
    }

    // Rain falls while the player walks and stays in view; a script stops it
    @Test
    public void weatherStartsGoesOnAndStops() throws Exception {
        ScriptTest.talk(2, 144, 256);
        ScriptTest.readAll();
        // The same Vector object is read again after the walk, so the drops checked are the ones
        // that are still live.
        final Vector drops = (Vector) GameDriver.get(game, "weather");
        assertEquals(40, drops.size());
        GameDriver.press(GameDriver.FIRE);
        ScriptTest.readAll();
        GameDriver.waitState(2);
        SceneTest.walk(GameDriver.LEFT, 2);
        final Vector seen = new Vector();
        SceneTest.halted(new Runnable() {
            public void run() {
                for (int i = 0; i < drops.size(); i++) {
                    Object drop = drops.elementAt(i);
                    int x = SceneTest.at(drop, "x");
                    int y = SceneTest.at(drop, "y");
                    // A drop is in view when x runs from minus its size to below 280 and y is at
                    // most 320, so a drop partly off the left edge still counts.
                    if (x >= -SceneTest.at(drop, "size") && x < 240 + 40 && y <= 320) {
                        seen.addElement(drop);
                    }
                }
            }
        });
        assertEquals(drops.size(), seen.size());
        ScriptTest.talk(2, 144, 256);
        ScriptTest.readAll();
        // Two DOWN presses and FIRE pick the answer after which the weather list must be empty.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        ScriptTest.readAll();
        assertTrue(((Vector) GameDriver.get(game, "weather")).isEmpty());
    }

    /**
     * Returns the mean of R+G+B over a 240×100 band starting at y 20, giving a value from 0 to
     * 765, where an all-white band gives 765.
     */
    static int brightness(Image image) {
        int[] pixels = new int[240 * 100];
        image.getRGB(pixels, 0, 240, 0, 20, 240, 100);
        int sum = 0;
        for (int i = 0; i < pixels.length; i++) {
            sum += (pixels[i] >> 16 & 0xff) + (pixels[i] >> 8 & 0xff) + (pixels[i] & 0xff);
        }
        return sum / pixels.length;
    }

    // The lamp lighter darkens the map and lights it again
    @Test
    public void theShadowScreenDarkensTheMap() throws Exception {
        ScriptTest.talk(2, 112, 208);
        ScriptTest.readAll();
        GameDriver.press(GameDriver.FIRE);
        ScriptTest.readAll();
        GameDriver.waitState(2);
        assertTrue(((Boolean) GameDriver.get(game, "shadowScreen")).booleanValue());
        int dark = brightness(GameDriver.screen());
        ScriptTest.talk(2, 112, 208);
        ScriptTest.readAll();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        ScriptTest.readAll();
        GameDriver.waitState(2);
        assertFalse(((Boolean) GameDriver.get(game, "shadowScreen")).booleanValue());
        // the veil darkens the map, and the map still shows under it
        int light = brightness(GameDriver.screen());
        // With dark at 50, for example, light must lie between 101 and 199. The veil must dim the
        // map to less than half, but not to under a quarter.
        assertTrue(light > dark * 2 && light < dark * 4);
    }

    // A view pan stops at the map's edge
    @Test
    public void thePanStaysInsideTheMap() throws Exception {
        SceneTest.enter(0, 64, 64);
        // A QuakeEvent built from these arguments is placed as the camera focus. The camera is
        // then expected to stop at the map's far corner.
        final Object far = GameDriver.make("QuakeEvent", new Object[] {new Integer(6), new Integer(1000), new Integer(1000), new Integer(40), Boolean.FALSE});
        SceneTest.halted(new Runnable() {
            public void run() {
                // The field is set while the game thread is halted, so the game never reads a
                // half-done change.
                GameDriver.set(game, "focus", far);
            }
        });
        // The focus clears to null once the pan has finished.
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.get(game, "focus") == null;
            }
        });
        // 80 in each axis is the map's far corner for a 240×320 view, as these expectations put
        // it.
        assertEquals(320 - 240, at("cameraX"));
        assertEquals(400 - 320, at("cameraY"));
    }
}
