/*
 * A plain holder pairing an image with a title and an untyped data object.
 */
import javax.microedition.lcdui.Image;

public class ItemImage {
    public Object data;
    public Image image;
    public String title;
}
