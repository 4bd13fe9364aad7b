/*
 * Contract for screens: loading, per-tick update, painting, key input and release.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen {
    void release();

    void load();

    void update();

    void paint(Graphics g);

    void keyPressed(int keyCode);

    void keyReleased(int keyCode);
}
