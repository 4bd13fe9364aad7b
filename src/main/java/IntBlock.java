public final class IntBlock {

    public IntBlock() {
        size = 0;
    }

    int id;
    int count;
    int values[];
    int size;


}
