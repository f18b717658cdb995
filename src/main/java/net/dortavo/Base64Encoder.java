/*
 * Turns bytes into Base64 text in chunks, writing each call's result into the output array given
 * to the constructor from index 0 and setting outputLength. Each full 3-byte group becomes four
 * alphabet characters. Bytes left over at the end of a call without finish wait in tail and go in
 * front of the next call's input. On finish the last one or two bytes are written, padded with '='
 * unless NO_PADDING is set, and a line end closes a non-empty last line when wrapping.
 * maxOutputSize sizes that array from an input length.
 */
package net.dortavo;

/**
 * Streaming Base64 encoder. Flags (as android.util.Base64): 1 = no padding, 2 = no line wrap,
 * 4 = CRLF line ends, 8 = URL-safe alphabet. Without flag 2 a line end follows every 76 output
 * characters and the last line. Up to two input bytes are held back between calls until
 * {@code finish}.
 */
public class Base64Encoder extends Base64Coder
{
    public static final int NO_PADDING = 1;
    public static final int NO_WRAP = 2;
    public static final int CRLF = 4;
    public static final int URL_SAFE = 8;

    /** Number of 4-character groups on one line (76 characters). */
    public static final int LINE_GROUPS = 19;

    private static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
    private static final byte[] ALPHABET_URL_SAFE =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".getBytes();

    public final boolean doPadding;
    public final boolean doNewline;
    public final boolean doCr;
    private final byte[] alphabet;

    /**
     * Never holds more than two bytes, since three would already make a group; tailLen counts them
     * from one call to the next.
     */
    private final byte[] tail = new byte[2];
    private int tailLen;
    /**
     * Kept across calls so lines still break every 76 characters when the input arrives in chunks.
     */
    private int groupsOnLine;

    public Base64Encoder(int flags, byte[] output)
    {
        this.output = output;
        doPadding = (flags & NO_PADDING) == 0;
        doNewline = (flags & NO_WRAP) == 0;
        doCr = (flags & CRLF) != 0;
        alphabet = (flags & URL_SAFE) == 0 ? ALPHABET : ALPHABET_URL_SAFE;
    }

    @Override
    public int maxOutputSize(int len)
    {
        // For len 10: (12 / 3) * 4 + 4 = 20; with wrapping, 20 / 76 + 1 adds one byte, or two with
        // CRLF, making 21 or 22.
        int size = (len + 2) / 3 * 4 + 4;
        if (doNewline)
        {
            size += (size / (LINE_GROUPS * 4) + 1) * (doCr ? 2 : 1);
        }
        return size;
    }

    @Override
    public boolean process(byte[] input, int offset, int len, boolean finish)
    {
        byte[] out = output;
        int op = 0;
        int p = offset;
        int end = offset + len;

        while (tailLen + (end - p) >= 3)
        {
            // Held-back bytes come first: with tailLen 2 and one new byte, b0 and b1 come from
            // tail and b2 from input; tailLen is then 0, so later rounds read input alone.
            int b0 = tailLen > 0 ? tail[0] : input[p++];
            int b1 = tailLen > 1 ? tail[1] : input[p++];
            int b2 = input[p++];
            tailLen = 0;
            // Masking with 0xff undoes the sign extension of negative bytes before they are packed
            // into 24 bits.
            int v = ((b0 & 0xff) << 16) | ((b1 & 0xff) << 8) | (b2 & 0xff);
            out[op++] = alphabet[(v >> 18) & 0x3f];
            out[op++] = alphabet[(v >> 12) & 0x3f];
            out[op++] = alphabet[(v >> 6) & 0x3f];
            out[op++] = alphabet[v & 0x3f];
            // After 19 groups, which is 76 characters, a line end is written and the count starts
            // again.
            if (doNewline && ++groupsOnLine == LINE_GROUPS)
            {
                op = newline(out, op);
                groupsOnLine = 0;
            }
        }

        if (finish)
        {
            if (tailLen + (end - p) > 0)
            {
                // One leftover byte gives two characters plus "==", two bytes give three plus "=";
                // the missing low bits are zero.
                boolean two = tailLen + (end - p) > 1;
                int b0 = tailLen > 0 ? tail[0] : input[p++];
                int b1 = 0;
                if (two)
                {
                    b1 = tailLen > 1 ? tail[1] : input[p++];
                }
                tailLen = 0;
                int v = ((b0 & 0xff) << 16) | ((b1 & 0xff) << 8);
                out[op++] = alphabet[(v >> 18) & 0x3f];
                out[op++] = alphabet[(v >> 12) & 0x3f];
                if (two)
                {
                    out[op++] = alphabet[(v >> 6) & 0x3f];
                } else if (doPadding)
                {
                    out[op++] = '=';
                }
                if (doPadding)
                {
                    out[op++] = '=';
                }
                // The short group counts toward the line, so the closing line end below is written
                // even when no full group came before it.
                groupsOnLine++;
            }
            // groupsOnLine is 0 just after a wrap in the loop, so no second line end follows it,
            // and a stream with no input writes nothing.
            if (doNewline && groupsOnLine > 0)
            {
                op = newline(out, op);
            }
            // Cleared so the encoder can start a new stream on its next call.
            groupsOnLine = 0;
        } else
        {
            // Keep what does not fill a 3-byte group for the next call.
            while (p < end)
            {
                // The loop above leaves fewer than three bytes, so this writes at most two.
                tail[tailLen++] = input[p++];
            }
        }

        outputLength = op;
        return true;
    }

    private int newline(byte[] out, int op)
    {
        if (doCr)
        {
            out[op++] = '\r';
        }
        out[op++] = '\n';
        return op;
    }
}
