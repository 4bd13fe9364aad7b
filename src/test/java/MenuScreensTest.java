import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The title menu's screens that come back to the menu; each test starts and ends on the menu
public class MenuScreensTest {
    @BeforeClass
    public static void start() throws Exception {
        GameDriver.toMainMenu(true);
    }

    @Before
    public void onMenu() {
        assertEquals(21, GameScreen.gameState);
    }

    // Moves the menu cursor to an item and chooses it
    static void choose(int item) throws Exception {
        while (((Integer) GameDriver.field(MainMenuScreen.getInstance(null), "selectedIndex")).intValue() != item) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void soundOptionsChangeTheVolumeAndGoBack() throws Exception {
        choose(3);
        assertEquals(80, GameScreen.gameState);
        GameDriver.screen();
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, MidiPlayer.volume);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, MidiPlayer.volume);
        assertFalse(GameScreen.paused);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, MidiPlayer.volume);
        assertTrue(GameScreen.paused);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(4, MidiPlayer.volume);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(21, GameScreen.gameState);
        choose(3);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(21, GameScreen.gameState);
    }

    @Test
    public void helpOpensATopicScrollsAndGoesBack() throws Exception {
        choose(4);
        assertEquals(78, GameScreen.gameState);
        String[] pages = (String[]) GameDriver.field(MainMenuScreen.class, "helpTexts");
        assertEquals(3, pages.length);
        assertTrue(pages[0].indexOf("<") == -1 && pages[0].indexOf("\r") == -1 && pages[0].length() > 0);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(pages[1], GameScreen.currentMessage);
        GameDriver.screen();
        assertNotNull(MainMenuScreen.scrollLines);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(78, GameScreen.gameState);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(21, GameScreen.gameState);
    }

    @Test
    public void aboutShowsTheAboutLineOfTt() throws Exception {
        choose(5);
        assertEquals(79, GameScreen.gameState);
        assertTrue(GameScreen.currentMessage.length() > 0);
        assertEquals(-1, GameScreen.currentMessage.indexOf("@about"));
        assertEquals(-1, GameScreen.currentMessage.indexOf("\r"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(21, GameScreen.gameState);
    }

    @Test
    public void continueWithoutASaveShowsTheMessage() throws Exception {
        choose(1);
        assertEquals(7, GameScreen.gameState);
        GameDriver.screen();
        GameDriver.press(GameDriver.FIRE);
        assertEquals(21, GameScreen.gameState);
    }

    @Test
    public void newGameScrollsTheIntroAndRightSoftGoesBack() throws Exception {
        choose(0);
        assertEquals(77, GameScreen.gameState);
        GameDriver.screen();
        String[] lines = MainMenuScreen.scrollLines;
        assertNotNull(lines);
        assertFalse(lines[0].charAt(0) == '\ufeff');
        int y = ((Integer) GameDriver.field(MainMenuScreen.getInstance(null), "scrollY")).intValue();
        GameDriver.screen();
        assertEquals(y - 1, ((Integer) GameDriver.field(MainMenuScreen.getInstance(null), "scrollY")).intValue());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(21, GameScreen.gameState);
    }

    @Test
    public void linkScreensReturnWithLeftSoft() throws Exception {
        choose(2);
        assertEquals(116, GameScreen.gameState);
        GameDriver.screen();
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(21, GameScreen.gameState);
        choose(6);
        assertEquals(93, GameScreen.gameState);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(21, GameScreen.gameState);
        assertTrue(GameCanvas.running);
    }
}
