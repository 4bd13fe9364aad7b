/*
 * Drives the bag screen and the shops reached by talking to keepers in scene 0, checking prices,
 * refusals and the state each action leaves. newGame chains through ScriptTest to SceneTest, and
 * emptyBag runs before each test to clear bag groups 4 and 9, cut the party to its first member
 * and set that member's hp to 10, so counts start from known values. Helpers turn key presses into
 * menu steps: act picks a tab, an item and an action, yes confirms a box and returns the message
 * after it, visit opens a shop and entry moves its cursor. BattleTest and PartyMenuTest supply
 * field readers and the party menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The bag (use, discard, forge, repair) and the shops of 青石村: the tent (buy, sell, rest) and the reputation shop
public class ShopTest {
    static Object game;

    @BeforeClass
    public static void newGame() throws Exception {
        // Chains through ScriptTest to SceneTest's setup, so this class can run alone.
        ScriptTest.newGame();
        game = SceneTest.game;
    }

    // Each test starts with an empty bag of 道具 and 任务道具, and a hurt hero
    @Before
    public void emptyBag() throws Exception {
        // Entering scene 1 first gives each test the same scene and state 2 before it starts.
        SceneTest.enter(1, 112, 160);
        group(4).removeAllElements();
        group(9).removeAllElements();
        Vector party = (Vector) GameDriver.get(game, "party");
        // setSize(1) drops every member after the first; on an empty party it would add a null
        // instead.
        party.setSize(1);
        BattleTest.put(hero(), "hp", 10);
    }

    /**
     * Tests add items and read sizes from the returned group, so it must be the bag's own Vector.
     */
    static Vector group(int type) {
        return (Vector) GameDriver.call("GameScreen", "getGroup", new Object[] {new Integer(type)});
    }

    static Object hero() {
        return ((Vector) GameDriver.get(game, "party")).elementAt(0);
    }

    /**
     * Returns the new item so a test can keep hold of it, as the forging test does with the sword.
     */
    static Object add(int id) {
        Object item = GameDriver.call(game, "createItem", new Object[] {new Integer(id)});
        GameDriver.call(game, "addToBag", new Object[] {item});
        return item;
    }

    static Object bag() {
        return GameDriver.get(game, "bagView");
    }

    static String[] actions() {
        return (String[]) GameDriver.get(bag(), "actions");
    }

    static void setFunds(long gold) {
        GameDriver.set("GameScreen", "funds", new Long(gold));
    }

    // In the bag: right to that tab, fire on its first item, down to the action and fire
    static void act(int tab, int action) throws Exception {
        // Only rightward moves are made, so callers going to a lower tab press LEFT first, as tab
        // 7 with four LEFT presses to reach tab 3.
        GameDriver.tap(GameDriver.RIGHT, tab - BattleTest.of(bag(), "itemCursor"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.tap(GameDriver.DOWN, action);
        GameDriver.press(GameDriver.FIRE);
    }

    // Answers the yes/no box with yes and reads the box that follows
    static String yes() throws Exception {
        GameDriver.waitState(9);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(7);
        // The message is read before the closing fire, while the box is still showing.
        String said = BattleTest.message();
        GameDriver.press(GameDriver.FIRE);
        return said;
    }

    // Talks to the keeper of the tent (or of the reputation shop below it); the shop's menu opens
    static void visit(int y) throws Exception {
        // Both keepers stand at x 32 in scene 0: the tent's at y 112 and the reputation shop's at
        // y 160.
        ScriptTest.talk(0, 32, y);
        ScriptTest.readAll();
        GameDriver.waitState(20);
        assertEquals(0, BattleTest.of(bag(), "state"));
    }

    // Up to the menu's entry; fire
    static void entry(int cursor) throws Exception {
        // The menu has 9 entries and wraps, so (cursor - target + 9) % 9 UP presses reach target:
        // from 2 to 7 that is (2 - 7 + 9) % 9 = 4.
        GameDriver.tap(GameDriver.UP, (BattleTest.of(bag(), "cursor") - cursor + 9) % 9);
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void theBagUsesAHerbOnTheHeroAndRefusesToDropATaskItem() throws Exception {
        add(407);
        add(407);
        // Two 407s share one entry in group 4, so identical items stack.
        assertEquals(1, group(4).size());
        add(901);
        PartyMenuTest.open(1);
        GameDriver.waitState(20);
        GameDriver.screen();
        act(3, 0);
        assertEquals("\u7ed9\u4e88\u4f7f\u7528", actions()[0]);
        GameDriver.waitState(28);
        GameDriver.press(GameDriver.FIRE);
        // The herb restores hpCap / 10 * 2, dividing first: with hpCap 95 that is 9 * 2 = 18, so
        // hp goes from 10 to 28.
        assertEquals(10 + BattleTest.of(hero(), "hpCap") / 10 * 2, BattleTest.of(hero(), "hp"));
        assertEquals(1, ScriptTest.count(407));
        // RIGHT_SOFT backs out one level before the next act.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        act(7, 0);
        assertEquals("\u4e22\u5f03", actions()[0]);
        assertEquals("\u4efb\u52a1\u9053\u5177\u4e0d\u80fd\u4e22\u5f03\uff01", yes());
        assertEquals(1, ScriptTest.count(901));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.tap(GameDriver.LEFT, 4);
        act(3, 2);
        assertEquals("\u4e22\u5f03", actions()[2]);
        assertEquals("\u5df2\u7ecf\u4e22\u5f03", yes());
        assertEquals(0, ScriptTest.count(407));
        // RIGHT_SOFT is pressed until state 2, closing however many layers are open.
        while (GameDriver.state() != 2) {
            GameDriver.press(GameDriver.RIGHT_SOFT);
        }
    }

    // Buying costs the price, short of it nothing is bought; selling gives back half the price for a whole piece
    @Test
    public void theTentBuysAndSellsForGold() throws Exception {
        // Group 0 is cleared so the bought piece is its only entry.
        group(0).removeAllElements();
        setFunds(200);
        visit(112);
        GameDriver.screen();
        entry(0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.screen();
        GameDriver.press(GameDriver.FIRE);
        assertEquals("\u8d2d\u4e70\u6210\u529f\uff01\u5df2\u7ecf\u653e\u5165\u884c\u56ca", yes());
        // 200 - 80 gives a price of 120; the second buy at 80 gold is refused and changes nothing.
        assertEquals(80, ScriptTest.funds());
        assertEquals(1, group(0).size());
        GameDriver.press(GameDriver.FIRE);
        assertEquals("\u91d1\u94b1\u4e0d\u8db3\uff01", yes());
        assertEquals(80, ScriptTest.funds());
        assertEquals(1, group(0).size());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, BattleTest.of(bag(), "state"));
        // Entry 6 puts the menu in state 4, where the next fires pick the piece to sell.
        entry(6);
        assertEquals(4, BattleTest.of(bag(), "state"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        yes();
        // Selling returns 120 / 2 = 60, so funds go from 80 to 140.
        assertEquals(80 + 120 / 2, ScriptTest.funds());
        assertEquals(0, group(0).size());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // Entry 7 leaves the shop: the game returns to state 2 and activeTarget is cleared.
        entry(7);
        GameDriver.waitState(2);
        assertNull(GameDriver.get("GameScreen", "activeTarget"));
    }

    // The reputation shop (mode 10) takes reputation, not gold
    @Test
    public void theReputationShopRefusesWhenReputationIsShort() throws Exception {
        setFunds(1000);
        GameDriver.set("GameScreen", "reputation", new Integer(100));
        visit(160);
        entry(0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        // At reputation 100 the buy is refused; raised to 150 it succeeds and leaves 30, so the
        // piece costs 120 reputation while funds stay at 1000.
        assertTrue(yes().startsWith("\u4f60\u76ee\u524d\u7684\u58f0\u671b\u4e0d\u591f"));
        GameDriver.set("GameScreen", "reputation", new Integer(150));
        GameDriver.press(GameDriver.FIRE);
        yes();
        assertEquals(30, GameDriver.number("GameScreen", "reputation"));
        assertEquals(1000, ScriptTest.funds());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        entry(7);
        GameDriver.waitState(2);
    }

    // The inn of the tent: 500 gold brings the whole party back, dead members too
    @Test
    public void theTentHealsThePartyForFiveHundredGold() throws Exception {
        Vector party = (Vector) GameDriver.get(game, "party");
        // A second member, marked dead with hp 0, checks that the rest revives the fallen too.
        Object fallen = GameDriver.call(game, "spawnUnit", new Object[] {new Integer(1), new Integer(3), null});
        GameDriver.set(fallen, "alive", Boolean.FALSE);
        BattleTest.put(fallen, "hp", 0);
        party.addElement(fallen);
        setFunds(400);
        visit(112);
        entry(8);
        // 400 gold is below the 500 price, so the rest is refused and the hero's hp stays 10.
        assertEquals("\u91d1\u94b1\u4e0d\u8db3\uff01", yes());
        assertEquals(10, BattleTest.of(hero(), "hp"));
        setFunds(600);
        GameDriver.press(GameDriver.FIRE);
        yes();
        // 600 - 500 leaves 100, and every member, the dead one included, is then alive with hp and
        // mp at their caps.
        assertEquals(100, ScriptTest.funds());
        for (int i = 0; i < party.size(); i++) {
            Object unit = party.elementAt(i);
            assertTrue(BattleTest.is(unit, "alive"));
            assertEquals(BattleTest.of(unit, "hpCap"), BattleTest.of(unit, "hp"));
            assertEquals(BattleTest.of(unit, "maxMp"), BattleTest.of(unit, "mp"));
        }
        entry(7);
        GameDriver.waitState(2);
    }

    // The pills restore their share up to the most, and 还魂丹 brings a fallen member back whole
    @Test
    public void itemEffectsStopAtTheMostAndReviveTheFallen() throws Exception {
        Object hero = hero();
        // mp one below maxMp shows the pill's restore stops at the cap.
        BattleTest.put(hero, "mp", BattleTest.of(hero, "maxMp") - 1);
        GameDriver.call("ItemConfig", "useItem", new Object[] {add(402), game, hero});
        assertEquals(BattleTest.of(hero, "maxMp"), BattleTest.of(hero, "mp"));
        GameDriver.set(hero, "alive", Boolean.FALSE);
        BattleTest.put(hero, "hp", 0);
        // useItem is called on ItemConfig directly, without the bag screen; add still puts the
        // item in the bag first.
        GameDriver.call("ItemConfig", "useItem", new Object[] {add(403), game, hero});
        assertTrue(BattleTest.is(hero, "alive"));
        assertEquals(BattleTest.of(hero, "hpCap"), BattleTest.of(hero, "hp"));
    }

    // Stones raise the sword's values up to its forging limit; a worn sword is repaired for gold
    @Test
    public void forgingStopsAtTheLimitAndRepairCostsGold() throws Exception {
        group(0).removeAllElements();
        Object sword = add(2);
        for (int i = 0; i < 3; i++) {
            add(410);
        }
        PartyMenuTest.open(1);
        GameDriver.waitState(20);
        String[] said = new String[3];
        for (int i = 0; i < 3; i++) {
            act(3, 0);
            assertEquals("\u5f3a\u5316\u88c5\u5907", actions()[0]);
            GameDriver.waitState(7);
            GameDriver.press(GameDriver.FIRE);
            assertEquals(8, BattleTest.of(bag(), "state"));
            GameDriver.press(GameDriver.FIRE);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.screen();
            GameDriver.press(GameDriver.FIRE);
            said[i] = yes();
        }
        // Backs out until the bag is in state 5 with mode 0, where act can start again on another
        // tab.
        while (BattleTest.of(bag(), "state") != 5 || BattleTest.of(bag(), "mode") != 0) {
            GameDriver.press(GameDriver.RIGHT_SOFT);
        }
        // Two forgings succeed and the third is refused at the limit, leaving one of the three
        // stones.
        assertEquals("\u5df2\u7ecf\u5f3a\u5316\u5b8c\u6210\uff01", said[1]);
        assertEquals("\u6b64\u88c5\u5907\u5df2\u7ecf\u8fbe\u5230\u5f3a\u5316\u6b21\u6570\u4e0a\u9650\uff0c\u65e0\u6cd5\u7ee7\u7eed\u5f3a\u5316\uff01", said[2]);
        assertEquals(8 + 3 * 2, ((int[]) GameDriver.call("ItemConfig", "getAttributes", new Object[] {sword, new Integer(2), game}))[2]);
        assertEquals(1, ScriptTest.count(410));
        BattleTest.put(sword, "level", 30);
        setFunds(150);
        // itemCursor LEFT presses return to tab 0, where the sword is, since act only moves right.
        GameDriver.tap(GameDriver.LEFT, BattleTest.of(bag(), "itemCursor"));
        act(0, 1);
        assertEquals("\u4fee\u7406\u88c5\u5907", actions()[1]);
        assertEquals("\u5df2\u7ecf\u5b8c\u5168\u4fee\u590d\uff01", yes());
        // Repair raises the level from 30 to 60 for 100 gold, 150 - 50.
        assertEquals(60, BattleTest.of(sword, "level"));
        assertEquals(50, ScriptTest.funds());
        while (GameDriver.state() != 2) {
            GameDriver.press(GameDriver.RIGHT_SOFT);
        }
    }
}
