/*
 * Horizontal rule component 7 pixels tall, drawn as a line at y+3 inset 3 pixels from each end;
 * setWidth raises widths below 7 to 7.
 */
import javax.microedition.lcdui.Graphics;

public class SeparatorItem
  extends Component
{
  protected int width = 7;
  
  public int getHeight()
  {
    return 7;
  }
  
  public int getWidth()
  {
    return this.width;
  }
  
  public void setWidth(int w)
  {
    if (w < 7) {
      this.width = 7;
    } else {
      this.width = w;
    }
  }
  
  public void paint(Graphics g)
  {
    g.setColor(0);
    g.drawLine(this.posX + 3, this.posY + 3, this.posX + this.width - 3, this.posY + 3);
  }
}
