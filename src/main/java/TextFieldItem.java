/*
 * A fixed 80-pixel single-line text field. It shows its value cut to fit the box, masked with '*'
 * when constraints is 1. The FIRE key, releasing a letter or digit key, or a tap inside the box
 * opens the single static TextInputForm with this field as listener. onEditorReturn stores the
 * edited text only when it was accepted, then switches the display back to the owner. Because
 * every instance shares one editor, each opening first resets the editor and rebinds its text,
 * listener and input mode.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TextFieldItem extends FormControl
{
	protected static final TextInputForm editor = new TextInputForm();
	/**
	 * The font height plus 6 pixels of padding; text is drawn 3 pixels down.
	 */
	protected static final int rowHeight = plainFont.getHeight() + 6;
	protected int constraints;
	private String displayText;
	protected String originalText;

	public TextFieldItem(String name, String defaultValue, int constraints)
	{
		super(name, defaultValue);
		this.constraints = constraints;
		originalText = defaultValue;
		setText(originalText);
	}

	protected void setText(String text)
	{
		// Null becomes "", so value is never null and a named field always submits.
		if(text == null)
		{
			text = "";
		}
		value = text;
		displayText = text;
		// password mode: mask every character
		if(constraints == 1)
		{
			StringBuffer sb = new StringBuffer(displayText.length());
			// One '*' is added for each character, so the masked width follows the real length.
			for(int i = displayText.length() - 1; i >= 0; --i)
			{
				sb.append('*');
			}
			displayText = sb.toString();
		}
		int width = 0;
		int len = displayText.length();
		// Only the display copy is cut, to 74 pixels so it fits inside the border; value keeps the
		// full text. For example, with 10-pixel characters 7 fit (70), and the 8th would reach 80.
		for(int i = 0; i < len; ++i)
		{
			int w = plainFont.charWidth(displayText.charAt(i));
			if(width + w > 74)
			{
				displayText = displayText.substring(0, i);
				break;
			}
			width += w;
		}
	}

	public boolean isFocusable()
	{
		return true;
	}

	public boolean onKeyPressed(int keyCode)
	{
		// This only reports whether the key is a letter or digit; the editor opens on release.
		return (keyCode >= 'a' && keyCode <= 'z') || (keyCode >= 'A' && keyCode <= 'Z') || (keyCode >= '0' && keyCode <= '9');
	}

	public boolean onKeyReleased(int keyCode)
	{
		if(onKeyPressed(keyCode))
		{
			editor.resetField();
			editor.setText((String) value);
			editor.setListener(this);
			editor.setInputMode(constraints);
			owner.getDisplay().setCurrent(editor);
			return true;
		}
		return false;
	}

	public boolean onKeyFire(int keyCode)
	{
		if(keyCode == Canvas.FIRE)
		{
			editor.resetField();
			editor.setText((String) value);
			editor.setListener(this);
			editor.setInputMode(constraints);
			owner.getDisplay().setCurrent(editor);
			return true;
		}
		return false;
	}

	public void onEditorReturn(boolean accepted)
	{
		// When cancelled, value stays unchanged, but the display still returns to the owner.
		if(accepted)
		{
			setText(editor.getText());
			editor.setListener(null);
		}
		owner.getDisplay().setCurrent(owner);
	}

	public boolean onPointerPressed(int x, int y, int screenX, int screenY)
	{
		// Taps count for x 0–79 and y 0 through rowHeight.
		if(x < 0 || x >= 80 || y < 0 || y > rowHeight)
		{
			return false;
		}
		editor.resetField();
		editor.setText((String) value);
		editor.setListener(this);
		editor.setInputMode(constraints);
		owner.getDisplay().setCurrent(editor);
		return true;
	}

	public int getWidth()
	{
		return 80;
	}

	public int getHeight()
	{
		return rowHeight;
	}

	public void paint(Graphics g)
	{
		g.setFont(plainFont);
		if(focused)
		{
			g.setColor(0);
			g.fillRect(posX, posY, 80, rowHeight);
			g.setColor(0xFFFFFF);
		}
		else
		{
			g.setColor(0xFFFFFF);
			g.fillRect(posX, posY, 80, rowHeight);
			g.setColor(0);
		}
		// The border is inset one pixel inside the filled background.
		g.drawRect(posX + 1, posY + 1, 77, rowHeight - 3);
		g.drawString(displayText, posX + 3, posY + 3, Graphics.TOP | Graphics.LEFT);
	}

	public void reset()
	{
		setText(originalText);
	}

}
