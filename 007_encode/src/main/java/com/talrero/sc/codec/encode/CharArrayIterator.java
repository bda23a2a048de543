/*
 * Steps forward through a char array one char at a time, counting the reads, and treats a null
 * array as empty.
 */
package com.talrero.sc.codec.encode;

class CharArrayIterator
{
  private char[] theArray;
  int ndx;
  int len;

  CharArrayIterator( char[] inArray )
  {
    this.theArray = inArray;
    ndx = 0;
    len = inArray == null ? 0 : inArray.length;
  }

  public boolean hasNext()
  {
    return ndx < len ;
  }

  public char next()
  {
    if( ndx < len )
    {
      return theArray[ndx++];
    }
    else
    {
      // past the end, return a blank
      return ' ';
    }
  }

  /**
   * Index of the next char to read, which equals the number of chars consumed so far.
   */
  public int pos()
  {
    return ndx;
  }

  public void remove()
  {
    throw new UnsupportedOperationException( );
  }
}
