/*
 * Checks AppConfig's level quotas and their round trip through the settings record, then the
 * Group, FeedEntry and StoredItem records. Each test starts from Phone.start, so the record stores
 * are empty and App waits on its terms screen before the test writes. Groups and feeds are found
 * by id, feeds also by URL, and items are enumerated, looked up and trimmed within one feed's
 * store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The settings record and the record classes that keep groups, feeds and items. */
public class RecordsTest {
    @Before
    public void emptyPhone() throws Exception {
        Phone.start();
        Phone.waitFor("Please Accept Terms");
    }

    @Test
    public void levelsSetTheQuotasAndTheSettingsRecordKeepsThem() {
        // Level 0 sets 3 items and 10000 bytes per feed, no image format, and an image height of 8
        // although 5 was passed.
        AppConfig.applyLevel(0, 100, 5);
        assertEquals(3, AppConfig.maxFeedItems);
        assertEquals(10000, AppConfig.maxFeedSize);
        assertNull("Low takes no pictures", AppConfig.imageFormat);
        assertEquals(8, AppConfig.imageHeight);
        AppConfig.applyLevel(2, 100, 0);
        assertEquals(16, AppConfig.maxFeedImages);
        assertEquals(2000, AppConfig.imageWidth);
        assertEquals(0, AppConfig.imageHeight);
        assertEquals("JPEG", AppConfig.imageFormat);
        // A feed limit set by hand survives applyLevel(3, ...).
        AppConfig.maxFeeds = 7;
        AppConfig.applyLevel(3, 4, 120);
        assertEquals(7, AppConfig.maxFeeds);
        assertEquals(8, AppConfig.imageWidth);

        AppConfig.loginToken = "kept@example.org";
        AppConfig.bytesDownloaded = 1234;
        AppConfig.alarmInterval = 300;
        AppConfig.sequence = -1;
        AppConfig.saveSettings();
        // The saved record wins over the numbers passed here: level 3 and height 120 come back.
        AppConfig.loadSettings(Phone.app, 176, 200);
        assertEquals("kept@example.org", AppConfig.loginToken);
        assertEquals(1234, AppConfig.bytesDownloaded);
        assertEquals(300, AppConfig.alarmInterval);
        assertEquals(3, AppConfig.level);
        assertEquals(7, AppConfig.maxFeeds);
        assertEquals(120, AppConfig.imageHeight);
    }

    @Test
    public void groupsAndFeedsAreFoundByTheirIds() throws Exception {
        Group group = new Group();
        group.id = 9;
        group.name = "Nine";
        // Entries mix ids, a search template, nulls and a plain string; the loaded Vector must
        // equal this one in order, nulls included.
        group.entries.addAll(Arrays.asList(new Integer(91), "http://f/?q=%s", null, new Integer(92), null, "x"));
        assertTrue(Group.save(group));
        Group other = new Group();
        other.id = 8;
        Group.save(other);
        Group loaded = Group.loadFirstMatching(9);
        assertEquals("Nine", loaded.name);
        assertNull(loaded.description);
        assertEquals(group.entries, loaded.entries);
        // Deleting group 8 must not move group 9 to another record.
        Group.deleteMatching(8);
        assertNull(Group.loadFirstMatching(8));
        assertEquals(group.recordId, Group.loadFirstMatching(9).recordId);

        FeedEntry feed = new FeedEntry();
        feed.id = 91;
        feed.url = "http://f/?q=word";
        feed.title = "Results";
        FeedEntry.save(feed);
        StoredItem.save(91, new StoredItem());
        assertEquals("Results", FeedEntry.findByUrl("http://f/?q=word").title);
        assertEquals("http://f/?q=word", FeedEntry.findById(91).url);
        // Lookup by URL does not match on the title.
        assertNull(FeedEntry.findByUrl("Results"));
        FeedEntry.deleteById(91);
        assertNull(FeedEntry.findById(91));
        assertTrue(!Arrays.asList(RecordStore.listRecordStores()).contains("I91"));
        // Cleared so the feed is saved afresh as a record under id 92.
        feed.recordId = 0;
        feed.id = 92; // a feed whose items never got a store
        FeedEntry.save(feed);
        FeedEntry.deleteById(92);
        assertNull(FeedEntry.findById(92));
    }

    @Test
    public void itemsComeInTimeOrderAndAreTrimmedOldestFirst() {
        for (int n = 1; n <= 4; n++) {
            StoredItem item = new StoredItem();
            item.id = n;
            // Ids 1 to 4 get timestamps 4000, 4294970296, 2000 and 1000; item 2 sorts last only if
            // the high 32 bits count.
            item.timestamp = (5 - n) * 1000L + (n == 2 ? 0x100000000L : 0);
            StoredItem.save(7, item);
        }
        assertEquals(Arrays.asList(4, 3, 1, 2), ids(7));
        assertEquals(2, StoredItem.loadFirst(7, 2).id);
        assertNull(StoredItem.loadFirst(7, 5));

        AppConfig.maxFeedItems = 3;
        // With a limit of 3 and one item to come, four stored items drop to two, keeping the first
        // two of the enumeration order; asking room for four empties the store.
        StoredItem.trimRecords(7, 1);
        assertEquals(Arrays.asList(4, 3), ids(7));
        StoredItem.trimRecords(7, 4);
        assertEquals(Arrays.asList(), ids(7));
    }

    private static Vector<Integer> ids(int feed) {
        Vector<Integer> ids = new Vector<>();
        for (Enumeration e = StoredItem.enumerate(feed); e.hasMoreElements();) {
            ids.add(((StoredItem) e.nextElement()).id);
        }
        // Closes the store that the enumeration read.
        StoredItem.closeStore();
        return ids;
    }
}
