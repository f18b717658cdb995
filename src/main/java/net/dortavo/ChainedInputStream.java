/*
 * Reads several input streams in order as one stream. Null entries are skipped, and each stream is
 * closed when it is used up or when the chain is closed. advance moves to the next stream, read
 * falls through to it on -1, and close calls advance until none are left.
 */
package net.dortavo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class ChainedInputStream extends InputStream
{
    public InputStream[] streams;
    public int index;

    public ChainedInputStream(InputStream... streams)
    {
        if (streams.length == 0)
        {
            throw new IllegalArgumentException("Input streams parameter are not valid");
        }

        // The array is copied, so later changes to the caller's array do not change the order.
        this.streams = Arrays.copyOf(streams, streams.length);
        // -1 means no current stream, so the constructor's advance closes nothing and moves to the
        // first non-null entry.
        this.index = -1;

        advance();
    }

    /**
     * Closes the current stream and moves to the next non-null one.
     */
    public final boolean advance()
    {
        if (index != -1 && index < streams.length)
        {
            try
            {
                streams[index].close();
            } catch (IOException e)
            {
                // Do nothing
            }
        }
        do
        {
            index += 1;
        } while (index < streams.length && streams[index] == null);

        // With {a, null, b}: the first call lands on a, the next closes a and skips to b, and the
        // third closes b and returns false.
        return index < streams.length;
    }

    public int read() throws IOException
    {
        int c = -1;
        // If every entry is null, index already equals the length and read returns -1 at once.
        if (index > -1 && index < streams.length)
        {
            do
            {
                c = streams[index].read();
            } while (c == -1 && advance());
        }
        return c;
    }

    @Override
    public void close() throws IOException
    {
        while (advance())
        {
            // Each call closes the current stream and moves to the next one.
        }
    }
}
