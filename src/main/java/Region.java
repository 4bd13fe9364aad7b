/**
 * Tags a region with a numeric type and a done flag; one constructor takes any type, the others
 * fix 201 with unit and level data or 203 with segments.
 */
public class Region {
    int type;
    boolean done = false;
    int unitId;
    int levelDrop;
    int padding;
    CgSegment[] parts;

    public Region(int kind) {
        this.type = kind;
        this.done = false;
    }

    public Region(int unused, int unitId, int levelDrop) {
        this.type = 201;
        this.done = false;
        this.unitId = unitId;
        this.levelDrop = levelDrop;
    }

    public Region(int unused, CgSegment[] parts) {
        this.type = 203;
        this.parts = parts;
    }
}
