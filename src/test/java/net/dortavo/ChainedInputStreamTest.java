package net.dortavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import org.junit.Test;

public class ChainedInputStreamTest {

    @Test
    public void readsStreamsInOrderSkippingNulls() throws Exception {
        InputStream in = new ChainedInputStream(null, new ByteArrayInputStream("ab".getBytes()), null,
                new ByteArrayInputStream(new byte[0]), new ByteArrayInputStream("cd".getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[3];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        assertArrayEquals("abcd".getBytes(), out.toByteArray());
        assertEquals(-1, in.read());
    }
}
