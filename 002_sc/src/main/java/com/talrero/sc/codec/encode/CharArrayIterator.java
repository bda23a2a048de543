package com.talrero.sc.codec.encode;

/**
 * iterator for a char array. instead of throwing an exception
 * will return a space when the array is exhausted.
 *
 */
class CharArrayIterator {
    private char[] theArray;
    int ndx;
    int len;
    
    CharArrayIterator(char[] inArray) {
        if (inArray != null) {
            len = inArray.length;
            theArray = new char[len];
            // Iterates over a copy, so changes to the caller's array do not affect it.
            System.arraycopy(inArray, 0, theArray, 0, len);
        }
        else {
        	// A null array behaves like an empty one.
        	theArray = new char[0];
        	len = 0;
        }
        ndx = 0;
    }

    public boolean hasNext() { return ndx < len; }
    
    public char next() {
        // Past the end this returns a space without advancing, so pos() stays at len.
        return ndx < len ? theArray[ndx++] : ' '; 
    }

    public int pos() { return ndx; }
    
    public void remove() { throw new UnsupportedOperationException(); }
}
