/*
 * Renders a small subset of HTML onto a MenuCanvas. loadHtml and loadHtmlStream reset the canvas,
 * feed text to the HtmlTokenizer, and parse walks its tokens. parse turns tags into canvas items,
 * groups and forms while tracking the current link, font, color and alignment; afterwards the
 * canvas lays out its groups and repaints. The other public methods pass settings such as
 * commands, params, key urls and an overlay straight to the canvas, and waitForAction and wakeUp
 * forward to its pause and wakeUp.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Used to render an HTML page.
 */
public class HtmlPage {
	private HtmlTokenizer reader;
	private MenuCanvas screen;

	private String pageTitle;
	/**
	 * Optional; while it is null, img tags keep only the source url instead of a loaded image.
	 */
	private ImageLoader imageResolver;

	/**
	 * Returns the screen width.
	 */
	public int getWidth() {
		return screen.getWidth();
	}

	/**
	 * Returns the screen height.
	 */
	public int getHeight() {
		return screen.getHeight();
	}

	public Displayable getDisplayable() {
		return screen;
	}

	public void setDisplay(Display display) {
		screen.setDisplay(display);
	}

	public void setParams(Hashtable params) {
		screen.setParams(params);
	}

	public String getQuery() {
		return screen.buildQuery();
	}

	public void setCommands(Command[] commands) {
		screen.setMenuCommands(commands);
	}

	public void setOverlay(Paintable p) {
		screen.setOverlay(p);
	}

	public void loadHtml(String data) {
		screen.reset();
		reader.setSource(data);
		parse();
		screen.layoutGroups();
		screen.repaint();
	}

	public void loadHtmlStream(InputStream stream, String encoding) {
		screen.reset();

		try {
			// Falls back to the platform's default encoding when the named encoding is rejected.
			reader.setReader(new InputStreamReader(stream, encoding));
		} catch (Exception e1) {
			reader.setReader(new InputStreamReader(stream));
		}

		parse();
		screen.layoutGroups();
		screen.repaint();
	}

	private void parse() {
		// Link target set by an opening a tag and cleared by its closing tag; text and images seen
		// while it is set become links.
		String href = null;

		ChoiceBox choice = null;		
		// Non-null only between an option tag and its text; the empty string marks an option with
		// no value.
		String optionValue = null; // used to transport values in & out of the switch
		boolean optionSelected = false;
		
		// align 0 is the default and 1 is used inside center; a foreGround of 0 is black.
		int align = 0, foreGround = 0;
		Font font = Component.plainFont;
		boolean titleMode = false;
		pageTitle = null;
		
		// State carries across tokens: tags change it, and each TEXT token becomes an item styled
		// by the current state.
		while (reader.next() != HtmlTokenizer.END_TOKEN) {
			switch (reader.getTokenType()) {
			case HtmlTokenizer.START_TAG:

				String tag = reader.getText();

				if ("body".equals(tag)) {
					while (reader.nextAttribute()) {
						String name = reader.getAttrName();

						if ("background".equals(name)) {
							screen.setBackground(null);
        					String value = reader.getAttrValue();
        					
        					if (value.startsWith("res://")) {
        						// is a resource, continue
        						try {
        							screen.setBackground(Image.createImage(value.substring(6)));
        						} catch (Exception e) {
        							// resource doesn't exist
        						}
        					}
						} else if ("bgcolor".equals(name)) {
							String value = reader.getAttrValue();

							// A bgcolor that doesn't start with "#" falls back to white.
							screen.setBackgroundColor(parseColor(value, 0xffffff));
						}
					}
				} else if ("center".equals(tag)) {
					align = 1;
					screen.setGroupAlignment(align);
				} else if ("title".equals(tag)) {
					titleMode = true;
				} else if ("a".equals(tag)) {
					while (reader.nextAttribute()) {
						if ("href".equals(reader.getAttrName())) {
							href = reader.getAttrValue();
						}
					}
				} else if ("font".equals(tag)) {
					while (reader.nextAttribute()) {
						String name = reader.getAttrName();

						if ("color".equals(name)) {
							foreGround = parseColor(reader.getAttrValue(), 0x000000);
						} else if ("size".equals(name)) {
							String value = reader.getAttrValue();

							// Sizes 4, 5 and 6 choose bold fonts of growing size; any other size
							// returns to plain.
							if ("4".equals(value)) {
								font = Component.boldFont;
							} else if ("5".equals(value)) {
								font = Component.boldMediumFont;
							} else if ("6".equals(value)) {
								font = Component.boldLargeFont;
							} else {
								font = Component.plainFont;
							}
						} else if ("face".equals(name)) {
							// font faces are not supported
						}
					}
				} else if ("form".equals(tag)) {
					String action = null;
					int post = 0;

					while (reader.nextAttribute()) {
						String name = reader.getAttrName();

						if ("action".equals(name)) {
							action = reader.getAttrValue();
						} else if ("method".equals(name)) {
							String value = reader.getAttrValue();

							// Only the exact upper-case "POST" selects post mode 1; any other
							// value keeps 0.
							if ("POST".equals(value)) {
								post = 1;
							}
						}
					}

					// A form without an action isn't opened, though its end tag still calls
					// closeForm.
					if (action != null) {
						screen.openForm(action, post);
					}
				} else if ("input".equals(tag)) {
					String type = null, name = null, value = null;
					boolean checked = false;

					while (reader.nextAttribute()) {
						String key = reader.getAttrName();

						if ("type".equals(key)) {
							type = reader.getAttrValue();
						} else if ("name".equals(key)) {
							name = reader.getAttrValue();
						} else if ("value".equals(key)) {
							value = reader.getAttrValue();
						} else if ("checked".equals(key)) {
							// Counts only when the value is literally "checked"; selected and
							// multiple below follow the same rule.
							checked = "checked".equals(reader.getAttrValue());
						}
					}

					// Text, password and numeric inputs become text fields in modes 0, 1 and 2;
					// reset and submit become Button kinds 1 and 0; hidden becomes a SpacerItem;
					// any other type, or no type, adds nothing.
					if (type != null) {
						if ("checkbox".equals(type)) {
							screen.addItem(new CheckBoxItem(name, value, checked));
						} else if ("radio".equals(type)) {
							screen.addItem(new ToggleItem(name, value, checked));
						} else if ("numeric".equals(type)) {
							screen.addItem(new TextFieldItem(name, value,
									2));
						} else if ("text".equals(type)) {
							screen.addItem(new TextFieldItem(name, value,
									0));
						} else if ("password".equals(type)) {
							screen.addItem(new TextFieldItem(name, value,
									1));
						} else if ("reset".equals(type)) {
							screen.addItem(new Button(
									name, value, 1));
						} else if ("submit".equals(type)) {
							screen.addItem(new Button(
									name, value, 0));
						} else if ("hidden".equals(type)) {
							screen.addItem(new SpacerItem(name, value));
						}
					}
				} else if ("select".equals(tag)) {
					int rows = 1;
					String name = null;
					boolean multiple = false;

					while (reader.nextAttribute()) {
						String key = reader.getAttrName();

						if ("size".equals(key)) {
							rows = parseIntOrDefault(reader.getAttrValue(), 1);
						} else if ("name".equals(key)) {
							name = reader.getAttrValue();
						} else if ("multiple".equals(key)) {
							multiple = "multiple".equals(reader.getAttrValue());
						}
					}

					// Held back until the closing select tag, so options can be added to it before
					// it joins the screen.
					choice = new ChoiceBox
						(name, rows, multiple);
				} else if ("option".equals(tag)) {
					if (choice != null) {
						// The next TEXT token becomes this option's label; an empty value is
						// passed to the choice as null.
						optionValue = "";
						optionSelected = false;

						while (reader.nextAttribute()) {
							String key = reader.getAttrName();

							if ("value".equals(key)) {
								optionValue = reader.getAttrValue();
							} else if ("selected".equals(key)) {
								optionSelected = "selected".equals(reader
										.getAttrValue());
							}
						}
					}
				} else if ("hr".equals(tag)) {
					screen.addItem(new SeparatorItem());
					// A rule is an item of its own, and it ends the current group so what follows
					// starts a new line with the current alignment.
					screen.newGroup();
					screen.setGroupAlignment(align);
				} else if ("br".equals(tag)) {
					screen.newGroup();
					screen.setGroupAlignment(align);
				} else if ("b".equals(tag)) {
					// b and i combine: b on italic or i on bold gives bold italic; other fonts,
					// such as heading fonts, are left unchanged.
					if (font == Component.italicFont) {
						font = Component.boldItalicFont;
					} else if (font == Component.plainFont) {
						font = Component.boldFont;
					}
				} else if ("i".equals(tag)) {
					if (font == Component.boldFont) {
						font = Component.boldItalicFont;
					} else if (font == Component.plainFont) {
						font = Component.italicFont;
					}
				} else if (tag.startsWith("h")) {
					if ("h1".equals(tag)) {
						font = Component.boldLargeFont;
					} else if ("h2".equals(tag)) {
						font = Component.boldMediumFont;
					} else if ("h3".equals(tag)) {
						font = Component.boldFont;
					} else {
						// Any other tag that starts with "h" and reaches here, such as h4 or html,
						// resets the font to plain.
						font = Component.plainFont;
					}
				} else if ("p".equals(tag)) {
					screen.setGroupAlignment(align);
				} else if ("img".equals(tag)) {
					String imgSource = null;

					while (reader.nextAttribute()) {
						String name = reader.getAttrName();
						if ("src".equals(name)) {
							imgSource = reader.getAttrValue();
						} else if ("alt".equals(name)) {
							// The alt value is read and discarded.
							reader.getAttrValue();
						}
					}

					if (imgSource != null) {
						ImageItem image;

						if (imageResolver == null) {
							// no resolver, just
							// need to store url
							if (href != null) {
								image = new ImageItem(imgSource, href);
							} else {
								image = new ImageItem(imgSource);
							}
						} else {
							// create image from
							// resolver
							if (href != null) {
								image = new ImageItem(imageResolver.loadImage
									(imgSource), href);

							} else {
								image = new ImageItem(imageResolver.loadImage
									(imgSource));
							}
						}

						screen.addItem(image);
					}
				}
				break;

			case HtmlTokenizer.END_TAG:
				tag = reader.getText();

				// Closing center ends the line and returns to alignment 0 for the next group.
				if ("center".equals(tag)) {
					screen.newGroup();
					align = 0;
					screen.setGroupAlignment(align);
				} else if ("a".equals(tag)) {
					href = null;
				} else if ("b".equals(tag)) {
					if (font == Component.boldItalicFont) {
						font = Component.italicFont;
					} else if (font == Component.boldFont) {
						font = Component.plainFont;
					}
				} else if ("i".equals(tag)) {
					if (font == Component.boldItalicFont) {
						font = Component.boldFont;
					} else if (font == Component.italicFont) {
						font = Component.plainFont;
					}
				} else if (tag.startsWith("h")) {
					// Only the h1 to h5 end tags break the line and restore the plain font; other
					// "h" end tags change nothing.
					if ("h1".equals(tag) || "h2".equals(tag)
							|| "h3".equals(tag) || "h4".equals(tag)
							|| "h5".equals(tag)) {
						screen.newGroup();
						screen.setGroupAlignment(align);
						font = Component.plainFont;
					}
				} else if ("p".equals(tag)) {
					screen.newGroup();
					screen.setGroupAlignment(align);
				} else if ("form".equals(tag)) {
					screen.closeForm();
				} else if ("font".equals(tag)) {
					// Closing font restores black and plain, which drops any b or i styling still
					// open.
					foreGround = 0x000000;
					font = Component.plainFont;
				} else if ("title".equals(tag)) {
					titleMode = false;
				} else if ("tr".equals(tag)) {
					screen.newGroup();
					screen.setGroupAlignment(align);
				} else if ("select".equals(tag)) {
					if (choice != null) {
						screen.addItem(choice);
						choice = null;
					}
				}
				break;


			case HtmlTokenizer.TEXT:
				if (titleMode) {
					// Only the first text token after title becomes the page title, because
					// titleMode is cleared right away.
					pageTitle = reader.getText();
					titleMode = false;
				} else if (optionValue != null) {
					if (optionValue.length() == 0) {
						optionValue = null;
					}
					choice.addItem(optionValue, reader.getText(), optionSelected);
					optionValue = null;
				} else {
					TextItem item;

					if (href != null) {
						item = new LinkItem(reader.getText(), href);

						// Links keep the LinkItem's own color unless a nonzero font color is
						// active, while plain text always takes the current color.
						if (foreGround != 0) {
							item.setColor(foreGround);
						}
						item.setFont(font);
					} else {
						item = new TextItem();
						item.setColor(foreGround);
						item.setFont(font);
						item.setText(reader.getText());
					}
					screen.addItem(item);
				}

				break;
			}
		}
	}

	/**
	 * Returns def when the string isn't a decimal integer; e.g. size="x" gives 1 row.
	 */
	protected int parseIntOrDefault(String value, int def) {

		int i;

		try {
			i = Integer.parseInt(value);
		} catch (NumberFormatException e1) {
			i = def;
		}

		return i;
	}

	protected int parseColor(String value, int def) {

		int rgb = 0;

		// Each hex digit after "#" shifts in four bits, so "#ff8000" gives 0xff8000.
		if (value.startsWith("#")) {
			int len = value.length();
			for (int i = 1; i < len; i++) {
				int c = value.charAt(i);
				if (c >= '0' && c <= '9') {
					c = c - '0';
				} else if (c >= 'a' && c <= 'f') {
					c = c - 'a' + 10;
				} else if (c >= 'A' && c <= 'F') {
					c = c - 'A' + 10;
				}

				rgb = rgb << 4 | (c & 0xf);
			}
		} else {
			rgb = def;
		}

		return rgb;
	}

	public HtmlPage() {
		reader = new HtmlTokenizer();
		screen = new MenuCanvas();
	}

	public void waitForAction() {
		// Passes 0 as the pause argument to the canvas.
		screen.pause(0L);
	}

	public void wakeUp() {
		screen.wakeUp();
	}

	public void setKeyUrls(Hashtable keyUrls) {
		screen.setKeyUrls(keyUrls);
	}

	/**
	 * Sets the image resolver.
	 */
	public void setImageResolver(ImageLoader resolver) {
		imageResolver = resolver;
	}
	
}
