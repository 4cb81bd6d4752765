/*
 * Keeps the set of hidden track sources, stored as newline-separated ISO-8859-1 text in the
 * "@rms/hiddenTracks" source. The constructor loads it only when the showHideTrackCmd setting is
 * on. filterVisible drops hidden records from lists. getHiddenFlags and saveHidden exchange the
 * set as a flag array parallel to a record array.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class HiddenTracks {
	/**
	 * Only the keys matter; every value is the same source name string.
	 */
	private Hashtable hiddenKeys = new Hashtable();
	private boolean showHideEnabled = Application.getInstance().config
			.getBoolean("showHideTrackCmd", false);

	public HiddenTracks() {
		if (this.showHideEnabled) {
			InputStream stream = null;
			try {
				byte[] bytes = CodecUtil.readFully(stream = Application
						.getInstance().createSource("@rms/hiddenTracks")
						.openInput(), -1);
				stream.close();
				DelimitedReader reader = new DelimitedReader(new String(bytes,
						"ISO8859_1"), '\n');
				while (reader.hasNext()) {
					String key = reader.readField();
					this.hiddenKeys.put(key, "@rms/hiddenTracks");
				}
			} catch (Exception e) {
				// A failed read keeps whatever keys were read so far, possibly none, and nothing
				// is thrown.
				if (stream != null)
					try {
						stream.close();
					} catch (IOException ignored) {
					}
			}
		}
	}

	private boolean isHidden(StoredRecord record) {
		if (this.hiddenKeys.get(record.source) != null) {
			return true;
		}
		return false;
	}

	public final void saveHidden(StoredRecord[] records, boolean[] flags)
			throws Exception {
		// The set is rebuilt in memory before writing, so a failed write still changes it and then
		// rethrows. flags sets the length, and records must be at least as long.
		this.hiddenKeys.clear();
		int i = 0;
		StringBuffer buffer = new StringBuffer();
		for (; i < flags.length; i++) {
			if (!flags[i])
				continue;
			this.hiddenKeys.put(((BaseEntry) records[i]).source,
					"@rms/hiddenTracks");
			buffer.append(((BaseEntry) records[i]).source).append('\n');
		}

		OutputStream stream = null;
		try {
			stream = Application.getInstance().createSource(
					"@rms/hiddenTracks").openOutput();
			stream.write(buffer.toString().getBytes("ISO8859_1"));
			stream.close();
		} catch (Exception e) {
			if (stream != null)
				try {
					stream.close();
				} catch (IOException ignored) {
				}
			throw e;
		}
	}

	public final StoredRecord[] filterVisible(StoredRecord[] records) {
		// With no hidden tracks the same array is returned; otherwise a new array holding only the
		// visible records.
		if (this.hiddenKeys.size() > 0) {
			Vector vector = new Vector();
			for (int i = 0; i < records.length; i++) {
				if (isHidden(records[i])) {
					continue;
				}
				vector.addElement(records[i]);
			}
			records = new StoredRecord[vector.size()];
			vector.copyInto(records);
		}
		return records;
	}

	public final boolean[] getHiddenFlags(StoredRecord[] records) {
		boolean[] flags = new boolean[records.length];
		for (int i = 0; i < records.length; i++) {
			flags[i] = isHidden(records[i]);
		}
		return flags;
	}
}
