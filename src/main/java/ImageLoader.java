import javax.microedition.lcdui.Image;

/**
 * Turns a name into an Image; the mapping is up to implementations.
 */
public abstract interface ImageLoader
{
  public abstract Image loadImage(String name);
}
