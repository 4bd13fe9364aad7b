/*
 * Tests the in-game menu that key code 48 opens over a scene: party status pages, skills,
 * equipping a sword from the bag and taking it off, the task list, and sound and help. The class
 * setup starts one new game through WorldMapTest and keeps SceneTest's game object. Before each
 * test the player is put back in scene 1 at 112, 160. The helpers read the game through
 * GameDriver: party returns the equipment menu object, which is null once closed, hero returns the
 * first party member, and mode returns the menu's current page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The in-game menu: the party screens, equipping from the bag, the tasks, sound and help
public class PartyMenuTest {
    static Object game;

    @BeforeClass
    public static void newGame() throws Exception {
        WorldMapTest.newGame();
        game = SceneTest.game;
    }

    @Before
    public void inScene() throws Exception {
        // This undoes whatever the previous test left behind, such as a trip to the world map.
        SceneTest.enter(1, 112, 160);
    }

    static Object party() {
        return GameDriver.get(game, "equipmentMenu");
    }

    static Object hero() {
        return ((Vector) GameDriver.get(game, "party")).elementAt(0);
    }

    static int of(Object owner, String field) {
        return ((Number) GameDriver.get(owner, field)).intValue();
    }

    // Key 0 opens the menu; down to the entry, fire
    static void open(int entry) throws Exception {
        // 48 is the character code of '0'.
        GameDriver.press(48);
        // The menu must be up (23) before the down taps count.
        GameDriver.waitState(23);
        GameDriver.tap(GameDriver.DOWN, entry);
        GameDriver.press(GameDriver.FIRE);
    }

    static int mode() {
        return GameDriver.number("EquipmentMenu", "mode");
    }

    @Test
    public void theMenuOpensAndClosesOverTheSceneAndTheWorldMap() throws Exception {
        int x = SceneTest.at(SceneTest.player(), "posX");
        GameDriver.press(48);
        assertEquals(23, GameDriver.state());
        GameDriver.screen();
        // Right soft closes the menu back to the scene state 2.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(2, GameDriver.state());
        SceneTest.walk(GameDriver.RIGHT, 1);
        // One step right still moves posX by 16, so the menu left no movement state behind.
        assertEquals(x + 16, SceneTest.at(SceneTest.player(), "posX"));
        WorldMapTest.askDriver(2);
        GameDriver.waitState(72);
        GameDriver.press(48);
        assertEquals(23, GameDriver.state());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // The same key opens the menu over the world map (72), and right soft returns there.
        assertEquals(72, GameDriver.state());
        GameDriver.press(GameDriver.RIGHT);
        // After the map's key press the state stack is empty again.
        assertTrue(((Vector) GameDriver.get("GameScreen", "stateStack")).isEmpty());
    }

    @Test
    public void partyStatusShowsEachHeroAndTurnsItsPages() throws Exception {
        Vector members = (Vector) GameDriver.get(game, "party");
        // The party is cut to the hero and one spawned unit is added, so right on the status page
        // has exactly one other hero to move to.
        members.setSize(1);
        members.addElement(GameDriver.call(game, "spawnUnit", new Object[] {new Integer(1), new Integer(3), null}));
        open(0);
        GameDriver.waitState(24);
        assertEquals(hero(), GameDriver.get(party(), "hero"));
        GameDriver.screen();
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(members.elementAt(1), GameDriver.get(party(), "hero"));
        GameDriver.press(GameDriver.FIRE);
        // Fire enters the hero's pages, and each right after it turns the page: mode 1, then mode
        // 2.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, mode());
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(2, mode());
        GameDriver.screen();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // Two right softs leave the pages and then the status screen.
        assertEquals(23, GameDriver.state());
        // Once back on the menu, the equipment menu object is gone.
        assertNull(party());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(2, GameDriver.state());
        // The single-hero party is restored for the tests that follow, which share the same game.
        members.setSize(1);
    }

    @Test
    public void skillsListAndDetail() throws Exception {
        open(0);
        GameDriver.waitState(24);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, mode());
        GameDriver.press(GameDriver.FIRE);
        // Page 1 lists skills, and fire opens a skill's detail as mode 8.
        assertEquals(8, mode());
        GameDriver.screen();
        // Drawing the detail must have wrapped its text into at least one line.
        assertTrue(((String[]) GameDriver.get("EquipmentMenu", "wrappedLines")).length > 0);
        GameDriver.press(GameDriver.FIRE);
        // Fire on the detail returns to the list.
        assertEquals(1, mode());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // The three right softs leave the pages, the status screen and the menu.
        assertEquals(2, GameDriver.state());
    }

    // The sword's values join the hero's attributes while it is worn, and it goes back to the bag when taken off
    @Test
    public void equipFromTheBagAndUnequipBack() throws Exception {
        Object hero = hero();
        // The weapon is removed and passives reapplied, so attack holds the value without a
        // weapon.
        GameDriver.set(hero, "weapon", null);
        GameDriver.call("Monster", "applyPassives", new Object[] {hero});
        int attack = of(hero, "attack");
        // mp is set to 0 so the check after equipping shows that equipping leaves it alone.
        BattleTest.put(hero, "mp", 0);
        GameDriver.call(game, "addToBag", new Object[] {GameDriver.call(game, "createItem", new Object[] {new Integer(2)})});
        // The bag's stock of item 2 is counted after one is added, and the later checks compare
        // against this number.
        int swords = ((Integer) GameDriver.call(game, "countItem", new Object[] {new Integer(2)})).intValue();
        open(1);
        // Entry 1 opens the bag (20), and two fires pick the item.
        GameDriver.waitState(20);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        Object bag = GameDriver.get(game, "bagView");
        // The first action offered for the item must be the expected label.
        assertEquals("\u7ed9\u4e88\u88c5\u5907", ((String[]) GameDriver.get(bag, "actions"))[0]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(27, GameDriver.state());
        GameDriver.screen();
        GameDriver.press(GameDriver.FIRE);
        // That action leads to state 27, and fire there equips and returns to the bag.
        assertEquals(20, GameDriver.state());
        assertEquals(2, of(GameDriver.get(hero, "weapon"), "itemId"));
        // Wearing item 2 adds 8 to attack.
        assertEquals(attack + 8, of(hero, "attack"));
        assertEquals(0, of(hero, "mp"));
        // One sword has left the bag.
        assertEquals(swords - 1, ((Integer) GameDriver.call(game, "countItem", new Object[] {new Integer(2)})).intValue());
        // out of the bag, into the party's equipment page: take it off
        while (GameDriver.state() != 23) {
            GameDriver.press(GameDriver.RIGHT_SOFT);
        }
        // Up once from entry 1 reaches entry 0, the party status.
        GameDriver.tap(GameDriver.UP, 1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(24);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.LEFT);
        // Left from the first page wraps round to mode 2, the equipment page.
        assertEquals(2, mode());
        GameDriver.press(GameDriver.FIRE);
        // Fire on the weapon row gives mode 9.
        assertEquals(9, mode());
        GameDriver.press(GameDriver.FIRE);
        // Fire leads to state 9, and the second fire to state 7.
        GameDriver.waitState(9);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(7);
        assertNull(GameDriver.get(hero, "weapon"));
        assertEquals(attack, of(hero, "attack"));
        // With the weapon off, attack is back to its value without a weapon and the bag count is
        // as it was before equipping.
        assertEquals(swords, ((Integer) GameDriver.call(game, "countItem", new Object[] {new Integer(2)})).intValue());
        GameDriver.press(GameDriver.FIRE);
        // A last fire returns to the status screen.
        assertEquals(24, GameDriver.state());
    }

    @Test
    public void tasksShowTheActiveAndFinishedByName() throws Exception {
        Vector active = (Vector) GameDriver.get(game, "activeTasks");
        Vector done = (Vector) GameDriver.get(game, "doneTasks");
        active.removeAllElements();
        // Both task lists are emptied and given one task each, ids 1 and 2, so the screen shows
        // exactly one active task and one finished task.
        done.removeAllElements();
        active.addElement(GameDriver.make("Task", new Object[] {game, new Integer(1)}));
        done.addElement(GameDriver.make("Task", new Object[] {game, new Integer(2)}));
        open(2);
        assertEquals(25, GameDriver.state());
        GameDriver.screen();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(23, GameDriver.state());
        // Leaving the tasks keeps the menu cursor on their entry, 2.
        assertEquals(2, GameDriver.number("GameScreen", "menuCursor"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
    }

    @Test
    public void soundAndHelpGoBackToTheMenu() throws Exception {
        open(3);
        assertEquals(80, GameDriver.state());
        GameDriver.screen();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // Sound (80) opened from the in-game menu returns to that menu (23), not to the title
        // menu.
        assertEquals(23, GameDriver.state());
        GameDriver.press(GameDriver.DOWN);
        // Because the cursor stayed on entry 3, one down reaches help.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(78, GameDriver.state());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.screen();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // Fire opens a topic, and two right softs go back through the help list to the menu.
        assertEquals(23, GameDriver.state());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(2, GameDriver.state());
    }
}
