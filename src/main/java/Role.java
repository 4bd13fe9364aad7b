/**
 * Grid node holding x and y coordinates, a parent link and cost, estimate and total fields, all
 * set by callers. roleName maps indexes 0 to 4 to five fixed names and any other index, negatives
 * included, to a sixth.
 */
public class Role {
    public  int x;
    public  int y;
    public Role parent;
    public int cost = 0;
    public byte estimate = 0;

    public int total = 0;

    public Role(PathFinder fc, int col, int row) {
        x = col;
        y = row;
    }

    public Role() {
    }

    static String roleName(int i) {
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
