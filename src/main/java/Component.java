/*
 * Abstract base for anything laid out on a MenuCanvas. It holds a position, a focus flag and the
 * owning canvas, and it shares six preloaded proportional fonts. Its default event handlers return
 * false, so a subclass opts into key, pointer and focus handling by overriding them. Subclasses
 * supply size and painting, repaint requests go to the owner canvas, and paintTranslated draws a
 * component shifted without moving it for good.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Component {
	/**
	 * Created once in the static block and shared by every component; all are small except the
	 * bold medium and bold large fonts.
	 */
	public static final Font plainFont, boldFont, italicFont, boldItalicFont,
        boldMediumFont, boldLargeFont;

	static {
        plainFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                    Font.STYLE_PLAIN,
                                    Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                    Font.STYLE_BOLD,
                                    Font.SIZE_SMALL);
        italicFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                    Font.STYLE_ITALIC,
                                    Font.SIZE_SMALL);
        boldItalicFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                         Font.STYLE_BOLD | Font.STYLE_ITALIC,
                                         Font.SIZE_SMALL);
        boldMediumFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                        Font.STYLE_BOLD,
                                        Font.SIZE_MEDIUM);
        boldLargeFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                        Font.STYLE_BOLD,
                                        Font.SIZE_LARGE);
	}

	/**
	 * Set through setOwner; while it is null, repaint does nothing.
	 */
	protected MenuCanvas owner;
	protected int posX, posY;
	protected boolean focused;

	public void setOwner(MenuCanvas owner) {
		this.owner = owner;
	}

	public int getPosX() {
		return posX;
	}

	public int getPosY() {
		return posY;
	}

	public void setPosX(int x) {
		posX = x;
	}

	public void setPosY(int y) {
		posY = y;
	}

	/**
	 * See if key event handled.
	 */
	public boolean onKeyPressed(int key) {
		return false;
	}

	/**
	 * See if key event handled.
	 */
	public boolean onKeyReleased(int key) {
		return false;
	}

	/**
	 * See if key event handled.
	 */
	public boolean onKeyFire(int key) {
		return false;
	}

	/**
	 * See if pointer event handled.
	 */
	public boolean onPointerPressed(int x, int y, int screenX, int screenY) {
		return false;
	}

	/**
	 * Can receive focus.
	 */
	public boolean isFocusable() {
		return false;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	/**
	 * Delegates to the owning canvas, which repaints as a whole rather than just this component.
	 */
	public void repaint() {
		if (owner != null) {
			owner.repaint();
		}
	}

	public abstract int getWidth();
	public abstract int getHeight();
	public abstract void paint(Graphics g);

	/**
	 * Does nothing by default, so only subclasses that override it draw anything here.
	 */
	public void paintOffset(Graphics g, int xOffset, int yOffset) {
		// nothing here	
	}

	public void paintTranslated(Graphics g, int x, int y) {
		// translate relative
		int oldX = posX, oldY = posY;

		// Shifts the stored position because paint reads posX and posY, then restores both so
		// layout stays unchanged; e.g. posX 10 with x 5 paints at 15, then posX is 10 again.
		posX += x;
		posY += y;
		paint(g);
		posX = oldX;
		posY = oldY;
	}
}
