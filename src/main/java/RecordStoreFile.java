/*
 * Treats a named RMS record store as a ResourceStore. isReadOnly and getSize work on the chain of
 * stores name, name1, name2 and so on, up to 1000, built by indexedName. openOutput first deletes
 * that whole chain through isReadOnly. setName copies this content under the new name and then
 * deletes the old chain.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStoreFile implements ResourceStore {
	private String name;

	public RecordStoreFile(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	public final String[] getEntries(FileFilter filter) throws IOException {
		// The filter is ignored; every record store name is returned, and an empty array replaces
		// null.
		String[] files = RecordStore.listRecordStores();
		return files != null ? files : new String[0];
	}

	public final InputStream openInput() throws IOException {
		return new RecordInputStream(name);
	}

	public static String indexedName(String originalName, int index) {
		// Index 0 maps to the plain name; otherwise the index is appended, e.g. ("data", 2) gives
		// "data2".
		if (index == 0) {
			return originalName;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(originalName);
		sb.append(index);
		return sb.toString();
	}

	public final boolean isReadOnly() throws IOException {
		try {
			// Deletes stores in order until one is missing; that exception ends the loop quietly.
			// Other RMS errors are rethrown as IOException, and the method returns true whenever
			// it finishes.
			for (int i = 0; i < 1000; i++) {
				RecordStore.deleteRecordStore(indexedName(name, i));
			}
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
			throw new IOException(e.toString());
		}
		return true;
	}

	public final OutputStream openAppendOutput() throws Exception {
		// Appending is not supported and always throws.
		throw new IllegalArgumentException("5463");
	}

	public final OutputStream openOutput() throws IOException {
		isReadOnly();
		return new RecordOutputStream(name);
	}

	public final boolean isWritable() {
		String[] files = RecordStore.listRecordStores();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				// Only an exact match on the plain name, index 0, counts.
				if (files[i].equals(name)) {
					return true;
				}
			}
		}
		return false;
	}

	public final void setName(String newName) throws IOException {
		InputStream in = openInput();
		OutputStream out = new RecordStoreFile(newName).openOutput();

		byte[] buffer = new byte[4 * 1024];
		int read = 0;
		// Copies in 4 KB chunks until read returns -1.
		while (read != -1) {
			read = in.read(buffer);
			if (read > 0) {
				out.write(buffer, 0, read);
			}
		}
		in.close();
		out.close();

		isReadOnly();
	}

	public final long getSize() {
		long total = 0;
		try {
			// Adds record sizes store by store, using record IDs 1 to getNumRecords. The first
			// store that fails to open ends the loop, and the total so far is returned.
			for (int i = 0; i < 1000; i++) {
				String storeName = indexedName(name, i);
				RecordStore store = RecordStore.openRecordStore(storeName,
						false);
				for (int j = 0; j < store.getNumRecords(); j++) {
					total += store.getRecordSize(j + 1);
				}
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
		return total;
	}

	public final boolean isLocked() {
		return false;
	}

	public final boolean exists2() {
		return true;
	}
}
