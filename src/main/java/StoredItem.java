/*
 * Persists feed items as records in a per-feed RMS record store named "I" followed by the feed id,
 * and reads them back. Each static operation opens the store through openStore, works on it, and
 * most finish with closeStore. The store, the shared enumeration and filterId are static state
 * shared by all calls, and closeStore destroys any enumeration that enumerate left open. Records
 * are written by save and parsed by fromBytes in one fixed layout, and compare and matches read
 * fields straight from that layout by byte offset. Images are kept as raw bytes until first
 * displayed, then held only as decoded Image objects.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

/**
 * Instances serve both as item data and, with no fields set, as the filter and comparator passed
 * to enumerateRecords.
 */
public class StoredItem implements RecordComparator, RecordFilter
{
    /**
     * RMS record id; 0 means not yet stored, which makes save add a new record instead of
     * overwriting one.
     */
    public int recordId;

    public int id;

    public String title;

    public String text;

    public long timestamp;

    public String link;

    /**
     * Saved as a single byte, so only -128..127 survive a round trip; 200 reads back as -56.
     */
    public int level;

    public boolean viewed;

    /**
     * Raw image data; set to null once decoded into picture, and restored from the stored record
     * by save before rewriting.
     */
    private byte[] pictureBytes;

    private Image picture;

    private byte[] iconBytes;

    private Image icon;

    private static RecordStore recordStore;

    private static RecordEnumeration recordEnum;

    /**
     * Item id that matches accepts; loadFirst sets it just before enumerating.
     */
    private static int filterId;

    /**
     * Errors on destroy or close are ignored so both handles are always reset to null.
     */
    public final static void closeStore()
    {
        if (recordEnum != null)
        {
            try
            {
                recordEnum.destroy();
            }
            catch (Exception e)
            {
            }
            recordEnum = null;
        }
        if (recordStore != null)
        {
            try
            {
                recordStore.closeRecordStore();
            }
            catch (Exception e)
            {
            }
            recordStore = null;
        }
    }

    private final static void openStore(int feedId) throws Exception
    {
        if (recordStore == null)
        {
            // The second argument creates the store if it does not exist yet.
            recordStore = RecordStore.openRecordStore("I" + feedId, true);
        }
        else if (recordStore.getName() != ("I" + feedId))
        {
            recordStore.closeRecordStore();
            recordStore = RecordStore.openRecordStore("I" + feedId, true);
        }
        // Any enumeration left from an earlier call is discarded, so an enumeration made by
        // enumerate is lost once another operation opens the store.
        if (recordEnum != null)
        {
            try
            {
                recordEnum.destroy();
            }
            catch (Exception e)
            {
            }
            recordEnum = null;
        }
    }

    public static final boolean save(int feedId, StoredItem item)
    {
        boolean ok;
        try
        {
            openStore(feedId);

            // reload image bytes that were dropped after decoding
            if (item.recordId != 0
                    && ((item.pictureBytes == null && item.picture != null) || (item.iconBytes == null && item.icon != null)))
            {
                // Only the image bytes are taken from the stored copy; the in-memory text fields
                // are what gets written.
                StoredItem tempItem = fromBytes(recordStore.getRecord(item.recordId));
                item.pictureBytes = tempItem.pictureBytes;
                item.iconBytes = tempItem.iconBytes;
            }

            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            // Layout: int id at offset 0, long timestamp at offset 4, three UTF strings, level
            // byte, viewed boolean, then length-prefixed picture and icon bytes; compare and
            // matches depend on the first two offsets.
            dataOut.writeInt(item.id);
            dataOut.writeLong(item.timestamp);

            // Null strings are written as empty, and fromBytes turns empty back into null, so an
            // empty title also reads back as null.
            if (item.title == null)
            {
                dataOut.writeUTF("");
            }
            else
            {
                dataOut.writeUTF(item.title);
            }
            if (item.text == null)
            {
                dataOut.writeUTF("");
            }
            else
            {
                dataOut.writeUTF(item.text);
            }
            if (item.link == null)
            {
                dataOut.writeUTF("");
            }
            else
            {
                dataOut.writeUTF(item.link);
            }

            dataOut.writeByte(item.level);
            dataOut.writeBoolean(item.viewed);

            // A zero length stands for no image; fromBytes reads it back as null.
            if (item.pictureBytes == null)
            {
                dataOut.writeInt(0);
            }
            else
            {
                dataOut.writeInt(item.pictureBytes.length);
                dataOut.write(item.pictureBytes, 0, item.pictureBytes.length);
            }

            if (item.iconBytes == null)
            {
                dataOut.writeInt(0);
            }
            else
            {
                dataOut.writeInt(item.iconBytes.length);
                dataOut.write(item.iconBytes, 0, item.iconBytes.length);
            }

            dataOut.close();

            byte[] data = byteOut.toByteArray();
            if (item.recordId != 0)
            {
                recordStore.setRecord(item.recordId, data, 0, data.length);
            }
            else
            {
                item.recordId = recordStore.addRecord(data, 0, data.length);
            }

            // After writing, the bytes are dropped again when a decoded image exists, keeping only
            // one copy in memory.
            if (item.picture != null)
            {
                item.pictureBytes = null;
            }
            if (item.icon != null)
            {
                item.iconBytes = null;
            }

            ok = true;
        }
        catch (Exception e)
        {
            // Any failure is reported only as false; the store is closed either way.
            ok = false;
        }
        closeStore();
        return ok;
    }

    /**
     * recordId is not part of the data and is left 0; callers that know it must set it, as
     * loadFirst does.
     */
    public final static StoredItem fromBytes(byte[] data) throws Exception
    {
        StoredItem item = new StoredItem();
        DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));
        item.id = dataIn.readInt();
        item.timestamp = dataIn.readLong();
        item.title = dataIn.readUTF();
        if ("".equals(item.title))
        {
            item.title = null;
        }
        item.text = dataIn.readUTF();
        if ("".equals(item.text))
        {
            item.text = null;
        }
        item.link = dataIn.readUTF();
        if ("".equals(item.link))
        {
            item.link = null;
        }
        item.level = dataIn.readByte();
        item.viewed = dataIn.readBoolean();
        int len = dataIn.readInt();
        if (len == 0)
        {
            item.pictureBytes = null;
        }
        else
        {
            item.pictureBytes = new byte[len];
            dataIn.readFully(item.pictureBytes);
        }
        len = dataIn.readInt();
        if (len == 0)
        {
            item.iconBytes = null;
        }
        else
        {
            item.iconBytes = new byte[len];
            dataIn.readFully(item.iconBytes);
        }
        dataIn.close();
        return item;
    }

    /**
     * Deletes every record store whose name begins with 'I', the naming openStore uses, after
     * closing the open one so none is in use.
     */
    public final static void deleteAll()
    {
        StoredItem.closeStore();
        try
        {
            String[] storeNames = RecordStore.listRecordStores();
            if (storeNames != null)
            {
                for (int i = 0; i < storeNames.length; i++)
                {
                    if (storeNames[i].charAt(0) == 'I')
                    {
                        RecordStore.deleteRecordStore(storeNames[i]);
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    public final static void deleteStore(int feedId)
    {
        try
        {
            StoredItem.closeStore();
            // Failures, including a store that does not exist, are ignored.
            RecordStore.deleteRecordStore("I" + feedId);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Makes room for increment new items so the record count stays within AppConfig.maxFeedItems;
     * a negative limit disables trimming.
     */
    public final static void trimRecords(int feedId, int increment)
    {
        try
        {
            openStore(feedId);
            int max = recordStore.getNumRecords() + increment;
            if (AppConfig.maxFeedItems >= 0 && max > AppConfig.maxFeedItems)
            {
                // max becomes the number of records to remove. Example: 48 records, increment 5
                // and limit 50 give 53, so 3 are removed; if that excess is at least the limit,
                // the whole store is deleted instead.
                max -= AppConfig.maxFeedItems;
                if (max >= AppConfig.maxFeedItems)
                {
                    deleteStore(feedId);
                    return;
                }
                RecordEnumeration iterator = recordStore.enumerateRecords(null, null, false);
                int min = 0xFFFFFFF;
                while (iterator.hasNextElement())
                {
                    int recordId = iterator.nextRecordId();
                    if (recordId < min)
                    {
                        min = recordId;
                    }
                }
                iterator.destroy();
                // Deletes ids min, min+1 and so on, max ids in all; ids already gone throw and are
                // skipped with nothing deleted in their place, so fewer than max records may be
                // removed.
                for (int i = min; i < min + max; i++)
                {
                    try
                    {
                        recordStore.deleteRecord(i);
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }
        }
        catch (Exception e)
        {
        }

        closeStore();
    }

    public StoredItem()
    {
    }

    /**
     * Returns the first record whose id field equals id, or null.
     */
    public final static StoredItem loadFirst(int feedId, int id)
    {
        int recordId = 0;
        StoredItem item = null;
        try
        {
            openStore(feedId);

            StoredItem.filterId = id;
            RecordEnumeration iterator = recordStore.enumerateRecords(new StoredItem(), null, false);
            // With no match recordId stays 0, getRecord throws since RMS ids start at 1, and null
            // is returned.
            if (iterator.hasNextElement())
            {
                recordId = iterator.nextRecordId();
            }
            iterator.destroy();

            item = fromBytes(recordStore.getRecord(recordId));
            item.recordId = recordId;
        }
        catch (Exception e)
        {
            item = null;
        }

        closeStore();
        return item;
    }

    /**
     * Returns a RecordEnumerator over all the feed's records, or null if the store cannot be
     * opened; the underlying enumeration stays in recordEnum and the store remains open until
     * closeStore.
     */
    public final static Enumeration enumerate(int feedId)
    {
        try
        {
            if (recordEnum != null)
            {
                recordEnum.destroy();
                recordEnum = null;
            }
        }
        catch (Exception ignored)
        {
        }

        try
        {
            // init store
            openStore(feedId);

            // all records, sorted by timestamp
            recordEnum = recordStore.enumerateRecords(null, new StoredItem(), false);

            return new RecordEnumerator();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /* RecordFilter */
    public boolean matches(byte[] info)
    {
        // Compares the int at offset 0, the id that save writes first, with the static filterId.
        int id = FeedSync.readIntAt(info, 0);
        if (id == filterId)
        {
            return true;
        }
        return false;
    }

    /* RecordComparator */
    public int compare(byte[] info1, byte[] info2)
    {
        // Rebuilds the timestamp written at offset 4 from its two 4-byte halves; the low half is
        // masked so a negative int such as -1 adds 0xFFFFFFFF rather than sign-extending over the
        // high half.
        long time1 = ((long) FeedSync.readIntAt(info1, 4) << 32) | (FeedSync.readIntAt(info1, 8) & 0xFFFFFFFFL);
        long time2 = ((long) FeedSync.readIntAt(info2, 4) << 32) | (FeedSync.readIntAt(info2, 8) & 0xFFFFFFFFL);
        // Older items sort first.
        if (time1 < time2)
        {
            return RecordComparator.PRECEDES;
        }
        else if (time1 > time2)
        {
            return RecordComparator.FOLLOWS;
        }
        return RecordComparator.EQUIVALENT;
    }

    public final boolean hasPicture()
    {
        return pictureBytes != null || picture != null;
    }

    /**
     * Decodes once only to check the data; invalid or null data leaves no picture. The decoded
     * image is discarded, so decoding waits for getPicture.
     */
    public final void setPicture(byte[] v)
    {
        pictureBytes = v;
        try
        {
            Image.createImage(pictureBytes, 0, pictureBytes.length);
        }
        catch (Exception ignored)
        {
            pictureBytes = null;
        }
        picture = null;
    }

    public final Image getPicture()
    {
        // Decodes lazily and then drops the bytes; if decoding fails the bytes stay and null is
        // returned.
        if (pictureBytes != null && picture == null)
        {
            try
            {
                picture = Image.createImage(pictureBytes, 0, pictureBytes.length);
                pictureBytes = null;
            }
            catch (Exception ignored)
            {
            }
        }
        return picture;
    }

    public final boolean hasIcon()
    {
        return iconBytes != null || icon != null;
    }

    /**
     * Checks the data the same way as setPicture.
     */
    public final void setIcon(byte[] v)
    {
        iconBytes = v;
        try
        {
            Image.createImage(iconBytes, 0, iconBytes.length);
        }
        catch (Exception ignored)
        {
            iconBytes = null;
        }
        icon = null;
    }

    public final Image getIcon()
    {
        if (iconBytes != null && icon == null)
        {
            try
            {
                icon = Image.createImage(iconBytes, 0, iconBytes.length);
                iconBytes = null;
            }
            catch (Exception ignored)
            {
            }
        }
        return icon;
    }

    static RecordEnumeration getEnumeration()
    {
        return recordEnum;
    }

    /**
     * Replaces the shared enumeration and returns its argument.
     */
    static RecordEnumeration setEnumeration(RecordEnumeration enumeration)
    {
        recordEnum = enumeration;
        return enumeration;
    }

    /**
     * Returns null when no store is open.
     */
    static RecordStore getStore()
    {
        return recordStore;
    }
}
