/*
 * Holds one battle unit's stats, skills, equipment slots and battle animation state, together with
 * static helpers that load and cache the per-kind monster table and its sprites. loadMonsterTable
 * fills groups; the constructor, advanceToLevel and growStats then set stats and skills from a
 * kind's base attributes. Battle code puts a unit into a state through enterAttackState,
 * startBattle, enterDeathState or enterEscapeState. updateState then advances that state once per
 * tick, and drawMonster renders from the same fields. applyPassives rebuilds the effective stats
 * from the base values whenever equipment, buffs or ailments change. The melee phase counters and
 * the combo accumulator are static, so every unit shares them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 此类为玩家和怪物共通的“角色”类
public final class Monster {
    /**
     * Per-kind table indexed by kind id in getSprite, getUseWid, getDropTable, getMonsterName,
     * getSpriteId and releaseSprite. It stays null until loadMonsterTable has run, so it must be
     * loaded before any of those calls.
     */
    static Group[] groups = null;
    int action = 0;
    int crt = 0;
    int dodge = 0;
    int drawX;
    int drawY;
    int drawWidth;
    int drawHeight;
    String name = "";
    /**
     * Per-target results handed to startBattle. In the skill state, entry k is applied to
     * gameScreen.affectedUnits[k], so this array must be at least as long as that one.
     */
    private StatusEffect[] ses;
    /**
     * Set true when a melee or skill sequence finishes, and set false when the slide-back in state
     * 4 ends. drawMonster draws the acted marker over idle units for which it is true.
     */
    boolean acted = false;
    boolean runaway = false;
    private GameScreen gameScreen;
    int kindId;
    /**
     * hp is the current value and hpCap the effective ceiling after equipment and bonuses. maxHp
     * is the base from the kind table plus level growth; restoreStats rebuilds hpCap from maxHp
     * but keeps the amount of damage already taken.
     */
    int hp;
    int maxHp;
    int hpCap;
    int attack;
    /**
     * Fields with the org prefix hold base values. The matching unprefixed fields are effective
     * values that applyPassives rebuilds from the base on every call, so a lasting change must
     * also go into the org field, as growStats does.
     */
    int orgAtt;
    int luck;
    int orgLuck;
    int defense;
    int orgDef;
    int agility;
    int orgAgi;
    int magicAttack;
    int orgMagicAttack;
    /**
     * Same scheme as hp: mp is current, maxMp is the effective cap, and orgMaxMp is the base that
     * restoreStats copies into maxMp.
     */
    int mp;
    int maxMp;
    int orgMaxMp;
    /**
     * Drives both updateState and drawMonster. 0 is idle, 1 melee attack, 2 hit, 3 dying blink, 4
     * slide back, 5 and 9 struck by a skill effect (9 without shaking), 6 casting, 7 sliding out.
     * 8 is set when the slide-out completes and has no case in either switch.
     */
    int actionState;
    /**
     * Ticks left in a hit state before the pending value is settled into hp; each hit or skill
     * particle frame sets it back to 20.
     */
    private int damagedTimer = 0;
    /**
     * Timers for the state 3 blink: diedTimer rises by 2 per step up to 8, and diedTimer2 is the
     * wait before the next step.
     */
    private int diedTimer = 0;
    private int diedTimer2 = 0;
    /**
     * Signed value shown above the unit: negative for damage, positive for healing, zero for the
     * miss label. When isStateChange is set, state 2 also adds it to hp.
     */
    private int floatCounter = 0;
    /**
     * Id given to enterAttackState. A negative value is the case in which the equipped weapon is
     * tested for wear.
     */
    private int xgwID = 0;
    /**
     * xgwTimer counts up to 15 during hit states and selects the hit-effect frame. xgwTimer2
     * counts down from 20 while casting and drives the cast overlay. xgwTimer3 counts down 10
     * ticks after skill results are applied, before the cast state ends.
     */
    private int xgwTimer = 0;
    private int xgwTimer2 = 0;
    private int xgwTimer3 = 0;
    /**
     * Created by startBattle and disposed when state 6 ends. updateState case 6 reads it every
     * tick, so it must not be null while actionState is 6.
     */
    ItemHelper skillEffect = null;
    int level = 0;
    int exp = 0;
    int experienceNeed = 0;
    /**
     * Four slots whose column 0 is the skill id (-1 for empty) and column 1 its level. addSkill
     * keeps the ids sorted, and removeSkill keeps filled slots packed at the front.
     */
    int[][] skills = new int[4][3];
    boolean alive = true;
    ItemConfig weapon;
    /**
     * Parallel to equipIds: equips[i] is the item in the slot whose type id is equipIds[i], or
     * null when the slot is empty.
     */
    ItemConfig[] equips;
    int[] equipIds;
    /**
     * Countdown for the floating number. setFloatDamage starts it at 20 when it is not running,
     * updateState lowers it once per tick, and drawMonster shows the number while it is above 0.
     * -1 means idle.
     */
    private int atkWID = -1;
    /**
     * Per-digit offsets and flags passed to GameScreen.drawBouncingNumber; drawMonster sizes both
     * arrays to the printed length of floatCounter.
     */
    private int[] numInfo;
    private boolean[] numInfo2;
    /**
     * Number of filled skill slots; addSkill refuses new skills once it reaches 4.
     */
    int skillCount = 0;
    int round = 0;
    /**
     * Side marker set by the enter methods. In states 4 and 7, -1 selects the playerSlideX and
     * playerUnits arrays; any other value selects the enemy arrays.
     */
    int nextRound = 0;
    int nextRound2 = 0;
    boolean isPlayer = false;
    int animRow = 0;
    int animFrame = 0;
    /**
     * Body sprites are drawn with -facing passed to GfxUtil.isNone, while several effect overlays
     * pass facing unnegated.
     */
    int facing = 1;
    /**
     * statusEffect holds an ailment (types 2 to 6), and buff holds a stat modifier (types 15 to
     * 25) that applyPassives applies. Both are compared by identity with incoming effects, so the
     * same object is not announced twice.
     */
    StatusEffect statusEffect = null;
    StatusEffect buff = null;
    boolean[] modelling = new boolean[2];
    int x = 0;
    boolean state2 = false;
    int badgeTurns;
    int badgeValue;
    private boolean auto = false;
    /**
     * Phase (0 to 6) of the melee sequence run in state 1, with xgwType2 counting ticks inside a
     * phase. Both are static and enterAttackState resets them, so only one melee attack can be in
     * progress at a time.
     */
    private static int xgwType;
    private static int xgwType2;
    /**
     * Static flag set by applyAction and by skill particle hits. When a hit state's damagedTimer
     * runs out, floatCounter or the combo total is added to hp only if this flag is true at that
     * moment.
     */
    private static boolean isStateChange;
    /**
     * Rows played in a combo, or null when no combo is running. modelBoy2 counts the rows played
     * so far and is also the next index written.
     */
    private static int[] modelBoy;
    private static int modelBoy2;
    static int rewardBonus;
    /**
     * Combo damage total. applyAction adds each hit's value to it under attack style 0 with a
     * combo earned, and state 2 applies the whole total in one call and then clears it.
     */
    private static int numout2;

    static {
        int[][] array = new int[3][];
        array[0] = new int[]{0, 0, 8, 14};
        array[1] = new int[]{8, 0, 25, 14};
        array[2] = new int[]{33, 0, 23, 8};
        // Shared melee phase counters and the state-change flag start at rest before any attack.
        xgwType = 0;
        xgwType2 = 0;
        isStateChange = false;
    }

    /**
     * Returns the kind's animation from a cache held on its catalog entry, building it from the
     * entry's label on first use. releaseSprite and releaseSprites null that cache, so the next
     * call rebuilds it. groups must be loaded first, and findEntry must return an entry for the
     * kind's image id.
     */
    public static Animation getSprite(int id, GameScreen gameScreen) {
        new EntryTable(gameScreen);
        final CatalogItem entry = EntryTable.findEntry(Monster.groups[id].imageId);
        if (entry.kind == null) {
            entry.kind = new Animation(entry.label);
        }
        return entry.kind;
    }

    /**
     * Returns the index of the first equipIds slot whose type id equals n, or -1 when none matches
     * or the array is empty. When n is 3 and slot 0 does not hold 3, the first pass returns 2, so
     * only slot 0 is compared for that value.
     */
    static int findSkillSlot(final Monster monster, final int n) {
        int second = -1;
        for (int i = 0; i < monster.equipIds.length; ++i) {
            if (monster.equipIds[i] == n) {
                second = i;
                break;
            }
            if (n == 3) {
                second = 2;
                break;
            }
        }
        return second;
    }

    /**
     * Rolls base stats from the kind's seven table values plus a random bonus: HP and MP with
     * bound 20, attack and magic 8, defense 5, agility 6, luck 5. restoreStats then turns these
     * into current values, and growStats runs until level reaches n. Each growStats call raises
     * level by one, so the loop ends; if level is already at least n, no growth happens.
     */
    static void advanceToLevel(final Monster monster, final int n) {
        new EntryTable(monster.gameScreen);
        final int[] array = EntryTable.copyFrameIds(monster.kindId);
        monster.maxHp = array[0] + GfxUtil.randomBelow(GameScreen.random, 20);
        monster.orgMaxMp = array[1] + GfxUtil.randomBelow(GameScreen.random, 20);
        monster.orgAtt = array[2] + GfxUtil.randomBelow(GameScreen.random, 8);
        monster.orgMagicAttack = array[3] + GfxUtil.randomBelow(GameScreen.random, 8);
        monster.orgDef = array[4] + GfxUtil.randomBelow(GameScreen.random, 5);
        monster.orgAgi = array[5] + GfxUtil.randomBelow(GameScreen.random, 6);
        monster.orgLuck = array[6] + GfxUtil.randomBelow(GameScreen.random, 5);
        // Must run before the growth loop so that hp, mp and the effective stats exist for
        // growStats to add to.
        restoreStats(monster);
        while (monster.level < n) {
            growStats(monster, false);
        }
    }

    /**
     * Clears the weapon and creates one empty equipment slot per type id from
     * ItemConfig.getSlotTypeIds, copying those ids into equipIds.
     */
    private static void resetSkills(final Monster monster) {
        monster.weapon = null;
        final int[] usableItemIds = ItemConfig.getSlotTypeIds();
        monster.equipIds = new int[usableItemIds.length];
        monster.equips = new ItemConfig[usableItemIds.length];
        for (int i = 0; i < usableItemIds.length; ++i) {
            monster.equipIds[i] = usableItemIds[i];
        }
    }

    /**
     * Builds a level-1 unit with empty skill slots and empty equipment. Its stats stay zero until
     * advanceToLevel or other code sets them, and experienceNeed comes from GameScreen.expRequired
     * for level 1.
     */
    public Monster(final GameScreen gameScreen, final int kindId) {
        this.state2 = false;
        this.nextRound2 = 0;
        this.skillCount = 0;
        this.round = 0;
        for (int i = 0; i < this.modelling.length; ++i) {
            this.modelling[i] = false;
        }
        this.isPlayer = false;
        resetSkills(this);
        this.gameScreen = gameScreen;
        this.kindId = kindId;
        this.runaway = false;
        this.level = 1;
        for (int j = 0; j < this.skills.length; ++j) {
            this.skills[j][0] = -1;
        }
        this.alive = true;
        this.exp = 0;
        this.experienceNeed = GameScreen.expRequired(this, this.level);
    }

    /**
     * Stores the number and starts the 20-tick display only when no display is running. A second
     * value arriving inside the window replaces the number without restarting the timer.
     */
    private static void setFloatDamage(final Monster monster, final int n) {
        monster.floatCounter = n;
        if (monster.atkWID < 0) {
            monster.atkWID = 20;
        }
    }

    /**
     * Performs one level-up. Surplus experience carries over, floored at 0, and the next
     * requirement is recomputed. Unless force is set, a roll of 0 from randomBelow(9) skips stat
     * growth for this level. Otherwise each of the seven attributes gets a growth range and a
     * percent chance derived from the kind's base value.
     */
    static void growStats(final Monster monster, final boolean force) {
        ++monster.level;
        monster.exp -= monster.experienceNeed;
        if (monster.exp < 0) {
            monster.exp = 0;
        }
        monster.experienceNeed = GameScreen.expRequired(monster, monster.level);
        if (!force && GfxUtil.randomBelow(GameScreen.random, 9) == 0) {
            return;
        }
        new EntryTable(monster.gameScreen);
        // growth[attr][0] = growth range, growth[attr][1] = chance in percent
        final int[][] growth = new int[7][2];
        final int[] baseAttrs = EntryTable.copyFrameIds(monster.kindId);
        // HP range is base/4 with a floor of 20, and its chance is 20 + (base - 60) clamped to
        // 20..80. For example, base 100 gives range 25 and chance 60.
        if ((growth[0][0] = baseAttrs[0] / 4) < 20) {
            growth[0][0] = 20;
        }
        if (growth[0][0] <= 5) {
            growth[0][0] = 5;
        }
        if ((growth[0][1] = 20 + (baseAttrs[0] - 60)) < 20) {
            growth[0][1] = 20;
        }
        if (growth[0][1] > 80) {
            growth[0][1] = 80;
        }
        // The other attributes follow the same pattern with their own floors and offsets. MP uses
        // floor 10 and offset 40, attack 20 and 25, magic 15 and 25, defense 10 and 10, agility 10
        // and 10, luck 8 and 10.
        if ((growth[1][0] = baseAttrs[1] / 4) <= 10) {
            growth[1][0] = 10;
        }
        if ((growth[1][1] = 10 + (baseAttrs[1] - 40)) < 20) {
            growth[1][1] = 20;
        }
        if (growth[1][1] > 80) {
            growth[1][1] = 80;
        }
        if ((growth[2][0] = baseAttrs[2] / 4) <= 20) {
            growth[2][0] = 20;
        }
        if ((growth[2][1] = 20 + (baseAttrs[2] - 25)) < 20) {
            growth[2][1] = 20;
        }
        if (growth[2][1] > 80) {
            growth[2][1] = 80;
        }
        if ((growth[3][0] = baseAttrs[3] / 4) <= 15) {
            growth[3][0] = 15;
        }
        if ((growth[3][1] = 20 + (baseAttrs[3] - 25)) < 20) {
            growth[3][1] = 20;
        }
        if (growth[3][1] > 80) {
            growth[3][1] = 80;
        }
        if ((growth[4][0] = baseAttrs[4] / 4) <= 10) {
            growth[4][0] = 10;
        }
        if ((growth[4][1] = 20 + (baseAttrs[4] - 10)) < 20) {
            growth[4][1] = 20;
        }
        if (growth[4][1] > 80) {
            growth[4][1] = 80;
        }
        if ((growth[5][0] = baseAttrs[5] / 4) < 10) {
            growth[5][0] = 10;
        }
        if ((growth[5][1] = 20 + (baseAttrs[5] - 10)) < 20) {
            growth[5][1] = 20;
        }
        if (growth[5][1] > 80) {
            growth[5][1] = 80;
        }
        if ((growth[6][0] = baseAttrs[6] / 4) < 8) {
            growth[6][0] = 8;
        }
        if ((growth[6][1] = 20 + (baseAttrs[6] - 10)) < 20) {
            growth[6][1] = 20;
        }
        if (growth[6][1] > 80) {
            growth[6][1] = 80;
        }
        // An attribute grows when the percent roll is at most its chance. The gain is range/2 plus
        // a roll below range/2; with range 25 that is 12 plus a roll below 12. Both the effective
        // and the base field rise, so the gain survives later calls to applyPassives.
        for (int i = 0; i < growth.length; ++i) {
            final int[] entry = growth[i];
            if (GfxUtil.randomBelow(GameScreen.random, 100) <= entry[1]) {
                final int n = 0 + entry[0] / 2;
                final int n2 = n + GfxUtil.randomBelow(GameScreen.random, entry[0] / 2);
                switch (i) {
                    case 0:
                        monster.hp += n2;
                        monster.hpCap += n2;
                        monster.maxHp += n2;
                        break;
                    case 1:
                        monster.mp += n2;
                        monster.maxMp += n2;
                        monster.orgMaxMp += n2;
                        break;
                    case 2:
                        monster.attack += n2;
                        monster.orgAtt += n2;
                        break;
                    case 3:
                        monster.magicAttack += n2;
                        monster.orgMagicAttack += n2;
                        break;
                    case 4:
                        monster.defense += n2;
                        monster.orgDef += n2;
                        break;
                    case 5:
                        monster.agility += n2;
                        monster.orgAgi += n2;
                        break;
                    case 6:
                        monster.luck += n2;
                        monster.orgLuck += n2;
                        break;
                    default:
                        break;
                }
            }
        }
        // Kinds 0, 1 and 2 draw skill ids from their own block of four, starting at 0, 4 and 8. At
        // levels 10, 20 and 30, slots 1, 2 and 3 receive base+1, base+2 and base+3 if that slot is
        // still empty. For example, kind 1 reaching level 20 with slots 1 and 2 empty gains ids 5
        // and 6.
        int n3 = 0;
        if (monster.kindId == 0) {
            n3 = 0;
        }
        else if (monster.kindId == 1) {
            n3 = 4;
        }
        else if (monster.kindId == 2) {
            n3 = 8;
        }
        if (monster.kindId <= 2) {
            if (monster.level >= 10 && monster.skills[1][0] == -1) {
                addSkill(monster, n3 + 1, 1);
            }
            if (monster.level >= 20 && monster.skills[2][0] == -1) {
                addSkill(monster, n3 + 2, 1);
            }
            if (monster.level >= 30 && monster.skills[3][0] == -1) {
                addSkill(monster, n3 + 3, 1);
            }
        }
    }

    /**
     * Returns the kind's element field from groups; getSpriteId returns the same value.
     */
    static int getUseWid(final int n) {
        return Monster.groups[n].element;
    }

    /**
     * Linear scan over column 0. Because empty slots hold -1, asking for -1 returns true whenever
     * any slot is free.
     */
    static boolean hasSkill(final Monster monster, final int n) {
        for (int i = 0; i < monster.skills.length; ++i) {
            if (n == monster.skills[i][0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refuses the skill when four are already known or when the id is present. Otherwise it
     * inserts the id at its sorted position with level 1 and returns true.
     */
    static boolean addSkill(final Monster monster, final int n, final int n2) {
        if (monster.skillCount >= 4) {
            return false;
        }
        if (hasSkill(monster, n)) {
            return false;
        }
        // Slot 0 is empty only when the list is empty, because removeSkill keeps filled slots
        // packed at the front.
        if (monster.skills[0][0] == -1) {
            monster.skills[0][0] = n;
            monster.skills[0][1] = 1;
            ++monster.skillCount;
            return true;
        }
        // keep the skill list sorted by id, shifting larger ids down
        for (int i = monster.skills.length - 1; i > 0; --i) {
            // Walks from the end and shifts larger ids down one slot until it finds one not above
            // n. For example, [3,7,-1,-1] with n=5 moves 7 into slot 2, stops at 3, and gives
            // [3,5,7,-1].
            if (monster.skills[i - 1][0] != -1) {
                if (n >= monster.skills[i - 1][0]) {
                    monster.skills[i][0] = n;
                    monster.skills[i][1] = 1;
                    ++monster.skillCount;
                    return true;
                }
                monster.skills[i][0] = monster.skills[i - 1][0];
                monster.skills[i][1] = monster.skills[i - 1][1];
            }
        }
        // Reached when n is smaller than every stored id and all of them have been shifted down,
        // so n goes first. For example, [5,9,-1,-1] with n=2 becomes [2,5,9,-1].
        monster.skills[0][0] = n;
        monster.skills[0][1] = 1;
        ++monster.skillCount;
        return true;
    }

    /**
     * Clears the matching slot, shifts later slots up one place and clears the last slot, so
     * filled slots stay packed. Returns false when the id is absent.
     */
    static boolean removeSkill(final Monster monster, final int n) {
        if (!hasSkill(monster, n)) {
            return false;
        }
        for (int i = 0; i < monster.skills.length; ++i) {
            if (monster.skills[i][0] == n) {
                monster.skills[i][0] = -1;
                monster.skills[i][1] = 0;
                --monster.skillCount;
                if (i != monster.skills.length - 1) {
                    for (int j = i; j < monster.skills.length - 1; ++j) {
                        monster.skills[j][0] = monster.skills[j + 1][0];
                        monster.skills[j][1] = monster.skills[j + 1][1];
                    }
                    monster.skills[monster.skills.length - 1][0] = -1;
                    monster.skills[monster.skills.length - 1][1] = 0;
                    return true;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a skill cast. It builds an ItemHelper from n and n2, reads the effect's script, and
     * creates the effect's particles on every target in rows. It then puts the caster into state 6
     * with the cast and post-effect timers set.
     */
    static void startBattle(final Monster monster, final int n, final StatusEffect[] ses, final int n2, final Monster[] rows) {
        monster.skillEffect = null;
        monster.skillEffect = new ItemHelper(monster.gameScreen, n, n2);
        final ItemHelper item = monster.skillEffect;
        // The direction is +1 when the caster is gameScreen.attacker and -1 otherwise. In state 6,
        // -1 makes each particle hit assign gameScreen.attacker and +1 assigns gameScreen.target.
        final int direction = monster == monster.gameScreen.attacker ? 1 : -1;
        item.targets = rows;
        item.battleSprite = new Alignment(item.gameScreen);
        final Alignment battleSprite = item.battleSprite;
        new MagicLoader(item.gameScreen);
        final String script = MagicLoader.getScript(item.id);
        // The script must hold an <init>…</init> block whose lines end in "\r\n". It contains
        // @name:, optional anchor flags, an optional @myOwn, and @count: and @frame:, whose values
        // go through Integer.parseInt, which throws on text that is not a number.
        final String text = GameScreen.display.readText(script);
        if (text != null && !text.equals("")) {
            final int index = text.indexOf("<init>", 0);
            final String substring = text.substring(index + 1, text.indexOf("</init>", index));
            final int n4 = substring.indexOf(":", substring.indexOf("@name:", 0));
            final String animationName = substring.substring(n4 + 1, substring.indexOf("\r\n", n4));
            battleSprite.animation = new Animation(animationName);
            // Anchor flags are tested in a fixed order and each match overwrites the previous one,
            // so the last matching flag in this order wins. With no flag, the anchor keeps
            // whatever Alignment gave it.
            if (substring.indexOf("@middle", 0) != -1) {
                battleSprite.anchor = "middle";
            }
            if (substring.indexOf("@randomtop!", 0) != -1) {
                battleSprite.anchor = "randomTop";
            }
            if (substring.indexOf("@randombottom!", 0) != -1) {
                battleSprite.anchor = "randomBottom";
            }
            if (substring.indexOf("@randommiddle!", 0) != -1) {
                battleSprite.anchor = "randomMiddle";
            }
            if (substring.indexOf("@randomtopleft!", 0) != -1) {
                battleSprite.anchor = "randomTopLeft";
            }
            if (substring.indexOf("@randomall", 0) != -1) {
                battleSprite.anchor = "randomall";
            }
            if (substring.indexOf("@myOwn", 0) != -1) {
                battleSprite.myDirection = true;
            }
            // @count goes to targetX, the number of particles per target per skill level. @frame
            // goes to targetY, the delay in ticks between successive particles.
            final int n5 = substring.indexOf(":", substring.indexOf("@count", 0));
            battleSprite.targetX = Integer.parseInt(substring.substring(n5 + 1, substring.indexOf("\r\n", n5)));
            final int n6 = substring.indexOf(":", substring.indexOf("@frame", 0));
            battleSprite.targetY = Integer.parseInt(substring.substring(n6 + 1, substring.indexOf("\r\n", n6)));
        }
        item.direction = direction;
        item.phase = 2;
        // One particle per target, per count, per skill level. For example, count 2, skill level 3
        // and 2 targets give 12 particles, stored at index i*6+j.
        item.particleGroups = new BattleState[item.battleSprite.targetX * item.skillLevel * item.targets.length];
        // With @myOwn the direction is reversed.
        if (item.battleSprite.myDirection) {
            if (item.direction == -1) {
                item.direction = 1;
            }
            else if (item.direction == 1) {
                item.direction = -1;
            }
        }
        for (int i = 0; i < item.targets.length; ++i) {
            for (int j = 0; j < item.battleSprite.targetX * item.skillLevel; ++j) {
                final BattleState particleGroup = new BattleState();
                // mode is the particle's start delay in ticks. With @frame 4 the particles for one
                // target start at 0, 4, 8 and so on.
                particleGroup.mode = j * item.battleSprite.targetY;
                particleGroup.myDirection = item.battleSprite.myDirection;
                particleGroup.unit = item.targets[i];
                item.particleGroups[i * item.battleSprite.targetX * item.skillLevel + j] = particleGroup;
                final Monster unit = item.targets[i];
                int offX = unit.drawX;
                int offY = unit.drawY;
                final int width = unit.drawWidth;
                final int height = unit.drawHeight;
                // Places the particle relative to the target's draw box. middle keeps the origin.
                // randomall picks a random x across the width and a y in the upper two thirds.
                // randomTop picks a random x at the top, randomBottom at two thirds of the height
                // (height 60 gives 40), and randomMiddle at half the height. randomTopLeft moves
                // to the right edge only when the direction is -1.
                if (!item.battleSprite.anchor.equals("middle")) {
                    if (item.battleSprite.anchor.equals("randomall")) {
                        offX += GfxUtil.randomBelow(GameScreen.random, width);
                        offY += GfxUtil.randomBelow(GameScreen.random, height / 3 << 1);
                    }
                    else if (item.battleSprite.anchor.equals("randomTop")) {
                        offX += GfxUtil.randomBelow(GameScreen.random, width);
                    }
                    else if (item.battleSprite.anchor.equals("randomBottom")) {
                        offX += GfxUtil.randomBelow(GameScreen.random, width);
                        offY += height / 3 << 1;
                    }
                    else if (item.battleSprite.anchor.equals("randomMiddle")) {
                        offX += GfxUtil.randomBelow(GameScreen.random, width);
                        offY += height / 2;
                    }
                    else if (item.battleSprite.anchor.equals("randomTopLeft") && item.direction == -1) {
                        offX += width;
                    }
                }
                particleGroup.cooldown = offX;
                particleGroup.count = offY;
            }
        }
        // Enters casting: xgwTimer2 at 20 feeds the cast overlay, and xgwTimer3 at 10 is the delay
        // after results are applied.
        monster.actionState = 6;
        monster.xgwTimer2 = 20;
        monster.xgwTimer3 = 10;
        monster.ses = ses;
        monster.floatCounter = 0;
        // Kinds other than 0 to 2 cast with row 0, fastMode uses row 1, and otherwise the
        // second-to-last row of the kind's sprite is used.
        if (monster.kindId != 0 && monster.kindId != 1 && monster.kindId != 2) {
            monster.animRow = 0;
        }
        else if (GameScreen.instance.fastMode) {
            monster.animRow = 1;
        }
        else {
            monster.animRow = Animation.rowCount(getSprite(monster.kindId, monster.gameScreen)) - 2;
        }
        monster.animFrame = 0;
    }

    /**
     * Enters state 4, where updateState moves the unit's slide offset back by 10 per tick until it
     * drops below 0, then clears acted and returns to idle. type is stored in nextRound and picks
     * the side, with -1 meaning the player arrays.
     */
    static void enterDeathState(final Monster monster, final int type) {
        monster.nextRound = type;
        monster.atkWID = -1;
        monster.actionState = 4;
    }

    /**
     * Enters state 7, where updateEscape moves the unit outward by 15 per tick until the offset
     * passes the sprite width plus 30, then sets state 8.
     */
    static void enterEscapeState(final Monster monster, final int type) {
        monster.nextRound = type;
        monster.atkWID = -1;
        monster.actionState = 7;
    }

    /**
     * Returns the unit to idle at row 0, frame 0, and cancels the floating number and the cast
     * overlay timer.
     */
    static void resetState(final Monster monster) {
        monster.atkWID = -1;
        monster.xgwTimer2 = 0;
        monster.actionState = 0;
        monster.animRow = 0;
        monster.animFrame = 0;
    }

    /**
     * Starts the melee sequence. It resets the shared phase counters, so calling it for another
     * unit while an attack is running restarts that sequence. With a negative xgwID, a weapon for
     * which wearDown returns true is removed through dropWornPiece.
     */
    static void enterAttackState(final Monster monster, final int xgwID, final boolean auto, final int type) {
        Monster.xgwType = 0;
        Monster.xgwType2 = 0;
        monster.auto = auto;
        monster.atkWID = -1;
        monster.actionState = 1;
        monster.nextRound = type;
        monster.xgwID = xgwID;
        if (monster.xgwID < 0 && monster.weapon != null && monster.gameScreen.wearDown(monster.weapon)) {
            GameScreen.dropWornPiece(monster, ItemConfig.getTypeIndex(monster.weapon.itemId, monster.gameScreen));
        }
        final int n = Animation.rowCount(getSprite(monster.kindId, monster.gameScreen));
        // Chooses the strike row. Style 2 with a combo earned, or any kind other than 1, takes a
        // random row from 1 upward, never row 0. Kind 1 uses row 4 under style 1 and a random row
        // from 1 to 3 otherwise.
        if (monster.gameScreen.battleView.attackStyle == 2 && monster.gameScreen.battleView.comboEarned) {
            monster.animRow = GfxUtil.randomBelow(GameScreen.random, n - 1) + 1;
        }
        else {
            int sprite;
            if (monster.kindId == 1) {
                if (monster.gameScreen.battleView.attackStyle == 1) {
                    sprite = 4;
                }
                else {
                    sprite = GfxUtil.randomBelow(GameScreen.random, 3) + 1;
                }
            }
            else {
                sprite = GfxUtil.randomBelow(GameScreen.random, n - 1) + 1;
            }
            monster.animRow = sprite;
        }
        monster.animFrame = 0;
    }

    /**
     * Adds the chance of every magic of type n on monster2's weapon and equipment, and returns
     * true when the percent roll is at most that total. A total of 0 always fails, and totals of
     * 100 or more are cut to 98. For example, weapon 30 plus ring 25 gives 55. monster only
     * supplies the gameScreen.
     */
    private static boolean rollSkillTrigger(final Monster monster, final Monster monster2, final int n) {
        int n2 = 0;
        StatusEffect statusEffect;
        if (monster2.weapon != null && (statusEffect = ItemConfig.getMagic(monster2.weapon, monster2.weapon.itemId, monster.gameScreen)) != null && statusEffect.type == n) {
            n2 += ItemConfig.getMagic(monster2.weapon, monster2.weapon.itemId, monster.gameScreen).chance;
        }
        for (int i = 0; i < monster2.equips.length; ++i) {
            StatusEffect statusEffect2;
            if (monster2.equips[i] != null && (statusEffect2 = ItemConfig.getMagic(monster2.equips[i], monster2.equips[i].itemId, monster.gameScreen)) != null && statusEffect2.type == n) {
                n2 += ItemConfig.getMagic(monster2.equips[i], monster2.equips[i].itemId, monster.gameScreen).chance;
            }
        }
        final int randomBelow = GfxUtil.randomBelow(GameScreen.random, 100);
        if (n2 > 0) {
            if (n2 >= 100) {
                n2 = 98;
            }
            if (randomBelow <= n2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Status types 2, 3, 4 and 5 are blocked when monster2's gear triggers magic types 11, 12, 13
     * and 14 respectively; any other type always applies.
     */
    private static boolean canApplyStatus(final Monster monster, final Monster monster2, final StatusEffect statusEffect) {
        switch (statusEffect.type) {
            case 2: {
                return !rollSkillTrigger(monster, monster2, 11);
            }
            case 3: {
                return !rollSkillTrigger(monster, monster2, 12);
            }
            case 4: {
                return !rollSkillTrigger(monster, monster2, 13);
            }
            case 5: {
                return !rollSkillTrigger(monster, monster2, 14);
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Registers an incoming hit on the struck unit. floatCounter is the signed value, and b goes
     * into isStateChange to decide whether state 2 later settles it into hp. hp itself is not
     * changed here; the damage lands when damagedTimer runs out.
     */
    private static void applyAction(final Monster monster, final int floatCounter, final StatusEffect statusEffect, final boolean auto, final boolean b) {
        Monster.isStateChange = b;
        // being hit wakes a sleeping unit
        if (monster.statusEffect != null && monster.statusEffect.type == 2) {
            monster.statusEffect = null;
        }
        // The roll is bounded by the struck unit's own attack and is only used by style 1.
        final int randomBelow = GfxUtil.randomBelow(GameScreen.random, monster.attack);
        switch (monster.gameScreen.battleView.attackStyle) {
            case 0: {
                if (monster.gameScreen.battleView.comboEarned) {
                    Monster.numout2 += floatCounter;
                }
                break;
            }
            case 1: {
                // Under style 1, a roll above half the attack that is even gives an ailment for
                // one turn. A last digit of 6 or 8 gives burn (type 5) with amount hp/20; 0, 2 or
                // 4 gives sleep. For example, with attack 100 a roll of 78 burns and a roll of 62
                // sleeps. This replaces any current ailment without a resistance check.
                if (randomBelow > monster.attack / 2 && randomBelow % 2 == 0) {
                    if (randomBelow % 10 > 5) {
                        final StatusEffect statusEffect2 = new StatusEffect();
                        statusEffect2.type = 5;
                        statusEffect2.amount = monster.hp / 20;
                        statusEffect2.turns = 1;
                        monster.statusEffect = statusEffect2;
                        break;
                    }
                    final StatusEffect statusEffect3 = new StatusEffect();
                    statusEffect3.type = 2;
                    statusEffect3.amount = 0;
                    statusEffect3.turns = 1;
                    monster.statusEffect = statusEffect3;
                }
                break;
            }
            case 2: {
                break;
            }
            default: {
                break;
            }
        }
        // The incoming effect is checked against the struck unit's own gear, since both arguments
        // are the same unit. It is announced only when it differs from the current ailment object,
        // and applyPassives then recomputes the stats.
        if (statusEffect != null && canApplyStatus(monster, monster, statusEffect)) {
            if (monster.statusEffect != statusEffect) {
                GameScreen.queueMessage(new StringBuffer().append(monster.gameScreen.getUnitName(monster)).append(StatusEffect.describeStatus(statusEffect)).toString(), null);
            }
            monster.statusEffect = statusEffect;
            applyPassives(monster);
        }
        setFloatDamage(monster, floatCounter);
        monster.actionState = 2;
        monster.damagedTimer = 20;
        monster.xgwTimer = 0;
        // A negative value (damage) tests each equipped piece with wearDown and drops those for
        // which it returns true.
        if (floatCounter < 0) {
            for (int i = 0; i < monster.equips.length; ++i) {
                if (monster.equips[i] != null && monster.gameScreen.wearDown(monster.equips[i])) {
                    GameScreen.dropWornPiece(monster, ItemConfig.getTypeIndex(monster.equips[i].itemId, monster.gameScreen));
                }
            }
        }
    }

    /**
     * Checks immunity skills for an ailment type: sleep 54/55, freeze 50/51, burn 52/53, poison
     * 48/49. The lower id blocks on a roll below 30 out of 100 and is tested first; the higher id
     * always blocks. A block adds a line of text and returns false.
     */
    static boolean canReceiveStatus(final Monster monster, final int n) {
        if (n == 2) {
            if (hasSkill(monster, 54) && GfxUtil.randomBelow(GameScreen.random, 100) < 30) {
                monster.gameScreen.addText(new StringBuffer(String.valueOf(monster.gameScreen.getUnitName(monster))).append("使用 精神炯炯 免役睡眠").toString());
                return false;
            }
            if (hasSkill(monster, 55)) {
                monster.gameScreen.addText(new StringBuffer(String.valueOf(monster.gameScreen.getUnitName(monster))).append("使用 心静神明 免役睡眠").toString());
                return false;
            }
        }
        if (n == 4) {
            if (hasSkill(monster, 50) && GfxUtil.randomBelow(GameScreen.random, 100) < 30) {
                monster.gameScreen.addText(new StringBuffer(String.valueOf(monster.gameScreen.getUnitName(monster))).append("使用 火烈之身 免役冰冻").toString());
                return false;
            }
            if (hasSkill(monster, 51)) {
                monster.gameScreen.addText(new StringBuffer(String.valueOf(monster.gameScreen.getUnitName(monster))).append("使用 破茧化仙 免役冰冻").toString());
                return false;
            }
        }
        if (n == 5) {
            if (hasSkill(monster, 52) && GfxUtil.randomBelow(GameScreen.random, 100) < 30) {
                monster.gameScreen.addText(new StringBuffer(String.valueOf(monster.gameScreen.getUnitName(monster))).append("使用 水龙护体 免役燃烧").toString());
                return false;
            }
            if (hasSkill(monster, 53)) {
                monster.gameScreen.addText(new StringBuffer(String.valueOf(monster.gameScreen.getUnitName(monster))).append("使用 幻火成云 免役燃烧").toString());
                return false;
            }
        }
        if (n == 3) {
            if (hasSkill(monster, 48) && GfxUtil.randomBelow(GameScreen.random, 100) < 30) {
                monster.gameScreen.addText(new StringBuffer(String.valueOf(monster.gameScreen.getUnitName(monster))).append("使用 百毒不侵 免役中毒").toString());
                return false;
            }
            if (hasSkill(monster, 49)) {
                monster.gameScreen.addText(new StringBuffer(String.valueOf(monster.gameScreen.getUnitName(monster))).append("使用 万毒散尽 免役中毒").toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Enters the state 3 blink with both timers at 0, forces hp to 0 and adds a battle text line.
     */
    private static void die(final Monster monster) {
        monster.atkWID = -1;
        monster.actionState = 3;
        monster.hp = 0;
        monster.diedTimer2 = 0;
        monster.diedTimer = 0;
        monster.gameScreen.addText(new StringBuffer(String.valueOf(monster.gameScreen.getUnitName(monster))).append(" 已经阵亡").toString());
    }

    /**
     * When indexOfUnit returns -1 nothing changes, so the unit stays in state 7. Otherwise the
     * stop point is the current cell's width plus 30; for example, width 48 stops once the offset
     * reaches 78. The player branch uses this unit's kind with the player unit's row and frame at
     * that index.
     */
    private static void updateEscape(final Monster monster) {
        if (monster.nextRound == -1) {
            final int indexOfUnit;
            if ((indexOfUnit = GameScreen.indexOfUnit(monster, true)) != -1) {
                monster.gameScreen.playerSlideX[indexOfUnit] += 15;
                if (monster.gameScreen.playerSlideX[indexOfUnit] >= Animation.cellSize(getSprite(monster.kindId, monster.gameScreen), monster.gameScreen.playerUnits[indexOfUnit].animRow, monster.gameScreen.playerUnits[indexOfUnit].animFrame)[0] + 30) {
                    monster.actionState = 8;
                }
            }
        }
        else {
            final int indexOfUnit2;
            if ((indexOfUnit2 = GameScreen.indexOfUnit(monster, false)) != -1) {
                monster.gameScreen.enemySlideX[indexOfUnit2] += 15;
                if (monster.gameScreen.enemySlideX[indexOfUnit2] >= Animation.cellSize(getSprite(monster.gameScreen.enemyUnits[indexOfUnit2].kindId, monster.gameScreen), monster.gameScreen.enemyUnits[indexOfUnit2].animRow, monster.gameScreen.enemyUnits[indexOfUnit2].animFrame)[0] + 30) {
                    monster.actionState = 8;
                }
            }
        }
    }

    /**
     * Advances the unit's current state by one tick, then counts down the floating-number timer.
     * Must be called once per frame for every unit on screen.
     */
    public static void updateState(final Monster monster) {
        switch (monster.actionState) {
            case 1: {
                // attack sequence: step forward, strike, step back
                if (Monster.xgwType == 0) {
                    Monster.xgwType = 1;
                    break;
                }
                // xgwType2 rises from 1 to 7 and resets when it passes 6, so this approach phase
                // lasts seven ticks.
                if (Monster.xgwType == 1) {
                    if (++Monster.xgwType2 > 6) {
                        Monster.xgwType2 = 0;
                        Monster.xgwType = 2;
                    }
                    break;
                }
                if (Monster.xgwType == 2) {
                    Monster.xgwType = 3;
                    break;
                }
                if (Monster.xgwType == 3) {
                    // n is the number of strike rows (every row but row 0), and n2 is the number
                    // of frames in the current row.
                    final int n = Animation.rowCount(getSprite(monster.kindId, monster.gameScreen)) - 1;
                    final int n2 = Animation.partCount(getSprite(monster.kindId, monster.gameScreen), monster.animRow);
                    // A combo starts under style 0 with a combo earned. modelBoy records each row
                    // played, and modelBoy2 counts them from 1.
                    if (monster.gameScreen.battleView.attackStyle == 0 && monster.gameScreen.battleView.comboEarned && Monster.modelBoy == null) {
                        Monster.modelBoy2 = 1;
                        Monster.modelBoy = new int[n];
                        Monster.modelBoy[0] = monster.animRow;
                    }
                    // Rows with no parts advance only on every fifth animTick; other rows advance
                    // every tick.
                    if (n2 <= 0) {
                        if (GameScreen.animTick % 5 == 0) {
                            ++monster.animFrame;
                        }
                    }
                    else {
                        ++monster.animFrame;
                    }
                    int n3;
                    if (monster == monster.gameScreen.attacker) {
                        n3 = monster.attack - monster.gameScreen.target.defense;
                    }
                    else {
                        n3 = monster.attack - monster.gameScreen.attacker.defense;
                    }
                    if (n3 < 0) {
                        n3 = 0;
                    }
                    // Damage is the strike's attack minus the opponent's defense, floored at 0,
                    // plus a roll, then negated. For example, attack 50 against defense 30 gives
                    // -(20 + roll).
                    final int damage = -(n3 + GfxUtil.randomBelow(GameScreen.random, 20));
                    // The final hit comes when a combo has played n rows and the row has ended, or
                    // when there is no combo and the row has ended. The weapon's magic becomes the
                    // effect when its chance is 0 or less, or when the percent roll is at most
                    // that chance.
                    if ((Monster.modelBoy2 >= n && monster.animFrame >= n2) || (Monster.modelBoy == null && monster.animFrame >= n2)) {
                        StatusEffect effect = null;
                        StatusEffect magic;
                        if (monster.weapon != null && (magic = ItemConfig.getMagic(monster.weapon, monster.weapon.itemId, monster.gameScreen)) != null
                                && (magic.chance <= 0 || GfxUtil.randomBelow(GameScreen.random, 100) <= magic.chance)) {
                            effect = magic;
                        }
                        if (monster.gameScreen.battleView.attackStyle != 2 && !monster.gameScreen.battleView.comboEarned) {
                            if (monster == monster.gameScreen.attacker) {
                                applyAction(monster.gameScreen.target, damage, effect, monster.auto, true);
                            }
                            else {
                                applyAction(monster.gameScreen.attacker, damage, effect, monster.auto, true);
                            }
                        }
                        else if (monster == monster.gameScreen.attacker) {
                            applyAction(monster.gameScreen.target, damage, effect, monster.auto, true);
                        }
                        else {
                            applyAction(monster.gameScreen.attacker, damage, effect, monster.auto, true);
                        }
                        Monster.xgwType = 4;
                        break;
                    }
                    // An intermediate combo hit. It lands only when the opponent is idle (state
                    // 0), carries no effect and clears isStateChange. The next row is (row+1) mod
                    // (n+1) with 0 skipped; for n=3, row 3 wraps to 1. With n of 2 or less, kind 3
                    // uses row 1 and other kinds a random row below n.
                    if (Monster.modelBoy2 <= n && monster.animFrame >= n2 && Monster.modelBoy != null) {
                        if (monster == monster.gameScreen.attacker) {
                            if (monster.gameScreen.target.actionState == 0) {
                                applyAction(monster.gameScreen.target, damage, null, monster.auto, false);
                            }
                        }
                        else if (monster.gameScreen.attacker.actionState == 0) {
                            applyAction(monster.gameScreen.attacker, damage, null, monster.auto, false);
                        }
                        if (n > 2) {
                            int nextSprite;
                            if ((nextSprite = (monster.animRow + 1) % (n + 1)) == 0) {
                                nextSprite++;
                            }
                            monster.animRow = nextSprite;
                            Monster.modelBoy[Monster.modelBoy2] = nextSprite;
                        }
                        else if (monster.kindId == 3) {
                            monster.animRow = 1;
                        }
                        else {
                            monster.animRow = GfxUtil.randomBelow(GameScreen.random, n);
                        }
                        ++Monster.modelBoy2;
                        monster.animFrame = 0;
                    }
                    break;
                }
                // Phases 4, 5 and 6 last 1, 7 and 11 ticks. At the end the combo record is
                // cleared, acted is set and the unit returns to idle.
                if (Monster.xgwType == 4) {
                    Monster.xgwType = 5;
                    break;
                }
                if (Monster.xgwType == 5) {
                    if (++Monster.xgwType2 > 6) {
                        Monster.xgwType2 = 0;
                        Monster.xgwType = 6;
                    }
                    break;
                }
                if (Monster.xgwType == 6 && ++Monster.xgwType2 > 10) {
                    Monster.xgwType2 = 0;
                    Monster.modelBoy = null;
                    monster.acted = true;
                    resetState(monster);
                }
                break;
            }
            // Hit states: xgwTimer rises toward its cap of 15 for the hit-effect frame while
            // damagedTimer counts down.
            case 2:
            case 5:
            case 9: {
                --monster.damagedTimer;
                ++monster.xgwTimer;
                if (monster.xgwTimer >= 15) {
                    monster.xgwTimer = 15;
                }
                // When the timer runs out with isStateChange set, hp takes the combo total under
                // style 0 with a combo earned, which also clears the combo flag; otherwise it
                // takes this unit's floatCounter. The flag is static, so the last hit registered
                // anywhere decides.
                if (monster.damagedTimer <= 0) {
                    if (Monster.isStateChange) {
                        boolean dead;
                        if (monster.gameScreen.battleView.attackStyle == 0 && monster.gameScreen.battleView.comboEarned) {
                            dead = takeDamage(monster, Monster.numout2);
                            Monster.numout2 = 0;
                            monster.gameScreen.battleView.comboEarned = false;
                        }
                        else {
                            dead = takeDamage(monster, monster.floatCounter);
                        }
                        monster.floatCounter = 0;
                        // A death enters state 3 and skips resetState, so the blink plays.
                        if (dead || !monster.alive) {
                            if (monster.gameScreen.party.indexOf(monster) != -1) {
                                die(monster);
                                break;
                            }
                            die(monster);
                            break;
                        }
                    }
                    resetState(monster);
                }
                break;
            }
            // Blink steps: diedTimer 2, 4, 6, 8 with waits (8-diedTimer)*2 of 12, 8, 4 and 0
            // ticks. The next step pushes it past 8, which clamps it and returns the unit to idle;
            // while alive is false, drawMonster then draws nothing.
            case 3: {
                if (monster.diedTimer2 <= 0) {
                    monster.diedTimer += 2;
                    monster.diedTimer2 = 8 - monster.diedTimer << 1;
                    if (monster.diedTimer > 8) {
                        monster.diedTimer = 8;
                        resetState(monster);
                    }
                    break;
                }
                --monster.diedTimer2;
                break;
            }
            case 4: {
                // The indexOfUnit result is used directly as an array index, so the unit must be
                // in the matching side's list.
                if (monster.nextRound == -1) {
                    final int indexOfUnit = GameScreen.indexOfUnit(monster, true);
                    monster.gameScreen.playerSlideX[indexOfUnit] -= 10;
                    if (monster.gameScreen.playerSlideX[indexOfUnit] < 0) {
                        monster.gameScreen.playerSlideX[indexOfUnit] = 0;
                        monster.acted = false;
                        resetState(monster);
                    }
                    break;
                }
                final int indexOfUnit2 = GameScreen.indexOfUnit(monster, false);
                monster.gameScreen.enemySlideX[indexOfUnit2] -= 10;
                if (monster.gameScreen.enemySlideX[indexOfUnit2] < 0) {
                    monster.gameScreen.enemySlideX[indexOfUnit2] = 0;
                    monster.acted = false;
                    resetState(monster);
                }
                break;
            }
            case 6: {
                // Cast phase 2 plays the caster's row. Single-frame rows advance every 15
                // animTicks and longer rows every 3. When the row ends, the caster goes to row 0
                // and the effect enters phase 1.
                if (monster.skillEffect.phase == 2) {
                    --monster.xgwTimer2;
                    if (monster.xgwTimer2 < 0) {
                        monster.xgwTimer2 = -1;
                    }
                    if (Animation.partCount(getSprite(monster.kindId, monster.gameScreen), monster.animRow) <= 1) {
                        if (GameScreen.animTick % 15 == 0) {
                            ++monster.animFrame;
                        }
                    }
                    else if (GameScreen.animTick % 3 == 0) {
                        ++monster.animFrame;
                    }
                    if (monster.animFrame >= Animation.partCount(getSprite(monster.kindId, monster.gameScreen), monster.animRow)) {
                        monster.animRow = 0;
                        monster.animFrame = 0;
                        monster.xgwTimer2 = -1;
                        monster.skillEffect.phase = 1;
                    }
                }
                final ItemHelper item = monster.skillEffect;
                // tick wraps at 1000 so that the modulo timing below keeps working.
                ++item.tick;
                if (item.tick > 1000) {
                    item.tick = 0;
                }
                if (item.phase == 1) {
                    for (int i = 0; i < item.particleGroups.length; ++i) {
                        if (!item.particleGroups[i].locked) {
                            // Each particle first waits out its start delay, one tick at a time.
                            if (item.particleGroups[i].mode > 0) {
                                --item.particleGroups[i].mode;
                            }
                            else {
                                final BattleState particleGroup = item.particleGroups[i];
                                if (particleGroup.frame < Animation.partCount(item.battleSprite.animation, 0)) {
                                    final Rect2 cellRect = Animation.cellRect(item.battleSprite.animation, 0, particleGroup.frame);
                                    // A frame with a visible cell, when @myOwn is not set, makes
                                    // the unit shake in state 5. Blank frames or @myOwn give state
                                    // 9, only when attacker and target differ. Either way attacker
                                    // or target is pointed at the unit, isStateChange is set, and
                                    // damagedTimer restarts at 20 on every tick the particle
                                    // plays.
                                    if (cellRect != null && cellRect.width > 0 && cellRect.height > 0 && !particleGroup.myDirection) {
                                        if (item.direction == -1) {
                                            item.gameScreen.attacker = particleGroup.unit;
                                        }
                                        else {
                                            item.gameScreen.target = particleGroup.unit;
                                        }
                                        final Monster unit = particleGroup.unit;
                                        if (unit.statusEffect != null && unit.statusEffect.type == 2) {
                                            unit.statusEffect = null;
                                        }
                                        Monster.isStateChange = true;
                                        unit.atkWID = -1;
                                        unit.actionState = 5;
                                        unit.damagedTimer = 20;
                                    }
                                    else {
                                        if (item.direction == -1) {
                                            item.gameScreen.attacker = particleGroup.unit;
                                        }
                                        else {
                                            item.gameScreen.target = particleGroup.unit;
                                        }
                                        final Monster unit = particleGroup.unit;
                                        unit.atkWID = -1;
                                        unit.damagedTimer = 20;
                                        Monster.isStateChange = true;
                                        if (unit.gameScreen.attacker != unit.gameScreen.target) {
                                            unit.actionState = 9;
                                        }
                                    }
                                    // Particle frames advance every third tick, so a 5-frame
                                    // effect plays for about 15 ticks after its delay. A particle
                                    // locks when its last frame is passed, and once all are locked
                                    // the effect moves to phase 0.
                                    if (item.tick % 3 == 0) {
                                        ++particleGroup.frame;
                                    }
                                    if (particleGroup.frame >= Animation.partCount(item.battleSprite.animation, 0)) {
                                        particleGroup.locked = true;
                                    }
                                }
                            }
                        }
                    }
                    int finished = 0;
                    for (int j = 0; j < item.particleGroups.length; ++j) {
                        if (item.particleGroups[j].locked) {
                            finished++;
                        }
                    }
                    if (finished == item.particleGroups.length) {
                        item.phase = 0;
                    }
                }
                // Phase 0 runs every tick until xgwTimer3 reaches 0, so application must tolerate
                // repeats. Type 1 zeroes hpDelta after adding it, and the status and buff cases
                // compare identity to avoid announcing twice.
                if (monster.skillEffect.phase == 0) {
                    for (int k = 0; k < monster.gameScreen.affectedUnits.length; ++k) {
                        // Any affected unit with a nonzero hpDelta gets a floating number.
                        if (monster.ses[k].hpDelta != 0) {
                            setFloatDamage(monster.gameScreen.affectedUnits[k], monster.ses[k].hpDelta);
                        }
                        switch (monster.ses[k].type) {
                            case 1: {
                                // The hp change is applied here only when the affected unit is the
                                // caster, and it is capped at hpCap.
                                if (monster.gameScreen.affectedUnits != null && monster.gameScreen.affectedUnits[k] == monster) {
                                    monster.hp += monster.ses[k].hpDelta;
                                    if (monster.hp > monster.hpCap) {
                                        monster.hp = monster.hpCap;
                                    }
                                    monster.ses[k].hpDelta = 0;
                                }
                                break;
                            }
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6: {
                                // Ailments 2 to 6 land when the result's applied flag is set and
                                // the affected unit's own gear does not resist them.
                                if (monster.ses[k].applied && canApplyStatus(monster, monster.gameScreen.affectedUnits[k], monster.ses[k]) && monster.gameScreen.affectedUnits[k].statusEffect != monster.ses[k]) {
                                    GameScreen.queueMessage(new StringBuffer().append(monster.gameScreen.getUnitName(monster.gameScreen.affectedUnits[k])).append(StatusEffect.describeStatus(monster.ses[k])).toString(), null);
                                    monster.gameScreen.affectedUnits[k].statusEffect = monster.ses[k];
                                    applyPassives(monster.gameScreen.affectedUnits[k]);
                                }
                                break;
                            }
                            case 7: {
                                // Types 7 to 10 each remove one current ailment (types 2, 3, 4 and
                                // 5 in turn) if present, announce it and recompute the stats.
                                if (monster.gameScreen.affectedUnits[k].statusEffect != null && monster.gameScreen.affectedUnits[k].statusEffect.type == 2) {
                                    monster.gameScreen.affectedUnits[k].statusEffect = null;
                                    GameScreen.queueMessage(String.valueOf("解除") + monster.gameScreen.getUnitName(monster.gameScreen.affectedUnits[k]) + "的睡眠状态", null);
                                    applyPassives(monster.gameScreen.affectedUnits[k]);
                                }
                                break;
                            }
                            case 8: {
                                if (monster.gameScreen.affectedUnits[k].statusEffect != null && monster.gameScreen.affectedUnits[k].statusEffect.type == 3) {
                                    monster.gameScreen.affectedUnits[k].statusEffect = null;
                                    GameScreen.queueMessage(String.valueOf("解除") + monster.gameScreen.getUnitName(monster.gameScreen.affectedUnits[k]) + "的中毒状态", null);
                                    applyPassives(monster.gameScreen.affectedUnits[k]);
                                }
                                break;
                            }
                            case 9: {
                                if (monster.gameScreen.affectedUnits[k].statusEffect != null && monster.gameScreen.affectedUnits[k].statusEffect.type == 4) {
                                    monster.gameScreen.affectedUnits[k].statusEffect = null;
                                    GameScreen.queueMessage(String.valueOf("解除") + monster.gameScreen.getUnitName(monster.gameScreen.affectedUnits[k]) + "的冰冻状态", null);
                                    applyPassives(monster.gameScreen.affectedUnits[k]);
                                }
                                break;
                            }
                            case 10: {
                                if (monster.gameScreen.affectedUnits[k].statusEffect != null && monster.gameScreen.affectedUnits[k].statusEffect.type == 5) {
                                    monster.gameScreen.affectedUnits[k].statusEffect = null;
                                    GameScreen.queueMessage(String.valueOf("解除") + monster.gameScreen.getUnitName(monster.gameScreen.affectedUnits[k]) + "的燃烧状态", null);
                                    applyPassives(monster.gameScreen.affectedUnits[k]);
                                }
                                break;
                            }
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                            case 24:
                            case 25: {
                                // Buff types 15 to 25 land when applied is set and become the
                                // unit's buff, replacing any earlier one, and the stats are then
                                // recomputed.
                                if (monster.ses[k].applied && monster.gameScreen.affectedUnits[k].buff != monster.ses[k]) {
                                    GameScreen.queueMessage(new StringBuffer().append(monster.gameScreen.getUnitName(monster.gameScreen.affectedUnits[k])).append(StatusEffect.describeStatus(monster.ses[k])).toString(), null);
                                    monster.gameScreen.affectedUnits[k].buff = monster.ses[k];
                                    applyPassives(monster.gameScreen.affectedUnits[k]);
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    // After the 10-tick delay the caster finishes: acted is set, the unit returns
                    // to idle, and the effect data is released.
                    --monster.xgwTimer3;
                    if (monster.xgwTimer3 <= 0) {
                        monster.xgwTimer3 = 0;
                    }
                    if (monster.xgwTimer3 == 0) {
                        monster.acted = true;
                        resetState(monster);
                        monster.skillEffect.disposeData();
                        monster.skillEffect = null;
                    }
                }
                break;
            }
            case 7: {
                updateEscape(monster);
                break;
            }
            default: {
                break;
            }
        }
        // Counts the floating-number display down in every state, stopping at -1.
        if (monster.atkWID >= 0) {
            --monster.atkWID;
        }
    }

    /**
     * Adds n to hp: negative values damage, positive ones heal up to hpCap. At 0 or below, hp is
     * clamped, alive is cleared and the method returns true. For example, hp 30 with n -45 gives 0
     * and true.
     */
    private static boolean takeDamage(final Monster monster, final int n) {
        monster.hp += n;
        if (monster.hp > monster.hpCap) {
            monster.hp = monster.hpCap;
        }
        if (monster.hp <= 0) {
            monster.hp = 0;
            monster.alive = false;
            return true;
        }
        return false;
    }

    /**
     * n and n2 are the unit's ground position, n3 is -1 for one side and mirrors the offsets, and
     * animation is the unit's sprite. Draws the shadow, then the body for the current state, then
     * the floating number, then the buff and ailment overlays.
     */
    public static void drawMonster(final Monster monster, final Graphics graphics, final Animation animation, int n, int n2, final int n3) {
        // The shadow is drawn only for living units that are not dying, sliding out or attacking;
        // the attack states draw their own.
        if (monster.actionState != 3 && monster.actionState != 7 && monster.alive && monster.actionState != 1) {
            graphics.drawImage(monster.gameScreen.shadowImage, n - monster.gameScreen.shadowImage.getWidth() / 2, n2 - monster.gameScreen.shadowImage.getHeight() / 2, 0);
        }
        drawing:
        switch (monster.actionState) {
            case 0:
            case 4:
            case 7: {
                // Idle, slide-back and slide-out units are drawn only while alive.
                if (monster.alive) {
                    if (!monster.acted) {
                        Animation.draw(animation, graphics, n, n2, monster.animRow, monster.animFrame, GfxUtil.isNone(-1 * monster.facing));
                        break;
                    }
                    Animation.draw(animation, graphics, n, n2, monster.animRow, monster.animFrame, GfxUtil.isNone(-1 * monster.facing));
                    graphics.drawImage(monster.gameScreen.actedImage, n, n2 - 9, 0);
                }
                break;
            }
            case 1: {
                int drawX;
                switch (Monster.xgwType) {
                    // enterAttackState reset xgwType2, so phase 0 draws the body at its home spot.
                    case 0: {
                        drawX = n + (n3 == -1 ? Monster.xgwType2 : -1 * Monster.xgwType2);
                        break;
                    }
                    // Phase 1 draws only strike effects at home, limited to the first two or three
                    // ticks of its seven-tick phase.
                    case 1: {
                        final int n21 = n + (n3 == -1 ? Monster.xgwType2 : -1 * Monster.xgwType2);
                        if (Monster.xgwType2 < 2) {
                            Animation.draw(monster.gameScreen.strike2Anim, graphics, n21 - (n3 == -1 ? 5 : -5), n2, 0, Monster.xgwType2, GfxUtil.isNone(monster.facing));
                        }
                        if (Monster.xgwType2 < 3) {
                            Animation.draw(monster.gameScreen.attackAnim, graphics, n21, n2, 0, Monster.xgwType2, GfxUtil.isNone(-1 * monster.facing));
                        }
                        break drawing;
                    }
                    // Anchors come from the gameScreen fields for this unit's role (attacker or
                    // target), offset 45 toward side n3. The effect plays for three ticks before
                    // the body and shadow appear at offset 40.
                    case 2: {
                        int anchorX;
                        int anchorY;
                        if (monster == monster.gameScreen.attacker) {
                            anchorX = monster.gameScreen.attackerDrawX;
                            anchorY = monster.gameScreen.attackerDrawY;
                        }
                        else {
                            anchorX = monster.gameScreen.targetDrawX;
                            anchorY = monster.gameScreen.targetDrawY;
                        }
                        final int n47 = anchorX - (n3 == -1 ? 45 : -45);
                        if (Monster.xgwType2 < 3) {
                            Animation.draw(monster.gameScreen.attackAnim, graphics, n47, anchorY, 0, Monster.xgwType2, GfxUtil.isNone(monster.facing));
                            break drawing;
                        }
                        final int n54 = anchorX - (n3 == -1 ? 40 : -40);
                        graphics.drawImage(monster.gameScreen.shadowImage, n54 - monster.gameScreen.shadowImage.getWidth() / 2, anchorY - monster.gameScreen.shadowImage.getHeight() / 2, 0);
                        Animation.draw(animation, graphics, n54, anchorY, monster.animRow, monster.animFrame, GfxUtil.isNone(-1 * monster.facing));
                        break drawing;
                    }
                    // During the strike the body sits at offset 55. On the last frame of row 0 it
                    // moves 15 back toward its side.
                    case 3:
                    case 4: {
                        int anchorX2;
                        int anchorY2;
                        if (monster == monster.gameScreen.attacker) {
                            anchorX2 = monster.gameScreen.attackerDrawX;
                            anchorY2 = monster.gameScreen.attackerDrawY;
                        }
                        else {
                            anchorX2 = monster.gameScreen.targetDrawX;
                            anchorY2 = monster.gameScreen.targetDrawY;
                        }
                        int n75 = anchorX2 - (n3 == -1 ? 55 : -55);
                        if (monster.animFrame == Animation.partCount(animation, monster.animRow) - 1 && monster.animRow == 0) {
                            n75 += n3 == -1 ? 15 : -15;
                        }
                        graphics.drawImage(monster.gameScreen.shadowImage, n75 - monster.gameScreen.shadowImage.getWidth() / 2, anchorY2 - monster.gameScreen.shadowImage.getHeight() / 2, 0);
                        Animation.draw(animation, graphics, n75, anchorY2, monster.animRow, monster.animFrame, GfxUtil.isNone(-1 * monster.facing));
                        break drawing;
                    }
                    // During phase 5 only the strike effects are drawn at the anchor.
                    case 5: {
                        int anchorX3;
                        int anchorY3;
                        if (monster == monster.gameScreen.attacker) {
                            anchorX3 = monster.gameScreen.attackerDrawX;
                            anchorY3 = monster.gameScreen.attackerDrawY;
                        }
                        else {
                            anchorX3 = monster.gameScreen.targetDrawX;
                            anchorY3 = monster.gameScreen.targetDrawY;
                        }
                        final int n96 = anchorX3 - (n3 == -1 ? 55 : -40);
                        if (Monster.xgwType2 < 2) {
                            Animation.draw(monster.gameScreen.strike2Anim, graphics, n96 - (n3 == -1 ? 5 : -5), anchorY3, 0, Monster.xgwType2, GfxUtil.isNone(-1 * monster.facing));
                        }
                        if (Monster.xgwType2 < 3) {
                            Animation.draw(monster.gameScreen.attackAnim, graphics, n96, anchorY3, 0, Monster.xgwType2, GfxUtil.isNone(-1 * monster.facing));
                        }
                        // the body is drawn off-screen while the strike effect plays
                        Animation.draw(animation, graphics, -400, -500, monster.animRow, monster.animFrame, GfxUtil.isNone(-1 * monster.facing));
                        break drawing;
                    }
                    // Phase 6 shows the effect at home for three ticks, then falls through to draw
                    // the shadow and body at drawX.
                    case 6: {
                        drawX = n - (n3 == -1 ? Monster.xgwType2 : -1 * Monster.xgwType2);
                        if (Monster.xgwType2 < 3) {
                            Animation.draw(monster.gameScreen.attackAnim, graphics, drawX, n2, 0, Monster.xgwType2, GfxUtil.isNone(monster.facing));
                            break drawing;
                        }
                        break;
                    }
                    default: {
                        break drawing;
                    }
                }
                // Reached from phase 0 and from phase 6 after its effect ticks.
                graphics.drawImage(monster.gameScreen.shadowImage, drawX - monster.gameScreen.shadowImage.getWidth() / 2, n2 - monster.gameScreen.shadowImage.getHeight() / 2, 0);
                Animation.draw(animation, graphics, drawX, n2, monster.animRow, monster.animFrame, GfxUtil.isNone(-1 * monster.facing));
                break;
            }
            case 2: {
                // The body is drawn with a small random offset on each axis to shake while hit.
                Animation.draw(animation, graphics, n + (GfxUtil.randomBelow(GameScreen.random, 2) == 0 ? 1 : -1) * GfxUtil.randomBelow(GameScreen.random, 3),
                        n2 + (GfxUtil.randomBelow(GameScreen.random, 2) == 0 ? 1 : -1) * GfxUtil.randomBelow(GameScreen.random, 3), monster.animRow, monster.animFrame, GfxUtil.isNone(-1 * monster.facing));
                // the hit effect's frame follows this unit's own hit timer
                int hitFrame;
                if (n3 == -1) {
                    // The hit-effect frame is xgwTimer/4 modulo the effect's part count. For
                    // example, xgwTimer 9 with 3 parts gives frame 2.
                    if (monster.xgwTimer < 20 && (hitFrame = monster.xgwTimer / 4 % Animation.partCount(monster.gameScreen.hitAnim, 0)) < Animation.partCount(monster.gameScreen.hitAnim, 0)) {
                        if (hitFrame == Animation.partCount(monster.gameScreen.hitAnim, 0)) {
                            hitFrame = Animation.partCount(monster.gameScreen.hitAnim, 0) - 1;
                        }
                        final int hitX = n - 20;
                        final int hitY = n2 - Animation.cellSize(animation, monster.animRow, monster.animFrame)[1] / 2;
                        Animation.draw(monster.gameScreen.hitAnim, graphics, hitX + 20, hitY + 20, 0, hitFrame, GfxUtil.isNone(monster.facing));
                    }
                    break;
                }
                if (monster.xgwTimer < 20 && (hitFrame = monster.xgwTimer / 4 % Animation.partCount(monster.gameScreen.hitAnim, 0)) < Animation.partCount(monster.gameScreen.hitAnim, 0)) {
                    final int hitX = n + 20;
                    final int hitY = n2 - Animation.cellSize(animation, monster.animRow, monster.animFrame)[1] / 2;
                    Animation.draw(monster.gameScreen.hitAnim, graphics, hitX - 20, hitY + 20, 0, hitFrame, GfxUtil.isNone(monster.facing));
                }
                break;
            }
            case 3: {
                // blink while dying
                if (monster.diedTimer < 8 && monster.diedTimer2 % (8 - monster.diedTimer) != 0) {
                    Animation.draw(animation, graphics, n, n2, monster.animRow, monster.animFrame, GfxUtil.isNone(-1 * monster.facing));
                }
                break;
            }
            case 5:
            case 9: {
                // State 5 shakes and state 9 draws still.
                int shakeX = (GfxUtil.randomBelow(GameScreen.random, 2) == 0 ? 1 : -1) * GfxUtil.randomBelow(GameScreen.random, 3);
                int shakeY = (GfxUtil.randomBelow(GameScreen.random, 2) == 0 ? 1 : -1) * GfxUtil.randomBelow(GameScreen.random, 3);
                if (monster.actionState == 9) {
                    shakeX = 0;
                    shakeY = 0;
                }
                Animation.draw(animation, graphics, n + shakeX, n2 + shakeY, monster.animRow, monster.animFrame, GfxUtil.isNone(-1 * monster.facing));
                break;
            }
            case 6: {
                Animation.draw(animation, graphics, n, n2, monster.animRow, monster.animFrame, GfxUtil.isNone(-1 * monster.facing));
                // The cast overlay shows while xgwTimer2 is above 8. Its row index
                // (20-xgwTimer2)/2 runs from 0 to 5, so castFrames needs at least six rows of four
                // values; value [3] also centres the overlay vertically.
                if (monster.xgwTimer2 > 8) {
                    final int n186 = (20 - monster.xgwTimer2) / 2;
                    GameScreen.drawClipped(graphics, monster.gameScreen.castImage, n + (monster.gameScreen.attacker != monster.gameScreen.target ? n3 == -1 ? 10 : -10 : 0),
                            n2 - Animation.cellSize(animation, monster.animRow, monster.animFrame)[1] - monster.gameScreen.castFrames[n186][3] / 2, monster.gameScreen.castFrames[n186][0],
                            monster.gameScreen.castFrames[n186][1], monster.gameScreen.castFrames[n186][2], monster.gameScreen.castFrames[n186][3]);
                }
                break;
            }
            default: {
                break;
            }
        }
        // Digit arrays are sized to the printed number, sign included: -123 gives 4 slots with
        // offsets 0, 8, 16 and 24.
        final int length = monster.floatCounter;
        if (monster.numInfo2 == null && length != 0) {
            monster.numInfo2 = new boolean[new StringBuffer(String.valueOf(length)).toString().length()];
            monster.numInfo = new int[monster.numInfo2.length];
            for (int i = 0; i < monster.numInfo2.length; ++i) {
                monster.numInfo2[i] = true;
                monster.numInfo[i] = i << 3;
            }
        }
        // The arrays are dropped when the timer ends so that the next number sizes them afresh.
        if (monster.atkWID <= 0) {
            monster.numInfo = null;
            monster.numInfo2 = null;
        }
        if (monster.atkWID > 0) {
            // Damage shows bouncing digits while atkWID is 20 down to 11, then a big number rising
            // 2 pixels per tick. atkWID 10 gives offset 0 and atkWID 1 gives 18.
            if (monster.floatCounter < 0) {
                if (monster.atkWID > 10) {
                    GameScreen.drawBouncingNumber(graphics, monster.numInfo2, monster.numInfo, monster.floatCounter, n - 25, n2 - Animation.cellSize(animation, monster.animRow, monster.animFrame)[1] - 30);
                }
                else {
                    GameScreen.drawBigNumber(graphics, monster.floatCounter, n - 25, n2 - Animation.cellSize(animation, monster.animRow, monster.animFrame)[1] - 15 - (10 - monster.atkWID << 1));
                }
            }
            else if (monster.floatCounter > 0) {
                GfxUtil.drawTiledFrame(GameScreen.display, graphics, GameScreen.numberImage, n - 23, n2 - Animation.cellSize(animation, monster.animRow, monster.animFrame)[1] - (20 - monster.atkWID << 1), 12, 16, 11);
                GameScreen.drawBigNumber(graphics, monster.floatCounter, n - 10, n2 - Animation.cellSize(animation, monster.animRow, monster.animFrame)[1] - (20 - monster.atkWID << 1));
            }
            else if (monster.floatCounter == 0) {
                final int color = graphics.getColor();
                graphics.setColor(255, 255, 255);
                graphics.drawString("丢失", n - 15, n2 - Animation.cellSize(animation, monster.animRow, monster.animFrame)[1] / 2 + 15 - (20 - monster.atkWID << 1), 0);
                graphics.setColor(color);
            }
        }
        // Overlays are drawn only for living units that are not dying, sliding out or attacking.
        if (monster.actionState != 3 && monster.actionState != 7 && monster.actionState != 1 && monster.alive) {
            if (monster.buff != null) {
                if (monster.actionState == 1) {
                    n += ((n3 == -1) ? 20 : -20);
                }
                final Animation statusEffectAni = StatusEffect.getAnimation(monster.buff.type);
                // Buff icons sit near the sprite's outer edge for each side, bob 1 pixel every 3
                // ticks and show the remaining turns.
                switch (monster.buff.type) {
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25: {
                        if (n3 == -1) {
                            final int n190 = n - Animation.cellSize(animation, monster.animRow, monster.animFrame)[0] / 2;
                            final int n191 = n2 - (Animation.cellSize(animation, monster.animRow, monster.animFrame)[1] / 3 << 1);
                            final int n192 = n191 + GameScreen.animTick / 3 % 2;
                            Animation.draw(statusEffectAni, graphics, n190, n192, 0, GameScreen.animTick / 3 % Animation.partCount(statusEffectAni, 0), GfxUtil.isNone(monster.facing));
                            GameScreen.drawWideNumber(graphics, monster.buff.turns, n - Animation.cellSize(animation, monster.animRow, monster.animFrame)[0] / 2 + 10, n2 - (Animation.cellSize(animation, monster.animRow, monster.animFrame)[1] / 3 << 1) - 10);
                            break;
                        }
                        final int n205 = n + Animation.cellSize(animation, monster.animRow, monster.animFrame)[0] / 2 - 25;
                        final int n206 = n2 - (Animation.cellSize(animation, monster.animRow, monster.animFrame)[1] / 3 << 1);
                        final int n207 = n206 + GameScreen.animTick / 3 % 2;
                        Animation.draw(statusEffectAni, graphics, n205, n207, 0, GameScreen.animTick / 3 % Animation.partCount(statusEffectAni, 0), GfxUtil.isNone(monster.facing));
                        GameScreen.drawWideNumber(graphics, monster.buff.turns, n + Animation.cellSize(animation, monster.animRow, monster.animFrame)[0] / 2 - 15, n2 - (Animation.cellSize(animation, monster.animRow, monster.animFrame)[1] / 3 << 1) - 10);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            if (monster.statusEffect != null) {
                if (monster.actionState == 1) {
                    n += ((n3 == -1) ? 20 : -20);
                }
                // The ailment icon's height depends on its type: sleep above the head, poison and
                // type 6 at mid-body, freeze as a still frame at the feet, burn animated at the
                // feet.
                switch (monster.statusEffect.type) {
                    case 2: {
                        final Animation statusEffectAni2 = StatusEffect.getAnimation(monster.statusEffect.type);
                        final int n221 = n2 - Animation.cellSize(animation, monster.animRow, monster.animFrame)[1];
                        Animation.draw(statusEffectAni2, graphics, n, n221, 0, GameScreen.animTick / 3 % Animation.partCount(statusEffectAni2, 0), GfxUtil.isNone(monster.facing));
                        GameScreen.drawWideNumber(graphics, monster.statusEffect.turns, n + 10, n2 - Animation.cellSize(animation, monster.animRow, monster.animFrame)[1] - 10);
                        return;
                    }
                    case 3:
                    case 6: {
                        final Animation statusEffectAni3 = StatusEffect.getAnimation(monster.statusEffect.type);
                        final int n232 = n2 - Animation.cellSize(animation, monster.animRow, monster.animFrame)[1] / 2;
                        Animation.draw(statusEffectAni3, graphics, n, n232, 0, GameScreen.animTick / 3 % Animation.partCount(statusEffectAni3, 0), GfxUtil.isNone(monster.facing));
                        GameScreen.drawWideNumber(graphics, monster.statusEffect.turns, n + 10, n2 - Animation.cellSize(animation, monster.animRow, monster.animFrame)[1] / 2 - 10);
                        return;
                    }
                    case 4: {
                        final Animation statusEffectAni4 = StatusEffect.getAnimation(monster.statusEffect.type);
                        Animation.draw(statusEffectAni4, graphics, n, n2, 0, 0, GfxUtil.isNone(monster.facing));
                        GameScreen.drawWideNumber(graphics, monster.statusEffect.turns, n + 10, n2 - 10);
                        return;
                    }
                    case 5: {
                        final Animation statusEffectAni5 = StatusEffect.getAnimation(monster.statusEffect.type);
                        Animation.draw(statusEffectAni5, graphics, n, n2, 0, GameScreen.animTick / 3 % Animation.partCount(statusEffectAni5, 0), GfxUtil.isNone(monster.facing));
                        GameScreen.drawWideNumber(graphics, monster.statusEffect.turns, n + 10, n2 - 10);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Takes the largest base value from index 2 on, skipping HP and MP, and buckets it: below 60
     * gives 0, 60 to 79 gives 1, 80 to 94 gives 2, otherwise 3. For example, a maximum of 85 gives
     * 2, and a maximum of 0 gives 3.
     */
    static int getLevelBracket(final int n, final GameScreen gameScreen) {
        new EntryTable(gameScreen);
        final int[] copyFrameIds = EntryTable.copyFrameIds(n);
        int n2 = 0;
        for (int i = 2; i < copyFrameIds.length; ++i) {
            if (copyFrameIds[i] > n2) {
                n2 = copyFrameIds[i];
            }
        }
        int n3;
        if (n2 > 0 && n2 < 60) {
            n3 = 0;
        }
        else if (n2 >= 60 && n2 < 80) {
            n3 = 1;
        }
        else if (n2 >= 80 && n2 < 95) {
            n3 = 2;
        }
        else {
            n3 = 3;
        }
        return n3;
    }

    /**
     * Returns {item id, chance} pairs, or null when the kind's item list was empty.
     */
    static int[][] getDropTable(final int n) {
        return Monster.groups[n].drops;
    }

    static String getMonsterName(final int n, final GameScreen gameScreen) {
        new EntryTable(gameScreen);
        return Monster.groups[n].name;
    }

    /**
     * Carries the damage taken over to the new cap. For example, hpCap 120 with hp 90 (30 lost)
     * and maxHp 100 gives hp 70, never below 1 while alive. The first call, with hpCap 0, fills to
     * full, and a unit at 0 stays at 0. MP follows the same rule.
     */
    private static void restoreStats(final Monster monster) {
        if (monster.hpCap == 0) {
            monster.hp = monster.maxHp;
            monster.hpCap = monster.maxHp;
        }
        else if (monster.hp > 0) {
            monster.hp = monster.maxHp - (monster.hpCap - monster.hp);
            if (monster.hp <= 0) {
                monster.hp = 1;
            }
        }
        monster.hpCap = monster.maxHp;
        monster.attack = monster.orgAtt;
        monster.magicAttack = monster.orgMagicAttack;
        monster.luck = monster.orgLuck;
        monster.agility = monster.orgAgi;
        if (monster.maxMp == 0) {
            monster.mp = monster.orgMaxMp;
            monster.maxMp = monster.orgMaxMp;
        }
        else if (monster.mp > 0) {
            monster.mp = monster.orgMaxMp - (monster.maxMp - monster.mp);
            if (monster.mp <= 0) {
                monster.mp = 1;
            }
        }
        monster.maxMp = monster.orgMaxMp;
        monster.defense = monster.orgDef;
    }

    /**
     * Adds the item's seven attributes in base order: HP, MP, attack, magic, defense, agility,
     * luck. HP and MP raise both the current value and the cap, and a null item adds nothing.
     */
    private static void applyEquipment(final Monster monster, final ItemConfig itemConfig) {
        if (itemConfig == null) {
            return;
        }
        final int[] attributes = ItemConfig.getAttributes(itemConfig, itemConfig.itemId, monster.gameScreen);
        if (attributes[0] != 0) {
            monster.hp += attributes[0];
            monster.hpCap += attributes[0];
        }
        if (attributes[1] != 0) {
            monster.mp += attributes[1];
            monster.maxMp += attributes[1];
        }
        if (attributes[2] != 0) {
            monster.attack += attributes[2];
        }
        if (attributes[3] != 0) {
            monster.magicAttack += attributes[3];
        }
        if (attributes[4] != 0) {
            monster.defense += attributes[4];
        }
        if (attributes[5] != 0) {
            monster.agility += attributes[5];
        }
        if (attributes[6] != 0) {
            monster.luck += attributes[6];
        }
    }

    /**
     * Rebuilds the effective stats from scratch: base values first, then the weapon and every
     * equipped piece, then the buff, then party bonuses. Reordering changes results, because the
     * later percentage steps scale the sums before them.
     */
    public static void applyPassives(final Monster monster) {
        restoreStats(monster);
        if (monster.weapon != null) {
            applyEquipment(monster, monster.weapon);
        }
        for (int i = 0; i < monster.equips.length; ++i) {
            applyEquipment(monster, monster.equips[i]);
        }
        if (monster.buff != null) {
            switch (monster.buff.type) {
                case 15: {
                    // Buffs scale in tenths of the value: attack 157 with amount 20 gives 15*20/10
                    // = 30, so attack becomes 187.
                    monster.attack += monster.attack / 10 * monster.buff.amount / 10;
                    break;
                }
                case 16: {
                    monster.defense += monster.defense / 10 * monster.buff.amount / 10;
                    break;
                }
                case 17: {
                    monster.luck += monster.luck / 10 * monster.buff.amount / 10;
                    break;
                }
                case 18: {
                    monster.attack -= monster.attack / 10 * monster.buff.amount / 10;
                    break;
                }
                case 19: {
                    monster.defense -= monster.defense / 10 * monster.buff.amount / 10;
                    break;
                }
                case 20: {
                    monster.luck -= monster.luck / 10 * monster.buff.amount / 10;
                    break;
                }
                case 21: {
                    monster.agility += monster.agility / 10 * monster.buff.amount / 10;
                    break;
                }
                case 22: {
                    monster.agility -= monster.agility / 10 * monster.buff.amount / 10;
                    break;
                }
                case 23: {
                    monster.magicAttack += monster.magicAttack / 10 * monster.buff.amount / 10;
                    break;
                }
                case 24: {
                    monster.magicAttack -= monster.magicAttack / 10 * monster.buff.amount / 10;
                    break;
                }
                case 25: {
                    monster.mp -= monster.mp / 10 * monster.buff.amount / 10;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // For party members, each commandLog entry must parse as an int and adds 30% of the
        // current value. The bonuses compound: two defense entries on 100 give 130, then 169.
        if (monster.gameScreen.party.indexOf(monster) != -1) {
            final int size = monster.gameScreen.commandLog.size();
            for (int j = 0; j < size; ++j) {
                switch (Integer.parseInt((String) monster.gameScreen.commandLog.elementAt(j))) {
                    case 0: {
                        monster.defense += monster.defense / 10 * 3;
                        break;
                    }
                    case 1: {
                        monster.magicAttack += monster.magicAttack / 10 * 3;
                        break;
                    }
                    case 2: {
                        monster.agility += monster.agility / 10 * 3;
                        break;
                    }
                    case 3: {
                        monster.mp += monster.maxMp / 10 * 3;
                        monster.maxMp += monster.maxMp / 10 * 3;
                        break;
                    }
                    case 4: {
                        monster.hp += monster.hpCap / 10 * 3;
                        monster.hpCap += monster.hpCap / 10 * 3;
                        break;
                    }
                    case 5: {
                        monster.luck += monster.luck / 10 * 3;
                        break;
                    }
                    case 6: {
                        monster.attack += monster.attack / 10 * 3;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    static int getSpriteId(final int n) {
        return Monster.groups[n].element;
    }

    static void loadMonsterTable(final GameCanvas gameCanvas) {
        final String text = gameCanvas.readText("/option/monster.txt");
        final int countIndex = text.indexOf("@count", 0);
        final int valueIndex = text.indexOf("=", countIndex);
        int lineEnd = text.indexOf("\r\n", valueIndex);
        Monster.groups = new Group[Integer.parseInt(text.substring(valueIndex + 1, lineEnd))];
        for (int i = 0; i < Monster.groups.length; ++i) {
            final int idIndex = text.indexOf("=", text.indexOf("@id", text.indexOf("@monster", lineEnd)));
            // The id and type values are parsed but not kept.
            Integer.parseInt(text.substring(idIndex + 1, text.indexOf("|", idIndex)));
            final int typeIndex = text.indexOf("=", text.indexOf("@type", idIndex));
            Integer.parseInt(text.substring(typeIndex + 1, text.indexOf("|", typeIndex)));
            final int nameIndex = text.indexOf("=", text.indexOf("@name", typeIndex));
            final String monsterName = text.substring(nameIndex + 1, text.indexOf("|", nameIndex));
            final int useWidIndex = text.indexOf("=", text.indexOf("@useWID", nameIndex));
            final int useWid = Integer.parseInt(text.substring(useWidIndex + 1, text.indexOf("|", useWidIndex)));
            final int imgIndex = text.indexOf("=", text.indexOf("@monsterimgID=", useWidIndex));
            final int imgId = Integer.parseInt(text.substring(imgIndex + 1, text.indexOf("|", imgIndex)));
            final int attIndex = text.indexOf("=", text.indexOf("@baseAtt=", imgIndex));
            final int attEnd = text.indexOf("|", attIndex);
            final String attText = text.substring(attIndex + 1, attEnd);
            final int[] baseAtt = new int[7];
            int start = 0;
            // Seven comma-separated ints, the last without a trailing comma, such as
            // "100,40,30,20,15,12,10".
            for (int j = 0; j < baseAtt.length; ++j) {
                int comma;
                if ((comma = attText.indexOf(",", start)) == -1) {
                    comma = attText.length();
                }
                final String part = attText.substring(start, comma);
                comma++;
                start = comma;
                baseAtt[j] = Integer.parseInt(part);
            }
            final int itemIndex = text.indexOf("@item=", attEnd);
            lineEnd = text.indexOf("\r\n", itemIndex);
            final String itemText = text.substring(text.indexOf("=", itemIndex) + 1, lineEnd);
            int[][] array = null;
            // For example, "12&30,15&5" becomes {{12,30},{15,5}}; an empty list leaves drops null.
            if (itemText != null && !itemText.equals("")) {
                // item list: "id&chance,id&chance,..."
                final Vector<int[]> vector = new Vector<int[]>();
                int k = 0;
                int n9;
                for (n9 = itemText.indexOf(",", 0); n9 != -1; n9 = itemText.indexOf(",", k)) {
                    final String entry = itemText.substring(k, n9);
                    final int[] pair = new int[2];
                    final int ampersand = entry.indexOf("&", 0);
                    pair[0] = Integer.parseInt(entry.substring(0, ampersand));
                    pair[1] = Integer.parseInt(entry.substring(ampersand + 1, entry.length()));
                    vector.addElement(pair);
                    k = n9 + 1;
                }
                // The loop exits only when no further comma is found, so the text after the last
                // comma is parsed here as the final pair.
                if (n9 == -1) {
                    final String entry = itemText.substring(k, itemText.length());
                    final int[] pair = new int[2];
                    final int ampersand = entry.indexOf("&", 0);
                    pair[0] = Integer.parseInt(entry.substring(0, ampersand));
                    pair[1] = Integer.parseInt(entry.substring(ampersand + 1, entry.length()));
                    vector.addElement(pair);
                }
                final int size;
                if ((size = vector.size()) > 0) {
                    array = new int[size][2];
                    for (int l = 0; l < size; ++l) {
                        array[l] = vector.elementAt(l);
                    }
                }
            }
            Monster.groups[i] = new Group();
            Monster.groups[i].name = monsterName;
            Monster.groups[i].imageId = imgId;
            Monster.groups[i].element = useWid;
            Monster.groups[i].baseAttrs = baseAtt;
            Monster.groups[i].drops = array;
        }
    }

    /**
     * Frees every cached kind animation in the catalog and nulls its cache, so getSprite rebuilds
     * it on the next call.
     */
    static void releaseSprites() {
        for (int i = 0; i < EntryTable.entries.length; ++i) {
            if (EntryTable.entries[i] != null && EntryTable.entries[i].kind != null) {
                Animation.release(EntryTable.entries[i].kind);
                EntryTable.entries[i].kind = null;
            }
        }
    }

    /**
     * Frees the cached animation for one kind's image and nulls it; nothing happens when none is
     * cached.
     */
    static void releaseSprite(final int n) {
        final CatalogItem entry;
        if ((entry = EntryTable.findEntry(Monster.groups[n].imageId)).kind != null) {
            Animation.release(entry.kind);
            entry.kind = null;
        }
    }
}
