import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class LimitedInputStreamTest {

    /** A part of a shared stream ends after its length; the next part starts right behind it. */
    @Test
    public void readsAtMostItsLength() throws Exception {
        ByteArrayInputStream shared = new ByteArrayInputStream(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 });
        LimitedInputStream first = new LimitedInputStream(shared, true, 4);

        byte[] buffer = new byte[10];
        // Ten bytes are asked for, but only the four within the limit come back.
        assertEquals(4, first.read(buffer, 0, 10));
        assertEquals(3, buffer[3]);
        assertEquals(-1, first.read());
        // The shared stream was read only up to the limit, so its next byte is the fifth.
        assertEquals(4, shared.read());
    }
}
