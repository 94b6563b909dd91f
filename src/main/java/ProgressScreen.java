/*
 * Full-screen canvas showing a wrapped top text, a progress bar and a wrapped bottom text in a
 * centred column three quarters of the screen wide. Each setter stores its value and repaints only
 * while the screen is shown; show makes it the current display. Null texts become empty strings.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ProgressScreen
  extends Canvas
{
  private int maximum;
  private int progress;
  private String topText;
  private String bottomText;
  private Display display;
  private Font font;
  private int lineHeight;
  private int barWidth;
  private int canvasHeight;
  private Image buffer;
  private Graphics bufferGraphics;
  
  public ProgressScreen(Display disp)
  {
    this.display = disp;
    this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    this.lineHeight = this.font.getHeight();
    this.barWidth = (getWidth() * 3 / 4);
    this.canvasHeight = getHeight();
    // Without platform double buffering, paint draws into this off-screen image and copies it out
    // in one step to avoid flicker.
    if (!isDoubleBuffered())
    {
      this.buffer = Image.createImage(getWidth(), getHeight());
      if (this.buffer != null) {
        this.bufferGraphics = this.buffer.getGraphics();
      }
    }
    this.maximum = 100;
    this.progress = 0;
    this.topText = "";
    this.bottomText = "";
  }
  
  public void show()
  {
    this.display.setCurrent(this);
  }
  
  public void setMaximum(int max)
  {
    this.maximum = max;
    if (isShown()) {
      repaint();
    }
  }
  
  public void addMaximum(int val)
  {
    this.maximum += val;
    if (isShown()) {
      repaint();
    }
  }
  
  public void setProgress(int val)
  {
    this.progress = val;
    if (isShown()) {
      repaint();
    }
  }
  
  public int getProgress()
  {
    return this.progress;
  }
  
  public void addProgress(int val)
  {
    this.progress += val;
    if (isShown()) {
      repaint();
    }
  }
  
  public void setTopText(String s)
  {
    if (s == null) {
      this.topText = "";
    } else {
      this.topText = s;
    }
    if (isShown()) {
      repaint();
    }
  }
  
  public void setBottomText(String s)
  {
    if (s == null) {
      this.bottomText = "";
    } else {
      this.bottomText = s;
    }
    if (isShown()) {
      repaint();
    }
  }
  
  public void paint(Graphics g)
  {
    Graphics gOut;
    if (this.bufferGraphics == null) {
      gOut = g;
    } else {
      gOut = this.bufferGraphics;
    }
    gOut.setFont(this.font);
    
    gOut.setColor(0xFFFFFF);
    gOut.fillRect(0, 0, getWidth(), getHeight());
    
    // Clip to and shift the origin into the centred column, 4 pixels down; on a 240-wide screen
    // the column is 180 wide and starts at x 30.
    gOut.setClip((getWidth() - this.barWidth) / 2, 4, this.barWidth, this.canvasHeight);
    gOut.translate((getWidth() - this.barWidth) / 2, 4);
    
    gOut.setColor(0);
    
    int y = 10;
    String txt = this.topText;
    int nextBreak;
    // findBreak yields a split index while the rest is too wide and a negative value once it fits
    // or cannot be split, so full lines are drawn here and the remainder after the loop.
    while ((nextBreak = TextItem.findBreak(txt, this.font, this.barWidth - 2)) >= 0)
    {
      String line = txt.substring(0, nextBreak).trim();
      txt = txt.substring(nextBreak).trim();
      gOut.drawString(line, 1, y, Graphics.TOP | Graphics.LEFT);
      y += this.lineHeight;
    }
    gOut.drawString(txt, 1, y, Graphics.TOP | Graphics.LEFT);
    y += this.lineHeight;
    
    y += 10;
    gOut.drawRect(1, y, this.barWidth - 3, 10);
    gOut.setColor(0x00FF00);
    int max = this.maximum;
    // A zero maximum counts as 1, avoiding division by zero.
    if (max == 0) {
      max = 1;
    }
    // The fill is the inner width scaled by progress/maximum: barWidth 180, progress 25 and
    // maximum 100 give 176 * 25 / 100 = 44 pixels.
    gOut.fillRect(2, y + 1, (this.barWidth - 4) * this.progress / max, 9);
    y += 10;
    
    gOut.setColor(0);
    y += 10;
    txt = this.bottomText;
    while ((nextBreak = TextItem.findBreak(txt, this.font, this.barWidth - 2)) >= 0)
    {
      String line = txt.substring(0, nextBreak).trim();
      txt = txt.substring(nextBreak).trim();
      gOut.drawString(line, 1, y, Graphics.TOP | Graphics.LEFT);
      y += this.lineHeight;
    }
    gOut.drawString(txt, 1, y, Graphics.TOP | Graphics.LEFT);
    y += this.lineHeight;
    if (this.bufferGraphics != null) {
      g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    // Undo the translation and clip so a reused buffer context starts the next paint from the full
    // canvas.
    gOut.translate(-gOut.getTranslateX(), -gOut.getTranslateY());
    gOut.setClip(0, 0, getWidth(), getHeight());
  }
}
