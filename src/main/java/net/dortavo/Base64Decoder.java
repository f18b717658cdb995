package net.dortavo;

/**
 * Streaming Base64 decoder. Flag 8 selects the URL-safe alphabet ('-' and '_'); other flags have
 * no effect on decoding. Characters outside the alphabet (line ends, spaces) are skipped. Padding
 * is optional at the end; data after the padding, or a lone character in the last group, is bad
 * input and makes {@link #process} return false.
 */
public class Base64Decoder extends Base64Coder
{
    public static final int URL_SAFE = 8;

    private static final int SKIP = -1;
    private static final int PAD = -2;

    private static final int[] DECODE = table(false);
    private static final int[] DECODE_URL_SAFE = table(true);

    private final int[] alphabet;

    /** Number of characters of the current 4-character group seen so far (0-3). */
    private int state;
    /** Bits of the current group. */
    private int value;
    /** Set once padding was read: then only skipped characters or more padding may follow. */
    private boolean padded;
    private int padCount;

    public Base64Decoder(int flags, byte[] output)
    {
        this.output = output;
        alphabet = (flags & URL_SAFE) == 0 ? DECODE : DECODE_URL_SAFE;
    }

    private static int[] table(boolean urlSafe)
    {
        int[] t = new int[256];
        java.util.Arrays.fill(t, SKIP);
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
                + (urlSafe ? "-_" : "+/");
        for (int i = 0; i < chars.length(); i++)
        {
            t[chars.charAt(i)] = i;
        }
        t['='] = PAD;
        return t;
    }

    @Override
    public int maxOutputSize(int len)
    {
        return len * 3 / 4 + 10;
    }

    @Override
    public boolean process(byte[] input, int offset, int len, boolean finish)
    {
        byte[] out = output;
        int op = 0;
        int end = offset + len;

        for (int p = offset; p < end; p++)
        {
            int d = alphabet[input[p] & 0xff];
            if (d == SKIP)
            {
                continue;
            }
            if (d == PAD)
            {
                // Padding may only complete a group of 2 ("xx==") or 3 ("xxx=") characters.
                if (!padded)
                {
                    if (state < 2)
                    {
                        return fail();
                    }
                    padCount = state == 2 ? 2 : 1;
                    op = flushPartial(out, op);
                    padded = true;
                }
                if (--padCount < 0)
                {
                    return fail();
                }
                continue;
            }
            if (padded)
            {
                return fail();
            }
            value = (value << 6) | d;
            if (++state == 4)
            {
                out[op++] = (byte) (value >> 16);
                out[op++] = (byte) (value >> 8);
                out[op++] = (byte) value;
                state = 0;
                value = 0;
            }
        }

        if (finish)
        {
            if (!padded)
            {
                if (state == 1)
                {
                    return fail();
                }
                op = flushPartial(out, op);
            }
            state = 0;
            value = 0;
            padded = false;
            padCount = 0;
        }

        outputLength = op;
        return true;
    }

    /** Writes the bytes of an unfinished group of 2 or 3 characters. */
    private int flushPartial(byte[] out, int op)
    {
        if (state == 2)
        {
            out[op++] = (byte) (value >> 4);
        } else if (state == 3)
        {
            out[op++] = (byte) (value >> 10);
            out[op++] = (byte) (value >> 2);
        }
        state = 0;
        value = 0;
        return op;
    }

    private boolean fail()
    {
        outputLength = 0;
        return false;
    }
}
