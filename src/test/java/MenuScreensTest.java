/*
 * Tests each title-menu entry whose screen leads back to the menu: the intro scroll, continue
 * without a save, the links, sound options, help and about, plus the text wrapping and colour
 * drawing helpers. One class-level setup brings the game to the menu once. Every test checks that
 * it starts in state 21 and must end there, so all the tests share one running game and each
 * depends on the ones before it returning. choose moves the shared cursor by pressing down until
 * TitleMenuTest.cursor reads the wanted item, and LinkExitTest uses it too.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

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
        // A test that left the game somewhere other than the menu makes every later test fail
        // here, not somewhere harder to trace.
        assertEquals(21, GameDriver.state());
    }

    // Moves the menu cursor to an item and chooses it
    static void choose(int item) throws Exception {
        // It only ever presses down, so reaching an item above the cursor rests on how the menu
        // moves past its last entry.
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
        // Fire on the first row sets the volume to 3.
        assertEquals(3, GameDriver.number("MidiPlayer", "volume"));
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        // The asserted values fit a volume that steps by one over 0 to 4 and wraps at both ends:
        // two rights from 3 give 4 and then 0, and 0 turns musicOn off.
        assertEquals(0, GameDriver.number("MidiPlayer", "volume"));
        assertFalse(GameDriver.flag("GameScreen", "musicOn"));
        GameDriver.press(GameDriver.RIGHT);
        // One more right gives 1 and turns musicOn back on.
        assertEquals(1, GameDriver.number("MidiPlayer", "volume"));
        assertTrue(GameDriver.flag("GameScreen", "musicOn"));
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        // Two lefts from 1 give 0 and then wrap to 4.
        assertEquals(4, GameDriver.number("MidiPlayer", "volume"));
        GameDriver.press(GameDriver.DOWN);
        // Down and fire on the second row leave the screen; the later visit shows that right soft
        // leaves it too.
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
        // The help texts are read straight off the menu screen: there must be exactly three, and
        // the first must be non-empty with no '<' and no carriage return left in it.
        assertEquals(3, pages.length);
        assertTrue(pages[0].indexOf("<") == -1 && pages[0].indexOf("\r") == -1 && pages[0].length() > 0);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // Down and fire open the second topic, and its text becomes GameScreen's currentMessage
        // unchanged.
        assertEquals(pages[1], GameDriver.get("GameScreen", "currentMessage"));
        GameDriver.screen();
        assertNotNull(GameDriver.get("MainMenuScreen", "scrollLines"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // The first right soft goes from the topic back to the help list (78), and the second goes
        // from the list to the menu.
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
        // The shown text must not include the @about tag or carriage returns.
        assertEquals(-1, about.indexOf("@about"));
        assertEquals(-1, about.indexOf("\r"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(21, GameDriver.state());
    }

    @Test
    public void continueWithoutASaveShowsTheMessage() throws Exception {
        choose(1);
        // With no save there, continue opens state 7, and fire closes it back to the menu.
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
        // The first line must not begin with U+FEFF, the byte-order mark.
        assertFalse(lines[0].charAt(0) == '\ufeff');
        int y = ((Integer) GameDriver.get(GameDriver.menu(), "scrollY")).intValue();
        GameDriver.screen();
        // Each drawn frame lowers scrollY by exactly one.
        assertEquals(y - 1, ((Integer) GameDriver.get(GameDriver.menu(), "scrollY")).intValue());
        // a longer intro: its last line has left the window (from 240 down) before the scroll starts again
        StringBuffer intro = new StringBuffer();
        // Twelve copies joined by '&' give twelve lines, the count that the 11 * (h + 10) check
        // below assumes.
        for (int i = 0; i < 12; i++) {
            intro.append(lines[0]).append('&');
        }
        GameDriver.set(GameDriver.menu(), "scrollText", intro.toString());
        // Clearing scrollLines makes the next frame rebuild the lines from the new scrollText.
        GameDriver.set("MainMenuScreen", "scrollLines", null);
        int cycles = ((Integer) GameDriver.get(GameDriver.menu(), "scrollCycles")).intValue();
        // Frames are drawn until scrollCycles changes, and y keeps the scrollY of the last frame
        // before the restart.
        do {
            y = ((Integer) GameDriver.get(GameDriver.menu(), "scrollY")).intValue();
            GameDriver.screen();
        } while (((Integer) GameDriver.get(GameDriver.menu(), "scrollCycles")).intValue() == cycles);
        int h = ((Font) GameDriver.get("GameCanvas", "font")).getHeight();
        // With lines h + 10 apart, the twelfth line is 11 * (h + 10) below the first. With h = 16
        // that is 286, so y must be below 240 - 16 - 286 = -62: the whole text had left the window
        // before the scroll started again.
        assertTrue(y + 11 * (h + 10) < 240 - h);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(21, GameDriver.state());
    }

    // A number wider than the line takes a line of its own; "~" ends a colour and is not drawn
    @Test(timeout = 20000)
    public void aWideNumberWrapsOnALineOfItsOwnAndTildeIsNotDrawn() {
        // Two escaped characters followed by ten digits are wrapped at width 20, and the whole
        // digit run must end up on the last line unsplit.
        String[] lines = (String[]) GameDriver.call("GfxUtil", "wrapText", new Object[] {"\u91d1\u94b11234567890", new Integer(20)});
        assertEquals("1234567890", lines[lines.length - 1]);
        // The other wrapper must give the same result.
        lines = (String[]) GameDriver.call("GfxUtil", "wrapTextAlt", new Object[] {"\u91d1\u94b11234567890", new Integer(20)});
        assertEquals("1234567890", lines[lines.length - 1]);
        // A newly created mutable image is all white, so any ink at all would show.
        Image image = Image.createImage(20, 20);
        GameDriver.call("GfxUtil", "drawColoredTextTilde", new Object[] {image.getGraphics(), "#~", new Integer(0), new Integer(0)});
        int[] pixels = new int[400];
        image.getRGB(pixels, 0, 20, 0, 0, 20, 20);
        for (int i = 0; i < pixels.length; i++) {
            // Every pixel must still be white after "#~" is drawn, so neither character puts down
            // any ink.
            assertEquals(0xffffff, pixels[i] & 0xffffff);
        }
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
        // Both link screens, items 2 and 6 (states 116 and 93), go back to the menu on the left
        // soft key.
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(21, GameDriver.state());
        // The loop keeps running, unlike the right soft exit in LinkExitTest.
        assertTrue(GameDriver.flag("GameCanvas", "running"));
    }
}
