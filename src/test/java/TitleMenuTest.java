import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Start, the logo's sound question, and the 7-item title menu
public class TitleMenuTest {
    @BeforeClass
    public static void start() throws Exception {
        GameDriver.toMainMenu(true);
    }

    private static int cursor() {
        return ((Integer) GameDriver.field(MainMenuScreen.getInstance(null), "selectedIndex")).intValue();
    }

    @Test
    public void startsWithMusicAndShowsTheMenu() {
        assertTrue(GameScreen.paused);
        assertEquals(2, MidiPlayer.volume);
        assertEquals(21, GameScreen.gameState);
        assertTrue(GameDriver.menuShown());
    }

    @Test
    public void cursorWrapsBothWays() throws Exception {
        int start = cursor();
        GameDriver.press(GameDriver.UP);
        assertEquals((start + 6) % 7, cursor());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals((start + 1) % 7, cursor());
        for (int i = 0; i < 6; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(start, cursor());
    }

    // The loaders LogoScreen runs read every start-up table, record by record
    @Test
    public void startUpReadsTheTables() {
        assertEquals(10, ItemConfig.itemTypes.length);
        for (int type = 0; type < 10; type++) {
            assertEquals(type, ItemConfig.itemTypes[type].itemId);
        }
        assertEquals("\u9053\u5177", ItemConfig.getTypeName(4));
        for (int id = 400; id <= 409; id++) {
            assertTrue(ItemConfig.itemTypes[4].findItem(id).name.length() > 0);
        }
        assertEquals(10, GameScreen.itemBuckets.length);
        assertEquals(7, Monster.groups[0].ids.length);
        assertEquals(EntryTable.entries.length, 3);
        assertEquals("/monster/m1.ani", EntryTable.entries[1].label);
        assertTrue(ItemHelper.findRecord(0).name.length() > 0);
        assertEquals("\u521d\u5165\u6c5f\u6e56", Task.getTaskName(1, null));
        assertEquals(WorldMap.points.length, GameScreen.flags.length);
        assertEquals(1, WorldMap.points[1].spriteId);
        assertEquals(10, ShopTable.shops[1].modeIds[0]);
        assertEquals(3, ((String[]) GameDriver.field(MainMenuScreen.class, "entryUrls")).length);
    }
}
