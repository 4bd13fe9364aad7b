/*
 * Drives the game once to its main menu, then checks the start-up flags, the menu cursor and the
 * tables loaded at start. It reads game state through GameDriver lookups by class and field name
 * (get, number, flag, call). All tests share that one started game. The cursor test therefore
 * measures each move from wherever the cursor already is, not from index 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Start, the logo's sound question, and the 7-item title menu
public class TitleMenuTest {
    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the whole class, so every test sees the same game; the first test expects
        // music on after this start.
        GameDriver.toMainMenu(true);
    }

    static int cursor() {
        // Unboxes the menu's selectedIndex; the cursor test compares it modulo 7.
        return ((Integer) GameDriver.get(GameDriver.menu(), "selectedIndex")).intValue();
    }

    @Test
    public void startsWithMusicAndShowsTheMenu() {
        assertTrue(GameDriver.flag("GameScreen", "musicOn"));
        assertEquals(2, GameDriver.number("MidiPlayer", "volume"));
        assertEquals(21, GameDriver.state());
        assertTrue(GameDriver.menuShown());
    }

    @Test
    public void cursorWrapsBothWays() throws Exception {
        int start = cursor();
        GameDriver.press(GameDriver.UP);
        // UP steps back one and wraps: from 0 the cursor lands on (0+6)%7 = 6.
        assertEquals((start + 6) % 7, cursor());
        GameDriver.press(GameDriver.DOWN);
        // DOWN undoes the UP, and RIGHT is expected to act as one more step down, giving start+1
        // modulo 7.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals((start + 1) % 7, cursor());
        // Six more DOWNs from start+1 finish a full lap of seven steps, back at start.
        for (int i = 0; i < 6; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(start, cursor());
    }

    // The loaders LogoScreen runs read every start-up table, record by record
    @Test
    public void startUpReadsTheTables() {
        Object[] types = (Object[]) GameDriver.get("ItemConfig", "itemTypes");
        assertEquals(10, types.length);
        // Each of the ten types must sit at the array index equal to its typeId.
        for (int type = 0; type < 10; type++) {
            assertEquals(new Integer(type), GameDriver.get(types[type], "typeId"));
        }
        assertEquals("\u9053\u5177", GameDriver.call("ItemConfig", "getTypeName", new Object[] {new Integer(4)}));
        // Ids 400 to 409 are looked up in type 4, and each must give a record with a non-empty
        // name.
        for (int id = 400; id <= 409; id++) {
            Object item = GameDriver.call(types[4], "findItem", new Object[] {new Integer(id)});
            assertTrue(((String) GameDriver.get(item, "name")).length() > 0);
        }
        assertEquals(10, ((Object[]) GameDriver.get("GameScreen", "itemBuckets")).length);
        Object[] groups = (Object[]) GameDriver.get("Monster", "groups");
        assertEquals(7, ((int[]) GameDriver.get(groups[0], "baseAttrs")).length);
        Object[] catalog = (Object[]) GameDriver.get("EntryTable", "entries");
        assertEquals(6, catalog.length);
        assertEquals("/monster/m1.ani", GameDriver.get(catalog[1], "label"));
        Object skill = GameDriver.call("ItemHelper", "findRecord", new Object[] {new Integer(0)});
        assertTrue(((String) GameDriver.get(skill, "name")).length() > 0);
        assertEquals("\u521d\u5165\u6c5f\u6e56", GameDriver.call("Task", "getTaskName", new Object[] {new Integer(1), null}));
        Object[] points = (Object[]) GameDriver.get("WorldMap", "points");
        // The open-flag array holds one entry per world-map point.
        assertEquals(points.length, ((boolean[]) GameDriver.get("GameScreen", "openPoints")).length);
        assertEquals(new Integer(1), GameDriver.get(points[1], "mapId"));
        Object[] shops = (Object[]) GameDriver.get("ShopTable", "shops");
        assertEquals(10, ((int[]) GameDriver.get(shops[1], "modeIds"))[0]);
        assertEquals(3, ((String[]) GameDriver.get("MainMenuScreen", "entryUrls")).length);
    }
}
