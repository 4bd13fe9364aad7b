import javax.microedition.lcdui.Image;

public final class ImageEntry {
   public byte type;
   public String name;
   public Image image;
}
