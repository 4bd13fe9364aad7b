// How the current battle attack goes (Monster reads mode 0..2 and the flag)
public final class AttackMode {
    int mode;
    boolean flag;
}
