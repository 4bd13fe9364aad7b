/*
 * Drives the title menu to item 2, presses the right soft key on the screen it opens, and waits
 * until the MIDlet has ended and one platform request was made. It then checks that the canvas
 * loop stopped and that the one request is entry 2 of the menu screen's entryUrls array.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Item 2's link screen: right soft ends the MIDlet and asks the platform for entry 2's URL
public class LinkExitTest {
    @Test
    public void rightSoftEndsAndOpensTheLink() throws Exception {
        GameDriver.toMainMenu(false);
        MenuScreensTest.choose(2);
        assertEquals(116, GameDriver.state());
        GameDriver.access.getDisplayAccess().keyPressed(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                // Both must hold together, so a request without the exit, or the reverse, keeps
                // the wait going.
                return GameDriver.requests.size() == 1 && GameDriver.ended;
            }
        });
        assertFalse(GameDriver.flag("GameCanvas", "running"));
        String[] urls = (String[]) GameDriver.get("MainMenuScreen", "entryUrls");
        assertEquals(urls[2], GameDriver.requests.elementAt(0));
        assertTrue(urls[2].startsWith("http://"));
    }
}
