import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// MenuCanvas draws content whose layout does not change dynamically, like text and images. 
// Motion is restricted to scrolling.
// All the components have fixed layouts, size and position. Groups are only drawn 
// if they overlap the visible area. 

public class MenuCanvas extends Canvas implements Runnable, CommandListener {
	/**
	 * groups is both the lock for layout and painting and the monitor the scroll thread waits on.
	 */
	protected Vector groups;
	protected Vector items = new Vector();
	protected LayoutContainer currentGroup; // current group being initialized.
	protected int offsetX; // leave empty space on the left
	protected int scrollY; // vertical scrolling position.
	protected int width; // width of this component 
	protected int height; // height of this component
	protected int contentHeight; // height of cumulative groups.
	protected int selectedIndex; // component that has the focus at the moment.
	protected ItemGroup popup;
	private Image buffer; // image buffer for double buffering.
	private Graphics bufferGraphics;
	private Image background;
	private int backgroundColor;
	private Display display;
	private Hashtable params;
	private Command[] menuCommands;
	private Command selectCommand;
	private Hashtable keyUrls; // respond to key with instant URL
	private Paintable overlay; // for drawing overlay (i.e. ticker tape, transition effects)
	private String linkTarget; // target of the link being followed

	public void setParams(Hashtable params) {
		this.params = params;
	}

	public Hashtable getParams() {
		return params;
	}

	public MenuCanvas() {
		groups = new Vector();
		// Leaves a 2-pixel margin on each side. paint translates by 2 and pointerPressed subtracts
		// 2.
		width = getWidth() - 4;
		height = getHeight() - 4;
		selectedIndex = -1;
		popup = null;
		background = null;
		backgroundColor = 0xffffff;
		selectCommand = new Command("Select", Command.SCREEN, 1);
		addCommand(selectCommand);

		this.setCommandListener(this);

		// init scroll arrows.  Also set up some clickable areas for the arrows
		upLeft = width - 13 - 2;
		upRight = width - 13 - 2 + 13;
		upTop = height - 14 - 4;
		upBottom = height - 14 - 4 + 7;
		// Arrows are 13 px wide and 7 px tall at the lower right. With width 172, upLeft is 157
		// and upRight is 170. The same bounds are the tap areas in pointerPressed.
		upArrowX = new int[]{upLeft + 6 + 1, upLeft, upRight};
		upArrowY = new int[]{upTop, upBottom, upBottom};
		downLeft = width - 13 - 2;
		downRight = width - 13 - 2 + 13;
		downTop = height - 7 - 2;
		downBottom = height - 7 - 2 + 7;
		downArrowX = new int[]{downLeft, downRight, downLeft + 6 + 1};
		downArrowY = new int[]{downTop, downTop, downBottom};

		// A private buffer is made only when the platform does not double-buffer. paint draws
		// straight to the screen when bufferGraphics is null.
		if (!isDoubleBuffered()) {
			// create double buffer
			buffer = Image.createImage(getWidth(), getHeight());
			if (buffer != null) bufferGraphics = buffer.getGraphics();
		}
		// The scroll-repeat thread loops for the life of the canvas.
		new Thread(this).start();
	}

	// setup key-triggered URLs
	public void setKeyUrls(Hashtable keyUrls) {
		this.keyUrls = keyUrls;
	}

	// Default action to perform.
	public void commandAction(Command command, Displayable displayable) {
		if (command == selectCommand) {
			// activate FIRE function of item on screen.
			if (selectedIndex >= 0) {
				((Component) items.elementAt(selectedIndex)).onKeyFire(Canvas.FIRE);
			}
		} else {
			// the menu command is the url
			params.put(" URL ", command.getLabel());
			// The " URL " entry is stored before waking, so a thread in pause finds it set.
			wakeUp();
		}
	}

	/**
	 * Waits on this canvas, not on groups. Returns on timeout, on wakeUp or on interrupt.
	 */
	public void pause(long timeout) {
		try {
			synchronized (this) {
				this.wait(timeout);
			}
		} catch (InterruptedException ex) {
		}
	}

	public void wakeUp() {
		synchronized (this) {
			this.notify();
		}
	}

	// remember the target of the link that is about to be followed
	public void setLinkTarget(String target) {
		linkTarget = target;
	}

	// follow the link as a menu command does: its url and query go into the params
	public void followLink() {
		splitUrl(linkTarget);
		wakeUp();
	}

	// -----------------   setup
	public Display getDisplay() {
		return display;
	}

	public void setDisplay(Display display) {
		this.display = display;
	}

	// -------------------  Menu
	public void setMenuCommands(Command[] c) {

		// Previous menu commands are removed first, so switching sets does not accumulate them.
		if (menuCommands != null) {
			for (int i = 0; i < menuCommands.length; i++) {
				removeCommand(menuCommands[i]);
			}
			menuCommands = null;
		}

		if (c != null) {
			menuCommands = c;
			for (int i = 0; i < c.length; i++) {
				addCommand(c[i]);
			}
		}
	}

	// Overlay an image on the screen (i.e. for transitions)
	public void setOverlay(Paintable p) {
		overlay = p;
	}


	public void reset() {
		setMenuCommands(null);
		// Cleared under the lock so paint never sees items without their groups. params, keyUrls
		// and overlay are kept.
		synchronized (groups) {
			items.removeAllElements();
			groups.removeAllElements();
			currentGroup = null;
			offsetX = 0;
			scrollY = 0;
			contentHeight = 0;
			selectedIndex = -1;
			popup = null;
			background = null;
			backgroundColor = 0xffffff;
		}
	}

	//-------------------  Controls
	public final void run() {
		while (true) {
			synchronized (groups) {
				try {
					// Sleeps until keyPressed notifies on groups after the first scroll step.
					groups.wait();
				} catch (Exception ex) {
				}
			}
			try {
				// Auto-repeat starts only after a 500 ms hold, then steps every 100 ms. Canvas
				// game-action constants are all positive, so any held arrow keeps this loop going
				// until keyReleased sets scrollState to 0.
				Thread.sleep(500);
			} catch (Exception ex) {
			}
			while (scrollState > 0) {
				synchronized (groups) {
					switch (scrollState) {
						case UP:
						case LEFT:
							scrollUp();
							break;
						case DOWN:
						case RIGHT:
							scrollDown();
							break;
					}
				}
				try {
					Thread.sleep(100);
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * The focused item sees the raw key first. FIRE reaches the item on release rather than on
	 * press, so one press fires once.
	 */
	protected void keyReleased(int keyCode) {
		if (selectedIndex >= 0 && ((Component) items.elementAt(selectedIndex)).onKeyReleased(keyCode))
			return;
		int gameAction = super.getGameAction(keyCode);
		if (gameAction != Canvas.FIRE) {
			// Key code 10 is handled as FIRE as well.
			if (keyCode == 10) {
				gameAction = Canvas.FIRE;
			}
		}
		if (selectedIndex >= 0 && gameAction == Canvas.FIRE &&
				((Component) items.elementAt(selectedIndex)).onKeyFire(gameAction))
			return;

		switch (gameAction) {
			case UP:
			case LEFT:
				scrollState = 0;
				break;
			case DOWN:
			case RIGHT:
				scrollState = 0;
				break;
		}
	}

	protected void keyPressed(int keyCode) {
		if (selectedIndex >= 0 && ((Component) items.elementAt(selectedIndex)).onKeyPressed(keyCode))
			return;
		int gameAction = super.getGameAction(keyCode);
		if (gameAction != Canvas.FIRE) {
			if (keyCode == 10) {
				gameAction = Canvas.FIRE;
			}
		}
		// check if key is URL
		if (keyUrls != null) {
			// Key URLs are looked up by game action before the focused item's handling, so a bound
			// action overrides the item.
			String url = (String) keyUrls.get(new Integer(gameAction));
			if (url != null) {
				params.put(" URL ", url);
				wakeUp();
				return;
			}
		}

		// Non-FIRE actions are offered to the focused item on press. If it returns true, no
		// scrolling happens.
		if (selectedIndex >= 0 && gameAction != Canvas.FIRE &&
				((Component) items.elementAt(selectedIndex)).onKeyFire(gameAction))
			return;

		switch (gameAction) {
			case UP:
			case LEFT:
				scrollUp();
				scrollState = gameAction;
				synchronized (groups) {
					groups.notify();
				}
				break;
			case DOWN:
			case RIGHT:
				scrollDown();
				scrollState = gameAction;
				synchronized (groups) {
					groups.notify();
				}
				break;
		}
	}

	private volatile int scrollState;
	private static final int UP = Canvas.UP;
	private static final int DOWN = Canvas.DOWN;
	private static final int LEFT = Canvas.LEFT;
	private static final int RIGHT = Canvas.RIGHT;
	private static final int SCROLL_STEP = 20;

	/**
	 * Moves focus to the previous focusable item when it is at least partly visible. Otherwise it
	 * only scrolls by SCROLL_STEP. scrollY is always 0 or negative.
	 */
	private void scrollUp() {
		Component item = null;
		int itemX, itemY, itemH, top, bottom;
		if (selectedIndex - 1 >= 0) {
			int i = selectedIndex - 1;
			item = (Component) items.elementAt(i);
			itemX = item.getPosX();
			itemY = item.getPosY();
			if (item instanceof LinkItem) itemH = ((LinkItem) item).getTotalHeight();
			else itemH = item.getHeight();
			top = scrollY + itemY;
			bottom = top + itemH;
			if (top >= 0 && bottom <= height) {
				// the whole item is on screen
				selectItem(i);
			} else if (top < 0 && bottom >= height) {
				// the item is larger than the screen
				selectItem(i);
				scrollY += SCROLL_STEP;
			} else if (top < 0 && bottom >= 0 && bottom < height) {
				// the bottom is on screen
				selectItem(i);
				// Tall items align their bottom one pixel above the screen bottom. With itemY 300,
				// itemH 200 and height 156, scrollY becomes -345, giving a top of -45 and a bottom
				// of 155.
				if (itemH >= height) scrollY = -(itemY + itemH - height + 1);
				else scrollY = -itemY;
			} else { // scroll up the window
				scrollY += SCROLL_STEP;
			}
		} else { // scroll up the window
			scrollY += SCROLL_STEP;
		}
		// scrollY must never go above 0.
		if (scrollY > 0) scrollY = 0;
		repaint();
	}

	private void scrollDown() {
		Component item = null;
		int itemX, itemY, itemH, top, bottom;
		if (selectedIndex + 1 < items.size()) {
			int i = selectedIndex + 1;
			item = (Component) items.elementAt(i);
			itemX = item.getPosX();
			itemY = item.getPosY();
			if (item instanceof LinkItem) itemH = ((LinkItem) item).getTotalHeight();
			else itemH = item.getHeight();
			top = scrollY + itemY;
			bottom = top + itemH;
			if (top >= 0 && bottom <= height) {
				// the whole item is on screen
				selectItem(i);
			} else if (top < 0 && bottom >= height) {
				// the item is larger than the screen
				selectItem(i);
				scrollY -= SCROLL_STEP;
			} else if (top >= 0 && top < height && bottom >= height) {
				// the top is on screen
				selectItem(i);
				// Tall items align their top with the screen top. Shorter items are scrolled just
				// fully into view.
				if (itemH >= height) scrollY = -itemY;
				else scrollY = -(itemY + itemH - height + 1);
			} else { // scroll down the window
				scrollY -= SCROLL_STEP;
			}
		} else { // scroll down the window
			scrollY -= SCROLL_STEP;
		}
		// The lowest scroll position is height - contentHeight. With height 156 and content 400
		// that is -244. Content shorter than the screen stays at 0.
		if (scrollY < height - contentHeight) {
			if (contentHeight < height) scrollY = 0;
			else scrollY = height - contentHeight;
		}
		repaint();
	}

	// -----------------  Scroll Arrows
	private int upLeft;
	private int upTop;
	private int upRight;
	private int upBottom;
	private int downLeft;
	private int downTop;
	private int downRight;
	private int downBottom;
	private int[] upArrowX;
	private int[] upArrowY;
	private int[] downArrowX;
	private int[] downArrowY;

	// ------------------------ Focus and Select   --------------------------
	protected void pointerPressed(int x, int y) {
		x -= 2;
		y -= 2;

		if (x >= upLeft && x <= upRight && y >= upTop && y <= upBottom) {
			scrollY += SCROLL_STEP;
			if (scrollY > 0) scrollY = 0;
			repaint();
			return;
		} else if (x >= downLeft && x <= downRight && y >= downTop && y <= downBottom) {
			scrollY -= SCROLL_STEP;
			if (scrollY < height - contentHeight) {
				if (contentHeight < height) scrollY = 0;
				else scrollY = height - contentHeight;
			}
			repaint();
			return;
		}

		// check if the current item or its control icon can be selected
		if (selectedIndex >= 0) {
			Component item = (Component) items.elementAt(selectedIndex);
			//  check if the item can be selected
			int itemX = item.getPosX();
			int itemY = item.getPosY();
			int itemH;
			if (item instanceof LinkItem) itemH = ((LinkItem) item).getTotalHeight();
			else itemH = item.getHeight();
			int top = itemY + scrollY;
			int bottom = top + itemH;
			// The focused item gets the first chance, with coordinates relative to its on-screen
			// top-left corner.
			if (item.onPointerPressed(x - itemX, y - top, x, y)) return;
		}
		// check all the other items
		int n = items.size();
		for (int i = 0; i < n; i++) {
			Component item = (Component) items.elementAt(i);
			int itemX = item.getPosX();
			int itemY = item.getPosY();
			int itemH;
			if (item instanceof LinkItem) itemH = ((LinkItem) item).getTotalHeight();
			else itemH = item.getHeight();
			int top = itemY + scrollY;
			int bottom = top + itemH;
			// Items are in layout order, so everything after this one is off screen too.
			if (top >= height) break; // below the visible area
			if ((top < 0 && bottom >= height) || (top >= 0 && top < height) || (bottom >= 0 && bottom < height)) {
				// the item is at least partially on screen
				if (item.onPointerPressed(x - itemX, y - top, x, y)) {
					selectItem(i);
					this.repaint();
					return;
				}
			}
		}
	}

	/**
	 * An out-of-range index clears the focus. The old focus is always cleared before a new one is
	 * set.
	 */
	public void selectItem(int index) {
		Component item = null;
		if (index >= 0 && index < items.size()) {
			item = (Component) items.elementAt(index);
			if (selectedIndex >= 0) {
				((Component) items.elementAt(selectedIndex)).setFocused(false);
			}
			selectedIndex = index;
			item.setFocused(true);
		} else {
			if (selectedIndex >= 0) {
				((Component) items.elementAt(selectedIndex)).setFocused(false);
			}
			selectedIndex = -1;
		}
	}

	// ------------------  Drawing Area  ---------------------------
	public void paint(Graphics g) {
		int n;
		Graphics b;
		LayoutContainer c;

		if (bufferGraphics == null) {
			b = g;
		} else {
			b = bufferGraphics;
		}

		b.setColor(backgroundColor);
		b.fillRect(0, 0, getWidth(), getHeight());

		// Set the canvas size minus the margins
		b.setClip(2, 2, width, height);
		b.translate(2, 2);

		// Background
		if (background != null) {
			int bgw = background.getWidth();
			int bgh = background.getHeight();
			// scrollY is 0 or negative, so the remainder is too and the first tile starts at or
			// above the top. For example, -50 % 32 gives -18.
			for (int y = scrollY % bgh; y < height; y += bgh) {
				for (int x = 0; x < width; x += bgw) {
					b.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		synchronized (groups) {
			n = groups.size();
			for (int i = 0; i < n; i++) {
				c = (LayoutContainer) groups.elementAt(i);
				int top = c.getOriginY();
				int bottom = top + c.getMaxHeight();
				// Groups come in increasing origin order from layoutGroups, so the loop can stop
				// at the first group below the screen.
				if (scrollY + bottom > 0) {
					if (scrollY + top >= height) break;
					c.paintAll(b, offsetX, scrollY);
				}
			}

			//Draw the scroller arrows
			b.setColor(0x000000);
			if (contentHeight > height) {
				if (scrollY < 0) { // up arrow on
					b.drawLine(upArrowX[0], upArrowY[0], upArrowX[1], upArrowY[1]);
					b.drawLine(upArrowX[1], upArrowY[1], upArrowX[2], upArrowY[2]);
					b.drawLine(upArrowX[2], upArrowY[2], upArrowX[0], upArrowY[0]);
				}
				// The down arrow is shown while scrollY is still above its lowest position.
				if (scrollY >= height - contentHeight + 1) { // down arrow on
					b.drawLine(downArrowX[0], downArrowY[0], downArrowX[1], downArrowY[1]);
					b.drawLine(downArrowX[1], downArrowY[1], downArrowX[2], downArrowY[2]);
					b.drawLine(downArrowX[2], downArrowY[2], downArrowX[0], downArrowY[0]);
				}
			}
			// This second pass runs after the arrows, so paintVisible draws over them.
			for (int i = 0; i < n; i++) {
				c = (LayoutContainer) groups.elementAt(i);
				int top = c.getOriginY();
				int bottom = top + c.getMaxHeight();
				if (scrollY + bottom > 0) {
					if (scrollY + top >= height) break;
					c.paintVisible(b, offsetX, scrollY);
				}
			}
		}

		// The overlay goes last, over content and arrows, and before the buffer is copied.
		if (overlay != null)
			overlay.paintOn(this, b);

		if (bufferGraphics != null) {
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		// cancel the translation so that sub-paints start from 0,0
		b.translate(-b.getTranslateX(), -b.getTranslateY());
		b.setClip(0, 0, this.getWidth(), this.getHeight());
	}

	// -------------------  UTILITY METHODS --------------------------

	public void addItem(Component item) {
		// Items of zero width or height get no layout and no focus, but a FormControl still joins
		// an open form.
		synchronized (groups) {
			if (currentGroup == null) { // if a group has not been started at the start
				currentGroup = new LayoutContainer();
				groups.addElement(currentGroup);
			}
			item.setOwner(this);
			int w = item.getWidth();
			int h = item.getHeight();
			if (h != 0 && w != 0) { // items that are not initialized get no layout

				if (item instanceof TextItem) {
					TextItem text = (TextItem) item;
					// Blank text at the start of a group is dropped.
					if (currentGroup.size() == 0 &&
							text.getText().trim().length() == 0) return;
					while (true) {
						// Arguments are the width left in the group, whether the text starts a
						// line, and whether the previous text piece ends without a space.
						TextItem row = text.wrap(width - currentGroup.getTotalWidth(),
								currentGroup.getTotalWidth() == 0,
								currentGroup.size() > 0 &&
										currentGroup.elementAt(currentGroup.size() - 1)
												instanceof TextItem &&
										!((TextItem) currentGroup.elementAt(currentGroup.size() - 1)).
												getText().endsWith(" ")
						);
						// Getting the same object back means nothing fits. The wrap is retried in
						// a new group with the same alignment.
						if (row == text) { // cannot be wrapped, retry in a new group
							int alignment = currentGroup.getAlignment();
							currentGroup = new LayoutContainer();
							currentGroup.setAlignment(alignment);
							groups.addElement(currentGroup);
							continue;
						} else { // a part has been wrapped off
							// text is the part that fits and row is the remainder. A null row
							// means the whole text fit.
							currentGroup.addElement(text);
							if (row != null) { // the text has to be wrapped into a new group
								int alignment = currentGroup.getAlignment();
								currentGroup = new LayoutContainer();
								currentGroup.setAlignment(alignment);
								groups.addElement(currentGroup);
								text = row; // continue the wrap
								continue; // move to new group.
							}
						}
						break;
					}
				} else if (item instanceof SeparatorItem) { // start a new group if needed
					// A separator starts its own line unless the group is empty, and it spans the
					// full width.
					if (currentGroup.getTotalWidth() > 0) {
						currentGroup = new LayoutContainer();
						groups.addElement(currentGroup);
					}
					((SeparatorItem) item).setWidth(width);
					currentGroup.addElement(item);
				} else {
					// The >= means an item that exactly fills the rest of the row also moves to a
					// new group.
					if (currentGroup.getTotalWidth() + w >= width) {
						currentGroup = new LayoutContainer();
						groups.addElement(currentGroup);
					}

					currentGroup.addElement(item);
				}

				if (item.isFocusable()) {
					// items holds focusable components in the order they were added, which is the
					// order scrolling moves focus.
					items.addElement(item);
				}
			}

			// Applies to controls added between openForm and closeForm.
			if (item instanceof FormControl && popup != null) {
				popup.addElement(item);
				((FormControl) item).setListener(popup);
			}

		}
	}

	public void openForm(String action, int method) {
		popup = new ItemGroup(action, method);
		popup.setForm(this); // forward events to the menu manager.
	}

	public void closeForm() {
		popup = null;
	}

	public void newGroup() {
		if (currentGroup != null && currentGroup.size() == 0) {
			// An empty group is given 8 px of height so it acts as a vertical gap.
			currentGroup.setMaxHeight(8);
		}
		currentGroup = new LayoutContainer();
		synchronized (groups) {
			groups.addElement(currentGroup);
		}
	}

	public void setGroupAlignment(int alignment) {
		if (currentGroup == null) { // if a group has not been started at the start
			currentGroup = new LayoutContainer();
			groups.addElement(currentGroup);
		}
		currentGroup.setAlignment(alignment);
	}

	public void setBackground(Image img) {
		this.background = img;
	}

	public void setBackgroundColor(int color) {
		this.backgroundColor = color;
	}

	public void layoutGroups() {
		synchronized (groups) {
			// Stacks groups top to bottom. contentHeight sets the scroll limits, so this must run
			// again after items are added.
			int n = groups.size();
			int y = 0;
			LayoutContainer c;
			for (int i = 0; i < n; i++) {
				c = (LayoutContainer) groups.elementAt(i);
				c.setOriginY(y);
				c.layoutItems(width);
				y += c.getMaxHeight();
			}
			contentHeight = y;
		}
	}

	//  ----------- URL encoding and decoding -----
	public static final String urlDecode(String buf) {
		ByteArrayOutputStream out;
		char ch;
		char chtmp;
		// Escapes stand for bytes in AppConfig.encoding, so decoding works on bytes and multi-byte
		// characters are reassembled.
		byte[] bytes = toBytes(buf);
		out = new ByteArrayOutputStream(bytes.length);
		for (int i = 0; i < bytes.length; ++i) {
			ch = (char) bytes[i];
			switch (ch) {
				case '+':
					out.write(' ');
					break;
				case '%':
					// A '%' with fewer than two characters after it is kept literally, as in
					// "50%".
					if (i + 2 >= bytes.length) {
						out.write(ch);
						break;
					}
					ch = 0;
					chtmp = (char) bytes[++i];
					// A non-hex digit adds nothing. "%C3" gives 0xC3. write keeps the low 8 bits,
					// so bytes of 0x80 and above survive the char cast.
					if (chtmp >= '0' && chtmp <= '9') {
						ch += (chtmp - '0') << 4;
					} else if (chtmp >= 'A' && chtmp <= 'F') {
						ch += ((chtmp - 'A') + 10) << 4;
					} else if (chtmp >= 'a' && chtmp <= 'f') {
						ch += ((chtmp - 'a') + 10) << 4;
					}
					chtmp = (char) bytes[++i];
					if (chtmp >= '0' && chtmp <= '9') {
						ch += chtmp - '0';
					} else if (chtmp >= 'A' && chtmp <= 'F') {
						ch += (chtmp - 'A') + 10;
					} else if (chtmp >= 'a' && chtmp <= 'f') {
						ch += (chtmp - 'a') + 10;
					}
					out.write(ch);
					break;
				default:
					out.write(ch);
					break;
			}
		}
		try {
			return new String(out.toByteArray(), AppConfig.encoding);
		} catch (Exception e) {
			return new String(out.toByteArray());
		}
	}

	/**
	 * Gets the bytes of the text in the encoding pages are read in, the one
	 * the escapes of a URL stand for.
	 */
	private static final byte[] toBytes(String text) {
		try {
			return text.getBytes(AppConfig.encoding);
		} catch (Exception e) {
			return text.getBytes();
		}
	}

	public static final String urlEncode(String buf) {
		StringBuffer out;
		char chr;
		byte ch = 0;
		byte chtmp = 0;
		byte[] bytes = toBytes(buf);
		out = new StringBuffer(bytes.length);
		for (int i = 0; i < bytes.length; ++i) {
			// The 0xff mask stops high bytes from becoming negative. "a b&" gives "a+b%26", and
			// byte 0xE9 gives "%E9".
			chr = (char) (bytes[i] & 0xff);
			if (chr >= 'a' && chr <= 'z' ||
					chr >= 'A' && chr <= 'Z' ||
					chr >= '0' && chr <= '9' ||
					chr == '-' || chr == '_' || chr == '.' || chr == '*') {
				out.append(chr);
			} else if (chr == ' ') {
				out.append('+');
			} else {
				ch = (byte) chr;
				out.append('%');
				// translate upper half-byte
				chtmp = (byte) ((ch >> 4) & 0x0f);
				if (chtmp >= 0 && chtmp <= 9) {
					out.append((char) ('0' + chtmp));
				} else {
					out.append((char) ('A' + (chtmp - 10)));
				}
				// translate lower half-byte
				chtmp = (byte) (ch & 0x0f);
				if (chtmp >= 0 && chtmp <= 9) {
					out.append((char) ('0' + chtmp));
				} else {
					out.append((char) ('A' + (chtmp - 10)));
				}
			}
		}
		return out.toString();
	}

	/**
	 * Joins every param except " URL " as name=value pairs with '&'. Key order follows Hashtable
	 * enumeration. A Vector value gives one pair per element, last element first. A null or empty
	 * value gives "name=".
	 */
	public String buildQuery() {
		StringBuffer q = new StringBuffer();
		Enumeration e = params.keys();
		String k;
		String k1;
		Object v;
		while (e.hasMoreElements()) {
			k = (String) e.nextElement();
			if (!" URL ".equals(k)) {
				k1 = MenuCanvas.urlEncode(k);
				v = params.get(k);
				if (v instanceof Vector) {
					for (int i = ((Vector) v).size() - 1; i >= 0; i--) {
						Object obj = ((Vector) v).elementAt(i);
						if (q.length() > 0) {
							q.append('&');
						}
						q.append(k1);
						q.append('=');
						if ((obj != null) && (((String) obj).length() > 0)) {
							q.append(MenuCanvas.urlEncode((String) obj));
						}
					}
				} else if (q.length() > 0) {
					q.append('&');
					q.append(k1);
					q.append('=');
					if ((v != null) && (((String) v).length() > 0)) {
						q.append(MenuCanvas.urlEncode((String) v));
					}
				} else {
					q.append(k1);
					q.append('=');
					if ((v != null) && (((String) v).length() > 0)) {
						q.append(MenuCanvas.urlEncode((String) v));
					}
				}
			}
		}
		return q.toString();
	}

	public String splitUrl(String urlParams) {
		String query;
		String url = urlParams;
		// Splits at the first '?', or else at the first '&'. The separator must not be the last
		// character. "page?a=1&b=2" gives URL "page" plus params a and b, while "page?" stays
		// whole as the URL. Query pairs are merged into the existing params.
		int p = urlParams.indexOf('?'); // look for URL part

		if (p < 0) p = urlParams.indexOf('&'); // this is part of the query
		if (p >= 0 && p < urlParams.length() - 1) { // must have url before and something after
			query = urlParams.substring(p + 1);
			url = urlParams.substring(0, p);
			parseQuery(query, params);
		}
		params.put(" URL ", url);

		return url;
	}

	public static void parseQuery(String query, Hashtable params) {
		// The terminator ensures the last pair is stored.
		query += "&"; // add terminator for last parm
		int n = query.length();
		char ch;
		StringBuffer name = new StringBuffer();
		StringBuffer value = new StringBuffer();
		StringBuffer buf = name;
		for (int i = 0; i < n; i++) {
			ch = query.charAt(i);
			// '=' switches to the value. Further '=' in the same pair are dropped, so "a=b=c"
			// gives the value "bc".
			if (ch == '=') {
				buf = value;
			} else if (ch == '&') { // handle new parm (add to collection)
				// Decoding happens after splitting, so an encoded '&' or '=' does not split. Names
				// are trimmed and values are not. An empty segment stores a pair with an empty
				// name.
				String name1 = MenuCanvas.urlDecode(name.toString()).trim();
				String value1 = MenuCanvas.urlDecode(value.toString());
				buf = name;
				// add name/value pair to collection
				Object v1 = params.get(name1);
				// A repeated name turns the String into a Vector that keeps values in arrival
				// order.
				if (v1 == null) {
					params.put(name1, value1);
				} else if (v1 instanceof String) {
					Vector v2 = new Vector();
					v2.addElement(v1);
					v2.addElement(value1);
					params.put(name1, v2);
				} else if (v1 instanceof Vector) {
					((Vector) v1).addElement(value1);
				}
				// initialize buffers for next name/value pair
				name.delete(0, name.length());
				value.delete(0, value.length());
			} else {
				buf.append(ch); // add character to parameter
			}
		}
	}

}
