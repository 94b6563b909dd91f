/*
 * Stores feed entries, one per record in the feeds record store, and reads them back. save writes
 * each record as the id, URL, title, expiry time in seconds and an optional length-prefixed image,
 * and fromBytes decodes it. The store and a record enumeration are static and shared. save, the
 * lookups and deleteById open the store lazily and close it before returning, while enumerate
 * leaves both open for FeedEnumeration, so any of those calls during an iteration ends it. Lookups
 * set static criteria and pass a fresh FeedEntry as the RecordFilter, whose matches method reads
 * them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class FeedEntry implements RecordFilter {
    private static RecordEnumeration enumeration;
    private static RecordStore store;
    /**
     * Criteria read by matches: a non-null filterUrl selects by URL; otherwise filterId selects by
     * id.
     */
    private static String filterUrl;
    private static int filterId;

    /**
     * Record id in the feeds store, 0 for an entry not yet saved.
     */
    public int recordId;
    public int id;
    public String url;
    public String title;
    /**
     * Absolute expiry in epoch seconds; it is 0 until setExpiry is called, and isExpired treats 0
     * as already expired.
     */
    private int expiresAt;
    /**
     * Raw bytes not yet decoded; getImage turns them into image and then drops them.
     */
    private byte[] imageData;
    private Image image;

    /**
     * Ends any open iteration and closes the shared store, ignoring errors, so repeated calls do
     * no harm.
     */
    public static final void closeStore() {
        if (enumeration != null) {
            try {
                enumeration.destroy();
            } catch (Exception exception) {
            }
            enumeration = null;
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
            store = null;
        }
    }

    private static final void openStore() throws Exception {
        if (store == null) {
            store = RecordStore.openRecordStore("feeds", true);
        }
    }

    /**
     * Adds a new record when recordId is 0 and stores the assigned id back into the entry;
     * otherwise it overwrites the existing record. A null URL or title is written as an empty
     * string and a missing image as length 0, and fromBytes turns both back into null. Returns
     * false on any storage or write failure.
     */
    public static final boolean save(FeedEntry feedEntry) {
        boolean success;

        try {
            openStore();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(feedEntry.id);

            if (feedEntry.url == null) {
                dos.writeUTF("");
            } else {
                dos.writeUTF(feedEntry.url);
            }

            if (feedEntry.title == null) {
                dos.writeUTF("");
            } else {
                dos.writeUTF(feedEntry.title);
            }

            dos.writeInt(feedEntry.expiresAt);

            if (feedEntry.imageData == null) {
                dos.writeInt(0);
            } else {
                dos.writeInt(feedEntry.imageData.length);
                dos.write(feedEntry.imageData, 0, feedEntry.imageData.length);
            }

            dos.close();
            dos = null;

            byte[] data = bos.toByteArray();
            bos = null;

            if (feedEntry.recordId != 0) {
                store.setRecord(feedEntry.recordId, data, 0, data.length);
            } else {
                feedEntry.recordId = store.addRecord(data, 0, data.length);
            }

            success = true;
        } catch (Exception e) {
            success = false;
        }

        closeStore();
        return success;
    }

    /**
     * Sets only the URL criterion; while it is non-null, the id criterion is ignored.
     */
    public static final FeedEntry findByUrl(String url) {
        filterUrl = url;
        return findFirst(new FeedEntry());
    }

    public static final FeedEntry findById(int id) {
        filterUrl = null;
        filterId = id;
        return findFirst(new FeedEntry());
    }

    /**
     * Reads the first record that filter accepts. With no match, recordId stays 0, which is never
     * a valid record id, so getRecord throws and the method returns null, just as it does on a
     * read failure.
     */
    public static final FeedEntry findFirst(RecordFilter filter) {
        RecordEnumeration e = null;
        int recordId = 0;
        FeedEntry feedEntry;

        try {
            openStore();

            e = store.enumerateRecords(filter, null, false);
            if (e.hasNextElement()) {
                recordId = e.nextRecordId();
            }
            e.destroy();
            e = null;

            feedEntry = FeedEntry.fromBytes(store.getRecord(recordId));
            feedEntry.recordId = recordId;
        } catch (Exception e2) {
            feedEntry = null;
        }

        closeStore();

        return feedEntry;
    }

    /**
     * Reads the fields in the order save writes them. A length prefix of 0 means no image, and a
     * record shorter than its prefix makes readFully throw.
     */
    public static final FeedEntry fromBytes(byte[] data) throws Exception {
        FeedEntry feedEntry = new FeedEntry();
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        feedEntry.id = dis.readInt();
        feedEntry.url = dis.readUTF();

        if ("".equals(feedEntry.url)) {
            feedEntry.url = null;
        }

        feedEntry.title = dis.readUTF();

        if ("".equals(feedEntry.title)) {
            feedEntry.title = null;
        }

        feedEntry.expiresAt = dis.readInt();

        int length = dis.readInt();
        if (length == 0) {
            feedEntry.imageData = null;
        } else {
            feedEntry.imageData = new byte[length];
            dis.readFully(feedEntry.imageData);
        }

        dis.close();
        dis = null;

        return feedEntry;
    }

    public static final void deleteStore() {
        closeStore();
        try {
            RecordStore.deleteRecordStore("feeds");
        } catch (Exception e) {
        }
    }

    public static final void deleteById(int id) {
        try {
            openStore();
            filterUrl = null;
            filterId = id;

            RecordEnumeration e = store.enumerateRecords(new FeedEntry(), null,
                    false);
            int recordId;
            if (e.hasNextElement()) {
                recordId = e.nextRecordId();
                try {
                    RecordStore.deleteRecordStore("I" + id);
                } catch (RecordStoreNotFoundException notFound) {
                }
                store.deleteRecord(recordId);
            }
            e.destroy();
        } catch (Exception e) {
        }

        closeStore();
    }

    /**
     * Closes any earlier iteration, then returns a FeedEnumeration over all records, or null when
     * the store cannot be opened.
     */
    public static final Enumeration enumerate() {
        Enumeration e = null;
        closeStore();
        try {
            openStore();
            enumeration = store.enumerateRecords(null, null, false);
            e = new FeedEnumeration();
        } catch (Exception ex) {
            closeStore();
            e = null;
        }

        return e;
    }

    /**
     * With a URL criterion, the record is parsed and its URL compared; a parse failure rejects the
     * record. Otherwise the id is taken straight from the bytes without parsing the rest; for
     * example, bytes 00 00 01 02 give 258.
     */
    public final boolean matches(byte[] data) {
        boolean result;

        if (filterUrl != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                dis.readInt(); // id
                String url = dis.readUTF();
                result = filterUrl.equals(url);
            } catch (Exception e) {
                result = false;
            }
        } else {
            // first int of the record, big-endian
            int id = ((((data[0] & 0xff) << 8 | (data[1] & 0xff)) << 8
                    | (data[2] & 0xff)) << 8 | (data[3] & 0xff));

            result = (id == filterId);
        }
        return result;
    }

    /**
     * Stores an absolute time; for example, 3600 seconds set at epoch second 1,000,000 gives
     * 1,003,600.
     */
    public final void setExpiry(int secondsFromNow) {
        expiresAt = (int) (System.currentTimeMillis() / 1000 + secondsFromNow);
    }

    public final boolean isExpired() {
        long now = System.currentTimeMillis() / 1000;
        return expiresAt < now;
    }

    /**
     * True while either the undecoded bytes or the decoded image is held.
     */
    public final boolean hasImage() {
        return imageData != null || image != null;
    }

    /**
     * Keeps the bytes only if they decode as an image, so null or undecodable data leaves no
     * image. The trial decode is thrown away, and getImage decodes again later.
     */
    public final void setImageData(byte[] imageData) {
        this.imageData = imageData;
        try {
            Image.createImage(this.imageData, 0, this.imageData.length);
        } catch (Exception e) {
            this.imageData = null;
        }
        this.image = null;
    }

    /**
     * Decodes on the first call and then drops the raw bytes, so a later save writes no image data
     * for this entry. If decoding fails, the bytes are kept and the method returns null.
     */
    public final Image getImage() {
        if (imageData != null && image == null) {
            try {
                image = Image.createImage(imageData, 0, imageData.length);
                imageData = null;
            } catch (Exception e) {
            }
        }

        return image;
    }

    /**
     * Package-level access that lets FeedEnumeration drive the shared enumeration.
     */
    static RecordEnumeration getEnumeration() {
        return enumeration;
    }

    static RecordEnumeration setEnumeration(RecordEnumeration enumeration) {
        FeedEntry.enumeration = enumeration;
        return enumeration;
    }

    static RecordStore getStore() {
        return store;
    }
}
