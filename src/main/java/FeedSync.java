import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Talks to the nimbo server.
 * 
 * Every call but fetchPage is one POST to AppConfig.serverPath whose body is
 * form-encoded fields (MenuCanvas.urlEncode): op (register, version, sync,
 * saved or upgrade), key (AppConfig.loginToken), rev (the client revision)
 * and info (AppConfig.info), and for
 * <ul>
 * <li>register: password, left out when the form had none;</li>
 * <li>sync: full (1 or 0), widget (group id, -1 for all), feed (feed id, -1
 * for the feeds of the groups), q (new search text, left out when none),
 * feeds, items, images, bytes, ibytes, width, height, format (empty for no
 * pictures), calls (the call log), dgroups and dfeeds (group and feed ids
 * deleted by the user, comma separated);</li>
 * <li>saved: title and link once for each saved page.</li>
 * </ul>
 * The answer is read with a DataInputStream: int status (0 when the call
 * worked), UTF error text, then for version an int, the latest client
 * revision, and for sync
 * <ul>
 * <li>int group count, each group: int id, UTF name, UTF description, int
 * flags, picture, int entry count, each entry: int feed id, UTF feed url, UTF
 * search text (empty when none was given yet);</li>
 * <li>int feed count, each feed: int id, UTF name, picture, int item count,
 * each item, oldest first: int id, long timestamp, UTF title, UTF text, UTF
 * link, picture, icon.</li>
 * </ul>
 * A picture or icon is an int length (0 for none) and that many bytes.
 * 
 * fetchPage is a GET of the page whose request carries the account key in
 * the header X-Nimbo-Key.
 */
public final class FeedSync {
    /**
     * Message of the last call that failed, null after a call that worked.
     */
    public static String errorMessage;

    /**
     * Null while no screen is set; every progress update below is skipped then.
     */
    private static ProgressScreen progressView;

    /**
     * Sets the screen that shows the progress of the calls.
     */
    public static final void setProgressView(ProgressScreen view) {
        progressView = view;
    }

    /**
     * Reads the big-endian int at the offset.
     */
    public static final int readIntAt(byte[] data, int offset) {
        // Each byte is masked with 0xff because a Java byte is signed and would otherwise
        // sign-extend over the higher bytes. For example, bytes 00 00 01 02 give 258.
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
                | (data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff);
    }

    /**
     * Registers the account key, or signs in with it when a password is
     * given.
     */
    public static final void register(String password) {
        // The form is built first, so it carries the key as it stands before the next lines change
        // it.
        StringBuffer form = request("register");
        if (password != null) {
            addField(form, "password", password);
        }

        /* The key is not stored before the server accepts it. */
        String key = AppConfig.loginToken;
        AppConfig.loginToken = "";
        exchange(form, "Registering...");
        AppConfig.loginToken = key;
    }

    /**
     * Asks the server for the newest client revision.
     */
    public static final void getLatestVersion() {
        DataInputStream answer = exchange(request("version"), "Checking version...");
        if (answer != null) {
            try {
                int latest = answer.readInt();
                // Math.abs makes a revision that is already announced (stored negative) compare by
                // its size. Example: with revision -1060, a latest of 1060 changes nothing, so the
                // same update is announced only once.
                if (latest > Math.abs(AppConfig.revision)) {
                    /* A negative revision is an update not announced yet. */
                    AppConfig.revision = -latest;
                    AppConfig.saveSettings();
                }
            } catch (Exception e) {
                // The stream ended early or was short, so no int could be read.
                errorMessage = "Oops! The server's answer was damaged. Please try again later.";
            }
        }
    }

    /**
     * Synchronizes all widget groups, or one when widgetId is not -1.
     */
    public static final void refreshGroups(boolean full, int widgetId, String query) {
        synchronize(full, widgetId, -1, query);
    }

    /**
     * Synchronizes one feed.
     */
    public static final void refreshFeed(boolean full, int feedId) {
        synchronize(full, -1, feedId, null);
    }

    /**
     * Sends the saved pages of every feed to the server.
     */
    public static final void sendSavedPages() {
        StringBuffer form = request("saved");

        Vector feeds = new Vector();
        // The feed list is collected in full before any item store is opened below.
        Enumeration e = FeedEntry.enumerate();
        while (e != null && e.hasMoreElements()) {
            FeedEntry feed = (FeedEntry) e.nextElement();
            if (feed != null) {
                feeds.addElement(feed);
            }
        }

        for (int n = 0; n < feeds.size(); n++) {
            Enumeration items = StoredItem.enumerate(((FeedEntry) feeds.elementAt(n)).id);
            while (items != null && items.hasMoreElements()) {
                StoredItem item = (StoredItem) items.nextElement();
                // Only items with level 1 are sent. A null title or link goes as an empty field,
                // so every title still has its link.
                if (item != null && item.level == 1) {
                    addField(form, "title", item.title == null ? "" : item.title);
                    addField(form, "link", item.link == null ? "" : item.link);
                }
            }
            // Each feed's item store is closed before the next feed's is opened.
            StoredItem.closeStore();
        }

        exchange(form, "Sending saved pages...");
    }

    /**
     * Asks the server to send the account a new provisioning message.
     */
    public static final void requestUpgrade() {
        exchange(request("upgrade"), "Requesting update...");
    }

    /**
     * Gets a web page or picture, copies its body to out and returns the HTTP
     * status.
     */
    public static final int fetchPage(String url, String query, OutputStream out) {
        errorMessage = null;
        int status = 0;
        HttpConnection connection = null;

        if (query != null) {
            // The query is appended as given and is not encoded here.
            url = url + '?' + query;
        }

        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestProperty("X-Nimbo-Key", AppConfig.loginToken);
            // If the connection fails before a code arrives, status stays 0, which the caller gets
            // back.
            status = connection.getResponseCode();
            if (status == 200) {
                InputStream in = connection.openInputStream();
                byte[] body = readAll(in);
                out.write(body);
                // The URL length stands in for the bytes sent, since a GET has no body.
                count(url.length(), body.length);
            } else {
                errorMessage = "Oops! The page could not be loaded (error " + status + ").";
            }
        } catch (Exception e) {
            errorMessage = "Oops! The page could not be loaded. Please check your connection and try again later.";
        } finally {
            close(connection);
        }

        return status;
    }

    /**
     * Starts a form with the fields every call sends.
     */
    private static final StringBuffer request(String op) {
        StringBuffer form = new StringBuffer();
        addField(form, "op", op);
        addField(form, "key", AppConfig.loginToken == null ? "" : AppConfig.loginToken);
        // The sign is dropped, so the server always sees the plain revision number.
        addField(form, "rev", Integer.toString(Math.abs(AppConfig.revision)));
        addField(form, "info", AppConfig.info == null ? "" : AppConfig.info);
        return form;
    }

    private static final void addField(StringBuffer form, String name, String value) {
        // The separator goes only between fields, so the body never starts with '&'.
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(name);
        form.append('=');
        form.append(MenuCanvas.urlEncode(value));
    }

    /**
     * Sends the form to the server and returns its answer after the status and
     * error text, or null with errorMessage set when the call failed.
     */
    private static final DataInputStream exchange(StringBuffer form, String title) {
        errorMessage = null;
        HttpConnection connection = null;

        if (progressView != null) {
            progressView.setTopText(title);
            progressView.setBottomText("");
            // The scale is 10 steps: 1 when the call starts, 5 once the answer is in.
            progressView.setMaximum(10);
            progressView.setProgress(1);
            progressView.show();
        }

        try {
            // The body is measured here so the counters get its real byte size.
            byte[] body = form.toString().getBytes();

            connection = (HttpConnection) Connector.open(AppConfig.serverPath, Connector.READ_WRITE, true);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.openOutputStream();
            out.write(body);
            out.close();

            int status = connection.getResponseCode();
            if (status != 200) {
                errorMessage = "Oops! The nimbo server could not answer (error " + status
                        + "). Please try again later.";
                return null;
            }

            InputStream in = connection.openInputStream();
            byte[] answer = readAll(in);
            // Bytes are counted only after a 200 answer was read in full.
            count(body.length, answer.length);

            if (progressView != null) {
                progressView.setProgress(5);
            }

            // The answer is already copied into memory, so the returned stream can still be read
            // after the connection is closed in finally.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(answer));
            // A nonzero status takes the server's own error text as the message. On 0 the error
            // text is read and thrown away, so the caller starts at the payload.
            if (dis.readInt() != 0) {
                errorMessage = dis.readUTF();
                return null;
            }
            dis.readUTF();

            return dis;
        } catch (Exception e) {
            errorMessage = "Oops! Unable to reach the nimbo server. Please check your connection and try again later.";
            return null;
        } finally {
            close(connection);
        }
    }

    /**
     * Adds the bytes of an exchange to the counters and saves them.
     */
    private static final void count(int sent, int received) {
        AppConfig.bytesUploaded += sent;
        AppConfig.bytesDownloaded += received;
        AppConfig.saveSettings();
    }

    /**
     * Reads the stream to its end and closes it, also when the read fails.
     */
    private static final byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        try {
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                bos.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bos.toByteArray();
    }

    private static final void close(HttpConnection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }
        }
    }

    private static final byte[] readBytes(DataInputStream dis) throws Exception {
        int length = dis.readInt();
        // A length of 0 means no picture. A negative length makes the array allocation throw,
        // which callers report as a damaged answer.
        if (length == 0) {
            return null;
        }
        byte[] data = new byte[length];
        dis.readFully(data);
        return data;
    }

    /**
     * Synchronizes the groups and feeds the server sends for the request.
     */
    private static final void synchronize(boolean full, int widgetId, int feedId, String query) {
        StringBuffer form = request("sync");
        addField(form, "full", full ? "1" : "0");
        addField(form, "widget", Integer.toString(widgetId));
        addField(form, "feed", Integer.toString(feedId));
        if (query != null) {
            addField(form, "q", query);
        }
        addField(form, "feeds", Integer.toString(AppConfig.maxFeeds));
        addField(form, "items", Integer.toString(AppConfig.maxFeedItems));
        addField(form, "images", Integer.toString(AppConfig.maxFeedImages));
        addField(form, "bytes", Integer.toString(AppConfig.maxFeedSize));
        addField(form, "ibytes", Integer.toString(AppConfig.maxItemSize));
        addField(form, "width", Integer.toString(AppConfig.imageWidth));
        addField(form, "height", Integer.toString(AppConfig.imageHeight));
        addField(form, "format", AppConfig.imageFormat == null ? "" : AppConfig.imageFormat);
        addField(form, "calls", AppConfig.getCallLog());

        /*
         * Find what the user deleted: groups without a name, entries without a
         * feed url.
         */
        Vector groups = new Vector();
        Enumeration e = Group.enumerate();
        while (e != null && e.hasMoreElements()) {
            Group group = (Group) e.nextElement();
            if (group != null) {
                groups.addElement(group);
            }
        }
        // The group store is closed before the network call so it is not left open across the
        // exchange.
        Group.closeStore();

        StringBuffer deletedGroups = new StringBuffer();
        StringBuffer deletedFeeds = new StringBuffer();
        for (int n = 0; n < groups.size(); n++) {
            Group group = (Group) groups.elementAt(n);
            // Entries are triples: feed id (Integer), feed url (String, null once deleted) and
            // search text (null when none). So i steps by 3.
            for (int i = 0; i < group.entries.size(); i += 3) {
                // A deleted group is reported only by its own id, not with its entries.
                if (group.name != null && group.entries.elementAt(i + 1) == null) {
                    appendId(deletedFeeds, group.entries.elementAt(i));
                }
            }
            if (group.name == null) {
                appendId(deletedGroups, new Integer(group.id));
            }
        }
        addField(form, "dgroups", deletedGroups.toString());
        addField(form, "dfeeds", deletedFeeds.toString());

        DataInputStream answer = exchange(form, "Synchronizing...");
        if (answer == null) {
            return;
        }

        /*
         * Read the whole answer before anything is stored.
         */
        Vector newGroups = new Vector();
        Vector feeds = new Vector();
        Vector feedItems = new Vector();
        try {
            // Nothing is written until every count and field has been parsed. A damaged answer
            // therefore leaves groups, items and the call log as they were.
            for (int n = answer.readInt(); n > 0; n--) {
                Group group = new Group();
                group.id = answer.readInt();
                group.name = answer.readUTF();
                group.description = answer.readUTF();
                group.flags = answer.readInt();
                byte[] image = readBytes(answer);
                if (image != null) {
                    group.setImageData(image);
                }
                for (int i = answer.readInt(); i > 0; i--) {
                    group.entries.addElement(new Integer(answer.readInt()));
                    group.entries.addElement(answer.readUTF());
                    String text = answer.readUTF();
                    // An empty search text is kept as null, the same as the local entries use.
                    group.entries.addElement(text.length() == 0 ? null : text);
                }
                newGroups.addElement(group);
            }

            for (int n = answer.readInt(); n > 0; n--) {
                FeedEntry feed = new FeedEntry();
                feed.id = answer.readInt();
                feed.title = answer.readUTF();
                byte[] image = readBytes(answer);
                if (image != null) {
                    feed.setImageData(image);
                }

                Vector items = new Vector();
                for (int i = answer.readInt(); i > 0; i--) {
                    StoredItem item = new StoredItem();
                    item.id = answer.readInt();
                    item.timestamp = answer.readLong();
                    item.title = answer.readUTF();
                    item.text = answer.readUTF();
                    item.link = answer.readUTF();
                    byte[] picture = readBytes(answer);
                    if (picture != null) {
                        item.setPicture(picture);
                    }
                    byte[] icon = readBytes(answer);
                    if (icon != null) {
                        item.setIcon(icon);
                    }
                    items.addElement(item);
                }
                feeds.addElement(feed);
                feedItems.addElement(items);
            }
        } catch (Exception ex) {
            errorMessage = "Oops! The server's answer was damaged. Please try again later.";
            return;
        }

        /*
         * The server has the call log and the deletions: drop them here too.
         */
        AppConfig.deleteCallLog();
        // An item store may still be open from an earlier enumerate. It is closed before feeds are
        // deleted.
        StoredItem.closeStore();
        for (int n = 0; n < groups.size(); n++) {
            Group group = (Group) groups.elementAt(n);
            boolean changed = false;
            // This walks backwards so removing a triple does not shift the ones not yet visited.
            // Example: with 6 elements, i is 3 then 0.
            for (int i = group.entries.size() - 3; i >= 0; i -= 3) {
                int id = ((Integer) group.entries.elementAt(i)).intValue();
                if (group.name == null || group.entries.elementAt(i + 1) == null) {
                    FeedEntry.deleteById(id);
                    // Each removal shifts the rest down, so index i is removed three times to drop
                    // the id, url and search text.
                    group.entries.removeElementAt(i);
                    group.entries.removeElementAt(i);
                    group.entries.removeElementAt(i);
                    changed = true;
                }
            }
            if (group.name == null) {
                Group.deleteMatching(group.id);
            } else if (changed) {
                Group.save(group);
            }
        }

        /*
         * Store the groups, keeping the records of those already here.
         */
        for (int n = 0; n < newGroups.size(); n++) {
            Group group = (Group) newGroups.elementAt(n);
            Group old = Group.loadFirstMatching(group.id);
            if (old != null) {
                group.recordId = old.recordId;
            }
            Group.save(group);
        }

        /*
         * Store the feeds and their items.
         */
        if (progressView != null) {
            // Feed n sets progress n + 1, so the last feed reaches feeds.size(), one step under
            // the maximum.
            progressView.setMaximum(feeds.size() + 1);
        }
        // Keys are read after the new groups are stored, so they come from the entries just
        // received.
        Hashtable keys = findKeys();
        for (int n = 0; n < feeds.size(); n++) {
            FeedEntry feed = (FeedEntry) feeds.elementAt(n);
            Vector items = (Vector) feedItems.elementAt(n);

            if (progressView != null) {
                progressView.setBottomText(HtmlTokenizer.decodeEntities(feed.title));
                progressView.setProgress(n + 1);
            }

            String key = (String) keys.get(new Integer(feed.id));
            // A feed that no stored group entry points to with a url is skipped and not stored.
            if (key == null) {
                continue;
            }

            /* A new feed, or one whose key changed, gets its items anew. */
            FeedEntry old = FeedEntry.findById(feed.id);
            // The key joins url and search text, so a new search text gives a new key and the
            // feed's items are replaced.
            boolean replace = full || old == null || !key.equals(old.url);
            if (old != null) {
                feed.recordId = old.recordId;
            }
            feed.url = key;
            FeedEntry.save(feed);

            if (replace) {
                StoredItem.deleteStore(feed.id);
            } else {
                /* Keep the items already here with their marks. */
                for (int i = items.size() - 1; i >= 0; i--) {
                    StoredItem item = (StoredItem) items.elementAt(i);
                    // An item already stored is dropped from the list, so its stored copy and its
                    // marks stay untouched.
                    if (StoredItem.loadFirst(feed.id, item.id) != null) {
                        items.removeElementAt(i);
                    }
                }
            }

            StoredItem.trimRecords(feed.id, items.size());
            // Items are saved in answer order, oldest first.
            for (int i = 0; i < items.size(); i++) {
                StoredItem.save(feed.id, (StoredItem) items.elementAt(i));
            }
        }

        AppConfig.markSynced();
    }

    private static final void appendId(StringBuffer list, Object id) {
        if (list.length() > 0) {
            list.append(',');
        }
        // Ids are joined with commas, for example "3,7".
        list.append(id);
    }

    /**
     * Returns the keys of the feeds by feed id, as the widget list computes
     * them from the group entries.
     */
    private static final Hashtable findKeys() {
        Hashtable keys = new Hashtable();

        Enumeration e = Group.enumerate();
        while (e != null && e.hasMoreElements()) {
            Group group = (Group) e.nextElement();
            // The null check sits in the loop condition so a null group skips its entries.
            for (int i = 0; group != null && i < group.entries.size(); i += 3) {
                String url = (String) group.entries.elementAt(i + 1);
                // The first group that lists a feed id sets its key. Later groups with the same
                // feed keep that key.
                if (url != null && !keys.containsKey(group.entries.elementAt(i))) {
                    keys.put(group.entries.elementAt(i), Group.format(url, (String) group.entries.elementAt(i + 2)));
                }
            }
        }
        Group.closeStore();

        return keys;
    }
}
