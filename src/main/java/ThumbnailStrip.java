/*
 * Horizontally scrolling strip of thumbnails from which the user picks one, with the choice
 * reported through a shared parameter table. setItems measures the items and starts a thread whose
 * run loop shifts the strip about every 100 ms, bouncing between two offset limits, while paint
 * selects whichever item crosses the view's middle. A command, FIRE release or tap stores a " URL
 * " action and the item's data as "id" in params and sets stopped; run then exits and calls
 * signal, waking a thread blocked in awaitSignal, which drops the items.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ThumbnailStrip
  extends Canvas
  implements CommandListener, Runnable
{
  protected int viewWidth;
  protected int viewHeight;
  private Image backBuffer;
  private Graphics backGraphics;
  private Vector items;
  private boolean stopped;
  /**
   * Pixels added to offset per frame, positive moving the strip right; written by run and by the
   * key and drag handlers.
   */
  private int scrollSpeed;
  /**
   * View x of the first item's left edge; the other items follow it left to right.
   */
  private int offset;
  private int maxItemHeight;
  private int maxItemWidth;
  /**
   * The offset range: at centerOffset the first item starts at the view's middle, at minOffset the
   * last item ends there.
   */
  private int centerOffset;
  private int minOffset;
  private int selectedIndex;
  /**
   * Idle drift per frame; set to 0 to halt the drift, and back to 2 by setItems and drags.
   */
  private int stepSize;
  private Font labelFont;
  private Command selectCommand;
  private Command[] commands;
  private Hashtable params;
  private boolean dragging;
  private int pointerX;
  private int pointerY;
  
  public ThumbnailStrip()
  {
    this.stepSize = 2;
    this.labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.selectCommand = new Command("Select", Command.SCREEN, 1);
    addCommand(this.selectCommand);
    setCommandListener(this);
    this.viewWidth = (getWidth() - 4);
    this.viewHeight = (getHeight() - 4);
    if (!isDoubleBuffered())
    {
      this.backBuffer = Image.createImage(getWidth(), getHeight());
      if (this.backBuffer != null) {
        this.backGraphics = this.backBuffer.getGraphics();
      }
    }
  }
  
  /**
   * Removes the previously added extra commands before adding the new ones; null only removes. A
   * chosen extra command's label becomes the " URL " value.
   */
  public void setCommands(Command[] cmds)
  {
    if (this.commands != null)
    {
      for (int i = 0; i < this.commands.length; i++) {
        removeCommand(this.commands[i]);
      }
      this.commands = null;
    }
    if (cmds != null)
    {
      this.commands = cmds;
      for (int i = 0; i < cmds.length; i++) {
        addCommand(cmds[i]);
      }
    }
  }
  
  public final void setItems(Vector items)
  {
    if ((items == null) || (items.size() < 0)) {
      return;
    }
    this.items = items;
    this.selectedIndex = 0;
    
    this.stopped = false;
    this.maxItemHeight = 0;
    this.maxItemWidth = 0;
    int totalWidth = 0;int totalHeight = 0;
    for (int i = 0; i < items.size(); i++)
    {
      ItemImage item = (ItemImage)items.elementAt(i);
      int itemHeight = item.image.getHeight();
      int itemWidth = item.image.getWidth();
      totalWidth += itemWidth;
      if (itemHeight > this.maxItemHeight) {
        this.maxItemHeight = itemHeight;
      }
      totalHeight += itemHeight;
      if (itemWidth > this.maxItemWidth) {
        this.maxItemWidth = itemWidth;
      }
    }
    this.stepSize = 2;
    this.centerOffset = (this.viewWidth / 2);
    // E.g. viewWidth 236 and three 60-pixel items give centerOffset 118 and minOffset -180 + 118 =
    // -62, where the last item ends at x 118.
    this.minOffset = (-totalWidth + (this.viewWidth - this.viewWidth / 2));
    this.offset = this.centerOffset;
    
    repaint();
    // Each call starts another animation thread; stopped was cleared above, so it runs until the
    // next choice.
    new Thread(this).start();
  }
  
  public final Displayable getDisplayable()
  {
    return this;
  }
  
  public final void setParams(Hashtable p)
  {
    this.params = p;
  }
  
  /**
   * Blocks the caller until run ends and calls signal, unless stopped is already set; afterwards
   * items is null, so input is ignored and paint shows the placeholder.
   */
  public void awaitSignal()
  {
    try
    {
      synchronized (this)
      {
        if (!this.stopped) {
          wait();
        }
      }
    }
    catch (InterruptedException e) {}
    this.items = null;
  }
  
  public void signal()
  {
    synchronized (this)
    {
      notify();
    }
  }
  
  /**
   * Select reports "show" and any other command its label; "id" is added only for a valid
   * selection. setParams must have been called first.
   */
  public final void commandAction(Command c, Displayable d)
  {
    if (this.items != null)
    {
      if (c == this.selectCommand) {
        this.params.put(" URL ", "show");
      } else {
        this.params.put(" URL ", c.getLabel());
      }
      if ((this.selectedIndex >= 0) && (this.selectedIndex < this.items.size())) {
        this.params.put("id", ((ItemImage)this.items.elementAt(this.selectedIndex)).data);
      }
      this.stopped = true;
    }
  }
  
  public final void run()
  {
    this.scrollSpeed = (-this.stepSize);
    while (!this.stopped)
    {
      long marker = System.currentTimeMillis();
      this.offset += this.scrollSpeed;
      if (this.offset > this.centerOffset) {
        this.scrollSpeed = (-this.stepSize);
      } else if (this.offset < this.minOffset) {
        this.scrollSpeed = this.stepSize;
      }
      // Faster-than-idle speeds decay: the step drops to 0 and the speed halves each frame, so
      // away from the limits a LEFT press on a 236-wide view moves the strip 59, 29, 14, 7, 3, 1
      // and then stops.
      if (this.scrollSpeed > this.stepSize)
      {
        this.stepSize = 0;
        this.scrollSpeed = (this.scrollSpeed / 2);
        if (this.scrollSpeed < this.stepSize) {
          this.scrollSpeed = this.stepSize;
        }
      }
      else if (this.scrollSpeed < -this.stepSize)
      {
        this.stepSize = 0;
        this.scrollSpeed = (this.scrollSpeed / 2);
        if (this.scrollSpeed > -this.stepSize) {
          this.scrollSpeed = (-this.stepSize);
        }
      }
      repaint();
      // If a frame took longer than 100 ms the argument is negative; sleep then throws
      // IllegalArgumentException and the catch lets the next frame start at once.
      try
      {
        // Aim for roughly one frame every 100 ms
        Thread.sleep(100L - (System.currentTimeMillis() - marker));
      }
      catch (Exception e) {}
    }
    signal();
  }
  
  /**
   * FIRE selects on release; in keyPressed it falls to the default branch, which halts the drift
   * when there are several items.
   */
  protected void keyReleased(int keyCode)
  {
    if (this.items != null)
    {
      int action = super.getGameAction(keyCode);
      if ((action != Canvas.FIRE) && (keyCode == 10)) {
        action = Canvas.FIRE;
      }
      switch (action)
      {
      case Canvas.FIRE: 
        this.params.put(" URL ", "show");
        if ((this.selectedIndex >= 0) && (this.selectedIndex < this.items.size())) {
          this.params.put("id", ((ItemImage)this.items.elementAt(this.selectedIndex)).data);
        }
        this.stopped = true;
      }
    }
  }
  
  protected void keyPressed(int keyCode)
  {
    if (this.items != null)
    {
      int action = super.getGameAction(keyCode);
      if ((action != Canvas.FIRE) && (keyCode == 10)) {
        action = Canvas.FIRE;
      }
      int left = this.offset;
      switch (action)
      {
      case Canvas.LEFT: 
        this.scrollSpeed = (this.viewWidth / 4);
        if (this.offset > this.centerOffset) {
          this.scrollSpeed = 0;
        }
        break;
      case Canvas.RIGHT: 
        this.scrollSpeed = (-this.viewWidth / 4);
        if (this.offset < this.minOffset) {
          this.scrollSpeed = this.stepSize;
        }
        break;
      case Canvas.UP: 
        if (this.selectedIndex - 1 >= 0)
        {
          // left ends as the previous item's right edge, so viewWidth/2 - left + its half width is
          // how far its centre is from the view's middle; the speed is half of that, and run's
          // halving adds up to about the full distance. E.g. viewWidth 236, 60-pixel items, offset
          // -2 and item 2 selected give left 118 and speed 15, then moves of 15, 7, 3, 1.
          for (int i = 0; i <= this.selectedIndex - 1; i++) {
            left += ((ItemImage)this.items.elementAt(i)).image.getWidth();
          }
          this.scrollSpeed = ((this.viewWidth / 2 - left + ((ItemImage)this.items.elementAt(this.selectedIndex - 1)).image.getWidth() / 2) / 2);
        }
        else if (this.items.size() > 1)
        {
          // At the first item UP halts the strip, as do DOWN at the last item and unmapped keys,
          // but only when there is more than one item.
          this.stepSize = 0;
          this.scrollSpeed = 0;
        }
        break;
      case Canvas.DOWN: 
        if (this.selectedIndex + 1 < this.items.size())
        {
          // Mirror of UP for the next item: the sum includes it, so left is its right edge and the
          // negative speed is half the distance that centres it.
          for (int i = 0; (i <= this.selectedIndex + 1) && (i < this.items.size()); i++) {
            left += ((ItemImage)this.items.elementAt(i)).image.getWidth();
          }
          this.scrollSpeed = ((this.viewWidth / 2 - left + ((ItemImage)this.items.elementAt(this.selectedIndex + 1)).image.getWidth() / 2) / 2);
        }
        else if (this.items.size() > 1)
        {
          this.stepSize = 0;
          this.scrollSpeed = 0;
        }
        break;
      default: 
        if (this.items.size() > 1)
        {
          this.stepSize = 0;
          this.scrollSpeed = 0;
        }
        break;
      }
    }
  }
  
  protected void pointerPressed(int x, int y)
  {
    this.dragging = false;
    this.pointerX = x;
    this.pointerY = y;
  }
  
  protected void pointerReleased(int x, int y)
  {
    if ((!this.dragging) && (this.items != null))
    {
      int left = 0;
      for (int i = 0; i < this.items.size(); i++)
      {
        ItemImage item = (ItemImage)this.items.elementAt(i);
        int itemHeight = item.image.getHeight();
        int itemWidth = item.image.getWidth();
        // A tap on a visible thumbnail selects it and ends the strip as FIRE does; drags are
        // excluded by the flag checked above.
        if ((this.offset + left + itemWidth >= 0) && (this.offset + left < getWidth()))
        {
          if ((x >= this.offset + left) && (x <= this.offset + left + itemWidth) && (y >= 0) && (y <= itemHeight))
          {
            this.selectedIndex = i;
            this.params.put(" URL ", "show");
            this.params.put("id", ((ItemImage)this.items.elementAt(this.selectedIndex)).data);
            this.stopped = true;
            break;
          }
        }
        left += itemWidth;
      }
    }
    this.dragging = false;
  }
  
  protected void pointerDragged(int x, int y)
  {
    int deltaX = x - this.pointerX;
    // More than 8 pixels sideways makes the gesture a drag, so the release will not select.
    if ((deltaX > 8) || (-deltaX > 8)) {
      this.dragging = true;
    }
    if (this.dragging)
    {
      this.offset += deltaX;
      // The offset is clamped to the animation's range, and the idle drift resumes in the drag's
      // direction.
      if (this.offset > this.centerOffset) {
        this.offset = this.centerOffset;
      } else if (this.offset < this.minOffset) {
        this.offset = this.minOffset;
      }
      this.pointerX = x;
      this.pointerY = y;
      this.stepSize = 2;
      if (deltaX > 0) {
        this.scrollSpeed = this.stepSize;
      } else if (deltaX < 0) {
        this.scrollSpeed = (-this.stepSize);
      }
    }
  }
  
  public void paint(Graphics g)
  {
    Graphics og;
    if (this.backGraphics == null) {
      og = g;
    } else {
      og = this.backGraphics;
    }
    og.setColor(0xEEEEEE);
    og.fillRect(0, 0, getWidth(), getHeight());
    
    og.setClip(2, 2, this.viewWidth, this.viewHeight);
    og.translate(2, 2);
    
    og.setColor(0xAEE1FF);
    og.fillRect(0, this.maxItemHeight, this.viewWidth, this.viewHeight - this.maxItemHeight);
    
    og.setFont(this.labelFont);
    int labelFontHeight = og.getFont().getHeight();
    // Without items or a valid selection only "..." is shown; once stopped, only the background
    // and band are drawn.
    if ((this.selectedIndex < 0) || (this.items == null) || (this.selectedIndex >= this.items.size()))
    {
      og.setColor(0);
      og.drawString("...", 0, (this.viewHeight - labelFontHeight) / 2, Graphics.TOP | Graphics.LEFT);
    }
    else if (!this.stopped)
    {
      int left = 0;
      String itemTitle = ((ItemImage)this.items.elementAt(this.selectedIndex)).title;
      for (int i = 0; i < this.items.size(); i++)
      {
        ItemImage item = (ItemImage)this.items.elementAt(i);
        int itemHeight = item.image.getHeight();
        int itemWidth = item.image.getWidth();
        if ((this.offset + left + itemWidth >= 0) && (this.offset + left < this.viewWidth))
        {
          // The item under the middle of the view becomes the selection
          if ((this.offset + left < this.viewWidth / 2) && (this.offset + left + itemWidth > this.viewWidth / 2)) {
            this.selectedIndex = i;
          }
          og.drawImage(item.image, this.offset + left, 0, Graphics.TOP | Graphics.LEFT);
          if (this.selectedIndex == i)
          {
            og.setColor(0xAEE1FF);
            int tx = this.offset + left;
            
            og.drawRect(this.offset + left, 0, itemWidth - 1, itemHeight - 1);
            og.drawRect(this.offset + left + 1, 1, itemWidth - 3, itemHeight - 3);
          }
        }
        left += itemWidth;
        if (itemTitle != null)
        {
          og.setColor(0);
          og.drawString(itemTitle, 0, this.viewHeight - labelFontHeight, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    if (this.backGraphics != null) {
      g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    og.translate(-og.getTranslateX(), -og.getTranslateY());
    og.setClip(0, 0, getWidth(), getHeight());
  }
}
