/*
 * Walks StoredItem's shared static record enumeration and decodes each record into a StoredItem
 * with its record id set. When no records remain it destroys and clears the enumeration, so later
 * calls return false. nextElement returns null for a record that can't be read.
 */
import java.util.Enumeration;

final class RecordEnumerator implements Enumeration {
	public final boolean hasMoreElements() {

		boolean ok = false;

		if (StoredItem.getEnumeration() != null) {
			ok = StoredItem.getEnumeration().hasNextElement();

			if (!ok) {
				StoredItem.getEnumeration().destroy();
				StoredItem.setEnumeration(null);
			}
		}

		return StoredItem.getEnumeration() != null && ok;
	}

	public final Object nextElement() {
		StoredItem item = null;

		if (StoredItem.getEnumeration() != null) {
			try {
				int id = StoredItem.getEnumeration().nextRecordId();

				item = StoredItem.fromBytes(StoredItem.getStore().getRecord(id));
				item.recordId = id;
			} catch (Exception e) {
			}
		}

		return item;
	}
}
