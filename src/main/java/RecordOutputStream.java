import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Writes a file into record stores in records of up to 4 KB: into the store "name" and, once a
 * store is full, into "name1", "name2" and so on (see RecordStoreFile.indexedName).
 */
public final class RecordOutputStream extends OutputStream implements StreamSource {
	private static final int RECORD_SIZE = 4096;

	private final String name;
	private int storeIndex = 0;
	private RecordStore store;
	private final byte[] buffer = new byte[RECORD_SIZE];
	private int count = 0;

	public RecordOutputStream(String name) throws IOException {
		this.name = name;
		store = open(0);
	}

	private RecordStore open(int index) throws IOException {
		try {
			return RecordStore.openRecordStore(RecordStoreFile.indexedName(name, index), true);
		} catch (RecordStoreException e) {
			throw new IOException(e.toString());
		}
	}

	public void write(int b) throws IOException {
		// A full buffer goes out only when more bytes arrive, or on flush and close.
		if (count == RECORD_SIZE) {
			flush();
		}
		buffer[count++] = (byte) b;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			if (count == RECORD_SIZE) {
				flush();
			}
			int n = Math.min(len, RECORD_SIZE - count);
			System.arraycopy(b, off, buffer, count, n);
			count += n;
			off += n;
			len -= n;
		}
	}

	/** Stores the buffered bytes as one record, moving on to the next store when one is full. */
	public void flush() throws IOException {
		if (store == null) {
			throw new IOException("closed");
		}
		if (count == 0) {
			return;
		}
		try {
			try {
				store.addRecord(buffer, 0, count);
			} catch (RecordStoreFullException e) {
				store.closeRecordStore();
				// Cleared first so that, when open fails, later calls see a closed stream rather
				// than a closed store.
				store = null;
				store = open(++storeIndex);
				store.addRecord(buffer, 0, count);
			}
		} catch (RecordStoreException e) {
			throw new IOException(e.toString());
		}
		count = 0;
	}

	/** Reads back what has been flushed so far, as a download does while it is written. */
	public InputStream openStream() throws IOException {
		// Only flushed records are seen; up to 4096 buffered bytes are not yet there.
		return new RecordInputStream(name);
	}

	public void close() throws IOException {
		if (store != null) {
			try {
				// store is cleared in finally even when flush fails, and the buffered bytes are
				// then lost.
				flush();
				store.closeRecordStore();
			} catch (RecordStoreException e) {
				throw new IOException(e.toString());
			} finally {
				store = null;
			}
		}
	}
}
