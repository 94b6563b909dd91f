/*
 * Exercises text rules directly, without driving App's screens: URL encoding and query parsing
 * round-tripped through splitUrl and buildQuery, search templates through Group.format, line
 * breaks through findBreak and wrap, and taps on a grid filled by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Rules of URLs, queries, search placeholders, text wrapping and taps on a grid of thumbnails. */
public class TextRulesTest {
    @Before
    public void device() throws Exception {
        // Boots the emulated device once for fonts and images; App is not restarted.
        Phone.boot();
    }

    @Test
    public void urlsAndQueriesAreEncodedDecodedAndSplit() {
        // Spaces become +, other reserved and non-ASCII characters become uppercase %XX of their
        // UTF-8 bytes (é two bytes, € three), and - _ . * stay as they are.
        assertEquals("a+b%26c%3Dd%2F%C3%A9%E2%82%AC-_.*", MenuCanvas.urlEncode("a b&c=d/\u00e9\u20ac-_.*"));
        assertEquals("a b&c=d/\u00e9\u20ac", MenuCanvas.urlDecode("a+b%26c%3dd%2F%C3%A9%e2%82%ac"));

        Hashtable params = new Hashtable();
        // A repeated key collects its values into a Vector in order; a key with no = maps to the
        // empty string.
        MenuCanvas.parseQuery("a=1&b=x+y&a=2&c", params);
        assertEquals(new Vector(Arrays.asList("1", "2")), params.get("a"));
        assertEquals("x y", params.get("b"));
        assertEquals("", params.get("c"));

        MenuCanvas canvas = new MenuCanvas();
        canvas.setParams(params);
        // The part before ? is returned and also kept under " URL "; the query goes into the
        // params, so %26 becomes &.
        assertEquals("http://h/p", canvas.splitUrl("http://h/p?d=%26"));
        assertEquals("http://h/p", params.get(" URL "));
        assertEquals("&", params.get("d"));
        Hashtable again = new Hashtable();
        MenuCanvas.parseQuery(canvas.buildQuery(), again);
        assertEquals(4, again.size());
        assertEquals("x y", again.get("b"));
        assertEquals("&", again.get("d"));
        assertEquals(2, ((Vector) again.get("a")).size());

        params.clear();
        // Without ?, the text up to the first & is the URL and the rest is parsed; "Back?" comes
        // back whole.
        assertEquals("show", canvas.splitUrl("show&id=12"));
        assertEquals("12", params.get("id"));
        assertEquals("Back?", canvas.splitUrl("Back?"));
    }

    @Test
    public void searchPlaceholdersTakeTheEncodedText() {
        // Both %s and %i take the encoded text and a trailing % stays; null text leaves the
        // template unchanged.
        assertEquals("http://s/?q=a+b&n=a+b&p=100%", Group.format("http://s/?q=%s&n=%i&p=100%", "a b"));
        assertEquals("http://s/?q=%s", Group.format("http://s/?q=%s", null));
    }

    @Test
    public void textBreaksAtASpaceOrWhereItMust() {
        Font font = Component.plainFont;
        int w = font.stringWidth("aaaa bbbb");
        // -2 when the whole text fits, else the index of the last space that fits: 9 at this
        // width, 4 one pixel narrower.
        assertEquals(-2, TextItem.findBreak("aaaa bbbb", font, w));
        assertEquals(9, TextItem.findBreak("aaaa bbbb cc", font, w));
        assertEquals(4, TextItem.findBreak("aaaa bbbb", font, w - 1));
        // With no space the break falls after as many characters as fit: four here, one at one
        // character's width.
        assertEquals(font.stringWidth("aaaa") / font.charWidth('a'), TextItem.findBreak("aaaaaaaaaaaa", font,
                font.stringWidth("aaaa")));
        assertEquals(1, TextItem.findBreak("aaaa", font, font.charWidth('a')));
        assertEquals(-1, TextItem.findBreak("aaaaaaaaaaaa", font, font.stringWidth("aaaa"), false));
        assertEquals(-1, TextItem.findBreak("aaaa", font, 0));

        TextItem text = new TextItem();
        // setText trims the ends and turns the tab into a space.
        text.setText(" aaaa\tbbbb\n");
        assertEquals("aaaa bbbb", text.getText());
        TextItem rest = text.wrap(w - 1, true, false);
        assertEquals("aaaa", text.getText());
        assertSame(rest, text.getNext());
        assertEquals("bbbb", rest.getText());
        assertNull(rest.wrap(w - 1, true, false));
        assertSame(text, text.wrap(1, false, false));
    }

    @Test
    public void aTapOpensThePaintedCellUnderItAndNothingInTheTitle() {
        ThumbnailCanvas grid = new ThumbnailCanvas();
        grid.setTitle("World News");
        Vector items = new Vector();
        for (int i = 0; i < 12; i++) {
            ItemImage item = new ItemImage();
            item.data = Integer.valueOf(i);
            item.image = Image.createImage(40, 40);
            items.addElement(item);
        }
        Hashtable results = new Hashtable();
        grid.setResults(results);
        grid.setItems(items, 3);
        /* paint draws at (2, 2), the cells a title line below, each at least 50 pixels high */
        int titleHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight() + 3;

        grid.pointerPressed(27, 2 + titleHeight / 2);
        assertTrue(results.isEmpty());
        // 48 pixels below the title stays in the first row and x 27 in the first cell, so item 0
        // opens with its data as id.
        grid.pointerPressed(27, 2 + titleHeight + 48);
        assertEquals("show", results.get(" URL "));
        assertEquals(Integer.valueOf(0), results.get("id"));

        // An empty item list must still paint without failing.
        grid.setItems(new Vector(), 0); // a group with no feeds here still paints
        grid.paint(Image.createImage(240, 320).getGraphics());
    }
}
