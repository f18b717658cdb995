/*
 * Filter stream that base-64 encodes or decodes its source as it is read, depending on the encode
 * flag. fill reads up to 2048 raw bytes into buffer, runs them through the coder, and exposes the
 * result in decoder.output from pos up to limit. read and skip serve bytes from that window and
 * call fill only when it is empty. When the source ends, one last process call with finish set
 * flushes any bytes the coder still holds. Mark and reset are not supported.
 */
package net.dortavo;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Base64InputStream extends FilterInputStream
{
    // In:
    public boolean eof;
    public byte[] buffer;

    // Out:
    public int pos, limit;

    public final Base64Coder decoder;

    public Base64InputStream(InputStream in, int flags, boolean encode)
    {
        super(in);
        eof = false;
        buffer = new byte[2048];
        if (encode)
        {
            decoder = new Base64Encoder(flags, null);
        } else
        {
            decoder = new Base64Decoder(flags, null);
        }
        // Sized for the largest chunk fill ever passes in, 2048 bytes, so a single process call
        // always fits.
        decoder.output = new byte[decoder.maxOutputSize(2048)];
        pos = 0;
        limit = 0;
    }

    public int available()
    {
        // Counts only coded bytes already buffered, not unread bytes of the source.
        return limit - pos;
    }

    /**
     * Refills the input buffer.
     */
    public final void fill() throws IOException
    {
        if (eof)
        {
            return;
        }

        // May return fewer than 2048 bytes; only len bytes are handed to the coder.
        int len = in.read(buffer);

        boolean result;
        if (len == -1)
        {
            eof = true;
            // An empty final call with finish set flushes the coder's held-back bytes.
            result = decoder.process(EMPTY_BUFFER, 0, 0, true);
        } else
        {
            result = decoder.process(buffer, 0, len, false);
        }

        if (!result)
        {
            throw new IOException("bad base-64");
        }
        // Each fill overwrites the output, so fill is only called once pos has reached limit.
        limit = decoder.outputLength;
        pos = 0;
        // A chunk that the coder holds back whole (fewer than 3 bytes to encode) gives no output
        // yet: read on, so callers do not take the empty output for the end of the stream.
        if (limit == 0 && !eof)
        {
            fill();
        }
    }

    public void close() throws IOException
    {
        in.close();
        buffer = null;
    }

    public void mark(int readLimit)
    {
        throw new UnsupportedOperationException();
    }

    public boolean markSupported()
    {
        return false;
    }

    public int read() throws IOException
    {
        if (pos >= limit)
        {
            fill();
        }
        if (pos >= limit)
        {
            return -1;
        }
        // The mask maps bytes to 0..255, so a 0xFF byte is not mistaken for end of stream (-1).
        return decoder.output[pos++] & 0xFF;
    }

    public void reset()
    {
        throw new UnsupportedOperationException();
    }

    public long skip(long n) throws IOException
    {
        if (pos >= limit)
        {
            fill();
        }
        if (pos >= limit)
        {
            return 0;
        }
        // Skips within the current chunk only, so the result can be less than n, for example 100
        // when n is 500 and 100 bytes are buffered.
        long len = Math.min(n, limit - pos);
        pos += len;
        return len;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (pos >= limit)
        {
            fill();
        }
        if (pos >= limit)
        {
            return -1;
        }
        // Returns at most what is buffered, so callers may get fewer bytes than they asked for.
        len = Math.min(len, limit - pos);
        System.arraycopy(decoder.output, pos, b, off, len);
        pos += len;
        return len;
    }

    public static final byte[] EMPTY_BUFFER = new byte[0];
}
