/*
 * Draws a form button of fixed height and handles presses; its kind sets what a press does: kind 0
 * submits, kind 1 resets, and any other kind ignores presses. A submit press puts the button's
 * value in a one-shot slot and asks the listening ItemGroup to collect values. getValue hands that
 * value back once and clears it, so a submit button reports a value only after it was pressed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Used to display a button on an HTML form.
 */
public class Button extends FormControl {	
	/**
	 * Pixel width, recomputed in the constructor from the label's text width plus 8.
	 */
	protected int width = 20;
	protected int kind;
	
	/**
	 * Holds the value only between a submit press and the next getValue call.
	 */
	private Object pendingValue;
	
	public Button(String name, String value, int kind) {
		super(name, value);

		if (value == null) {
			switch (kind) {
			case 0:
				this.value = "Submit";
				break;
			case 1:
				this.value = "Reset";
				break;
			case 2:
				this.value = "OK";
				break;
			default:
				break;
			}
		}
		
		this.kind = kind;
		// Box width follows the label; e.g. a 40-pixel label gives width 48, with the text drawn 5
		// pixels in from the left edge.
		width = plainFont.stringWidth((String)this.value) + 8;
	}

	public boolean isFocusable() {
		return true;
	}
	
	public Object getValue() {
		Object v = pendingValue;
		pendingValue = null;
		return v;
	}
	
	public boolean onKeyFire(int key) {
		boolean ok = false;
		
		if (key == Canvas.FIRE && listener != null) {
			switch (kind) {
			case 0:
				pendingValue = value;
				listener.collectValues();
				ok = true;
				break;
			case 1:
				listener.resetAll();
				ok = true;
				// repaint for other items
				repaint();
				break;
			default:
				break;
			}
		}
		
		return ok;
	}
	
	public boolean onPointerPressed(int x, int y, int screenX, int screenY) {
		boolean ok = false;
		
		// Hit test uses coordinates relative to the button: x must be below the width, while y up
		// to and including 20 counts.
		if (x >= 0 && x < this.width && y >= 0
				&& y <= 20 && listener != null) {

			switch (kind) {
			case 0:
				pendingValue = value;
				listener.collectValues();
				ok = true;
				break;
			case 1:
				listener.resetAll();
				ok = true;
				// repaint for other items
				repaint();
				break;
			default:
				break;
			}
		}
		
		return ok;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return 20;
	}
	
	public void paint(Graphics g) {
        g.setFont(plainFont);

	    if (focused) {
	    	g.setColor(0x000000);
	    	g.fillRoundRect(posX, posY, width, 20, 4, 4);
	    	g.setColor(0xffffff);
	    } else {
	    	g.setColor(0xffffff);
	    	g.fillRoundRect(posX, posY, width, 20, 4, 4);
	    	g.setColor(0x000000);
	    }
	    
	    // Inner outline inset by one pixel, drawn in the contrasting color chosen above, so a
	    // focused button shows a white border and text on black.
	    g.drawRoundRect(posX + 1, posY + 1, width - 3, 17, 4, 4);
	    g.drawString((String)value, posX + 5, posY + 3, Graphics.TOP | Graphics.LEFT);
	}
}
