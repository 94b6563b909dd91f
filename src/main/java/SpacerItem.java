import javax.microedition.lcdui.Graphics;

/**
 * A zero-sized form control that paints nothing but still holds a name and value.
 */
public class SpacerItem extends FormControl
{
	public SpacerItem(String name, String value)
	{
		super(name, value);
	}

	public int getHeight()
	{
		return 0;
	}

	public int getWidth()
	{
		return 0;
	}

	public void paint(Graphics g)
	{
	}
}
