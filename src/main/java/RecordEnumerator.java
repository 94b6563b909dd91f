import java.util.Enumeration;

import javax.microedition.rms.RecordEnumeration;

final class RecordEnumerator implements Enumeration {
	public final boolean hasMoreElements() {

		boolean ok = false;

		if (StoredItem.getEnumeration() != null) {
			ok = StoredItem.getEnumeration().hasNextElement();

			if (!ok) {
				StoredItem.getEnumeration().destroy();
				StoredItem.setEnumeration((RecordEnumeration) null);
			}
		}

		return StoredItem.getEnumeration() != null && ok;
	}

	public final Object nextElement() {
		Object o = null;

		if (StoredItem.getEnumeration() != null) {
			try {
				int id = StoredItem.getEnumeration().nextRecordId();

				o = StoredItem.fromBytes(StoredItem.getStore().getRecord(id));
				((StoredItem) o).recordId = id;
			} catch (Exception e) {
			}
		}

		return o;
	}
}
