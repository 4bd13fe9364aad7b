/**
 * Name, description, level and price holder; the text fields start empty and the numbers at zero.
 */
public final class RoleInfo
{
    String name;
    String desc;
    int level;
    int price;

    public RoleInfo() {
        super();
        this.name = "";
        this.desc = "";
    }
}
