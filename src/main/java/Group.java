public final class Group {

    String name;
    int first;
    int last;
    int[] ids;
    int grid[][];

    public Group() {
        ids = null;
        grid = null;
    }


}
