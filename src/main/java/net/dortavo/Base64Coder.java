/*
 * Abstract base-64 coder: process fills the caller-allocated output array and sets outputLength.
 */
package net.dortavo;

public abstract class Base64Coder
{
    // Output gets saved in here.
    public byte[] output;
    public int outputLength;

    public abstract boolean process(byte[] input, int offset, int len, boolean finish);

    public abstract int maxOutputSize(int len);
}
