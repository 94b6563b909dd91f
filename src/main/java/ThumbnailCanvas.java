/*
 * Shows a scrollable grid of thumbnail images with a title bar, a two-line caption for the
 * selected item and a scroll bar, and reports the user's choice through a shared results table. A
 * caller installs the table with setResults, fills the grid with setItems, then blocks in
 * waitForResult. commandAction, a released fire key and a tap on a cell write the action under the
 * " URL " key and the chosen item's data under "id", then call notifyResult to wake the caller.
 * Keys and the scroll bar change selected and scrollY, a vertical offset that paint and
 * pointerPressed both add to each cell's row position.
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

public class ThumbnailCanvas extends Canvas implements CommandListener
{
  // Content area size.
  protected int contentWidth;
  protected int contentHeight;

  private Image backBuffer;
  private Graphics bufferGraphics;

  // Item, columns, expansions and selections.
  private Vector items;
  private int scrollY;
  private int selected;
  private String title;
  private int columns;
  private int rows;
  private int cellWidth;
  private int cellHeight;
  private boolean detailsHidden;

  /**
   * This font also sizes the two caption lines, which set the lowest y the grid may use in
   * keyPressed and the height of the scroll bar.
   */
  private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

  private Command selectCommand = new Command("Select", Command.SCREEN, 1);
  private Command[] commands;
  /**
   * Written by this canvas and read by the caller after waitForResult returns; it must be set
   * before any command, fire key or cell tap, because those write to it directly.
   */
  private Hashtable results;

  // Drag operation in progress.
  private int dragX;
  /**
   * Last pointer position on the scroll bar; pointerDragged measures movement from it, and
   * pointerReleased sets both coordinates to -1.
   */
  private int dragY;

  /**
   * Constructs the displayable.
   */
  public ThumbnailCanvas()
  {
    addCommand(selectCommand);
    setCommandListener(this);

    // The content area is the canvas inset by 2 pixels on every side; paint translates by the same
    // 2 pixels so its coordinates start at the content's corner.
    contentWidth = getWidth() - 2 - 2;
    contentHeight = getHeight() - 2 - 2;

    // When the platform does not double buffer, paint draws into this off-screen image and copies
    // it to the screen in one step.
    if (!isDoubleBuffered()) {
      backBuffer = Image.createImage(getWidth(), getHeight());
      if (backBuffer != null) {
        bufferGraphics = backBuffer.getGraphics();
      }
    }
  }

  /**
   * Sets the title.
   */
  public void setTitle(String title)
  {
    this.title = title;
  }

  /**
   * Gets the selected item.
   */
  public int getSelected()
  {
    return selected;
  }

  /**
   * Sets the commands.
   */
  public void setCommands(Command[] commands)
  {
    // The previous set is removed first, so repeated calls replace commands instead of piling them
    // up; the Select command stays in place.
    if (this.commands != null)
    {
      for (int i = 0; i < this.commands.length; i++)
      {
        removeCommand(this.commands[i]);
      }
      this.commands = null;
    }
    if (commands != null)
    {
      this.commands = commands;
      for (int i = 0; i < commands.length; i++)
        addCommand(commands[i]);
    }
  }

  /**
   * Sets the items in the displayable. Resets the selection and expansion.
   *
   * @param items the items to show
   */
  public final void setItems(Vector items, int selected)
  {
    if (items == null || items.size() < 0) return;

    scrollY = 0;
    this.items = items;
    // An out-of-range selection falls back to the first item.
    if (selected < 0 || selected >= items.size())
      this.selected = 0; // do not start on -1
    else
      this.selected = selected;

    detailsHidden = false;

    // Reset the computed layouts.
    columns = (contentWidth - 8) / 50;
    if (columns > 0)
    {
      // Cells are at least 50 pixels, and the width left after the 8-pixel scroll bar strip is
      // spread evenly; for example contentWidth 236 gives 228 / 50 = 4 columns and (228 - 200) / 4
      // = 7 extra, so cells are 57 pixels square.
      int remainder = (contentWidth - 8 - (columns * 50)) / columns;
      cellWidth = 50 + remainder;
      cellHeight = 50 + remainder;
    }
    else
    {
      items = null;
    }
    // Rows round up: 10 items in 4 columns make 2 full rows plus a partial one, so 3.
    rows = items.size() / columns;
    if (columns * rows < items.size())
      rows++;

    // Keep the selection in the view based on current scroll position.
    int selectedTop = contentHeight - font.getHeight() * 2 - 4 - 1;
    // selectedTop is the lowest y the grid may use above the two caption lines; if the selected
    // row's bottom falls below it, scrollY moves up by exactly the overlap.
    int selectedBottom = (this.selected / columns + 1) * cellHeight;
    if (scrollY + selectedBottom > selectedTop)
      scrollY-= scrollY + selectedBottom - selectedTop;

    repaint();
  }

  /**
   * Gets the displayable.
   */
  public final Displayable getDisplayable()
  {
    return this;
  }

  /**
   * Sets the results hash table.
   */
  public final void setResults(Hashtable results)
  {
    this.results = results;
  }

  /**
   * Wait for the result.
   */
  public void waitForResult()
  {
    try
    {
      // Blocks the calling thread on this object's monitor until notifyResult runs; an interrupt
      // also ends the wait. items is cleared afterwards, so paint shows the placeholder until
      // setItems runs again.
      synchronized (this)
      {
        wait();
      }
    }
    catch (InterruptedException ie) {}
    items = null;
  }

  /**
   * Notifies the result.
   */
  public void notifyResult()
  {
    synchronized (this)
    {
      notify();
    }
  }

  /**
   * Called when a command (hard key) is pressed.
   */
  public final void commandAction(Command command, Displayable d)
  {
    // The built-in Select command maps to the "show" action; any other command passes its own
    // label as the action.
    if (command == selectCommand)
    {
      results.put(" URL ", "show");
    }
    else
    {
      results.put(" URL ", command.getLabel());
    }

    // The id is added only when the selection indexes an existing item.
    if (selected >= 0 && selected < items.size())
    {
      results.put("id", ((ItemImage) items.elementAt(selected)).data);
    }

    notifyResult();
  }

  /**
   * Called when a key is released.
   */
  protected void keyReleased(int keyCode)
  {
    int action = super.getGameAction(keyCode);
    // Key code 10 is treated as fire when the platform does not already report it as the FIRE game
    // action.
    if (action != Canvas.FIRE && keyCode == 10)
    {
      // Treat Return/Enter (key code 10) as fire.
      action = Canvas.FIRE;
    }

    int fireReleased = 0;

    switch (action)
    {
      case Canvas.FIRE:
        fireReleased = 1;
        break;
    }

    // keyPressed ignores FIRE, so a fire key reports its choice only here, on release.
    if (fireReleased == 1)
    {
      results.put(" URL ", "show");

      if (selected >= 0 && selected < items.size())
        results.put("id", ((ItemImage) items.elementAt(selected)).data);

      notifyResult();
    }
  }

  /**
   * Called when a key is pressed.
   */
  protected void keyPressed(int keyCode)
  {
    int action = super.getGameAction(keyCode);
    if (action != Canvas.FIRE && keyCode == 10)
    {
      // Treat Return/Enter (key code 10) as fire.
      action = Canvas.FIRE;
    }

    int top = 0;
    // bottom is the lowest visible y for the grid: the content height less the two caption lines
    // and a 5-pixel gap, and less the title band when a title is shown.
    int bottom = contentHeight - font.getHeight() * 2 - 4 - 1;
    if (title != null) bottom -= font.getHeight() + 3;

    switch (action)
    {
      case Canvas.UP:
        // Moving up is refused on the first row, so the selection never wraps.
        if (selected - columns >= 0)
        {
          selected-= columns;

          // abs is the top of the selected row in content coordinates. If the row sits above the
          // view it is aligned to the top; if its bottom passes bottom, the view scrolls up by the
          // overlap.
          int abs = (selected / columns) * cellHeight;
          if (scrollY + abs < top)
          {
            scrollY = -abs;
          }
          else if (scrollY + abs + cellHeight > bottom)
          {
            scrollY-= scrollY + abs + cellHeight - bottom;
          }

          repaint();
        }
        break;

      case Canvas.LEFT:
        // Left and right step through the items in reading order, crossing row ends, and stop at
        // the first and the last item.
        selected--;
        if (selected < 0) selected = 0; // do not go to -1

        int abs = (selected / columns) * cellHeight;
        if (scrollY + abs < top)
        {
          scrollY = -abs;
        }
        else if (scrollY + abs + cellHeight > bottom)
        {
          scrollY-= scrollY + abs + cellHeight - bottom;
        }

        repaint();
        break;

      case Canvas.RIGHT:
        selected++;
        if (selected >= items.size()) selected = items.size() - 1; // do not go too far

        // abs2 is the bottom of the selected row; with 57-pixel cells, item 9 in 4 columns is in
        // row 2, so abs2 is 171, and with bottom 150 at scrollY 0 the view scrolls to -21.
        int abs2 = (selected / columns + 1) * cellHeight;
        if (scrollY + abs2 > bottom)
        {
          scrollY-= scrollY + abs2 - bottom;
        }
        else if (scrollY + abs2 <= top)
        {
          // When the row is above the view, scrollY = -abs2 + cellHeight puts the row's top at the
          // view's top.
          scrollY = -abs2 + cellHeight;
        }

        repaint();
        break;

      case Canvas.DOWN:
        if (selected + columns < items.size())
        {
          selected+= columns;

          int abs21 = (selected / columns + 1) * cellHeight;
          if (scrollY + abs21 > bottom)
          {
            scrollY-= scrollY + abs21 - bottom;
          }
          else if (scrollY + abs21 <= top)
          {
            scrollY = -abs21 + cellHeight;
          }

          repaint();
        }
        break;
    }
  }

  /**
   * Dragging of the pointer.
   */
  protected void pointerDragged(int x, int y)
  {
    // Only drags in the 8-pixel scroll bar strip at the right scroll the grid.
    if (x >= contentWidth - 8)
    {
      int fontHeight = font.getHeight();
      int scrollHeight = contentHeight - fontHeight * 2;

      int size = rows == 0 ? scrollHeight : scrollHeight * scrollHeight / rows / cellHeight;
      int pos = rows == 0 ? 0 : scrollHeight * -scrollY / rows / cellHeight;
      if (size + pos > scrollHeight)
        pos = scrollHeight - size;

      int dy = dragY - y;

      // Movement along the bar is scaled from bar pixels to content pixels by rows * cellHeight /
      // scrollHeight, then clamped between 0 and the negative of the content height that does not
      // fit.
      scrollY += dy * rows * cellHeight / scrollHeight;
      if (scrollY > 0)
        scrollY = 0;
      else if (-scrollY > rows * cellHeight - scrollHeight)
        scrollY = -(rows * cellHeight - scrollHeight);

      // Stores the new position so the next drag event measures only its own movement.
      dragX = x;
      dragY = y;

      repaint();
    }
  }

  /**
   * Release of the pointer.
   */
  protected void pointerReleased(int x, int y)
  {
    dragX = -1; // end the drag operation
    dragY = -1;
  }

  /**
   * Click of the pointer.
   */
  protected void pointerPressed(int x, int y)
  {
    // Walks the cells in the same order and with the same positions as paint, so a tap maps to the
    // cell drawn under it.
    int curX = 0, curY = 0;
    if (title != null) curY = font.getHeight() + 3;
    int i;

    // Find the item first, in the cells as paint draws them (moved by 2, 2).
    for (i = 0; i < items.size(); i++)
    {
      ItemImage item = (ItemImage) items.elementAt(i);

      if (scrollY + curY + cellHeight >= 0 && scrollY + curY < contentHeight)
      {
        // A hit needs the point to lie from 4 pixels in on the cell's left and top up to its right
        // and bottom edges.
        if (x >= curX + 4 && x <= curX + 4 + cellWidth - 4 &&
              y >= scrollY + curY + 4 && y <= scrollY + curY + 4 + cellHeight - 4)
        {
          selected = i;

          results.put(" URL ", "show");
          results.put("id", ((ItemImage) items.elementAt(selected)).data);

          notifyResult();
          break;
        }
      }

      // Go to the next cell.
      curX+= cellWidth;
      // After the last column the position wraps to the start of the next row.
      if (curX >= columns * cellWidth)
      {
        curY+= cellHeight;
        curX = 0;
      }
    }

    if (x >= contentWidth - 8)
    {
      // Click on the scroll bar.
      dragX = x;
      dragY = y;

      int fontHeight = font.getHeight();
      int scrollHeight = contentHeight - fontHeight * 2;

      // Check for page up.
      int size = rows == 0 ? scrollHeight : scrollHeight * scrollHeight / rows / cellHeight;
      int pos = rows == 0 ? 0 : scrollHeight * -scrollY / rows / cellHeight;
      if (size + pos > scrollHeight)
        pos = scrollHeight - size;

      // A tap above the thumb scrolls back one row and a tap below it scrolls forward one row,
      // clamped to the ends of the content.
      if (y < pos)
      {
        // Page up.
        scrollY += cellHeight;
        if (scrollY > 0)
          scrollY = 0;

        repaint();
      }
      else if (y > pos + size)
      {
        // Page down.
        scrollY -= cellHeight;
        if (-scrollY > rows * cellHeight - scrollHeight)
          scrollY = -(rows * cellHeight - scrollHeight);
        if (scrollY > 0)
          scrollY = 0;
        repaint();
      }
    }
  }

  /**
   * Paint operation.
   */
  public void paint(Graphics g)
  {
    Graphics gr;
    // Draws into the back buffer when one exists, otherwise straight onto the screen graphics.
    if (bufferGraphics == null)
      gr = g;
    else
      gr = bufferGraphics;

    gr.setColor(0xeeeeee);
    gr.fillRect(0, 0, getWidth(), getHeight());

    // Draw the content at the correct position with a translation.
    gr.setClip(2, 2, contentWidth, contentHeight);
    // After this translation every coordinate is relative to the content area, matching
    // contentWidth and contentHeight.
    gr.translate(2, 2);
    gr.setFont(font);
    int fontHeight = gr.getFont().getHeight();

    // Draw the item itself.
    if (selected < 0 || items == null || selected >= items.size())
    {
      // A placeholder is shown while there are no items or the selection is out of range, as after
      // waitForResult clears items.
      gr.setColor(0x000000);
      gr.drawString("...", 0, (contentHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
    }
    else if (!detailsHidden)
    {
      int curX = 0, curY = 0;
      if (title != null) curY = fontHeight + 3;

      int remainder = 0, rowHeight = 0;

      String selectedTitle = null;

      // Paint each item in the cell and the selection outline.
      for (int i = 0; i < items.size(); i++)
      {
        ItemImage item = (ItemImage) items.elementAt(i);

        // Cells wholly above or below the view are skipped but still advance curX and curY, so
        // later cells keep their positions.
        boolean above = (scrollY + curY + cellHeight >= 0);
        boolean below = (scrollY + curY < contentHeight);
        boolean cellDisplayed = (above && below);

        if (cellDisplayed)
        {
          // Cell area.
          gr.setColor(0xffffff);
          // The white face leaves a 2-pixel margin inside the cell, which forms the gap between
          // neighbouring cells.
          gr.fillRect(curX + 2, scrollY + curY + 2, cellWidth - 4, cellHeight - 4);

          // Thumbnail image, centered in the cell.
          gr.drawImage(item.image, curX + (cellWidth - item.image.getWidth()) / 2,
                                   scrollY + curY + (cellHeight - item.image.getHeight()) / 2,
                                   Graphics.TOP | Graphics.LEFT);

          // Darker lines for the bottom and right of the cell.
          gr.setColor(0xaaaaaa);
          gr.drawLine(curX + 2, scrollY + curY + cellHeight - 2, curX + cellWidth - 2, scrollY + curY + cellHeight - 2);
          gr.drawLine(curX + cellWidth - 2, scrollY + curY + 2, curX + cellWidth - 2, scrollY + curY + cellHeight - 2);

          if (selected == i)
          {
            // Selected cell border.
            int iBorder = 1;
            int iXBorder = curX;
            int iYBorder = scrollY + curY;

            // The selected cell gets three nested rectangles 1, 2 and 3 pixels in, giving a
            // 3-pixel border, and its title becomes the caption.
            gr.setColor(0x3b9eca);
            gr.drawRect(curX + iBorder, scrollY + curY + iBorder, cellWidth - iBorder * 2, cellHeight - iBorder * 2);
            gr.drawRect(curX + 2 * iBorder, scrollY + curY + 2 * iBorder, cellWidth - iBorder * 4, cellHeight - iBorder * 4);
            gr.drawRect(curX + 3 * iBorder, scrollY + curY + 3 * iBorder, cellWidth - iBorder * 6, cellHeight - iBorder * 6);

            selectedTitle = item.title;
          }
        }

        // Go to the next cell.
        curX+= cellWidth;
        if (curX >= columns * cellWidth)
        {
          curY+= cellHeight;
          curX = 0;
        }
      }

      // Make sure there is no text underneath.
      gr.setColor(0xeeeeee);
      // Clears the caption band so cells scrolled under it do not show behind the text.
      gr.fillRect(0, contentHeight - fontHeight * 2, contentWidth, contentHeight);

      // Description text if any, wrapped to one or two lines.
      if (selectedTitle != null)
      {
        selectedTitle = selectedTitle.trim(); // removes spaces at the start and end, and returns and newlines

        gr.setColor(0x000000);
        // When findBreak returns a positive index, the caption is split there into two lines;
        // otherwise the whole caption is drawn on the lower line.
        int iBreak = TextItem.findBreak(selectedTitle, font, (contentWidth - 6));
        if (iBreak > 0)
        {
          String firstLine = selectedTitle.substring(0, iBreak).trim();
          String secondLine = selectedTitle.substring(iBreak).trim();

          gr.drawString(firstLine, 0, contentHeight - fontHeight * 2, Graphics.TOP | Graphics.LEFT);
          gr.drawString(secondLine, 0, contentHeight - fontHeight, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
          gr.drawString(selectedTitle, 0, contentHeight - fontHeight, Graphics.TOP | Graphics.LEFT);
        }
      }
    }

    // Draw the title.
    if (title != null)
    {
      // Title area.
      gr.setColor(0xeeeeee);
      // The title band is painted after the grid, so it covers cells scrolled beneath it.
      gr.fillRect(0, 0, contentWidth, fontHeight + 3);

      // Title bar line.
      gr.setColor(0x000);
      gr.drawLine(0, fontHeight + 1, contentWidth, fontHeight + 1);

      // Title text, first line only.
      int iBreak = TextItem.findBreak(title, font, (contentWidth - 6));
      // Only the text before the break is drawn, so a long title is cut to one line.
      if (iBreak > 0)
      {
        String firstLine = title.substring(0, iBreak).trim();
        gr.drawString(firstLine, 0, 1, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        gr.drawString(title, 0, 1, Graphics.TOP | Graphics.LEFT);
      }
    }

    // Draw the scroll bar.
    {
      int scrollHeight = contentHeight - fontHeight * 2;

      // Scroll bar line.
      gr.setColor(0x000000);
      gr.drawLine(contentWidth - 4, 0, contentWidth - 4, scrollHeight);

      // Scroll bar end caps.
      gr.drawLine(contentWidth - 8 + 1, 0, contentWidth - 1, 0);
      gr.drawLine(contentWidth - 8 + 1, scrollHeight, contentWidth - 1, scrollHeight);

      // Scroller bar.
      int size = rows == 0 ? scrollHeight : scrollHeight * scrollHeight / rows / cellHeight;
      // Thumb length is scrollHeight times the visible share of the content; for scrollHeight 200,
      // 5 rows and 57-pixel cells it is 200 * 200 / 5 / 57 = 140, and at scrollY -57 the thumb
      // starts at 200 * 57 / 285 = 40. With no rows the thumb fills the whole bar.
      int pos = rows == 0 ? 0 : scrollHeight * -scrollY / rows / cellHeight;
      if (size + pos > scrollHeight)
        pos = scrollHeight - size;

      gr.setColor(0x000055);
      gr.drawRect(contentWidth - 8 + 1, pos, 6, size);
      gr.setColor(0x0000ff);
      gr.fillRect(contentWidth - 8 + 2, pos + 1, 5, size - 1);
    }

    // Copy the back buffer if present.
    if (bufferGraphics != null)
      g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

    // Reset the translation and clip.
    gr.translate(-gr.getTranslateX(), -gr.getTranslateY());
    // The buffer graphics persists between paints, so the translation and clip are undone here;
    // otherwise each paint would add another 2-pixel shift.
    gr.setClip(0, 0, getWidth(), getHeight());
  }
}
