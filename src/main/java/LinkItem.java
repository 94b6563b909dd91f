/*
 * A blue, underlined text run that follows its URL when activated, drawn white on black while
 * focused. When wrapping splits it, each continuation piece is a LinkItem with the same target
 * chained through next, so focus and hit tests treat the whole chain as one link. Activation hands
 * the target to the owner and calls followLink.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class LinkItem
  extends TextItem
{
  protected String linkTarget;
  
  public LinkItem(String text, String url)
  {
    setText(text);
    this.linkTarget = url;
    this.color = 0x0000FF;
  }
  
  public void setFocused(boolean focus)
  {
    setOwnHighlight(focus);
    // Every continuation piece is highlighted too, then the owner repaints once; the cast relies
    // on createContinuation producing LinkItems.
    for (LinkItem temp = (LinkItem)this.next; temp != null; temp = (LinkItem)temp.getNext()) {
      temp.setOwnHighlight(focus);
    }
    this.owner.repaint();
  }
  
  protected TextItem createContinuation()
  {
    return new LinkItem(this.text, this.linkTarget);
  }
  
  private void setOwnHighlight(boolean focus)
  {
    this.focused = focus;
  }
  
  public int getTotalHeight()
  {
    int h = this.height;
    for (TextItem temp = this.next; temp != null; temp = temp.getNext()) {
      h += temp.getHeight();
    }
    return h;
  }
  
  public boolean isFocusable()
  {
    return true;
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
    boolean hit = false;
    if (!containsPoint(x, y))
    {
      LinkItem link = (LinkItem)this.next;
      while (link != null)
      {
        // Each piece sits one line lower, so y shifts by this piece's height per step; with height
        // 14, a tap at y 20 is tested as y 6 on the first continuation.
        y -= this.height;
        if (link.containsPoint(x, y))
        {
          hit = true;
          break;
        }
        link = (LinkItem)link.getNext();
      }
    }
    else
    {
      hit = true;
    }
    if (hit) {
      activate();
    }
    return hit;
  }
  
  private void activate()
  {
    this.owner.setLinkTarget(this.linkTarget);
    this.owner.followLink();
  }
  
  private boolean containsPoint(int x, int y)
  {
    return (x >= 0) && (x < this.width) && (y >= 0) && (y < this.height);
  }
  
  public void paint(Graphics g)
  {
    g.setFont(this.font);
    int h = this.font.getHeight();
    if (this.focused)
    {
      g.setColor(0);
      g.fillRect(this.posX, this.posY, this.width, this.height);
      g.setColor(0xFFFFFF);
    }
    else
    {
      g.setColor(this.color);
    }
    g.drawString(this.text, this.posX, this.posY + 2, Graphics.TOP | Graphics.LEFT);
    // The underline sits just below the glyphs: 2 pixels of top padding plus the font height.
    g.drawLine(this.posX, this.posY + h + 2, this.posX + this.width, this.posY + h + 2);
  }
}
