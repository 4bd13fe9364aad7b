/*
 * Checks battles end to end by reading and writing game fields by name and pressing keys through
 * GameDriver: encounters, the attack key sequence, skills, status effects, capture, the bag,
 * swaps, escape, the gold-costing sweep, rewards, defeat and scripted fights. SceneTest sets the
 * game up once. Before each test the game is restarted from the menu if GameScreen has no
 * instance, and the hero is then put back alone at full hp in scene 3. Most tests start with
 * fight, which spawns enemies and waits in playerTurn, and they pick commands with command, which
 * reads the view's commandOrder and commandNames. Tests that need repeatable rolls swap
 * GameScreen's random for constant.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Battles: encounters and scripted fights, the commands, the turns, winning and losing
public class BattleTest {
    /**
     * Holds the running game object. backInScene replaces it, and ScriptTest's copy, whenever a
     * new game is started, so helpers read it afresh on each call.
     */
    static Object game;

    @BeforeClass
    public static void newGame() throws Exception {
        SceneTest.newGame();
        game = SceneTest.game;
    }

    // Each test starts in the encounter scene with the hero alone, a seeded random and a new game's progress
    @Before
    public void backInScene() throws Exception {
        // losingEveryUnitScrollsTheGameOverTextThenTheTitleMenu leaves GameScreen without an
        // instance. The next test therefore starts a new game from the menu and points both this
        // class and ScriptTest at it.
        if (GameDriver.get("GameScreen", "instance") == null) {
            GameDriver.skipToMenu();
            SceneTest.startFromMenu();
            game = SceneTest.game;
            ScriptTest.game = game;
        }
        // Seed 7 makes encounter rolls repeat from run to run, and battlesWon goes back to 1
        // whatever earlier tests won.
        GameDriver.set("GameScreen", "random", new Random(7));
        GameDriver.set("GameScreen", "battlesWon", new Integer(1));
        SceneTest.enter(3, 112, 160);
        Vector party = (Vector) GameDriver.get(game, "party");
        // setSize(1) drops the units other tests added, such as the three from the swap test or a
        // captured monster, and keeps only the hero.
        party.setSize(1);
        Object hero = party.elementAt(0);
        // hp is copied from hpCap only after applyPassives has run, so the hero starts at whatever
        // cap the passives leave.
        GameDriver.call("Monster", "applyPassives", new Object[] {hero});
        GameDriver.set(hero, "hp", GameDriver.get(hero, "hpCap"));
        GameDriver.set(hero, "alive", Boolean.TRUE);
    }

    /**
     * Returns the unit in that slot of the player's or the enemy's array. A slot that was emptied
     * reads as null, as the capture and key-three tests check.
     */
    static Object unit(int slot, boolean mine) {
        return ((Object[]) GameDriver.get(game, mine ? "playerUnits" : "enemyUnits"))[slot];
    }

    /**
     * Goes through Number, so Integer and Long fields both read as int; a null or non-numeric
     * field throws instead.
     */
    static int of(Object owner, String field) {
        return ((Number) GameDriver.get(owner, field)).intValue();
    }

    static boolean is(Object owner, String field) {
        return ((Boolean) GameDriver.get(owner, field)).booleanValue();
    }

    static void put(Object owner, String field, int value) {
        GameDriver.set(owner, field, new Integer(value));
    }

    static Object view() {
        return GameDriver.get(game, "battleView");
    }

    static Object spawn(int kind, int level) {
        // The third argument to spawnUnit is always null here.
        return GameDriver.call(game, "spawnUnit", new Object[] {new Integer(kind), new Integer(level), null});
    }

    static Vector texts() {
        return (Vector) GameDriver.get(game, "texts");
    }

    static String message() {
        // Takes the first of GameScreen's messages, and throws if there are none.
        return (String) ((Vector) GameDriver.get("GameScreen", "messages")).elementAt(0);
    }

    // A random source that always gives the same number
    static Random constant(final int value) {
        // Only nextInt() is overridden, so game rolls made through it all get value. Other Random
        // methods keep their normal behaviour, from a time-based seed.
        return new Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    // Starts a battle against these monster.txt rows, and waits for the player's turn
    static void fight(final int[] kinds, final int level, final boolean fixed) throws Exception {
        // Builds the enemy list and calls startBattle from inside SceneTest.halted. fixed goes to
        // startBattle as its second argument, and escapeNeedsAYesFailsInAFixedBattleAndMayFail
        // shows a fixed battle cannot be fled.
        SceneTest.halted(new Runnable() {
            public void run() {
                Vector enemies = new Vector();
                for (int i = 0; i < kinds.length; i++) {
                    enemies.addElement(spawn(kinds[i], level));
                }
                GameDriver.call(game, "startBattle", new Object[] {enemies, Boolean.valueOf(fixed)});
            }
        });
        playerTurn();
    }

    // Waits for the player's turn, closing the info boxes on the way
    static void playerTurn() throws Exception {
        // Polls up to 1000 times, 20 ms apart, which is at least 20 seconds. Whenever the state is
        // 7 it presses fire, and it returns once the state is 16 with battlePhase 1 and playerTurn
        // set; otherwise it fails with "timed out".
        for (int i = 0; i < 1000; i++) {
            if (GameDriver.state() == 7) {
                GameDriver.press(GameDriver.FIRE);
            }
            if (GameDriver.state() == 16 && of(game, "battlePhase") == 1 && is(game, "playerTurn")) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    // Fire on the unit under the cursor, then up until that command is the chosen one, then fire
    static void command(String name) throws Exception {
        // Fire is pressed only while the menu is closed, because the final fire in this method is
        // what picks the current command.
        if (!is(game, "commandMenuOpen")) {
            GameDriver.press(GameDriver.FIRE);
        }
        // At most 10 UP presses. If the name is never reached, the assert below fails instead of a
        // wrong command being fired.
        for (int i = 0; i < 10 && !name.equals(chosen()); i++) {
            GameDriver.press(GameDriver.UP);
        }
        assertEquals(name, chosen());
        GameDriver.press(GameDriver.FIRE);
    }

    static String chosen() {
        // The command under the cursor is taken to be commandNames[commandOrder[1]].
        int[] order = (int[]) GameDriver.get(view(), "commandOrder");
        return ((String[]) GameDriver.get(game, "commandNames"))[order[1]];
    }

    // The command's second entry, on the first target the cursor offers
    static void secondEntry(String name) throws Exception {
        command(name);
        // One DOWN moves from the first entry to the second. After state 88 is reached, the last
        // fire confirms the target the cursor starts on.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(88);
        GameDriver.press(GameDriver.FIRE);
    }

    // 特技攻击: down to the skill at that place in the list, on the first target the cursor offers
    static void skill(int place) throws Exception {
        command("\u7279\u6280\u653b\u51fb");
        // place is the number of DOWN presses from the top of the list, so place 0 is the first
        // skill.
        GameDriver.tap(GameDriver.DOWN, place);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(88);
        GameDriver.press(GameDriver.FIRE);
    }

    // 普通攻击 with 腐蚀, which has no key sequence, on the first enemy
    static void strike() throws Exception {
        secondEntry("\u666e\u901a\u653b\u51fb");
    }

    // Waits until the battle is over and its result box shows, with any story caption closed
    static void battleOver() throws Exception {
        // Either state can come first. When it is 10, fire is pressed and the wait goes on until
        // state 7.
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.state() == 7 || GameDriver.state() == 10;
            }
        });
        if (GameDriver.state() == 10) {
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitState(7);
        }
    }

    static void waitTill(final Object owner, final String field, final int value) throws Exception {
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return of(owner, field) == value;
            }
        });
    }

    @Test
    public void encountersComeFromTheSceneListAndNeverWhereItSaysNoAttack() throws Exception {
        // In scene 1, thirty one-step walks alternating right and left must each move the player
        // and must leave the state at 2, so no battle starts there.
        SceneTest.enter(1, 112, 160);
        for (int i = 0; i < 30; i++) {
            int x = of(SceneTest.player(), "posX");
            SceneTest.walk(i % 2 == 0 ? GameDriver.RIGHT : GameDriver.LEFT, 1);
            assertTrue(of(SceneTest.player(), "posX") != x);
        }
        assertEquals(2, GameDriver.state());
        SceneTest.enter(3, 112, 160);
        // In scene 3, up to 60 presses alternate right and left. After each press the loop waits
        // until the player's state leaves 2 or the game state changes. It stops as soon as an
        // encounter takes the game out of state 2.
        for (int i = 0; i < 60 && GameDriver.state() == 2; i++) {
            GameDriver.press(i % 2 == 0 ? GameDriver.RIGHT : GameDriver.LEFT);
            GameDriver.waitFor(new GameDriver.Condition() {
                public boolean holds() {
                    return of(SceneTest.player(), "state") != 2 || GameDriver.state() != 2;
                }
            });
        }
        assertEquals(16, GameDriver.state());
        Vector enemies = (Vector) GameDriver.get(game, "enemyReserve");
        // An encounter brings 1 to 3 enemies, each of kind 3 to 5 and level 1 to 3.
        assertTrue(enemies.size() >= 1 && enemies.size() <= 3);
        for (int i = 0; i < enemies.size(); i++) {
            int kind = of(enemies.elementAt(i), "kindId");
            int level = of(enemies.elementAt(i), "level");
            assertTrue(kind >= 3 && kind <= 5 && level >= 1 && level <= 3);
        }
        assertFalse(is(game, "fixedBattle"));
        playerTurn();
        GameDriver.screen();
    }

    @Test
    public void attackWithTheKeySequenceHurtsAndKillsTheTarget() throws Exception {
        fight(new int[] {3}, 1, false);
        final Object wolf = unit(0, false);
        // At hp 1 the first hit kills the wolf.
        put(wolf, "hp", 1);
        command("\u666e\u901a\u653b\u51fb");
        assertTrue(is(game, "attackMenuOpen"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(88);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(is(view(), "inKeySequence"));
        // Each entry of sequence is an index 0 to 3 into keys, so the test presses exactly the
        // keys asked, in order.
        int[] sequence = (int[]) GameDriver.get(view(), "sequence");
        int[] keys = {GameDriver.UP, GameDriver.LEFT, GameDriver.RIGHT, GameDriver.DOWN};
        for (int i = 0; i < sequence.length; i++) {
            GameDriver.press(keys[sequence[i]]);
        }
        // A full correct sequence gives quickTimePhase 1, and a wrong key gives 2, as the next
        // test checks.
        assertEquals(1, of(view(), "quickTimePhase"));
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return !is(wolf, "alive");
            }
        });
        assertEquals(0, of(wolf, "hp"));
        battleOver();
        assertEquals(2, of(game, "messageReturn"));
    }

    @Test
    public void aWrongKeyEndsTheSequenceAndTheAttackStillHits() throws Exception {
        fight(new int[] {4}, 1, false);
        Object boar = unit(0, false);
        put(boar, "hp", 500);
        command("\u666e\u901a\u653b\u51fb");
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(88);
        GameDriver.press(GameDriver.FIRE);
        int first = ((int[]) GameDriver.get(view(), "sequence"))[0];
        // This key cannot be the first one asked for: DOWN when the first entry is 0 (UP in keys),
        // and UP otherwise.
        GameDriver.press(first == 0 ? GameDriver.DOWN : GameDriver.UP);
        assertEquals(2, of(view(), "quickTimePhase"));
        assertEquals(-1, ((int[]) GameDriver.get(view(), "matched"))[0]);
        assertFalse(is(view(), "comboEarned"));
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return of(unit(0, false), "hp") < 500;
            }
        });
    }

    @Test
    public void skillsDamageHealAndFreezeAndNeedTheirMp() throws Exception {
        fight(new int[] {4}, 1, false);
        final Object hero = unit(0, true);
        final Object boar = unit(0, false);
        // At hp 500 the boar survives every step of this test, so each hit shows only as a drop in
        // hp.
        put(boar, "hp", 500);
        GameDriver.call("Monster", "addSkill", new Object[] {hero, new Integer(4), new Integer(1)});
        GameDriver.call("Monster", "addSkill", new Object[] {hero, new Integer(8), new Integer(1)});
        // the damage skill 0 on the enemy, for its MP
        int mp = of(hero, "mp");
        command("\u7279\u6280\u653b\u51fb");
        // Once the skill list opens in state 19, fire picks the top entry, skill 0. The mp check
        // after the hit expects it to cost 5.
        GameDriver.waitState(19);
        GameDriver.screen();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(88);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return of(boar, "hp") < 500;
            }
        });
        assertEquals(mp - 5, of(hero, "mp"));
        // the heal skill 4 on the hero
        playerTurn();
        // Raising hpCap to 999 first lets the heal from hp 10 show as a rise.
        put(hero, "hpCap", 999);
        put(hero, "hp", 10);
        command("\u7279\u6280\u653b\u51fb");
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(88);
        assertFalse(is(game, "rightSide"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return of(hero, "hp") > 10;
            }
        });
        // Full hp again, so enemy turns cannot end the fight before the remaining steps.
        put(hero, "hp", 999);
        // the freezing skill 8 on the enemy, with a roll under its chance
        playerTurn();
        // With constant(0) every roll is 0, which the freeze must treat as a success.
        GameDriver.set("GameScreen", "random", constant(0));
        skill(2);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.get(boar, "statusEffect") != null;
            }
        });
        // Type 4 is the same type the next test builds by hand for its frozen boar.
        assertEquals(4, of(GameDriver.get(boar, "statusEffect"), "type"));
        // skill 2 lowers the enemy's defence
        playerTurn();
        // Skill 2 is added only for this step and is removed right after, so the mp step below
        // sees the earlier skills.
        GameDriver.call("Monster", "addSkill", new Object[] {hero, new Integer(2), new Integer(1)});
        final int defense = of(boar, "defense");
        skill(1);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return of(boar, "defense") < defense;
            }
        });
        GameDriver.call("Monster", "removeSkill", new Object[] {hero, new Integer(2)});
        // not enough MP
        playerTurn();
        put(hero, "mp", 0);
        command("\u7279\u6280\u653b\u51fb");
        GameDriver.press(GameDriver.FIRE);
        // The first fire opens the skill list and the second picks a skill that mp 0 cannot pay
        // for, which raises the message.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(7);
        assertEquals("\u6cd5\u529b\u4e0d\u591f!", message());
        // messageReturn equals 19, the state waited for when the skill list opened in the first
        // step.
        assertEquals(19, of(game, "messageReturn"));
    }

    // The hero heals itself: an action that leaves the enemies alone
    static void pass() throws Exception {
        // The second skill entry, on the first target offered, is the heal skill 4 the frozen test
        // gives the hero. Waiting for playerTurn to go false and then back to true lets one full
        // enemy round pass.
        secondEntry("\u7279\u6280\u653b\u51fb");
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return !is(game, "playerTurn");
            }
        });
        playerTurn();
    }

    @Test
    public void frozenEnemiesSkipTheirTurnsAndPoisonHurtsUntilItWearsOff() throws Exception {
        fight(new int[] {4}, 5, false);
        Object hero = unit(0, true);
        Object boar = unit(0, false);
        GameDriver.call("Monster", "addSkill", new Object[] {hero, new Integer(4), new Integer(1)});
        // With hp and hpCap at 9999 and mp at 999, the hero can pass many rounds, and any enemy
        // hit shows as hp below 9999.
        put(hero, "hp", 9999);
        put(hero, "hpCap", 9999);
        put(hero, "mp", 999);
        put(boar, "hp", 5000);
        Object ice = GameDriver.make("StatusEffect", new Object[0]);
        put(ice, "type", 4);
        put(ice, "turns", 2);
        GameDriver.set(boar, "statusEffect", ice);
        // Ice with 2 turns loses one turn per round. After the second round the effect is gone and
        // the hero has taken no hit. In the third round the boar acts again.
        pass();
        assertEquals(1, of(ice, "turns"));
        pass();
        assertNull(GameDriver.get(boar, "statusEffect"));
        assertEquals(9999, of(hero, "hp"));
        pass();
        assertTrue(of(hero, "hp") < 9999);
        Object poison = GameDriver.make("StatusEffect", new Object[0]);
        put(poison, "type", 3);
        put(poison, "turns", 2);
        put(poison, "amount", 10);
        GameDriver.set(boar, "statusEffect", poison);
        pass();
        // Each poisoned round costs maxHp / 10 with integer division. For example, with maxHp 400
        // the hp goes from 5000 to 4960, then to 4920, and the effect ends with its turns.
        assertEquals(5000 - of(boar, "maxHp") / 10, of(boar, "hp"));
        assertEquals(1, of(poison, "turns"));
        pass();
        assertEquals(5000 - of(boar, "maxHp") / 10 * 2, of(boar, "hp"));
        assertNull(GameDriver.get(boar, "statusEffect"));
    }

    @Test
    public void captureWinsOverAWeakMonsterButNotAStrongOrAStoryOne() throws Exception {
        // One herb (item 407) is added and the count is taken before the fight, so the capture can
        // be checked to use exactly one.
        GameDriver.call(game, "addToBag", new Object[] {GameDriver.call(game, "createItem", new Object[] {new Integer(407)})});
        int herbs = ((Integer) GameDriver.call(game, "countItem", new Object[] {new Integer(407)})).intValue();
        fight(new int[] {3, 5}, 1, false);
        Object wolf = unit(0, false);
        command("\u6536\u670d");
        GameDriver.waitState(88);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(7);
        // The wolf is first refused at full hp. Then at hp 1 but kindId 30 it is refused with the
        // second message. Only at hp 1 with kindId 3 does capture go on to the bag, in state 20
        // and mode 1.
        assertEquals("\u4f53\u529b\u9ad8\u4e8e30%\u65e0\u6cd5\u8bf1\u60d1", message());
        GameDriver.press(GameDriver.FIRE);
        put(wolf, "hp", 1);
        put(wolf, "kindId", 30);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(7);
        assertEquals("\u5267\u60c5\u89d2\u8272\u65e0\u6cd5\u8bf1\u60d1\uff01", message());
        GameDriver.press(GameDriver.FIRE);
        put(wolf, "kindId", 3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(20);
        Object bag = GameDriver.get(game, "bagView");
        assertEquals(1, of(bag, "mode"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals("\u7ed9\u4e88\u4f7f\u7528", ((String[]) GameDriver.get(bag, "actions"))[0]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(16);
        // After the capture the wolf is in the party, its enemy slot is null and one herb has been
        // spent.
        assertTrue(((Vector) GameDriver.get(game, "party")).contains(wolf));
        assertNull(unit(0, false));
        assertEquals(herbs - 1, ((Integer) GameDriver.call(game, "countItem", new Object[] {new Integer(407)})).intValue());
    }

    // 物品行囊 opens the bag on 道具; the herb heals the hero and the battle goes on
    @Test
    public void theBagHealsAUnitAndTheBattleGoesOn() throws Exception {
        ((Vector) GameDriver.call("GameScreen", "getGroup", new Object[] {new Integer(4)})).removeAllElements();
        // Two herbs are added after GameScreen's group 4 is emptied, so exactly one is left after
        // the heal.
        for (int i = 0; i < 2; i++) {
            GameDriver.call(game, "addToBag", new Object[] {GameDriver.call(game, "createItem", new Object[] {new Integer(407)})});
        }
        fight(new int[] {3}, 1, false);
        Object hero = unit(0, true);
        put(hero, "hp", 10);
        put(unit(0, false), "hp", 5000);
        command("\u7269\u54c1\u884c\u56ca");
        GameDriver.waitState(20);
        Object bag = GameDriver.get(game, "bagView");
        // The bag opens with its cursor on an item whose type name is the expected one.
        assertEquals("\u9053\u5177", GameDriver.call("ItemConfig", "getTypeName", new Object[] {new Integer(((int[]) GameDriver.get(bag, "itemIds"))[of(bag, "itemCursor")])}));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(28);
        GameDriver.screen();
        GameDriver.press(GameDriver.FIRE);
        // The herb heals hpCap / 10 * 2 with integer division. For example, hpCap 125 gives 10 +
        // 12 * 2 = 34.
        assertEquals(10 + of(hero, "hpCap") / 10 * 2, of(hero, "hp"));
        assertEquals(1, ((Integer) GameDriver.call(game, "countItem", new Object[] {new Integer(407)})).intValue());
        // Two right soft presses leave the bag and return to state 16. The strike and the next
        // player turn then show the battle goes on.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(16);
        strike();
        playerTurn();
        assertEquals(16, GameDriver.state());
    }

    @Test
    public void swapSendsAReserveUnitInAndStatusShowsAUnit() throws Exception {
        Vector party = (Vector) GameDriver.get(game, "party");
        // Units of kinds 1 to 3 join the hero, so the party has four members and
        // party.elementAt(3) is the kind 3 unit.
        for (int kind = 1; kind <= 3; kind++) {
            party.addElement(spawn(kind, 1));
        }
        fight(new int[] {4}, 1, false);
        put(unit(0, false), "hp", 5000);
        Object first = unit(0, true);
        command("\u4eba\u7269\u72b6\u6001");
        GameDriver.waitState(24);
        // The status command opens equipmentMenu on the unit under the cursor, the hero in slot 0.
        assertEquals(first, GameDriver.get(GameDriver.get(game, "equipmentMenu"), "hero"));
        GameDriver.screen();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(16);
        command("\u6218\u58eb\u66ff\u6362");
        GameDriver.waitState(17);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(18);
        // Choosing the unit in battle offers two options. Right soft goes back to the list, and
        // three DOWN presses reach the fourth party member.
        assertEquals(2, ((String[]) GameDriver.get(game, "menuOptions")).length);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(17);
        GameDriver.tap(GameDriver.DOWN, 3);
        final Object fourth = party.elementAt(3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(18);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return unit(0, true) == fourth;
            }
        });
        // The unit swapped out is still alive and isReady still holds for it.
        assertTrue(is(first, "alive"));
        assertTrue(((Boolean) GameDriver.call(game, "isReady", new Object[] {first})).booleanValue());
    }

    @Test
    public void escapeNeedsAYesFailsInAFixedBattleAndMayFail() throws Exception {
        fight(new int[] {3}, 1, true);
        put(unit(0, false), "hp", 5000);
        command("\u9003\u8dd1");
        GameDriver.waitState(9);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(texts().contains("\u56fa\u5b9a\u6218\u6597\u4e2d\u4e0d\u80fd\u9003\u8131\uff01"));
        playerTurn();
        // escapeBattle ends the fixed fight directly so that a non-fixed one can start.
        GameDriver.call(game, "escapeBattle", new Object[0]);
        fight(new int[] {3}, 1, false);
        // A roll of 99 makes the escape fail and the turn comes back. A roll of 0 makes it succeed
        // and returns the game to state 2.
        GameDriver.set("GameScreen", "random", constant(99));
        command("\u9003\u8dd1");
        GameDriver.waitState(9);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(texts().contains("\u9003\u8dd1\u5931\u8d25!"));
        playerTurn();
        GameDriver.set("GameScreen", "random", constant(0));
        command("\u9003\u8dd1");
        GameDriver.waitState(9);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(2);
        assertTrue(texts().contains("\u9003\u8dd1\u6210\u529f"));
    }

    @Test
    public void theLightSweepCostsAThousandGoldAndWinsTheBattle() throws Exception {
        // 999 gold is one short of the price, so the sweep is refused. With 2500 it starts at once
        // (state 103) and leaves 1500.
        GameDriver.set("GameScreen", "funds", new Long(999));
        fight(new int[] {3, 4}, 3, false);
        command("\u706d");
        GameDriver.waitState(7);
        assertEquals("\u9700\u89811000\u91d1\u94b1\u624d\u80fd\u4f7f\u7528\u5fc5\u6740\u7279\u6280\uff01", message());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(16);
        GameDriver.set("GameScreen", "funds", new Long(2500));
        command("\u706d");
        assertEquals(103, GameDriver.state());
        assertEquals(1500, ((Long) GameDriver.get("GameScreen", "funds")).longValue());
        // the light's frame stays within its animation while it sweeps
        while (GameDriver.state() == 103) {
            Object light = GameDriver.get(view(), "lightEffect");
            byte[][][] cells = light == null ? null : (byte[][][]) GameDriver.get(light, "cells");
            assertTrue(cells == null || of(view(), "effectFrame") < cells[0].length);
        }
        battleOver();
        assertTrue(message().startsWith("\u6218\u6597\u80dc\u5229"));
    }

    // Key 3 in the unit choice sets the life of the units in the battle to 1, and passes the party's empty slots
    @Test
    public void keyThreeSetsTheUnitsLifeToOne() throws Exception {
        fight(new int[] {3}, 1, false);
        // Key code 51 is the character '3'. Only the hero is in the battle, so slot 1 stays null,
        // and fire still opens the command menu.
        GameDriver.press(51);
        assertEquals(1, of(unit(0, true), "hp"));
        assertNull(unit(1, true));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(is(game, "commandMenuOpen"));
    }

    @Test
    public void aWonBattleGivesExperienceLevelsGoldAndItems() throws Exception {
        GameDriver.set("GameScreen", "funds", new Long(0));
        Object hero = ((Vector) GameDriver.get(game, "party")).elementAt(0);
        int level = of(hero, "level");
        // exp is one short of experienceNeed, so this win's experience must raise the level by
        // exactly one.
        put(hero, "exp", of(hero, "experienceNeed") - 1);
        fight(new int[] {3}, 3, false);
        put(unit(0, false), "hp", 5);
        // Attack and agility at 500 make the strike kill a wolf with hp 5.
        put(unit(0, true), "attack", 500);
        put(unit(0, true), "agility", 500);
        // drops[0][0] is the item id of the first row of kind 3's drop table. The check after the
        // battle uses >= because the drop is not certain.
        int[][] drops = (int[][]) GameDriver.call("Monster", "getDropTable", new Object[] {new Integer(3)});
        int wolfTooth = ((Integer) GameDriver.call(game, "countItem", new Object[] {new Integer(drops[0][0])})).intValue();
        strike();
        battleOver();
        GameDriver.set("GameScreen", "random", constant(0));
        assertEquals(level + 1, of(hero, "level"));
        String result = message();
        assertTrue(result.indexOf("\u7ecf\u9a8c+5") != -1);
        assertTrue(result.indexOf("\u5347\u5230" + (level + 1)) != -1);
        assertTrue(((Long) GameDriver.get("GameScreen", "funds")).longValue() >= 30);
        assertTrue(((Integer) GameDriver.call(game, "countItem", new Object[] {new Integer(drops[0][0])})).intValue() >= wolfTooth);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(2);
    }

    @Test
    public void losingEveryUnitScrollsTheGameOverTextThenTheTitleMenu() throws Exception {
        // A level 9 boar at hp 5000 survives the strike, and its reply kills the hero at hp 1 with
        // defence 0. The game then drops its GameScreen instance and reaches state 81.
        fight(new int[] {4}, 9, false);
        Object hero = unit(0, true);
        put(hero, "hp", 1);
        put(hero, "defense", 0);
        put(unit(0, false), "hp", 5000);
        strike();
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.get("GameScreen", "instance") == null && GameDriver.state() == 81;
            }
        });
        assertFalse(is(hero, "alive"));
        assertTrue(((String[]) GameDriver.get("MainMenuScreen", "scrollLines")).length > 0);
        GameDriver.screen();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(21);
    }

    @Test
    public void aScriptedFightCannotBeFledAndItsScriptGoesOnAfterTheWin() throws Exception {
        // Talking in scene 3 at 160, 96 and reading the whole script starts a fixed battle with
        // two enemies in reserve.
        ScriptTest.talk(3, 160, 96);
        ScriptTest.readAll();
        GameDriver.waitState(16);
        assertTrue(is(game, "fixedBattle"));
        assertEquals(2, ((Vector) GameDriver.get(game, "enemyReserve")).size());
        playerTurn();
        // 1001 gold pays the 1000 for the sweep, which wins the fight. messageReturn 3 then brings
        // the game back to the scene state 3, where the script goes on speaking.
        GameDriver.set("GameScreen", "funds", new Long(1001));
        command("\u706d");
        battleOver();
        assertEquals(3, of(game, "messageReturn"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, GameDriver.state());
        assertTrue(ScriptTest.said().startsWith("\u55f7\u2026\u2026"));
    }

    // A weapon wears by one use an attack; worn out, it goes back to the bag and stops counting
    @Test
    public void aWornOutWeaponGoesBackToTheBag() throws Exception {
        fight(new int[] {4}, 1, false);
        final Object hero = unit(0, true);
        put(unit(0, false), "hp", 5000);
        // Item 2 at level 1 adds 8 attack once applyPassives runs. The single strike brings its
        // level to 0.
        Object sword = GameDriver.call(game, "createItem", new Object[] {new Integer(2)});
        put(sword, "level", 1);
        GameDriver.set(hero, "weapon", sword);
        GameDriver.call("Monster", "applyPassives", new Object[] {hero});
        assertEquals(of(hero, "orgAtt") + 8, of(hero, "attack"));
        int swords = ((Integer) GameDriver.call(game, "countItem", new Object[] {new Integer(2)})).intValue();
        strike();
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.get(hero, "weapon") == null;
            }
        });
        // The worn sword has level 0, attack is back to orgAtt, and the bag holds one more item 2.
        assertEquals(0, of(sword, "level"));
        assertEquals(of(hero, "orgAtt"), of(hero, "attack"));
        assertEquals(swords + 1, ((Integer) GameDriver.call(game, "countItem", new Object[] {new Integer(2)})).intValue());
    }

    // Rules of a normal attack, with a random source that gives one number: a dodge, the least damage, a critical hit
    @Test
    public void hitRollsDodgeFloorAndCritical() throws Exception {
        fight(new int[] {3}, 1, false);
        Object view = view();
        GameDriver.set("GameScreen", "random", constant(0));
        // With rolls of 0: attack 100 and agility 10 against defence 20 and agility 30 give 0
        // damage. Against agility 10 they give 160 with the critical flag 1.
        int[] dodged = roll(view, 100, 10, 20, 30);
        assertEquals(0, dodged[0]);
        int[] critical = roll(view, 100, 10, 20, 10);
        assertEquals(160, critical[0]);
        assertEquals(1, critical[1]);
        GameDriver.set("GameScreen", "random", constant(50));
        // With rolls of 50, the normal hit is 80 + 50 % 26 = 80 + 24 = 104 with flag 0. Attack 30
        // gives 20 + 50 % 20 = 20 + 10 = 30.
        int[] normal = roll(view, 100, 10, 20, 10);
        assertEquals(80 + 50 % 26, normal[0]);
        assertEquals(0, normal[1]);
        int[] floor = roll(view, 30, 10, 20, 10);
        assertEquals(20 + 50 % 20, floor[0]);
    }

    // rollHit(attack, agility, luck, element, defence, agility, luck, element), both of element 1
    static int[] roll(Object view, int attack, int agility, int defense, int targetAgility) {
        // Luck is 0 on both sides in every call.
        return (int[]) GameDriver.call(view, "rollHit", new Object[] {new Integer(attack), new Integer(agility), new Integer(0), new Integer(1),
                new Integer(defense), new Integer(targetAgility), new Integer(0), new Integer(1)});
    }
}
