public class Region {
    int kind;
    boolean enabled = false;
    int width;
    int height;
    int padding;
    CgSegment[] parts;

    public Region(int kind) {
        this.kind = kind;
        this.enabled = false;
    }

    public Region(int unused, int width, int height) {
        this.kind = 201;
        this.enabled = false;
        this.width = width;
        this.height = height;
    }

    public Region(int unused, CgSegment[] parts) {
        this.kind = 203;
        this.parts = parts;
    }
}
