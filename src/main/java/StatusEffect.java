/**
 * Describes a timed status effect by numeric type, amount, turns, chance and HP change, and
 * manages the state animations tied to those types. getAnimation lazily loads one animation file
 * per type into a static cache shared by all instances. releaseAnimations frees and clears that
 * cache, so later requests reload the files. describeStatus builds a short plain label, while
 * describeDetail builds longer text with embedded '#', '$', '*' and '/' characters and '&'
 * separators, which MagicLoader.describe appends to magic descriptions.
 */
public final class StatusEffect
{
    /**
     * One cached animation per status type, shared by every instance; each stays null until
     * getAnimation first asks for its type, and returns to null after releaseAnimations.
     */
    private static Animation freezeAni;
    private static Animation sleepAni;
    private static Animation poisonAni;
    private static Animation fireAni;
    private static Animation cureAni;
    private static Animation defendUpAni;
    private static Animation powerUpAni;
    private static Animation powerDownAni;
    private static Animation defendDownAni;
    private static Animation luckUpAni;
    private static Animation luckDownAni;
    private static Animation tecDownAni;
    private static Animation tecUpAni;
    private static Animation speedUpAni;
    private static Animation speedDownAni;
    private static Animation magicDownAni;
    /**
     * Selects the case in getAnimation, describeStatus and describeDetail; in describeDetail, 0
     * means direct damage.
     */
    int type;
    /**
     * Read only by describeDetail, and only for types 0 and 1.
     */
    int hpDelta;
    int amount;
    int turns;
    /**
     * Percent shown by describeDetail; 0 suppresses the success-rate segment.
     */
    int chance;
    boolean applied;

    static {
        // Every cache starts empty, so the first getAnimation call for each type loads its file.
        StatusEffect.freezeAni = null;
        StatusEffect.sleepAni = null;
        StatusEffect.poisonAni = null;
        StatusEffect.fireAni = null;
        StatusEffect.cureAni = null;
        StatusEffect.defendUpAni = null;
        StatusEffect.powerUpAni = null;
        StatusEffect.powerDownAni = null;
        StatusEffect.defendDownAni = null;
        StatusEffect.luckUpAni = null;
        StatusEffect.luckDownAni = null;
        StatusEffect.tecDownAni = null;
        StatusEffect.tecUpAni = null;
        StatusEffect.speedUpAni = null;
        StatusEffect.speedDownAni = null;
        StatusEffect.magicDownAni = null;
    }

    /**
     * Type starts at 0 and applied at false; amount, turns, chance and hpDelta keep Java's default
     * of 0.
     */
    public StatusEffect() {
        super();
        this.type = 0;
        this.applied = false;
    }

    /**
     * Returns the cached animation for status type n, building it from its /state/ file on first
     * use. Types 2 to 6 and 15 to 25 each have their own file. Every other n falls to the default
     * branch, which returns freezeAni as it stands, so it is null unless type 4 was loaded since
     * the last release.
     */
    static Animation getAnimation(final int n) {
        switch (n) {
            case 2: {
                if (StatusEffect.sleepAni == null) {
                    StatusEffect.sleepAni = new Animation("/state/sleep.ani");
                }
                return StatusEffect.sleepAni;
            }
            case 3: {
                if (StatusEffect.poisonAni == null) {
                    StatusEffect.poisonAni = new Animation("/state/zhongdu.ani");
                }
                return StatusEffect.poisonAni;
            }
            // Type 4 shares its cache with the default branch below.
            case 4: {
                if (StatusEffect.freezeAni == null) {
                    StatusEffect.freezeAni = new Animation("/state/bingdong.ani");
                }
                return StatusEffect.freezeAni;
            }
            case 5: {
                if (StatusEffect.fireAni == null) {
                    StatusEffect.fireAni = new Animation("/state/fire.ani");
                }
                return StatusEffect.fireAni;
            }
            case 6: {
                if (StatusEffect.cureAni == null) {
                    StatusEffect.cureAni = new Animation("/state/cure.ani");
                }
                return StatusEffect.cureAni;
            }
            case 15: {
                if (StatusEffect.powerUpAni == null) {
                    StatusEffect.powerUpAni = new Animation("/state/powerup.ani");
                }
                return StatusEffect.powerUpAni;
            }
            case 16: {
                if (StatusEffect.defendUpAni == null) {
                    StatusEffect.defendUpAni = new Animation("/state/defendup.ani");
                }
                return StatusEffect.defendUpAni;
            }
            case 17: {
                if (StatusEffect.luckUpAni == null) {
                    StatusEffect.luckUpAni = new Animation("/state/luckup.ani");
                }
                return StatusEffect.luckUpAni;
            }
            case 18: {
                if (StatusEffect.powerDownAni == null) {
                    StatusEffect.powerDownAni = new Animation("/state/powerdown.ani");
                }
                return StatusEffect.powerDownAni;
            }
            case 19: {
                if (StatusEffect.defendDownAni == null) {
                    StatusEffect.defendDownAni = new Animation("/state/defenddown.ani");
                }
                return StatusEffect.defendDownAni;
            }
            case 20: {
                if (StatusEffect.luckDownAni == null) {
                    StatusEffect.luckDownAni = new Animation("/state/luckdown.ani");
                }
                return StatusEffect.luckDownAni;
            }
            case 21: {
                if (StatusEffect.speedUpAni == null) {
                    StatusEffect.speedUpAni = new Animation("/state/speedup.ani");
                }
                return StatusEffect.speedUpAni;
            }
            case 22: {
                if (StatusEffect.speedDownAni == null) {
                    StatusEffect.speedDownAni = new Animation("/state/speeddown.ani");
                }
                return StatusEffect.speedDownAni;
            }
            case 23: {
                if (StatusEffect.tecUpAni == null) {
                    StatusEffect.tecUpAni = new Animation("/state/tecup.ani");
                }
                return StatusEffect.tecUpAni;
            }
            case 24: {
                if (StatusEffect.tecDownAni == null) {
                    StatusEffect.tecDownAni = new Animation("/state/tecdown.ani");
                }
                return StatusEffect.tecDownAni;
            }
            case 25: {
                if (StatusEffect.magicDownAni == null) {
                    StatusEffect.magicDownAni = new Animation("/state/magicdown.ani");
                }
                return StatusEffect.magicDownAni;
            }
            // Nothing is loaded here; this only hands back whatever the type-4 cache holds.
            default: {
                return StatusEffect.freezeAni;
            }
        }
    }

    /**
     * Releases each loaded animation through Animation.release and nulls its field, so the next
     * getAnimation for that type builds a fresh one. Null fields are skipped, so a second call in
     * a row releases nothing.
     */
    static void releaseAnimations() {
        if (StatusEffect.freezeAni != null) {
            Animation.release(StatusEffect.freezeAni);
        }
        if (StatusEffect.sleepAni != null) {
            Animation.release(StatusEffect.sleepAni);
        }
        // freezeAni and sleepAni are both released before either is cleared; the end state is the
        // same as clearing each right after its own release.
        StatusEffect.freezeAni = null;
        StatusEffect.sleepAni = null;
        if (StatusEffect.poisonAni != null) {
            Animation.release(StatusEffect.poisonAni);
        }
        StatusEffect.poisonAni = null;
        if (StatusEffect.fireAni != null) {
            Animation.release(StatusEffect.fireAni);
        }
        StatusEffect.fireAni = null;
        if (StatusEffect.cureAni != null) {
            Animation.release(StatusEffect.cureAni);
        }
        StatusEffect.cureAni = null;
        if (StatusEffect.defendUpAni != null) {
            Animation.release(StatusEffect.defendUpAni);
        }
        StatusEffect.defendUpAni = null;
        if (StatusEffect.powerUpAni != null) {
            Animation.release(StatusEffect.powerUpAni);
        }
        StatusEffect.powerUpAni = null;
        if (StatusEffect.powerDownAni != null) {
            Animation.release(StatusEffect.powerDownAni);
        }
        StatusEffect.powerDownAni = null;
        if (StatusEffect.defendDownAni != null) {
            Animation.release(StatusEffect.defendDownAni);
        }
        StatusEffect.defendDownAni = null;
        if (StatusEffect.luckUpAni != null) {
            Animation.release(StatusEffect.luckUpAni);
        }
        StatusEffect.luckUpAni = null;
        if (StatusEffect.luckDownAni != null) {
            Animation.release(StatusEffect.luckDownAni);
        }
        StatusEffect.luckDownAni = null;
        if (StatusEffect.tecDownAni != null) {
            Animation.release(StatusEffect.tecDownAni);
        }
        StatusEffect.tecDownAni = null;
        if (StatusEffect.tecUpAni != null) {
            Animation.release(StatusEffect.tecUpAni);
        }
        StatusEffect.tecUpAni = null;
        if (StatusEffect.speedUpAni != null) {
            Animation.release(StatusEffect.speedUpAni);
        }
        StatusEffect.speedUpAni = null;
        if (StatusEffect.speedDownAni != null) {
            Animation.release(StatusEffect.speedDownAni);
        }
        StatusEffect.speedDownAni = null;
        if (StatusEffect.magicDownAni != null) {
            Animation.release(StatusEffect.magicDownAni);
        }
        StatusEffect.magicDownAni = null;
    }

    /**
     * Builds the short label for an effect from its type, inserting amount as a percent and turns
     * as a count. Types 0, 11 to 14 and any unlisted type return the empty string, and types 7 to
     * 10 use neither number. For type 18 with amount 10 and turns 3, the label shows 10% and then
     * 3 turns.
     */
    static String describeStatus(final StatusEffect statusEffect) {
        String s = "";
        switch (statusEffect.type) {
            default: {
                return s;
            }
            // Type 1 shows only amount; turns is ignored.
            case 1: {
                s = "回复体力" + statusEffect.amount + "%";
                return s;
            }
            case 2: {
                s = "催眠" + statusEffect.turns + "回合不可行动";
                return s;
            }
            // Types 3, 5 and 6 show both the turn count and the per-turn percent.
            case 3: {
                s = "中毒" + statusEffect.turns + "回合，每回合损耗体力" + statusEffect.amount + "%";
                return s;
            }
            case 4: {
                s = "冰冻" + statusEffect.turns + "回合不可行动";
                return s;
            }
            case 5: {
                s = "燃烧" + statusEffect.turns + "回合，每回合损耗体力" + statusEffect.amount + "%";
                return s;
            }
            case 6: {
                s = "恢复体力" + statusEffect.turns + "回合，每回合恢复体力" + statusEffect.amount + "%";
                return s;
            }
            // Types 7 to 10 are fixed text with no numbers.
            case 7: {
                s = "解除睡眠";
                return s;
            }
            case 8: {
                s = "解除中毒";
                return s;
            }
            case 9: {
                s = "解除冰冻";
                return s;
            }
            case 10: {
                s = "解除燃烧";
                return s;
            }
            // Types 15 to 25 share one pattern: amount as a percent, then turns.
            case 15: {
                s = "增加力量" + statusEffect.amount + "%," + statusEffect.turns + "回合";
                return s;
            }
            case 16: {
                s = "增加防御" + statusEffect.amount + "%," + statusEffect.turns + "回合";
                return s;
            }
            case 17: {
                s = "增加爆击" + statusEffect.amount + "%," + statusEffect.turns + "回合";
                return s;
            }
            case 18: {
                s = "降低力量" + statusEffect.amount + "%," + statusEffect.turns + "回合";
                return s;
            }
            case 19: {
                s = "降低防御" + statusEffect.amount + "%," + statusEffect.turns + "回合";
                return s;
            }
            case 20: {
                s = "降低爆击" + statusEffect.amount + "%," + statusEffect.turns + "回合";
                return s;
            }
            case 21: {
                s = "增加敏捷" + statusEffect.amount + "%," + statusEffect.turns + "回合";
                return s;
            }
            case 22: {
                s = "降低敏捷" + statusEffect.amount + "%," + statusEffect.turns + "回合";
                return s;
            }
            case 23: {
                s = "增加技术" + statusEffect.amount + "%," + statusEffect.turns + "回合";
                return s;
            }
            case 24: {
                s = "降低技术" + statusEffect.amount + "%," + statusEffect.turns + "回合";
                return s;
            }
            case 25: {
                s = "降低精神力" + statusEffect.amount + "%," + statusEffect.turns + "回合";
                return s;
            }
        }
    }

    /**
     * Builds the longer detail text used in magic descriptions; the result always ends in '&'. An
     * unlisted type leaves the main text empty, so the result is then just the optional
     * success-rate part and the final '&'. A nonzero chance adds a success-rate part; MagicLoader
     * fills chance with 10 when a record gives none, so such a magic shows a 10% rate.
     */
    static String describeDetail(final StatusEffect statusEffect) {
        String s = "";
        switch (statusEffect.type) {
            // Types 0 and 1 are the only cases that read hpDelta; the rest use turns and amount.
            case 0: {
                s = "造成特技伤害，减少敌人体力#" + statusEffect.hpDelta + "%/";
                break;
            }
            case 1: {
                s = "回复体力$" + statusEffect.hpDelta + "/%";
                break;
            }
            case 2: {
                s = "带有$催眠效果/,敌人#" + statusEffect.turns + "/回合不可行动,被攻击后复原。";
                break;
            }
            case 3: {
                s = "带有$施毒效果/，#" + statusEffect.turns + "/回合,每回合损耗敌人体力#" + statusEffect.amount + "%/。";
                break;
            }
            // Type 4 shows only the turn count.
            case 4: {
                s = "带有*冰冻效果/，敌人#" + statusEffect.turns + "/回合不可行动。";
                break;
            }
            // Type 5 shows only amount here, while describeStatus also shows turns for it.
            case 5: {
                s = "带有#燃烧效果/,每回合损耗敌人体力#" + statusEffect.amount + "%/。";
                break;
            }
            case 6: {
                s = "带有$体力回复效果/,#" + statusEffect.turns + "/回合,每回合回复体力#" + statusEffect.amount + "%/";
                break;
            }
            case 7: {
                s = "$解除睡眠效果。/";
                break;
            }
            case 8: {
                s = "$解除中毒效果。/";
                break;
            }
            case 9: {
                s = "$解除冰冻效果。/";
                break;
            }
            case 10: {
                s = "$解除燃烧效果。/";
                break;
            }
            // Types 11 to 14 have text only here; describeStatus returns the empty string for
            // them.
            case 11: {
                s = "$抗睡眠状态。/";
                break;
            }
            case 12: {
                s = "$抗中毒状态。/";
                break;
            }
            case 13: {
                s = "$抗冰冻状态。/";
                break;
            }
            case 14: {
                s = "$抗燃烧状态。/";
                break;
            }
            // Types 15 to 25 each print amount as a percent, then turns, closing with '/'.
            case 15: {
                s = "*增加力量" + statusEffect.amount + "%," + statusEffect.turns + "回合。/";
                break;
            }
            case 16: {
                s = "*增加防御力" + statusEffect.amount + "%," + statusEffect.turns + "回合。/";
                break;
            }
            case 17: {
                s = "*增加爆击" + statusEffect.amount + "%," + statusEffect.turns + "回合。/";
                break;
            }
            case 18: {
                s = "*降低力量" + statusEffect.amount + "%," + statusEffect.turns + "回合。/";
                break;
            }
            case 19: {
                s = "*降低防御力" + statusEffect.amount + "%," + statusEffect.turns + "回合。/";
                break;
            }
            case 20: {
                s = "*降低爆击" + statusEffect.amount + "%," + statusEffect.turns + "回合。/";
                break;
            }
            case 21: {
                s = "*增加敏捷" + statusEffect.amount + "%," + statusEffect.turns + "回合。/";
                break;
            }
            case 22: {
                s = "*降低敏捷" + statusEffect.amount + "%," + statusEffect.turns + "回合。/";
                break;
            }
            case 23: {
                s = "*增加技术" + statusEffect.amount + "%," + statusEffect.turns + "回合。/";
                break;
            }
            case 24: {
                s = "*降低技术" + statusEffect.amount + "%," + statusEffect.turns + "回合。/";
                break;
            }
            case 25: {
                s = "*降低精神力" + statusEffect.amount + "%," + statusEffect.turns + "回合。/";
                break;
            }
        }
        // For chance 50 this appends '&', the rate text with 50 and a percent sign; with chance 0
        // nothing is added.
        if (statusEffect.chance != 0) {
            s = new StringBuffer(String.valueOf(s)).append("&成功率为").append(statusEffect.chance).append("%。").toString();
        }
        // The trailing '&' ends this segment like the other parts that MagicLoader.describe joins.
        return String.valueOf(s) + "&";
    }
}
