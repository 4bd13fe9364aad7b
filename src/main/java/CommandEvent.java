// Script command event; only what Walker needs so far (MapScriptParser's constructors still to come).
public class CommandEvent extends Region {
    boolean p;

    public CommandEvent(int kind) {
        super(kind);
    }
}
