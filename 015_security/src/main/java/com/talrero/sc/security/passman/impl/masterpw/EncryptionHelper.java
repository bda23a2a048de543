/*
 * Builds a byte array of a requested length from a seed array by repeating the seed bytes in an
 * order chosen by an id. getSeed sends a null or empty seed to a counting sequence and a one-byte
 * seed to a uniformly filled array. Longer seeds go to one of six reorderings, each of which
 * refills the output from the start of its pattern until every slot is written. No state is kept
 * between calls, and main exercises the cases by printing each source and result to standard
 * error.
 */
package com.talrero.sc.security.passman.impl.masterpw;

import java.io.PrintStream;

/**
 * This class is responsible for supplying an array of bytes
 * derived from an array of bytes.
 **/

public class EncryptionHelper
    {

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private EncryptionHelper()
        {
        // empty
        }


    /**
     * Return a byte array seeded by the passed array.
     **/
    public static byte [] getSeed( byte [] inSeed, int inId, int inSize )
        {
        // inSize sets the result length on every branch: zero gives an empty array, and a negative
        // size makes the array allocation throw NegativeArraySizeException.
        byte [] returnArray = null;
        if ( inSeed == null || inSeed.length == 0 )
            {
            // just start at 0 and keep going real dependable
            returnArray = noSeed( inSize );
            }
        else
            if ( inSeed.length == 1 )
                {
                // just use the common value
                returnArray = singleSeed( inSeed[0], inSize );
                }
            else
                {
                // generate a byte array of the appropriate
                // size and then permute it
                switch ( inId )
                    {
                    // Ids 1 to 5 pick a specific ordering; any other id, including 0 and
                    // negatives, falls to the default plain repeat.
                    case 1:
                        returnArray = algorithm1( inSeed, inSize );
                        break;
                    case 2:
                        returnArray = algorithm2( inSeed, inSize );
                        break;
                    case 3:
                        returnArray = algorithm3( inSeed, inSize );
                        break;
                    case 4:
                        returnArray = algorithm4( inSeed, inSize );
                        break;
                    case 5:
                        returnArray = algorithm5( inSeed, inSize );
                        break;
                    default:
                        returnArray = algorithm0( inSeed, inSize );
                        break;
                    }
                }

        return returnArray;
        }


    /**
     * Generate a byte array holding the sequence 0, 1, 2, ...
     **/
    private static byte [] noSeed( int inSize )
        {
        byte [] returnArray = new byte[inSize];

        for ( int ndx=0; ndx < inSize; ndx++ )
            {
            // The cast wraps past 127, so index 128 stores -128 and index 256 stores 0 again.
            returnArray[ndx] = (byte)ndx;
            }

        return returnArray;
        }


    private static byte [] singleSeed( byte inByte, int inSize )
        {
        byte [] returnArray = new byte[inSize];

        for ( int ndx=0; ndx < inSize; ndx++ )
            {
            // Every slot gets the same byte, so a single-byte seed gives the same result for every
            // id.
            returnArray[ndx] = inByte;
            }

        return returnArray;
        }


    private static byte [] algorithm0( byte [] inSeed, int inSize )
        {
        byte [] returnArray = new byte[inSize];
        int inNdx = 0;



        // outNdx advances only inside the inner loop, so each outer pass copies the seed once
        // more; getSeed only calls here with at least two bytes, so each pass makes progress. For
        // example, seed ABC and size 7 give ABCABCA.
        for ( int outNdx=0; outNdx < inSize; )
            {
            for ( inNdx=0; inNdx < inSeed.length; inNdx++, outNdx++ )
                {
                // The outNdx test stops a pass partway once the output is full, which ends the
                // outer loop too.
                if ( inNdx >= inSeed.length || outNdx >= inSize )
                    {
                    break;
                    }

                returnArray[outNdx] = inSeed[inNdx];
                }
            }
        return returnArray;
        }


    private static byte [] algorithm1( byte [] inSeed, int inSize )
        {
        byte [] returnArray = new byte[inSize];
        int inNdx = 0;

        for ( int outNdx=0; outNdx < inSize; )
                {
                // copy the elements in reverse
                for ( inNdx=inSeed.length-1; inNdx >= 0; inNdx--, outNdx++ )
                        {
                        if ( inNdx < 0 || outNdx >= inSize )
                                {
                                break;
                                }

                        returnArray[outNdx] = inSeed[inNdx];
                        }
                }

        return returnArray;
        }


    private static byte [] algorithm2( byte [] inSeed, int inSize )
        {
        byte [] returnArray = new byte[inSize];
        int inNdx = 0;

        for ( int outNdx=0; outNdx < inSize; )
            {
            // copy the even elements
            for ( inNdx=0; inNdx < inSeed.length; inNdx += 2, outNdx++ )
                {
                if ( inNdx >= inSeed.length || outNdx >= inSize )
                    {
                    break;
                    }

                returnArray[outNdx] = inSeed[inNdx];
                }

            // copy the odds elements
            for ( inNdx=1; inNdx < inSeed.length; inNdx += 2, outNdx++ )
                {
                if ( inNdx >= inSeed.length || outNdx >= inSize )
                    {
                    break;
                    }

                returnArray[outNdx] = inSeed[inNdx];
                }
            }

        return returnArray;
        }


    private static byte [] algorithm3( byte [] inSeed, int inSize )
        {
        byte [] returnArray = new byte[inSize];
        int inNdx = 0;

        int lastEvenNdx = 0;
        int lastOddNdx = 1;

        // Finds the highest even and odd index so both reverse walks start in range: length 24
        // gives 22 and 23, while length 5 gives 4 and 3.
        if ( inSeed.length % 2 == 0 )
            {
            lastEvenNdx = inSeed.length - 2;
            lastOddNdx = inSeed.length - 1;
            }
        else
            {
            lastEvenNdx = inSeed.length - 1;
            lastOddNdx = inSeed.length - 2;
            }

        for ( int outNdx=0; outNdx < inSize; )
            {
            // copy the even element in reverse
            for ( inNdx=lastEvenNdx; inNdx >= 0; inNdx -= 2, outNdx++ )
                {
                if ( outNdx >= inSize )
                    {
                    break;
                    }

                returnArray[outNdx] = inSeed[inNdx];
                }

            // copy the odds elements in reverse
            for ( inNdx=lastOddNdx; inNdx >= 0; inNdx -= 2, outNdx++ )
                {
                if ( outNdx >= inSize )
                    {
                    break;
                    }

                returnArray[outNdx] = inSeed[inNdx];
                }
            }

        return returnArray;
        }


    private static byte [] algorithm4( byte [] inSeed, int inSize )
        {
        byte [] returnArray = new byte[inSize];
        int inNdx = 0;

        for ( int outNdx=0; outNdx < inSize; )
            {
            // copy the odds elements
            for ( inNdx=1; inNdx < inSeed.length; inNdx += 2, outNdx++ )
                {
                if ( inNdx >= inSeed.length || outNdx >= inSize )
                    {
                    break;
                    }

                returnArray[outNdx] = inSeed[inNdx];
                }

            // copy the even elements
            for ( inNdx=0; inNdx < inSeed.length; inNdx += 2, outNdx++ )
                {
                if ( inNdx >= inSeed.length || outNdx >= inSize )
                    {
                    break;
                    }

                returnArray[outNdx] = inSeed[inNdx];
                }
            }

        return returnArray;
        }


    private static byte [] algorithm5( byte [] inSeed, int inSize )
        {
        byte [] returnArray = new byte[inSize];
        int inNdx = 0;

        int lastEvenNdx = 0;
        int lastOddNdx = 1;

        // Uses the same start-index rule as algorithm3, with the two walks swapped.
        if ( inSeed.length % 2 == 0 )
            {
            lastEvenNdx = inSeed.length - 2;
            lastOddNdx = inSeed.length - 1;
            }
        else
            {
            lastEvenNdx = inSeed.length - 1;
            lastOddNdx = inSeed.length - 2;
            }

        for ( int outNdx=0; outNdx < inSize; )
            {
            // copy the odds elements in reverse
            for ( inNdx=lastOddNdx; inNdx >= 0; inNdx -= 2, outNdx++ )
                {
                if ( outNdx >= inSize )
                    {
                    break;
                    }

                returnArray[outNdx] = inSeed[inNdx];
                }

            // copy the even element in reverse
            for ( inNdx=lastEvenNdx; inNdx >= 0; inNdx -= 2, outNdx++ )
                {
                if ( outNdx >= inSize )
                    {
                    break;
                    }

                returnArray[outNdx] = inSeed[inNdx];
                }
            }

        return returnArray;
        }


    /**
     * Test driver.
     **/
    public static void main( String [] inArgs )
        {
        // All output goes to standard error, so it stays separate from anything printed on
        // standard output.
        PrintStream msgDest = System.err;
        msgDest.println( "EncryptionHelper test begins" );

        byte [] nullSource = null;
        byte [] emptySource = new byte[0];
        byte [] shortSource = new byte[] { (byte)'A' };
        byte [] realSource = new byte[] {
                    (byte)'A', (byte)'B', (byte)'C', (byte)'D',
                    (byte)'E', (byte)'F', (byte)'G', (byte)'H',
                    (byte)'I', (byte)'J', (byte)'K', (byte)'L',
                    (byte)'M', (byte)'N', (byte)'O', (byte)'P',
                    (byte)'Q', (byte)'R', (byte)'S', (byte)'T',
                    (byte)'U', (byte)'V', (byte)'W', (byte)'X' };

        // Covers the fallback branches: a null seed and an empty seed both produce the counting
        // sequence whatever id is passed, and the one-byte seed produces sixteen copies of A.
        testOne( "null", 0, 4, nullSource, msgDest );

        testOne( "empty", 2, 8, emptySource, msgDest );

        testOne( "short", 4, 16, shortSource, msgDest );

        // The 24-letter seed with size 36 makes every ordering wrap around and restart its pattern
        // partway through.
        testOne( "real", 0, 36, realSource, msgDest );
        testOne( "real", 1, 36, realSource, msgDest );
        testOne( "real", 2, 36, realSource, msgDest );
        testOne( "real", 3, 36, realSource, msgDest );
        testOne( "real", 4, 36, realSource, msgDest );
        testOne( "real", 5, 36, realSource, msgDest );

        // A size smaller than the seed checks that a pass stops early, here after the twelve even
        // letters and the first four odd ones.
        testOne( "real", 2, 16, realSource, msgDest );

        msgDest.println( "program ends" );
        }

    private static void testOne( String inSourceTitle, int inId, int inSize,
                          byte [] inSource, PrintStream inMsgDest )
        {
        // Runs the generator and reports the input and output together so each case can be checked
        // by eye.
        byte [] result = getSeed( inSource, inId, inSize );
        dumpSourceAndResult( inSourceTitle, inId, inSize, inSource, result, inMsgDest );
        }

    private static void dumpSourceAndResult( String inSourceTitle, int inId, int inSize,
                                             byte [] inSource, byte [] inResult, PrintStream inMsgDest )
        {
        inMsgDest.println( "source: " + inSourceTitle + ", id: " + inId + ", size: " + inSize );

        if ( inSource == null )
            {
            inMsgDest.println( "...source: NULL!" );
            }
        else
            if ( inSource.length == 0 )
                {
                inMsgDest.println( "...source: EMPTY!" );
                }
            else
                {
                // Bytes are decoded with the platform default charset, so letter seeds print
                // readably while the counting bytes from noSeed print as control characters.
                inMsgDest.println( "...source: " + new String(inSource) );
                }

        if ( inResult == null )
            {
            inMsgDest.println( "...result: NULL!" );
            }
        else
            if ( inResult.length == 0 )
                {
                inMsgDest.println( "...result: EMPTY!" );
                }
            else
                {
                // Parentheses mark the start and end of the result, which makes trailing or
                // control characters easier to spot in the output.
                inMsgDest.println( "...result (" + new String(inResult) + ")" );
                }
        }
    }
