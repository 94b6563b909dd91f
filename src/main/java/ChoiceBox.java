import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A form control over ChoiceEntry items. With visibleCount above 1 it is a scrollable list of that
 * many rows. With visibleCount 1 it is a combo box that expands into a near full-screen list drawn
 * by paintOffset, and cursor is then both the shown and the selected entry.
 */
public class ChoiceBox extends FormControl
{
  protected Vector items;
  protected static final int itemHeight = FormControl.plainFont.getHeight();
  protected int menuWidth = 60;
  protected int menuHeight;
  protected int visibleCount;
  protected boolean multiSelect;
  protected int topIndex;
  protected int cursor;
  private ScrollBar scrollBar;

  private boolean expanded;
  private int visibleRows;

  /**
   * Sets the owner of the control instance.
   */
  public void setOwner(MenuCanvas owner)
  {
    super.setOwner(owner);

    // Rows that fit in the expanded list: a 5-pixel margin top and bottom, and rows of itemHeight
    // + 2. For example, a 320-pixel screen with a 14-pixel font gives (320 - 10) / 16 = 19 rows.
    // This reads owner, so it must follow super.setOwner.
    visibleRows = (owner.getHeight() - 5 - 5) / (itemHeight + 2);
    if (visibleCount == 1)
      scrollBar.setExtent(visibleRows);

    // The widest text allowed is the screen minus 4-pixel margins on each side and the 15-pixel
    // arrow column.
    int maxWidth = owner.getWidth() - 4 - 4 - 15;
    for (int i = items.size() - 1; i >= 0; i--)
    {
      ChoiceEntry item = (ChoiceEntry) items.elementAt(i);

      int width = FormControl.plainFont.stringWidth(item.getValue());
      // menuWidth only grows from its 60-pixel minimum, to the widest item capped at maxWidth.
      if (width > menuWidth)
      {
        if (width < maxWidth)
          menuWidth = width;
        else
          menuWidth = maxWidth;
      }
    }

    // Adds 23 pixels: 5 of padding, the 15-pixel arrow column and 3 more. For example, 80 pixels
    // of text give 103.
    menuWidth+= 5 + 15 + 3;
  }

  /**
   * Constructs the object.
   *
   * @param label the label of the control
   * @param visible how many visible rows will be showed, less or equal to 1 for combo mode
   * @param multiSelect whether multiselection is supported
   */
  public ChoiceBox(String label, int visible, boolean multiSelect)
  {
    super(label, null);
    this.multiSelect = multiSelect;
    items = new Vector();
    // Zero or negative means combo mode with a single row.
    if (visible <= 0)
      visibleCount = 1;
    else
      visibleCount = visible;
    // A 2-pixel frame at top and bottom plus rows of font height + 2. For example, a 14-pixel font
    // with 3 rows gives 4 + 16 * 3 = 52.
    menuHeight = 4 + (FormControl.plainFont.getHeight() + 2) * visibleCount;
    topIndex = 0;
    cursor = 0;
    scrollBar = new ScrollBar();
    scrollBar.setPosition(0);
  }

  /**
   * Adds an item to the control.
   *
   * @param key the item key
   * @param value the item value
   * @param selected specifies whether the item is selected initially
   */
  public void addItem(String key, String value, boolean selected)
  {
    // Entries start unselected, so select() alone keeps single-select to one selected entry.
    items.addElement(new ChoiceEntry(key, value, false));
    // A combo box selects its first item, so getValue and paint always have an entry at cursor.
    if (selected || visibleCount == 1 && items.size() == 1)
      select(items.size() - 1);
    // The extent uses visibleRows in combo mode, and visibleRows stays 0 until setOwner runs.
    scrollBar.setMax(items.size());
    if (visibleCount > 1)
      scrollBar.setExtent(visibleCount);
    else
      scrollBar.setExtent(visibleRows);
  }

  /**
   * Returns whether this control is focusable. 
   *
   * @return <code>true</code> to allow the focus
   */
  public boolean isFocusable()
  {
    return true;
  }

  /**
   * Gets the value of the control.
   *
   * @return the selected item key (String) or a Vector of keys if multiple
   */
  public Object getValue()
  {
    if (visibleCount == 1 && items.size() > 0)
    {
      ChoiceEntry item = (ChoiceEntry) items.elementAt(cursor);
      return item.getName();
    }

    Vector selection = new Vector();
    for (int i = 0, length = items.size(); i < length; i++)
    {
      ChoiceEntry item = (ChoiceEntry) items.elementAt(i);
      if (item.isSelected())
        selection.addElement(item.getName());
    }

    // The result has three shapes: a String for one key, a Vector for several, and null for none.
    // Callers must handle all three.
    if (selection.size() == 1)
      return selection.elementAt(0);
    else if (selection.size() > 1)
      return selection;
    else
      return null;
  }

  /**
   * Selects or deselects the given entry.
   *
   * @param i the index of the entry
   */
  private void select(int i)
  {
    if (i >= 0 && i < items.size())
    {
      ChoiceEntry item = (ChoiceEntry) items.elementAt(i);

      if (!multiSelect)
      {
        // Single-select keeps at most one entry selected, so clearing the first selected one found
        // is enough.
        for (int j = items.size() - 1; j >= 0; j--)
        {
          ChoiceEntry olditem = (ChoiceEntry) items.elementAt(j);
          if (olditem.isSelected())
          {
            olditem.setSelected(false);
            break;
          }
        }
        item.setSelected(true); // select this one
      }
      else
      {
        // Multi-select toggles the entry.
        item.setSelected(!item.isSelected());
      }

      // The active component is the one selected (there is always one for single).
      if (visibleCount == 1)
        cursor = i;
    }
  }

  /**
   * Fired on a key action.
   *
   * @param action the game action of the key
   * @return <code>true</code> if the action was processed
   */
  public boolean onKeyFire(int action)
  {
    boolean result = false;

    switch (action)
    {
      case Canvas.UP:
        // A collapsed combo box ignores UP and DOWN, returning false so the form can move focus.
        if (visibleCount > 1 || expanded)
        {
          cursor--;

          // At the edge, an expanded list still consumes the key, while list mode returns false to
          // let focus leave.
          if (cursor < 0)
          {
            cursor = 0;
            if (expanded) result = true;
          }
          else
          {
            if (cursor < topIndex)
              topIndex = cursor;
            if (visibleCount == 1)
              select(cursor);
            result = true;
            scrollBar.setPosition(topIndex);

            repaint();
          }
        }
        break;

      case Canvas.DOWN:
        if (visibleCount > 1 || expanded)
        {
          cursor++;

          if (cursor >= items.size())
          {
            cursor = items.size() - 1;
            if (expanded) result = true;
          }
          else
          {
            // The expanded list scrolls by visibleRows and the inline list by visibleCount,
            // keeping the cursor on the last visible row.
            if (expanded)
            {
              if (cursor >= topIndex + visibleRows)
                topIndex = cursor - visibleRows + 1;
            }
            else
            {
              if (cursor >= topIndex + visibleCount)
                topIndex = cursor - visibleCount + 1;
            }
            if (visibleCount == 1)
              select(cursor);

            scrollBar.setPosition(topIndex);
            result = true;
            repaint();
          }
        }
        break;

      case Canvas.FIRE:
        // In combo mode FIRE toggles expansion, and collapsing commits the cursor as the
        // selection.
        if (visibleCount == 1)
        {
          // Expanding and selecting control.
          if (expanded)
          {
            select(cursor);
            expanded = false;
          }
          else
          {
            expanded = true;
          }
        }
        else
        {
          // Selecting only.
          select(cursor);
        }

        result = true;
        repaint();
        break;
    }

    return result;
  }

  /**
   * Fired on a pointer click.
   *
   * @param x the horizontal position of the control
   * @param y the vertical position of the control
   * @param screenX the horizontal position inside the screen
   * @param screenY the vertical position inside the screen
   * @return <code>true</code> if the item is processed if fired on the top form control level
   */
  public boolean onPointerPressed(int x, int y, int screenX, int screenY)
  {
    boolean result = false;

    // Control-relative x and y are tested only while collapsed. Once expanded, screen coordinates
    // are tested against the expanded list.
    if (!expanded && x >= 0 && x < menuWidth && y >= 0 && y < menuHeight)
    {
      // Click on self for collapsing and expanding.
      if (visibleCount == 1)
      {
        if (x >= 0 && x < menuWidth && y >= 0 && y < menuHeight)
        {
          expanded = true;
          repaint();
          result = true;
        }
      }
      else
      {
        // Click on a single item.
        cursor = topIndex + ((y - 2) / (itemHeight + 2));
        // The row comes from y minus the 2-pixel frame. For example, itemHeight 14 and y 35 give
        // (35 - 2) / 16 = row 2 below topIndex.
        select(cursor);
        repaint();
        result = true;
      }
    }
    else if (expanded && screenX >= 5 && screenX < owner.getWidth() - 5 && screenY >= 5 && screenY < owner.getHeight() - 5)
    {
      // Click on the expanded combo box.
      select(topIndex + ((screenY - 5 - 2) / (itemHeight + 2)));
      repaint();
      result = true;
      expanded = false;
    }

    return result;
  }

  /**
   * Gets the width.
   */
  public int getWidth()
  {
    return menuWidth;
  }

  /**
   * Gets the height.
   */
  public int getHeight()
  {
    return menuHeight;
  }

  /**
   * Truncates the string to the width.
   *
   * @param str the string to process
   * @param width the width where to fit
   * @return the truncated string
   */
  private String truncate(String str, int width)
  {
    // The running width starts at the first character's width, so the kept prefix ends about one
    // character short of width.
    if (FormControl.plainFont.stringWidth(str) > width)
    {
      StringBuffer sb = new StringBuffer();
      int charWidth = FormControl.plainFont.charWidth(str.charAt(0));
      for (int k = 0; k < str.length() && charWidth < width; k++)
      {
        char ch = str.charAt(k);
        sb.append(ch);
        charWidth+= FormControl.plainFont.charWidth(ch);
      }
      str = sb.toString();
    }

    return str;
  }

  /**
   * Paints the control partially.
   *
   * @param g the graphics to paint on
   */
  public void paint(Graphics g)
  {
    g.setFont(FormControl.plainFont);

    g.setColor(0xffffff);
    g.fillRect(this.posX, this.posY, menuWidth - 2, menuHeight - 2);

    g.setColor(0x000000);
    if (visibleCount == 1)
    {
      g.drawRect(this.posX + 1, this.posY + 1, menuWidth - 3, menuHeight - 3);

      // A separator line marks off the 15-pixel arrow column at the right.
      g.drawLine(this.posX + menuWidth - 15 - 3, this.posY + 2, this.posX + menuWidth - 15 - 3, this.posY + menuHeight - 2);

      // Draw the triangle of the arrow.
      g.drawLine(this.posX + menuWidth - 15 + 2, this.posY + 6, this.posX + menuWidth - 15 + 8, this.posY + 6);
      g.drawLine(this.posX + menuWidth - 15 + 2, this.posY + 6, this.posX + menuWidth - 15 + 5, this.posY + 6 + 6);
      g.drawLine(this.posX + menuWidth - 15 + 8, this.posY + 6, this.posX + menuWidth - 15 + 5, this.posY + 6 + 6);

      String value;
      if (items.size() > 0)
      {
        ChoiceEntry item = (ChoiceEntry) items.elementAt(cursor);
        value = item.getValue();

        // Truncate the string if it won't fit.
        value = truncate(value, (menuWidth - 15 - 3 - 3));
      }
      else
      {
        value = "";
      }

      // Draw the selection.
      if (focused)
      {
        // The focused combo box shows its value in inverse colours.
        g.fillRect(this.posX + 2 + 1, this.posY + 2 + 1, menuWidth - 15 - 6, menuHeight - 6);
        g.setColor(0xffffff);
      }
      g.drawString(value, this.posX + 2 + 1, this.posY + 2 + 1, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      // Draw the items as a scrollable list with selection.
      g.drawRect(this.posX + 1, this.posY + 1, menuWidth - 3, menuHeight - 3);

      // Only rows from topIndex up to topIndex + visibleCount are drawn.
      for (int i = this.topIndex, length = items.size(); i < length && i < this.topIndex + visibleCount; i++)
      {
        ChoiceEntry item = (ChoiceEntry) items.elementAt(i);
        boolean selected = item.isSelected();
        int top = this.posY + (i - this.topIndex) * (itemHeight + 2);

        // Draw the selection.
        if (selected)
        {
          g.setColor(0x000000);
          g.fillRect(this.posX + 2, top + 2, menuWidth - 4, itemHeight + 2);
          g.setColor(0xffffff);
        }
        else
        {
          g.setColor(0x000000);
        }

        String value = item.getValue();

        // Truncate the string if it won't fit.
        value = truncate(value, (menuWidth - 4));
        g.drawString(value, this.posX + 2, top + 2, Graphics.TOP | Graphics.LEFT);

        // Draw the focus outline.
        if (focused && i == cursor)
        {
          if (selected)
            g.setColor(0xffffff);
          else
            g.setColor(0x000000);
          g.drawRect(this.posX + 2, top + 2, menuWidth - 5, itemHeight + 1);
        }
      }

      scrollBar.paint(g, this.posX + 1, this.posY + 1, menuWidth - 2, menuHeight - 2);
    }
  }

  /**
   * Paints the expanded list of the control, if it is expanded.
   *
   * @param g the graphics to paint on
   * @param offsetX the X offset
   * @param offsetY the Y offset
   */
  public void paintOffset(Graphics g, int offsetX, int offsetY)
  {
    // Drawn in screen coordinates with a fixed 5-pixel margin, over whatever the form painted.
    if (expanded)
    {
      int menuX = 5;
      int menuY = 5;

      int menuAreaWidth = owner.getWidth() - 5 - 5;
      int menuAreaHeight = owner.getHeight() - 5 - 5;

      g.setColor(0x000000);
      g.drawRect(menuX, menuY, menuAreaWidth, menuAreaHeight);

      g.setColor(0xffffff);
      g.fillRect(menuX + 1, menuY + 1, menuAreaWidth - 1, menuAreaHeight - 1);

      // Shares topIndex with the key handlers, which scroll it by visibleRows while expanded.
      for (int i = this.topIndex, length = items.size(); i < length && i < this.topIndex + visibleRows; i++)
      {
        ChoiceEntry item = (ChoiceEntry) items.elementAt(i);
        boolean selected = item.isSelected();
        int top = menuY + (i - this.topIndex) * (itemHeight + 2);

        // Draw the selection.
        if (selected)
        {
          g.setColor(0x000000);
          g.fillRect(menuX + 2, top + 2, menuAreaWidth - 4, itemHeight + 2);
          g.setColor(0xffffff);
        }
        else
        {
          g.setColor(0x000000);
        }

        String value = item.getValue();

        // Truncate the string if it won't fit.
        value = truncate(value, (menuAreaWidth - 4));
        g.drawString(value, menuX + 3, top + 3, Graphics.TOP | Graphics.LEFT);
      }

      scrollBar.paint(g, menuX + 2, menuY, menuAreaWidth, menuAreaHeight);
    }
  }
}
