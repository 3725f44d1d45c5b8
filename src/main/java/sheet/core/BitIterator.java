/*
 * Yields the one-based positions of an int's set bits, lowest first; next returns the position
 * computed ahead of time, so hasNext only has to test it for zero.
 */
package sheet.core;

public class BitIterator {
    int mask;
    int shift;
    int nextBit;

    public BitIterator(int mask) {
        init(mask);
    }
    
    public void init(int mask) {
        this.mask = mask;
        shift = 0;
        nextBit = advance();
    }

    public boolean hasNext() { return nextBit != 0; }
    
    public int next() {
        int curBit = nextBit;
        nextBit = advance();
        return curBit;
    }

    /**
     * Example: mask 0b1010 yields 2, then 4, and after that advance returns 0.
     */
    private int advance() {
        int i = 0;
        while (mask != 0 && (mask & 1) == 0) {
            mask >>>= 1;
            shift++;
        }

        if (mask != 0) {
            mask >>>= 1;
            i = ++shift;
        }
        
        return i;
    }     
}
