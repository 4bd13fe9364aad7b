/**
 * Plain record of ids and a magic list; attackId starts at 0.
 */
public final class IntBlock {

    public IntBlock() {
        attackId = 0;
    }

    int id;
    int monsterId;
    int magics[];
    int attackId;


}
