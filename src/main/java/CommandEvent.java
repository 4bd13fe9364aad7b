/*
 * Holds one script event's arguments in generic slots, and the kind passed to Region decides what
 * they mean. GameScreen reads a, b, c and d as ids, amounts or block numbers, and reads the other
 * fields only for the kinds that need them. Each constructor chains to a shorter one, so a field
 * it does not take keeps its Java default (0, false or null).
 */
import java.util.Vector;

// A script event with its arguments as the map script gives them (MapScriptParser.createEvent)
public class CommandEvent extends Region {
    // Still playing (an emotion or motion shown by a walker)
    boolean playing;
    /**
     * For the branching kinds, GameScreen.branches reads block ids from these slots: b and c for
     * most conditions, c and d for kind 76, and a and b for kinds 38 and 79.
     */
    int a;
    int b;
    int c;
    int d;
    int extraParam;
    int itemType;
    String stringParam;
    Actor actor;
    Actor[] actors;
    Entity[] anis;
    Monster monster;
    boolean flag;
    int[] ids;
    int[] counts;
    Vector list;

    public CommandEvent(int kind, int a) {
        super(kind);
        this.a = a;
    }

    public CommandEvent(int kind, int a, int b) {
        this(kind, a);
        this.b = b;
    }

    public CommandEvent(int kind, int a, int b, int c) {
        this(kind, a, b);
        this.c = c;
    }

    public CommandEvent(int kind, int a, int b, int c, int d) {
        this(kind, a, b, c);
        this.d = d;
    }

    public CommandEvent(int kind, int a, int b, int c, int d, String text) {
        this(kind, a, b, c, d);
        this.stringParam = text;
    }

    public CommandEvent(int kind, int a, Actor actor) {
        this(kind, a);
        this.actor = actor;
    }

    public CommandEvent(int kind, int a, int b, int c, Actor actor, boolean flag) {
        this(kind, a, b, c);
        this.actor = actor;
        this.flag = flag;
    }

    public CommandEvent(int kind, boolean flag) {
        super(kind);
        this.flag = flag;
    }

    public CommandEvent(int kind, String text) {
        super(kind);
        this.stringParam = text;
    }

    public CommandEvent(int kind, Actor[] actors) {
        super(kind);
        this.actors = actors;
    }

    public CommandEvent(int kind, Entity[] anis) {
        super(kind);
        this.anis = anis;
    }

    public CommandEvent(int kind, Monster monster) {
        super(kind);
        this.monster = monster;
    }

    /**
     * Item ids paired by index with the counts needed. Kind 80 removes them, and the default case
     * of GameScreen.holds checks them.
     */
    public CommandEvent(int kind, int[] ids, int[] counts, int a, int b) {
        this(kind, a, b);
        this.ids = ids;
        this.counts = counts;
    }

    public CommandEvent(int kind, Vector list, int a, int b, boolean flag) {
        this(kind, a, b);
        this.list = list;
        this.flag = flag;
    }
}
