/**
 * Record of one task's id, switch id and name; the name starts empty.
 */
public final class TaskInfo {

    public TaskInfo() {
        name = "";
    }

    int id;
    String name;
        int switchId;
}
