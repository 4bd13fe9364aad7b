/*
 * Holds a byte id, a path string and an Image together.
 */
import javax.microedition.lcdui.Image;

public final class ImageEntry {
   public byte id;
   public String path;
   public Image image;
}
