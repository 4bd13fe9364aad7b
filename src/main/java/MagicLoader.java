public final class MagicLoader
{
    /**
     * Screen passed to ItemHelper.getUseType and ItemConfig.getDescription inside describe; set
     * once in the constructor.
     */
    private GameScreen context;
    /**
     * Every parsed record in file order; null until loadMagics runs, and replaced by a new array
     * on each call.
     */
    static MagicEntry[] magics;

    static void loadMagics(final GameCanvas gameCanvas) {
        final String text = gameCanvas.readText("/option/magic.txt");
        int pos = 0;
        // The header is @count=N ending in CRLF; for "@count=12\r\n" the digits between '=' and
        // CRLF size the array at 12 entries.
        int mark = text.indexOf("@count=", pos);
        int cursor = text.indexOf("=", mark);
        mark = text.indexOf("\r\n", cursor);
        magics = new MagicEntry[Integer.parseInt(text.substring(cursor + 1, mark))];
        for (int i = 0; i < magics.length; ++i) {
            // cursor sits past the header or the previous record's intro '=', so this finds the
            // next @magic marker.
            mark = text.indexOf("@magic", cursor);
            pos = text.indexOf("|@id=", mark);
            mark = text.indexOf("=", pos);
            pos = text.indexOf("|", mark);
            final int id = Integer.parseInt(text.substring(mark + 1, pos));
            mark = text.indexOf("|@atID=", pos);
            pos = text.indexOf("=", mark);
            mark = text.indexOf("|", pos);
            Integer.parseInt(text.substring(pos + 1, mark));
            pos = text.indexOf("|@useType=", mark);
            mark = text.indexOf("=", pos);
            pos = text.indexOf("|", mark);
            final int useType = Integer.parseInt(text.substring(mark + 1, pos));
            mark = text.indexOf("|@mApp=", pos);
            pos = text.indexOf("=", mark);
            mark = text.indexOf("|", pos);
            final int mApp = Integer.parseInt(text.substring(pos + 1, mark));
            // This key is matched as "@attack" with no leading '|' or trailing '=', so the number
            // is read from the next '=' up to the next '|'.
            pos = text.indexOf("@attack", mark);
            mark = text.indexOf("=", pos);
            pos = text.indexOf("|", mark);
            final int attack = Integer.parseInt(text.substring(mark + 1, pos));
            mark = text.indexOf("|@value=", pos);
            pos = text.indexOf("=", mark);
            mark = text.indexOf("|", pos);
            final String valueText = text.substring(pos + 1, mark);
            // Defaults when value has no '&' parts: turns 0 and chance 10. For "30&3&50" the code
            // below gives value 30, turns 3, chance 50; for "30&3" it gives value 30, turns 3, and
            // chance stays 10.
            int extra = 0;
            int chance = 10;
            int value = 0;
            // value is written as "value", "value&extra" or "value&extra&chance"
            pos = valueText.indexOf("&");
            if (pos != -1) {
                value = Integer.parseInt(valueText.substring(0, pos));
                int beginIndex = valueText.indexOf("&", pos + 1);
                if (beginIndex == -1) {
                    extra = Integer.parseInt(valueText.substring(pos + 1, valueText.length()));
                }
                else {
                    extra = Integer.parseInt(valueText.substring(pos + 1, beginIndex));
                    chance = Integer.parseInt(valueText.substring(beginIndex + 1, valueText.length()));
                }
            }
            else {
                value = Integer.parseInt(valueText);
            }
            pos = text.indexOf("|@name=", mark);
            mark = text.indexOf("=", pos);
            pos = text.indexOf("|", mark);
            final String name = text.substring(mark + 1, pos);
            mark = text.indexOf("|@script=", pos);
            pos = text.indexOf("=", mark);
            mark = text.indexOf("|", pos);
            final String script = text.substring(pos + 1, mark);
            // Matched without '=' like @attack; the number runs from the next '=' to the next '|'.
            pos = text.indexOf("|@magicCost", mark);
            mark = text.indexOf("=", pos);
            pos = text.indexOf("|", mark);
            final int magicCost = Integer.parseInt(text.substring(mark + 1, pos));
            // cursor is reused here so the next iteration searches for @magic after this intro.
            mark = text.indexOf("|@intro=", pos);
            cursor = text.indexOf("=", mark);
            mark = text.indexOf("\r\n", cursor);
            // The last record may end without CRLF, so its intro then runs to the end of the text.
            if (mark == -1) {
                mark = text.length();
            }
            final String intro = text.substring(cursor + 1, mark);
            final MagicEntry magicEntry = new MagicEntry();
            magicEntry.attack = attack;
            magicEntry.id = id;
            magicEntry.value = value;
            // The second '&' part of value is stored as turns.
            magicEntry.turns = extra;
            magicEntry.intro = intro;
            magicEntry.chance = chance;
            magicEntry.name = name;
            magicEntry.script = script;
            magicEntry.mApp = mApp;
            magicEntry.useType = useType;
            magicEntry.magicCost = magicCost;
            magics[i] = magicEntry;
        }
    }

    static {
        magics = null;
    }

    public MagicLoader(final GameScreen context) {
        super();
        this.context = context;
    }

    /**
     * Each getter here reads one field of the record that ItemHelper.findRecord returns for id n.
     */
    static int getMApp(final int n) {
        return ItemHelper.findRecord(n).mApp;
    }

    static int getMagicCost(final int n) {
        return ItemHelper.findRecord(n).magicCost;
    }

    static int getTurns(final int n) {
        return ItemHelper.findRecord(n).turns;
    }

    static int getChance(final int n) {
        return ItemHelper.findRecord(n).chance;
    }

    static int getAttack(final int n) {
        return ItemHelper.findRecord(n).attack;
    }

    static int getValue(final int n) {
        return ItemHelper.findRecord(n).value;
    }

    static String getScript(final int n) {
        return ItemHelper.findRecord(n).script;
    }

    /**
     * Unlike the other getters, this one returns 0 when findRecord yields null.
     */
    static int getUseType(final int n) {
        final MagicEntry record = ItemHelper.findRecord(n);
        if (record == null) {
            return 0;
        }
        return record.useType;
    }

    /**
     * Builds the '&'-separated description: intro, an optional usage label, the cost segment, then
     * the effect text from describeDetail. Ids 49 to 58 are handed to ItemConfig.getDescription as
     * 900 + n, so id 52 becomes 952.
     */
    final String describe(final int n) {
        if (n >= 49 && n <= 58) {
            return ItemConfig.getDescription(null, 900 + n, this.context);
        }
        final MagicEntry record = ItemHelper.findRecord(n);
        String s2;
        final String s = s2 = record.intro + "&";
        final int magicCost = getMagicCost(n);
        // Use types 0 to 3 each pick one of four labels; any other value adds no label and leaves
        // just the intro and its '&'.
        final int health = ItemHelper.getUseType(n, this.context);
        if (health == 1) {
            s2 = s + "#全体攻击特技/&";
        }
        else if (health == 0) {
            s2 = s + "#单体攻击特技/&";
        }
        else if (health == 2) {
            s2 = s + "$单体恢复特技/&";
        }
        else if (health == 3) {
            s2 = s + "$全体恢复特技/&";
        }
        // Copies record fields into a temporary StatusEffect so describeDetail can format them:
        // mApp selects the effect type, value becomes amount, and attack becomes hpDelta.
        final StatusEffect statusEffect = new StatusEffect();
        statusEffect.turns = record.turns;
        statusEffect.amount = record.value;
        statusEffect.type = record.mApp;
        statusEffect.chance = record.chance;
        statusEffect.hpDelta = record.attack;
        // With magicCost 20 the cost segment ends in "#20/", followed by '&' and the detail text,
        // which already ends in '&'.
        return s2 + ("消耗法力#" + magicCost + "/") + "&" + StatusEffect.describeDetail(statusEffect);
    }

    /**
     * Reads the display name from the record that findRecord returns.
     */
    static String getName(final int n) {
        return ItemHelper.findRecord(n).name;
    }
}
