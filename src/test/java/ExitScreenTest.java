import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

// Item 6 leads to the exit screen of entry 0, where left soft ends the MIDlet and opens entry 0's URL
public class ExitScreenTest {
    @Test
    public void exitScreenEndsWithTheFirstLink() throws Exception {
        GameDriver.toMainMenu(false);
        MenuScreensTest.choose(6);
        assertEquals(93, GameDriver.state());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(115, GameDriver.state());
        // The key goes straight to the display, without press's wait on the game thread, because
        // this key ends the MIDlet.
        GameDriver.access.getDisplayAccess().keyPressed(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.requests.size() == 1 && GameDriver.ended;
            }
        });
        assertFalse(GameDriver.flag("GameCanvas", "running"));
        // The one request is the first entry URL.
        assertEquals(((String[]) GameDriver.get("MainMenuScreen", "entryUrls"))[0], GameDriver.requests.elementAt(0));
    }
}
