/**
 * A Region holding text, an image path, an optional speaker and a value, with turnToPlayer
 * defaulting to true and blackScreen to false. The text-and-value constructor passes a fixed kind
 * of 68 to Region, and the text, image and value constructor passes 69, whatever kind they
 * receive. Only the speaker constructor forwards its kind argument.
 */
public final class Message extends Region {
    String text;
    String imagePath;
    Actor speaker;
    boolean turnToPlayer;
    boolean blackScreen;
    int value;
    
    Message(int kind, int value, String text) {
        super(68);
        this.text = "";
        this.imagePath = "";
        this.speaker = null;
        this.turnToPlayer = true;
        this.blackScreen = false;

        this.text = text;
        this.value = value;
    }

    Message(int kind, String text, Actor speaker) {
        super(kind);
        this.text = "";
        this.imagePath = "";
        this.speaker = null;
        this.turnToPlayer = true;
        this.blackScreen = false;

        this.text = text;
        this.speaker = speaker;
    }
    
    Message(int kind, String text, String imagePath, int value) {
        super(69);
        this.text = "";
        this.imagePath = "";
        this.speaker = null;
        this.turnToPlayer = true;
        this.blackScreen = false;

        this.text = text;
        this.imagePath = imagePath;
        this.value = value;
    }
}
