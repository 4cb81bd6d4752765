/*
 * Keeps one byte array per RecordStore: it is written by deleting and recreating the store and
 * read back as record 1. It also drains input streams into byte arrays, and property lookups go
 * straight to System.getProperty. Parameters typed Object are cast, so wrong types throw
 * ClassCastException.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Low-level utility for storage record saving and loading.
 * Also provides uniform access to system properties.
 */
public final class StorageUtil {

    /**
     * Created eagerly; getInstance only rebuilds it if it is null, and decodeString is the sole
     * instance method.
     */
    private static StorageUtil INSTANCE = new StorageUtil();

    public static final StorageUtil getInstance() {
        if (INSTANCE == null) INSTANCE = new StorageUtil();
        return INSTANCE;
    }

    public static Object readStream(Object source) throws Exception {
        InputStream inputStream = (InputStream) source;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;
        // Copies in 1 KB chunks until the end of the stream; the stream is left open for the
        // caller.
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        return outputStream.toByteArray();
    }

    public static Object readRecord(Object storeName, Object notFoundMessage) throws Exception {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore((String) storeName, false);
            // Record 1 is the record that writeRecord adds to its freshly created store.
            byte[] data = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            return data;
        } catch (RecordStoreNotFoundException ex) {
            // A missing store becomes a plain Exception carrying the caller's message.
            throw new Exception((String) notFoundMessage);
        } catch (Exception ex) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception exc) {
            }
            throw ex;
        }
    }

    public static void writeRecord(Object data, String storeName) throws Exception {
        RecordStore recordStore = null;
        try {
            try {
                // A failed delete, such as when the store does not exist, is ignored, so the new
                // store holds only this record.
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception ex) {
            }
            recordStore = RecordStore.openRecordStore(storeName, true);

            byte[] byteData = (byte[]) data;
            int length = byteData.length;

            recordStore.addRecord(byteData, 0, length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception exc) {
            }
            throw e;
        }
    }

    public final String decodeString(byte[] key) {
        return getProperty(new String(key));
    }

    public static String getProperty(String key) {
        return System.getProperty(key);
    }
}
