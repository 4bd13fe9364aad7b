public final class Task {
    public Task(GameScreen ds, int i) {
        done = false;
        allFinished = false;
        id = i;
    }

    int id;
    boolean done;
    boolean allFinished;
    private static TaskInfo[] tasks = null;

    /**
     * findTask returns null for an unknown id, so both getters then throw NullPointerException.
     */
    static String getTaskName(int i, GameScreen ds) {
        return findTask(i).name;
    }

    static int getTaskSwitch(int i, GameScreen ds) {
        return findTask(i).switchId;
    }

    static void loadTasks(GameCanvas canvas) {
        String s = canvas.readText("/option/task.txt");
        int j = s.indexOf("@count", 0);
        int k = s.indexOf("=", j);
        int i;
        int i1;
        String s1;
        i = s.indexOf("\r\n", k);
        tasks = new TaskInfo[i1 = Integer.parseInt(s1 = s.substring(k +
                1, i))];
        for (int j1 = 0; j1 < tasks.length; j1++) {
            // The search for each task starts from the line end of the previous intro.
            int k1 = s.indexOf("@id=", s.indexOf("@task|", i));
            int l1 = s.indexOf("=", k1);
            int i2 = Integer.parseInt(s1 = s.substring(l1 + 1,
                    s.indexOf("|", l1)));
            l1 = s.indexOf("@sw=", k1);
            k1 = s.indexOf("=", l1);
            int j2 = Integer.parseInt(s1 = s.substring(k1 + 1,
                    s.indexOf("|", k1)));
            k1 = s.indexOf("@name=", l1);
            l1 = s.indexOf("=", k1);
            String s2;
            s2 = s.substring(l1 + 1, s.indexOf("|", l1));
            k1 = s.indexOf("@intro=", k1);
            l1 = s.indexOf("=", k1);
            // The last task may end without CRLF.
            if ((i = s.indexOf("\r\n", l1)) == -1) {
                i = s.length();
            }
            s1 = s.substring(l1 + 1, i);
            tasks[j1] = new TaskInfo();
            tasks[j1].id = i2;
            tasks[j1].switchId = j2;
            tasks[j1].name = s2;
        }
    }

    static TaskInfo findTask(int i) {
        for (int j = 0; j < tasks.length; j++) {
            if (tasks[j].id == i) {
                return tasks[j];
            }
        }

        return null;
    }

    static int[] taskIds() {
        int ai[] = new int[tasks.length];
        for (int i = 0; i < ai.length; i++) {
            ai[i] = tasks[i].id;


        }

        return ai;
    }
}
