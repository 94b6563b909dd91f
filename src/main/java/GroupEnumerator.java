/*
 * Walks the record enumeration that Group.enumerate left open and decodes each record into a Group
 * with its record id set. When no records remain it destroys and clears the shared enumeration.
 * nextElement returns null for a record that can't be read.
 */
import java.util.Enumeration;

final class GroupEnumerator implements Enumeration {
	public final boolean hasMoreElements() {
		boolean ok = false;

		if (Group.getEnumeration() != null) {
			ok = Group.getEnumeration().hasNextElement();

			if (!ok) {
				Group.getEnumeration().destroy();
				Group.setEnumeration(null);
			}
		}

		return Group.getEnumeration() != null && ok;
	}

	public final Object nextElement() {
		Group group = null;

		if (Group.getEnumeration() != null) {
			try {
				int id = Group.getEnumeration().nextRecordId();

				group = Group.fromBytes(Group.getStore().getRecord(id));
				group.recordId = id;
			} catch (Exception ex) {
			}
		}

		return group;
	}
}
