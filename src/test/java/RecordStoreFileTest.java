/*
 * Writes 10000 bytes through a RecordStoreFile in two writes, reopens it by name, and checks its
 * size and its content, read back in 3000-byte chunks until read returns -1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

public class RecordStoreFileTest {

    /** A file longer than one record is written to a record store and read back whole. */
    @Test
    public void writtenFileReadsBack() throws Exception {
        TestHost.install(true);
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) {
            // i * 7 cut to a byte makes each value depend on its position, so bytes that are lost,
            // repeated or out of order would fail the compare.
            data[i] = (byte) (i * 7);
        }

        OutputStream out = new RecordStoreFile("track.sdc").openOutput();
        out.write(data, 0, 6000);
        out.write(data, 6000, 4000);
        out.close();

        RecordStoreFile file = new RecordStoreFile("track.sdc");
        assertEquals(10000, file.getSize());
        InputStream in = file.openInput();
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        byte[] buffer = new byte[3000];
        int n;
        // Reads return 3000, 3000, 3000 and 1000 bytes, then -1 ends the loop.
        while ((n = in.read(buffer)) != -1) {
            back.write(buffer, 0, n);
        }
        in.close();
        assertArrayEquals(data, back.toByteArray());
    }
}
