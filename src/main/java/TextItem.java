/*
 * Single-line text run in one font and colour that wraps by splitting itself into a chain of items
 * linked through next. wrap keeps the part that fits the width and returns a continuation holding
 * the rest, using findBreak as the breaking rule. Height is the font height plus 2 pixels of top
 * padding.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem
  extends Component
{
  protected Font font = plainFont;
  protected int color = 0;
  protected TextItem next;
  protected String text;
  protected int width;
  protected int height;
  
  public TextItem getNext()
  {
    return this.next;
  }
  
  /**
   * Returns this when no break is possible, null when the whole text fits, otherwise the new
   * continuation; with spaceBefore a leading space is added to this item's line, else the text is
   * trimmed.
   */
  public TextItem wrap(int w, boolean force, boolean spaceBefore)
  {
    if (spaceBefore) {
      this.text = (" " + this.text);
    } else {
      this.text = this.text.trim();
    }
    this.width = this.font.stringWidth(this.text);
    this.height = (this.font.getHeight() + 2);
    
    int nextBreak = findBreak(this.text, this.font, w, force);
    if (nextBreak == -1) {
      return this;
    }
    if (nextBreak == -2) {
      return null;
    }
    TextItem nextItem = createContinuation();
    nextItem.setColor(this.color);
    nextItem.setFont(this.font);
    nextItem.setText(this.text.substring(nextBreak).trim());
    this.text = this.text.substring(0, nextBreak).trim();
    if (spaceBefore) {
      this.text = (" " + this.text);
    }
    this.width = this.font.stringWidth(this.text);
    this.height = (this.font.getHeight() + 2);
    
    this.next = nextItem;
    
    return nextItem;
  }
  
  public static int findBreak(String text, Font font, int w)
  {
    return findBreak(text, font, w, true);
  }
  
  /**
   * Adds character widths up to the first one that passes w, then returns the last space if after
   * index 0, else that index when force is set, else -1; -1 also when the first character alone is
   * too wide, -2 when all fits. E.g. "ab cd" with 5-pixel characters and w 17 overflows at 'c'
   * (20) and returns the space at 2.
   */
  public static int findBreak(String text, Font font, int w, boolean force)
  {
    int strLength = text.length();
    int lastSpace = -1;
    
    int currWidth = 0;
    for (int i = 0; i < strLength; i++)
    {
      char c = text.charAt(i);
      if (c == ' ') {
        lastSpace = i;
      }
      currWidth += font.charWidth(c);
      if (currWidth > w)
      {
        if (i == 0) {
          return -1;
        }
        if (lastSpace > 0) {
          return lastSpace;
        }
        if (force) {
          return i;
        }
        return -1;
      }
    }
    return -2;
  }
  
  protected TextItem createContinuation()
  {
    return new TextItem();
  }
  
  public void setText(String s)
  {
    this.text = s.replace('\n', ' ');
    this.text = this.text.replace('\r', ' ');
    this.text = this.text.replace('\t', ' ');
    int len = this.text.length();
    this.text = this.text.trim();
    if ((this.text.length() == 0) && (len > 0)) {
      this.text = " ";
    }
    this.width = this.font.stringWidth(this.text);
    this.height = (this.font.getHeight() + 2);
  }
  
  public String getText()
  {
    return this.text;
  }
  
  public void setFont(Font f)
  {
    this.font = f;
  }
  
  public void setColor(int color)
  {
    this.color = color;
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
    g.setFont(this.font);
    g.setColor(this.color);
    
    g.drawString(this.text, this.posX, this.posY + 2, Graphics.TOP | Graphics.LEFT);
  }
}
