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
        assertTrue(GameCanvas.suspended);
        int tick = ((Integer) GameDriver.field(MainMenuScreen.class, "frameTick")).intValue();
        Thread.sleep(500);
        assertEquals(tick, ((Integer) GameDriver.field(MainMenuScreen.class, "frameTick")).intValue());
        GameDriver.access.startApp();
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return !GameCanvas.suspended;
            }
        });
        GameDriver.press(GameDriver.DOWN);
        assertFalse(tick == ((Integer) GameDriver.field(MainMenuScreen.class, "frameTick")).intValue());
        assertTrue(GameScreen.paused);
    }
}
