/*
 * One row of Components. addElement keeps a running total width and the tallest height.
 * layoutItems then places the items left to right from a start offset chosen by the alignment.
 * Both paint methods delegate drawing to each component in insertion order.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LayoutContainer extends Vector
{
	private int originX;
	private int originY;
	private int maxHeight;
	private int totalWidth;
	private int alignment;

	public void setOriginY(int value)
	{
		originY = value;
	}

	public void setMaxHeight(int value)
	{
		maxHeight = value;
	}

	public void setAlignment(int value)
	{
		alignment = value;
	}

	public int getOriginY()
	{
		return originY;
	}

	public int getTotalWidth()
	{
		return totalWidth;
	}

	public int getMaxHeight()
	{
		return maxHeight;
	}

	public int getAlignment()
	{
		return alignment;
	}

	public void addElement(Object obj)
	{
		// Non-Component objects are dropped silently, so the width and height sums cover only the
		// components stored. maxHeight grows only from the value already set, for example by
		// setMaxHeight.
		if(obj instanceof Component)
		{
			super.addElement(obj);
			Component item = (Component) obj;
			totalWidth += item.getWidth();
			if(item.getHeight() > maxHeight)
			{
				maxHeight = item.getHeight();
			}
		}
	}

	public void layoutItems(int containerWidth)
	{
		int offset = 0;
		// Alignment 0 or any unlisted value keeps left alignment with offset 0. With a width of
		// 100 and a total of 60, centring gives offset 20 and right alignment gives 40. A row
		// wider than the container gets a negative offset.
		switch(alignment)
		{
		// centered
		case 1:
			offset = (containerWidth - totalWidth) / 2;
			break;
		// right-aligned
		case 2:
			offset = containerWidth - totalWidth;
			break;
		}
		for(int i = 0, size = super.size(); i < size; ++i)
		{
			Component item = (Component) super.elementAt(i);
			item.setPosX(originX + offset);
			item.setPosY(originY);
			// Each item starts where the previous one ended.
			offset += item.getWidth();
		}
	}

	public void paintAll(Graphics g, int originX, int originY)
	{
		for(int i = 0, size = super.size(); i < size; ++i)
		{
			Component item = (Component) super.elementAt(i);
			item.paintTranslated(g, originX, originY);
		}
	}

	public void paintVisible(Graphics g, int originX, int originY)
	{
		for(int i = 0, size = size(); i < size; ++i)
		{
			Component item = (Component) elementAt(i);
			item.paintOffset(g, originX, originY);
		}
	}
}
