import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageItem
  extends Component
{
  public static Image brokenImage;
  protected static Image cachedBrokenImage;
  protected Image image;
  protected String target;
  
  /**
   * Loaded once at class initialisation; if the resource is missing, brokenImage stays null.
   */
  static
  {
    try
    {
      brokenImage = Image.createImage("/res/broken.png");
    }
    catch (IOException e) {}
  }
  
  /**
   * Probes JPEG decoding with a bundled test file; any exception, not only IOException, counts as
   * unsupported.
   */
  public static final boolean isImageSupported()
  {
    try
    {
      Image image = Image.createImage("/res/test.jpg");
      return true;
    }
    catch (Exception e) {}
    return false;
  }
  
  protected int width = 0;
  protected int height = 0;
  
  public ImageItem(Image image)
  {
    this.image = image;
    if (this.image != null)
    {
      this.width = this.image.getWidth();
      this.height = this.image.getHeight();
    }
  }
  
  public ImageItem(Image image, String target)
  {
    this.image = image;
    this.target = target;
    if (this.image != null)
    {
      this.width = this.image.getWidth();
      this.height = this.image.getHeight();
    }
  }
  
  public ImageItem(String imageURL)
  {
    if (imageURL.startsWith("res://")) {
      try
      {
        this.image = Image.createImage(imageURL.substring(6));
      }
      catch (IOException ioe)
      {
        if (!imageURL.endsWith(".png"))
        {
          // Retry with a PNG of the same base name
          int pos = imageURL.lastIndexOf('.');
          try
          {
            this.image = Image.createImage(imageURL.substring(6, pos) + ".png");
          }
          catch (Exception ioe1)
          {
            // cachedBrokenImage is loaded lazily and shared by all items; a failed load leaves it
            // null, so a later item tries again.
            if (null == cachedBrokenImage) {
              try
              {
                cachedBrokenImage = Image.createImage("/res/broken.png");
              }
              catch (IOException ioe2)
              {
                cachedBrokenImage = null;
              }
            }
            this.image = cachedBrokenImage;
          }
        }
        else
        {
          if (null == cachedBrokenImage) {
            try
            {
              cachedBrokenImage = Image.createImage("/res/broken.png");
            }
            catch (IOException ioe1)
            {
              cachedBrokenImage = null;
            }
          }
          this.image = cachedBrokenImage;
        }
      }
    } else {
      if (null == cachedBrokenImage) {
        try
        {
          cachedBrokenImage = Image.createImage("/res/broken.png");
        }
        catch (IOException ioe) {}
      }
      this.image = cachedBrokenImage;
    }
    if (this.image != null)
    {
      this.width = this.image.getWidth();
      this.height = this.image.getHeight();
    }
  }
  
  public ImageItem(String imageURL, String target)
  {
    this(imageURL);
    this.target = target;
  }
  
  public boolean isFocusable()
  {
    return this.target != null;
  }
  
  public boolean onKeyFire(int keyCode)
  {
    if (keyCode == Canvas.FIRE)
    {
      activate();
      return true;
    }
    return false;
  }
  
  public boolean onPointerPressed(int x, int y, int screenX, int screenY)
  {
    // Coordinates are relative to the item's top-left corner.
    if ((x < 0) || (x >= this.width) || (y < 0) || (y > this.height)) {
      return false;
    }
    activate();
    return true;
  }
  
  private void activate()
  {
    this.owner.setLinkTarget(this.target);
    this.owner.followLink();
  }
  
  public int getWidth()
  {
    return this.width;
  }
  
  public int getHeight()
  {
    return this.height;
  }
  
  public void paint(Graphics g)
  {
    if (this.image != null)
    {
      g.drawImage(this.image, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
      // The blue focus outline appears only on linked images, the only focusable ones.
      if ((this.target != null) && (this.focused))
      {
        g.setColor(0x0000FF);
        g.drawRect(this.posX, this.posY, this.width, this.height);
      }
    }
  }
}
