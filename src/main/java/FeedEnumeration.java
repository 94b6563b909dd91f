/*
 * Walks the shared record enumeration opened by FeedEntry.enumerate, decoding each record into a
 * FeedEntry and setting its record id. When the records run out, hasMoreElements destroys the
 * shared enumeration; the store stays open until FeedEntry.closeStore runs.
 */
import java.util.Enumeration;

final class FeedEnumeration implements Enumeration {
    FeedEnumeration() {
    }

    public final boolean hasMoreElements() {
        boolean hasNextElement = false;

        if (FeedEntry.getEnumeration() != null) {
            hasNextElement = FeedEntry.getEnumeration().hasNextElement();

            if (!hasNextElement) {
                FeedEntry.getEnumeration().destroy();
                FeedEntry.setEnumeration(null);
            }
        }

        return FeedEntry.getEnumeration() != null && hasNextElement;
    }

    /**
     * Returns null instead of throwing when there is no enumeration or a record cannot be read or
     * decoded.
     */
    public final Object nextElement() {
        FeedEntry feedEntry = null;

        if (FeedEntry.getEnumeration() != null) {
            try {
                int recordId = FeedEntry.getEnumeration().nextRecordId();
                byte[] data = FeedEntry.getStore().getRecord(recordId);
                feedEntry = FeedEntry.fromBytes(data);
                feedEntry.recordId = recordId;
            } catch (Exception e) {
            }
        }

        return feedEntry;
    }
}
