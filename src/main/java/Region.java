public class Region {
    int type;
    boolean enabled = false;
    int width;
    int height;
    int padding;
    CgSegment[] parts;

    public Region(int kind) {
        this.type = kind;
        this.enabled = false;
    }

    public Region(int unused, int width, int height) {
        this.type = 201;
        this.enabled = false;
        this.width = width;
        this.height = height;
    }

    public Region(int unused, CgSegment[] parts) {
        this.type = 203;
        this.parts = parts;
    }
}
