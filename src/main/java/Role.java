public class Role {
    public  int x;
    public  int y;
    public Role next;
    public int frame = 0;
    public byte direction = 0;

    public int flags = 0;

    public Role(PathFinder fc, int i, int j) {
        x = i;
        y = j;
    }

    public Role() {
    }

    static String roleName(int i) {
        Helper gamehelp = new Helper();
        String s;

        switch (i) {
        case 0:
            s = "小彤";
            break;

        case 1:
            s = "凌音";
            break;

        case 2:
            s = "怡香";
            break;

        case 3:
            s = "雪美";
            break;

        case 4:
            s = "瑶";
            break;


        default:
            s = "千影";
            break;
        }
        return s;
    }
}
