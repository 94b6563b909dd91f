/*
 * A 15-pixel round toggle form control that returns its value only while checked and passes fire
 * keys and taps to its listener's deselectOthers. reset restores the checked state it was built
 * with.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ToggleItem extends FormControl {
	protected boolean checked;
	protected boolean defaultChecked;

	public ToggleItem(String name, String value, boolean selected) {
		super(name, value);
		// With no value given, getValue reports "ON" while checked.
		if (value == null) this.value = "ON";
		checked = selected;
		defaultChecked = checked;
	}

	public Object getValue() {
		if (checked) return value;
		else return null;
	}

	public void setChecked(boolean b) {
		this.checked = b;
	}

	public boolean isFocusable() {
		return true;
	}

	public boolean onKeyFire(int key) {
		if (key == Canvas.FIRE && listener != null) {
			listener.deselectOthers(this);
			this.repaint();
			return true;
		} else return false;
	}

	public boolean onPointerPressed(int x, int y, int screenX, int screenY) {
		// x and y are relative to the item's top-left corner. Without a listener the press is not
		// consumed.
		if (x >= 0 && x < 15 && y >= 0 && y <= 15 && listener != null) {
			listener.deselectOthers(this);
			this.repaint();
			return true;
		}
		return false;
	}

	public int getWidth() {
		return 15;
	}

	public int getHeight() {
		return 15;
	}

	public void paint(Graphics g) {
		// Focus inverts the colors: a black disc with a white ring and dot, or a white disc with
		// black ones.
		if (focused) {
			g.setColor(0x000000);
			g.fillArc(posX, posY, 15, 15, 0, 360);
			g.setColor(0xffffff);
		} else {
			g.setColor(0xffffff);
			g.fillArc(posX, posY, 15, 15, 0, 360);
			g.setColor(0x000000);
		}
		g.drawArc(posX + 1, posY + 1, 12, 12, 0, 360);
		if (checked)
			g.fillArc(posX + 4, posY + 4, 7, 7, 0, 360);

	}

	public void reset() {
		checked = defaultChecked;
	}
}
