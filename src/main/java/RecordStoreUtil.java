/*
 * Keeps one byte array per named RMS record store as its record 1: saveRecord adds or overwrites
 * it, loadRecord reads it back, and hasRecords checks for it. Stores are opened with create set,
 * so touching an absent store creates it, and failures surface as VmException with a code per
 * operation.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStoreUtil {
	public static void saveRecord(String recordStoreName, byte[] data) throws VmException {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			// In an empty store, addRecord gives the first record ID 1, so both branches write the
			// same record.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
		}
		catch (Exception e) {
			throw new VmException(255, e.toString());
		}
		finally {
			// Close errors are ignored, so they cannot replace the result or the thrown
			// VmException.
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
	
	public static void deleteStore(String recordStoreName) throws VmException {
		try {
			RecordStore.deleteRecordStore(recordStoreName);
		}
		catch (Exception e) {
			throw new VmException(256, e.toString());
		}
	}
	public static boolean hasRecords(String recordStoreName) {
		RecordStore recordStore = null;
		boolean found = false;
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			if (recordStore.getNumRecords() > 0) {
				found = true;
			}
		}
		catch (Exception e) {
			// an unreadable store counts as having no records
		}
		finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return found;
	}
	public static byte[] loadRecord(String recordStoreName) throws VmException {
		RecordStore recordStore = null;
		byte[] buffer;
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			// RMS returns null for a record with no data; callers get an empty array instead.
			if ((buffer = recordStore.getRecord(1)) == null) {
				buffer = new byte[0];
			}
		}
		catch (Exception e) {
			throw new VmException(257, e.toString() + " " + recordStoreName);
		}
		finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return buffer;
	}
}
