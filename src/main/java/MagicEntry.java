/**
 * One magic record as parsed by MagicLoader.loadMagics from the magic text resource.
 */
public final class MagicEntry
{
    int id;
    int attack;
    String intro;
    String name;
    String script;
    int useType;
    int mApp;
    int magicCost;
    int value;
    int turns;
    int chance;
}
