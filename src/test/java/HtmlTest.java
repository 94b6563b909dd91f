/*
 * Checks HtmlTokenizer on one source that mixes attribute quoting, entities and a self-closing
 * tag. It then loads a form into HtmlPage and checks which control each input makes and what the
 * submit button writes into the params table, both before and after a reset.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The HTML renderer's rules: the tokenizer, the controls a form makes and what a form sends. */
public class HtmlTest {
    @Before
    public void device() throws Exception {
        // Each case starts from a booted device, so canvases and images can be created.
        Phone.boot();
    }

    @Test
    public void tokenizerDecodesEntitiesAndReadsQuotedBareAndSelfClosingTags() {
        HtmlTokenizer reader = new HtmlTokenizer();
        // The attributes are written with single quotes, with double quotes, as a bare number and
        // as an unquoted path containing slashes.
        reader.setSource("<a href='x y' title=\"it's\" size=4 src=/p/q.png>A &amp; B &lt;&#65;&gt;&nbsp;&bogus; & c; d</a><br/>");
        assertEquals(HtmlTokenizer.START_TAG, reader.next());
        assertEquals("a", reader.getText());
        String attributes = "";
        while (reader.nextAttribute()) {
            attributes += reader.getAttrName() + "=" + reader.getAttrValue() + ";";
        }
        assertEquals("href=x y;title=it's;size=4;src=/p/q.png;", attributes);
        assertEquals(HtmlTokenizer.TEXT, reader.next());
        // Named and numeric entities decode and nbsp becomes U+00A0. The unknown entity comes out
        // as one space, and an ampersand that starts no entity stays as written.
        assertEquals("A & B <A>\u00a0  & c; d", reader.getText());
        assertEquals(HtmlTokenizer.END_TAG, reader.next());
        assertEquals("a", reader.getText());
        assertEquals(HtmlTokenizer.START_TAG, reader.next());
        assertEquals("br", reader.getText());
        // A self-closing tag yields a start tag followed by an end tag of the same name.
        assertEquals(HtmlTokenizer.END_TAG, reader.next());
        assertEquals("br", reader.getText());
        assertEquals(HtmlTokenizer.END_TOKEN, reader.next());
        assertEquals("&lt;b&gt; &amp; &quot;", HtmlTokenizer.escape("<b> & \""));
    }

    @Test
    public void aFormMakesItsControlsAndSendsWhatTheyHold() {
        HtmlPage page = new HtmlPage();
        Hashtable params = new Hashtable();
        page.setParams(params);
        page.loadHtml("<form action='go?x=1'><input type='text' name='t' value='a'/>"
                + "<input type='password' name='p'/><input type='numeric' name='n' value='2'/>"
                + "<input type='checkbox' name='c' value='v1' checked='checked'/>"
                + "<input type='checkbox' name='c' value='v2'/>"
                + "<input type='radio' name='r' value='r1' checked='checked'/><input type='radio' name='r' value='r2'/>"
                + "<select name='s' size='3' multiple='multiple'><option value='o1' selected='selected'>One</option>"
                + "<option>Two</option></select><input type='hidden' name='h' value='hv'/>"
                + "<input type='submit' name='b' value='Go'/><input type='reset' value='Undo'/></form>");
        Vector items = ((MenuCanvas) page.getDisplayable()).items;
        String made = "";
        for (Object item : items) {
            made += item.getClass().getName() + (item instanceof TextFieldItem ? ((TextFieldItem) item).constraints : "") + " ";
        }
        // Text, password and numeric inputs become text fields with constraints 0, 1 and 2. The
        // hidden input makes no control, and the submit and reset inputs each make a Button, which
        // puts them at indexes 8 and 9.
        assertEquals("TextFieldItem0 TextFieldItem1 TextFieldItem2 CheckBoxItem CheckBoxItem ToggleItem ToggleItem "
                + "ChoiceBox Button Button ", made);

        ((Component) items.elementAt(4)).onKeyFire(Canvas.FIRE);
        ((Component) items.elementAt(6)).onKeyFire(Canvas.FIRE);
        ChoiceBox list = (ChoiceBox) items.elementAt(7);
        // DOWN moves the focus to the second option, and FIRE adds it to a selection that already
        // holds the preselected first option.
        list.onKeyFire(Canvas.DOWN);
        list.onKeyFire(Canvas.FIRE);
        ((Component) items.elementAt(8)).onKeyFire(Canvas.FIRE);
        // The path of the form's action is stored under the key " URL ", and its query string is
        // split into ordinary fields.
        assertEquals("go", params.get(" URL "));
        assertEquals("1", params.get("x"));
        assertEquals("a", params.get("t"));
        assertEquals("", params.get("p"));
        assertEquals("2", params.get("n"));
        assertEquals(new Vector(Arrays.asList("v1", "v2")), params.get("c"));
        assertEquals("r2", params.get("r"));
        // An option without a value attribute sends its text, and several values for one name are
        // collected in a Vector.
        assertEquals(new Vector(Arrays.asList("o1", "Two")), params.get("s"));
        assertEquals("hv", params.get("h"));
        assertEquals("Go", params.get("b"));

        ((TextFieldItem) items.elementAt(0)).setText("changed");
        ((Component) items.elementAt(9)).onKeyFire(Canvas.FIRE);
        // Clearing the table means the next submit shows only what the reset left behind.
        params.clear();
        ((Component) items.elementAt(8)).onKeyFire(Canvas.FIRE);
        assertEquals("a", params.get("t"));
        // With a single checked box the name holds a plain String, not a one-element Vector.
        assertEquals("v1", params.get("c"));
        assertEquals("r1", params.get("r"));

        page.loadHtml("<select name='none' size='2'></select>"); // a list with no options still paints
        ((MenuCanvas) page.getDisplayable()).paint(Image.createImage(240, 320).getGraphics());
    }
}
