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
        assertEquals(21, GameDriver.state());
    }

    // Moves the menu cursor to an item and chooses it
    static void choose(int item) throws Exception {
        while (TitleMenuTest.cursor() != item) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void soundOptionsChangeTheVolumeAndGoBack() throws Exception {
        choose(3);
        assertEquals(80, GameDriver.state());
        GameDriver.screen();
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, GameDriver.number("MidiPlayer", "volume"));
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, GameDriver.number("MidiPlayer", "volume"));
        assertFalse(GameDriver.flag("GameScreen", "paused"));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.number("MidiPlayer", "volume"));
        assertTrue(GameDriver.flag("GameScreen", "paused"));
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(4, GameDriver.number("MidiPlayer", "volume"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(21, GameDriver.state());
        choose(3);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(21, GameDriver.state());
    }

    @Test
    public void helpOpensATopicScrollsAndGoesBack() throws Exception {
        choose(4);
        assertEquals(78, GameDriver.state());
        String[] pages = (String[]) GameDriver.get("MainMenuScreen", "helpTexts");
        assertEquals(3, pages.length);
        assertTrue(pages[0].indexOf("<") == -1 && pages[0].indexOf("\r") == -1 && pages[0].length() > 0);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(pages[1], GameDriver.get("GameScreen", "currentMessage"));
        GameDriver.screen();
        assertNotNull(GameDriver.get("MainMenuScreen", "scrollLines"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(78, GameDriver.state());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(21, GameDriver.state());
    }

    @Test
    public void aboutShowsTheAboutLineOfTt() throws Exception {
        choose(5);
        assertEquals(79, GameDriver.state());
        String about = (String) GameDriver.get("GameScreen", "currentMessage");
        assertTrue(about.length() > 0);
        assertEquals(-1, about.indexOf("@about"));
        assertEquals(-1, about.indexOf("\r"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(21, GameDriver.state());
    }

    @Test
    public void continueWithoutASaveShowsTheMessage() throws Exception {
        choose(1);
        assertEquals(7, GameDriver.state());
        GameDriver.screen();
        GameDriver.press(GameDriver.FIRE);
        assertEquals(21, GameDriver.state());
    }

    @Test
    public void newGameScrollsTheIntroAndRightSoftGoesBack() throws Exception {
        choose(0);
        assertEquals(77, GameDriver.state());
        GameDriver.screen();
        String[] lines = (String[]) GameDriver.get("MainMenuScreen", "scrollLines");
        assertNotNull(lines);
        assertFalse(lines[0].charAt(0) == '\ufeff');
        int y = ((Integer) GameDriver.get(GameDriver.menu(), "scrollY")).intValue();
        GameDriver.screen();
        assertEquals(y - 1, ((Integer) GameDriver.get(GameDriver.menu(), "scrollY")).intValue());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(21, GameDriver.state());
    }

    @Test
    public void linkScreensReturnWithLeftSoft() throws Exception {
        choose(2);
        assertEquals(116, GameDriver.state());
        GameDriver.screen();
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(21, GameDriver.state());
        choose(6);
        assertEquals(93, GameDriver.state());
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(21, GameDriver.state());
        assertTrue(GameDriver.flag("GameCanvas", "running"));
    }
}
