/*
 * Runs FeedSync against a local server through the Phone base class and checks the record stores
 * after each call. The first case contrasts a merge sync with a full one and checks that saved
 * pages are sent. The second checks that local deletions and the call log reach the server and are
 * then dropped here. The third walks through each way a call can fail: an unreachable server, an
 * HTTP error, an error status in the answer and a refused password.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** FeedSync against the server stand-in: what a sync stores, sends and keeps, and how calls fail. */
public class FeedSyncTest extends Phone {
    @Test
    public void aMergeKeepsTheMarksAFullUpdateReplacesTheItems() throws Exception {
        register("merge@example.org");
        StoredItem item = StoredItem.loadFirst(11, 1102);
        // Marking item 1102 as viewed and as a saved page (level 1) gives the merge something to
        // keep and sendSavedPages something to send.
        item.viewed = true;
        item.level = 1;
        StoredItem.save(11, item);
        // A blank item has id 0, which the server never sends, so it shows whether a sync removes
        // items that the answer lacks.
        StoredItem.save(11, new StoredItem());

        // A merge keeps a feed's store when its key is unchanged and skips items already stored,
        // so the marks, picture and icon of 1102 and the extra item all survive.
        FeedSync.refreshFeed(false, 11);
        assertNull(FeedSync.errorMessage);
        item = StoredItem.loadFirst(11, 1102);
        assertTrue(item.viewed && item.level == 1 && item.hasPicture() && item.hasIcon());
        assertTrue(StoredItem.loadFirst(11, 0) != null);

        FeedSync.sendSavedPages();
        assertTrue(NimboServer.printed.contains("  New bridge opens in the capital "));
        // With full set, synchronize deletes the feed's store and writes the answer's items anew,
        // which leaves only the three unmarked items the server sends for feed 11.
        FeedSync.refreshFeed(true, 11);
        assertFalse(StoredItem.loadFirst(11, 1102).viewed);
        assertNull(StoredItem.loadFirst(11, 0));
        assertEquals(3, count(11));
    }

    @Test
    public void deletionsAndTheCallLogReachTheServerThenGoHere() throws Exception {
        register("deletes@example.org");
        Group city = Group.loadFirstMatching(2);
        city.name = null;
        Group.save(city);
        Group world = Group.loadFirstMatching(1);
        // Entries hold three elements per feed (id, url, search text), so index 4 is the url of
        // the second entry, and a null url marks that feed as deleted.
        world.entries.setElementAt(null, 4);
        Group.save(world);
        AppConfig.logCall("tel:5550123", 2102);
        // synchronize closes the item store before it deletes feeds, so a store left open here
        // must not keep feed 12 from being removed.
        StoredItem.enumerate(12); // the article list leaves the feed's store open
        long fetched = AppConfig.bytesDownloaded;
        long sent = AppConfig.bytesUploaded;

        FeedSync.refreshGroups(false, -1, null);
        assertNull(FeedSync.errorMessage);
        NimboServer.Account account = server.accounts.get("deletes@example.org");
        assertFalse(account.widgets.contains(2));
        assertTrue(account.droppedFeeds.contains(12));
        assertNull(Group.loadFirstMatching(2));
        assertNull(FeedEntry.findById(21));
        assertNull(FeedEntry.findById(12));
        // Only the first triple of group 1 remains once the deleted entry is cut out.
        assertEquals(3, Group.loadFirstMatching(1).entries.size());
        assertTrue(NimboServer.printed.stream().anyMatch(line -> line.startsWith("call log of deletes@example.org: 5550123,2102,")));
        assertEquals("", AppConfig.getCallLog());
        assertTrue(AppConfig.bytesDownloaded > fetched && AppConfig.bytesUploaded > sent);
    }

    @Test
    public void failedCallsLeaveAMessageAndChangeNothing() throws Exception {
        register("fails@example.org");
        AppConfig.logCall("tel:5550123", 2102);
        FeedSync.getLatestVersion();
        assertNull(FeedSync.errorMessage);

        int port = server.stop();
        try {
            // The failure happens inside exchange, so synchronize returns before deleteCallLog
            // runs and before any store is touched.
            FeedSync.refreshGroups(true, -1, null);
            assertTrue(FeedSync.errorMessage.startsWith("Oops! Unable to reach the nimbo server."));
            assertEquals(3, count(11));
            assertFalse(AppConfig.getCallLog().isEmpty());
            // fetchPage reports status 0 when the connection throws before a response code is
            // read.
            assertEquals(0, FeedSync.fetchPage("http://www.nimbo.example/getmore", null, new ByteArrayOutputStream()));
            assertTrue(FeedSync.errorMessage.startsWith("Oops! The page could not be loaded."));
        } finally {
            server.start(port);
        }

        assertEquals(404, FeedSync.fetchPage("http://www.nimbo.example/pages/archive.html", null,
                new ByteArrayOutputStream()));
        assertEquals("Oops! The page could not be loaded (error 404).", FeedSync.errorMessage);
        String path = AppConfig.serverPath;
        AppConfig.serverPath = "http://www.nimbo.example/mobile/gone";
        FeedSync.refreshGroups(false, -1, null);
        AppConfig.serverPath = path;
        assertEquals("Oops! The nimbo server could not answer (error 404). Please try again later.",
                FeedSync.errorMessage);

        AppConfig.loginToken = "stranger@example.org";
        FeedSync.getLatestVersion();
        assertEquals("Unknown account stranger@example.org. Please register again.", FeedSync.errorMessage);
        AppConfig.loginToken = "fails@example.org";
        // register clears loginToken only for the exchange and restores it afterwards, even when
        // the server refuses the password.
        FeedSync.register("not the password");
        assertTrue(FeedSync.errorMessage.startsWith("The account key fails@example.org"));
        assertEquals("fails@example.org", AppConfig.loginToken);
    }

    /**
     * Counts the items stored for a feed and closes the store that the enumeration opened.
     */
    private static int count(int feed) {
        int n = 0;
        for (java.util.Enumeration e = StoredItem.enumerate(feed); e.hasMoreElements(); e.nextElement()) {
            n++;
        }
        StoredItem.closeStore();
        return n;
    }
}
