/*
 * Pauses the MIDlet on the title menu and checks that the canvas is marked suspended and that the
 * menu's frame counter stays the same over half a second. After startApp the suspended flag
 * clears, the counter moves again by the time a key press has been handled, and music is on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// pauseApp stops the music and the loop; the game goes on after it is shown again
public class PauseTest {
    @Test
    public void pauseStopsTheLoopAndResumeGoesOn() throws Exception {
        GameDriver.toMainMenu(true);
        GameDriver.access.pauseApp();
        assertTrue(GameDriver.flag("GameCanvas", "suspended"));
        int tick = ((Integer) GameDriver.get("MainMenuScreen", "frameTick")).intValue();
        Thread.sleep(500);
        // The counter must not move while paused, so the loop is really stopped, not just hidden.
        assertEquals(tick, ((Integer) GameDriver.get("MainMenuScreen", "frameTick")).intValue());
        GameDriver.access.startApp();
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return !GameDriver.flag("GameCanvas", "suspended");
            }
        });
        GameDriver.press(GameDriver.DOWN);
        assertFalse(tick == ((Integer) GameDriver.get("MainMenuScreen", "frameTick")).intValue());
        // musicOn is true again after the resume.
        assertTrue(GameDriver.flag("GameScreen", "musicOn"));
    }
}
