public final class Entity {

    public Entity() {
    }

    public Entity(String s, int i, int j, int k, int l, int i1) {
        name = s;
        x = i;
        state = 0;
        y = j;
        width = k;
        height = l;
        lifetime = i1;
    }

    int x;
    int y;
    int width;
    int height;
    int speed;
    int lifetime;
    int state;
    String name;
    Animation animation;

    boolean visible;
    int timer;

}
