/*
 * A 15-by-15 checkbox control whose submitted value exists only while it is checked. The FIRE key
 * or a tap inside the box flips the state. It paints inverted (white on black) when focused, and
 * reset restores the state given at construction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class CheckBoxItem extends FormControl
{
	protected boolean checked;
	protected boolean defaultChecked;

	public CheckBoxItem(String name, String value, boolean checked)
	{
		super(name, value);
		// A missing value becomes "ON", so a checked box still submits something.
		if(value == null)
		{
			this.value = "ON";
		}
		this.checked = checked;
		defaultChecked = checked;
	}

	public Object getValue()
	{
		// Returning null while unchecked makes ItemGroup.collectValues skip this item entirely.
		return checked ? value : null;
	}

	public boolean isFocusable()
	{
		return true;
	}

	public boolean onKeyFire(int keyCode)
	{
		if(keyCode == Canvas.FIRE)
		{
			checked = !checked;
			repaint();
			return true;
		}
		return false;
	}

	public boolean onPointerPressed(int x, int y, int screenX, int screenY)
	{
		// The coordinates are relative to the item; hits count for x 0–14 and y 0–15.
		if(x < 0 || x >= 15 || y < 0 || y > 15)
		{
			return false;
		}
		checked = !checked;
		return true;
	}

	public int getWidth()
	{
		return 15;
	}

	public int getHeight()
	{
		return 15;
	}

	public void paint(Graphics g)
	{
		if(focused)
		{
			g.setColor(0);
			g.fillRect(posX, posY, 15, 15);
			g.setColor(0xFFFFFF);
		}
		else
		{
			g.setColor(0xFFFFFF);
			g.fillRect(posX, posY, 15, 15);
			g.setColor(0);
		}
		g.drawRect(posX + 1, posY + 1, 12, 12);
		if(checked)
		{
			// The two diagonals draw an X from (1,1) to (13,13) inside the border.
			g.drawLine(posX + 1, posY + 1, posX + 15 - 2, posY + 15 - 2);
			g.drawLine(posX + 15 - 2, posY + 1, posX + 1, posY + 15 - 2);
		}
	}

	public void reset()
	{
		checked = defaultChecked;
	}

}
