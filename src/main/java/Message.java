public final class Message extends Region {
    String text;
    String title;
    Actor target;
    boolean pending;
    boolean handled;
    int value;
    
    Message(int kind, int value, String text) {
        super(68);
        this.text = "";
        this.title = "";
        this.target = null;
        this.pending = true;
        this.handled = false;

        this.text = text;
        this.value = value;
    }

    Message(int kind, String text, Actor target) {
        super(kind);
        this.text = "";
        this.title = "";
        this.target = null;
        this.pending = true;
        this.handled = false;

        this.text = text;
        this.target = target;
    }
    
    Message(int kind, String text, String title, int value) {
        super(69);
        this.text = "";
        this.title = "";
        this.target = null;
        this.pending = true;
        this.handled = false;

        this.text = text;
        this.title = title;
        this.value = value;
    }
}
