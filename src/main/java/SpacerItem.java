import javax.microedition.lcdui.Graphics;

public class SpacerItem extends FormControl
{
	public SpacerItem(String url, String label)
	{
		super(url, label);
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
