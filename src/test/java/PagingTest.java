/*
 * Registers an account, stores two articles in feed 12 and opens each from the Business screen,
 * checking where page 1 stops and where page 2 starts.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** App's article pages: about 400 characters each, ending at a space, losing no word. */
public class PagingTest extends Phone {
    @Test
    public void pagesEndAtTheSpaceBeforeThe400thCharacter() throws Exception {
        register("paging@example.org");
        // Sixty-six copies of "lorem " make 396 characters ending in a space.
        String words = new String(new char[66]).replace("\0", "lorem ");
        store("Exactly four hundred", words + "abcd");
        // 390 characters, then "BEFORE " ends at 397, so the 400th character falls inside
        // MIDDLEWORD.
        store("Across the border", words.substring(0, 390) + "BEFORE MIDDLEWORD after");
        open("World News");
        waitFor("Business");
        open("Business");
        waitFor("Across the border");

        follow("Exactly four hundred");
        waitFor("abcd");
        // 400 characters still fit on one page.
        assertFalse(screen().contains("Page 1"));
        press("Back");
        waitFor("Across the border");
        follow("Across the border");
        waitFor("Page 1 of 2");
        assertTrue(screen().contains("lorem BEFORE Page"));
        assertFalse(screen().contains("MIDDLEWORD"));
        press("NextPage");
        waitFor("Page 2 of 2");
        assertTrue(screen().contains("Across the border MIDDLEWORD after"));
        assertFalse(screen().contains("BEFORE"));
    }

    private static void store(String title, String text) {
        StoredItem item = new StoredItem();
        // Titles of 20 and 17 characters give the two articles distinct ids and timestamps.
        item.id = title.length();
        item.timestamp = title.length();
        item.title = title;
        item.text = text;
        StoredItem.save(12, item);
    }
}
