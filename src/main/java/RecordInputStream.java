import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Reads a file kept in record stores: the records of the store "name", then of "name1", "name2"
 * and so on, in the order RecordOutputStream wrote them.
 */
public final class RecordInputStream extends InputStream {
	private final String name;
	private int storeIndex = 0;
	private RecordStore store;
	/**
	 * Record ids start at 1 in every record store.
	 */
	private int recordId = 1;
	private byte[] record = new byte[0];
	private int position = 0;
	private final byte[] single = new byte[1];

	public RecordInputStream(String name) throws IOException {
		this.name = name;
		if (!openStore()) {
			throw new IOException("not found: " + name);
		}
	}

	/** Opens the store of the current index; false when there is none. */
	private boolean openStore() throws IOException {
		try {
			store = RecordStore.openRecordStore(RecordStoreFile.indexedName(name, storeIndex), false);
			recordId = 1;
			return true;
		} catch (RecordStoreNotFoundException e) {
			store = null;
			return false;
		} catch (RecordStoreException e) {
			throw new IOException(e.toString());
		}
	}

	/** Loads the next record into the buffer; false at the end of the last store. */
	private boolean nextRecord() throws IOException {
		try {
			while (store != null) {
				// The next id is asked for on every pass, so records added to the open store after
				// it was opened are still read.
				if (recordId < store.getNextRecordID()) {
					record = store.getRecord(recordId++);
					// An empty record reads as zero bytes, and read moves on to the next one.
					if (record == null) {
						record = new byte[0];
					}
					position = 0;
					return true;
				}
				store.closeRecordStore();
				store = null;
				storeIndex++;
				// When no store has the next index, store stays null and the loop ends: the file
				// stops at the first gap in the numbering.
				openStore();
			}
			return false;
		} catch (RecordStoreException e) {
			throw new IOException(e.toString());
		}
	}

	public int read() throws IOException {
		// Masked to 0..255 so that a byte 0xFF is not taken for the end (-1).
		return read(single, 0, 1) == -1 ? -1 : single[0] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		// A loop, because an empty record gives nothing to copy.
		while (position == record.length) {
			if (!nextRecord()) {
				return -1;
			}
		}
		int count = Math.min(len, record.length - position);
		System.arraycopy(record, position, b, off, count);
		position += count;
		return count;
	}

	public int available() {
		return record.length - position;
	}

	public void close() throws IOException {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e) {
				throw new IOException(e.toString());
			} finally {
				store = null;
				record = new byte[0];
				position = 0;
			}
		}
	}
}
