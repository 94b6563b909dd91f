/*
 * Stores feed groups in the "groups" RecordStore, one record per group, holding the id, name,
 * description, flags, optional image bytes and a list of entries; save writes them with a
 * DataOutputStream and fromBytes reads them back in the same order. The store and the open
 * enumeration are static and shared. Each operation opens the store, does its work and closes it,
 * except enumerate, which leaves both open for GroupEnumerator to walk. Lookup by id passes a
 * Group as the RecordFilter, comparing each record's first four bytes with a static filter id that
 * is set just before enumerating.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

public final class Group implements RecordFilter {
	/**
	 * Store record id; 0 means not saved yet, so save adds a new record instead of overwriting
	 * one.
	 */
	public int recordId;
	public int id;
	public String name;
	public String description;
	public int flags;
	
	/**
	 * Flat list of triples, one per entry: an Integer feed id, then a url String and a search text
	 * String, either of which may be null.
	 */
	public Vector entries = new Vector();
	/**
	 * Encoded image bytes, dropped once getImage decodes them into cachedImage.
	 */
	private byte[] imageData;
	private Image cachedImage;
	
    private static RecordEnumeration enumeration;
	/**
	 * Group id that matches compares against; it is static, so every filter instance reads the
	 * same value.
	 */
	private static int filterId;
	private static RecordStore store;
	

	public static final void closeStore() {
		if (enumeration != null) {
			try {
				enumeration.destroy();
			} catch (Exception e) {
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
			store = RecordStore.openRecordStore("groups", true);
		}
	}

	public static final boolean save(Group group) {
		boolean ok = true;

		try {
			openStore();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			
			dos.writeInt(group.id);
			// Null strings are written as empty strings and fromBytes turns empty strings back
			// into null, so an empty name and a missing one read back the same.
			if (group.name == null) {
				dos.writeUTF("");
			} else {
				dos.writeUTF(group.name);
			}
			
			if (group.description == null) {
				dos.writeUTF("");
			} else {
				dos.writeUTF(group.description);
			}
			
			dos.writeInt(group.flags);
			// save image
			if (group.imageData == null) {
				// A length of 0 marks no image; fromBytes reads the length and then that many
				// bytes.
				dos.writeInt(0);
			} else {
				dos.writeInt(group.imageData.length);
				dos.write(group.imageData, 0, group.imageData.length);
			}
			// entries
			if (group.entries == null) {
				dos.writeInt(0);
			} else {
				// Writes the number of triples; e.g. an entries size of 6 writes 2, and the loop
				// below steps by 3.
				dos.writeInt(group.entries.size() / 3);
				
				int size = group.entries.size();
				for (int i = 0; i < size; i += 3) {
					Integer id = (Integer) group.entries.elementAt(i);
					String url = (String) group.entries.elementAt(i + 1);
					String searchText = (String) group.entries.elementAt(i + 2);
					
					dos.writeInt(id.intValue());
					// may be null
					if (url == null) {
						dos.writeUTF("");
					} else {
						dos.writeUTF(url);
					}
					
					if (searchText == null) {
						dos.writeUTF("");
					} else {
						dos.writeUTF(searchText);
					}
				}
			}
			
			dos.close();
			byte[] data = bos.toByteArray();

			// A nonzero record id overwrites that record; otherwise the new id from addRecord is
			// stored on the group so later saves update it.
			if (group.recordId != 0) {
				store.setRecord(group.recordId, data, 0, data.length);
			} else {
				group.recordId = store.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
			ok = false;
		}

		// Runs on success and failure alike, so save always leaves the store closed.
		closeStore();
		return ok;
	}

	/**
	 * Load first group with a particular id.
	 */
	public static final Group loadFirstMatching(int id) {
		Group group;

		try {
			openStore();

			// filter by group id
			filterId = id;

			RecordEnumeration e = store.enumerateRecords(new Group(), null, false);

			int recordId = 0;

			// With no match, recordId stays 0, getRecord(0) throws, and the catch returns null.
			if (e.hasNextElement()) {
				recordId = e.nextRecordId();
			}

			e.destroy();
			group = fromBytes(store.getRecord(recordId));
			group.recordId = recordId;
		} catch (Exception e) {
			group = null;
			closeStore();
		}

		closeStore();
		return group;
	}

	public static final Group fromBytes(byte[] bytes) throws Exception {
		Group group = new Group();

		DataInputStream dis = new DataInputStream(
				new ByteArrayInputStream(bytes));
			
		group.id = dis.readInt();
		group.name = dis.readUTF();
		// Empty strings map back to null, mirroring how save writes nulls.
		if ("".equals(group.name)) {
			group.name = null;
		}
		group.description = dis.readUTF();
		if ("".equals(group.description)) {
			group.description = null;
		}
		group.flags = dis.readInt();
		
		int size = dis.readInt();
		
		if (size == 0) {
			group.imageData = null;
		} else {
			group.imageData = new byte[size];
			dis.readFully(group.imageData);
		}
		
		size = dis.readInt();
		
		// Each entry read adds three elements in the order save wrote them: id, url, search text.
		group.entries.removeAllElements();
		for (int i = 0; i < size; i++) {
			int feedId = dis.readInt();
			
			group.entries.addElement(new Integer(feedId));
			
			String url = dis.readUTF();
			if ("".equals(url)) {
				url = null;
			}
			group.entries.addElement(url);
			
			String searchText = dis.readUTF();
			if ("".equals(searchText)) {
				searchText = null;
			}
			group.entries.addElement(searchText);
		}
		
		dis.close();
		return group;
	}

	public static final void deleteStore() {
		closeStore();		
		try {
			RecordStore.deleteRecordStore("groups");
		} catch (Exception e) {
		}
	}

	public static final void deleteMatching(int id) {
		try {
			openStore();

			// filter by group id
			filterId = id;

			RecordEnumeration e = store.enumerateRecords(new Group(), null, false);

			if (e.hasNextElement()) {
				// Only the first matching record is deleted; other records with the same group id
				// remain.
				int recordId = e.nextRecordId();
				store.deleteRecord(recordId);
			}
			e.destroy();
		} catch (Exception ex) {
		}

		closeStore();
	}

	public static final Enumeration enumerate() {
		// Closes any earlier store and enumeration first, so an enumeration still in progress is
		// ended.
		closeStore();
		
		try {
			openStore();
			// Enumerates every record and leaves the store and enumeration open for
			// GroupEnumerator; the store stays open until closeStore runs.
			enumeration = store.enumerateRecords(null, null, false);
			return new GroupEnumerator();
		} catch (Exception e) {
			closeStore();
		}

		return null;
	}

	/**
	 * Matches records whose stored group id equals the filter id.
	 */
	public boolean matches(byte[] candidate) {
		// Reads the first four record bytes as a big-endian int, the layout writeInt used for the
		// group id at the start of each record; e.g. bytes 0, 0, 1, 2 give 258.
		return filterId == ((((candidate[0] & 0xff) << 8 |
                              (candidate[1] & 0xff)) << 8 |
                             (candidate[2] & 0xff)) << 8 |
                            (candidate[3] & 0xff));
	}
	
	/**
	 * Format a string using %s or %i as a placeholder to replace the string
	 * with a value.
	 */
	public static final String format(String source, String value) {
		// A null value returns the source unchanged.
		if (value != null) {
			StringBuffer buf = new StringBuffer();
			int len = source.length();
			
			for (int i = 0; i < len; i++) {
				char c = source.charAt(i);
				
				if (c == '%') {
					// Only "%s" or "%i" is a placeholder: it is replaced by the url-encoded value
					// and the index skips the letter; any other '%' is copied as it is. E.g.
					// "q=%s" becomes "q=" followed by the encoded value.
					if (i + 1 < len && (source.charAt(i + 1) == 's'
							|| source.charAt(i + 1) == 'i')) {
						// found placeholder
						buf.append(MenuCanvas.urlEncode(value));
						i++;
					} else {
						buf.append(c);
					}
				} else {
					buf.append(c);
				}
			}
			
			source = buf.toString();
		}
		
		return source;
	}

	/**
	 * Whether the group has image data or a loaded image.
	 */
	public final boolean hasImage() {
		return imageData != null || cachedImage != null;
	}

	/**
	 * Set group image data to be used.
	 */
	public final void setImageData(byte[] data) {
		imageData = data;

		// check if image can actually be created
		try {
			// Decodes once only to check the data; if decoding fails the data is dropped so
			// hasImage reports false, and any earlier decoded image is cleared either way.
			Image.createImage(imageData, 0, imageData.length);
		} catch (Exception e) {
			imageData = null;
		}

		cachedImage = null;
	}

	public final Image getImage() {
		if (imageData != null && cachedImage == null) {
			try {
				// After the first good decode the bytes are released and later calls return the
				// cached image; if decoding fails, imageData stays and the next call tries again.
				cachedImage = Image.createImage(imageData, 0, imageData.length);
				// done with image data
				imageData = null;
			} catch (Exception e) {
				// image contents is corrupt, send back null
				cachedImage = null;
			}
		}

		return cachedImage;
	}
	
	/**
	 * Accessors let GroupEnumerator share the static enumeration and store that enumerate sets up.
	 */
	static RecordEnumeration getEnumeration() {
		return enumeration;
	}

	static RecordEnumeration setEnumeration(RecordEnumeration enumeration) {
		return Group.enumeration = enumeration;
	}

	static RecordStore getStore() {
		return store;
	}
}
