/*
 * Reversible byte-array scrambling. Each step is an int array whose first entry picks copy,
 * rotate, block transpose or reverse, and whose later entries carry the amount and block size.
 * createAlgorithms draws a random step list, and applyAlgorithms runs it; with reverse=true it
 * runs the same list backwards with rotation amounts negated, which undoes the scramble. Every
 * transform returns a new array.
 */
package com.talrero.sc.security.util;

import java.security.SecureRandom;

public class Bytes
{
	private static final int COPY = 0;
	private static final int ROTATE = 1;
	private static final int TRANSPOSE = 2;
	private static final int REVERSE = 3;
	
	/**
	 * Each thread gets its own SecureRandom, created on its first getRandom call.
	 */
	private static ThreadLocal<SecureRandom> tLocalRand = new ThreadLocal<SecureRandom>()
	{
		protected SecureRandom initialValue()
		{
			long nanos = System.nanoTime();
			byte []seed = Long.toHexString(nanos).getBytes();
			return new SecureRandom(seed);
		}
	};
	
	private static SecureRandom getRandom()
	{
		return tLocalRand.get();
	}

	public static byte[] copy(byte[] x)
	{
		byte[] dest = null;
		if (x != null)
		{
			dest = new byte[x.length];
			System.arraycopy(x, 0, dest, 0, x.length);
		}
		return dest;
	}
	
	public static byte[] rotate(byte[] x, int amount)
	{
		byte[] dest = null;
		if (x != null)
		{
			dest = new byte[x.length];
			// Shifts right by amount with wrap-around: for {a,b,c,d} and amount 1, dest[0] =
			// x[modulus(-1,4)] = x[3], giving {d,a,b,c}; a negative amount shifts left.
			for (int i = 0; i < dest.length; i++)
				dest[i] = x[modulus(i - amount, dest.length)];
		}
		return dest;
	}
	
	public static byte[] rotate(byte[] x, int amount, int size)
	{
		byte[] dest = null;
		if (x != null)
		{
			dest = new byte[x.length];
			// The copy keeps trailing bytes past the last whole block, and a zero or negative size
			// skips the loop, so the copy comes back unchanged.
			System.arraycopy(x, 0, dest, 0, x.length); 
			int di = 0;
			for (int xi = 0; size != 0 && xi < x.length / size; xi++)
			{
				// di moves in step with xi*size+i, so each block of size bytes is rotated within
				// itself.
				for (int i = 0; i < size; i++, di++)
					dest[di] = x[xi * size + modulus(i - amount, size)];
			}
		}
		return dest;
	}
	
	public static byte[] reverse(byte[] x)
	{
		byte[] dest = null;
		if (x != null)
		{
			dest = new byte[x.length];
			int maxNdx = x.length - 1;
			for (int i = 0; i < x.length; i++)
				dest[i] = x[maxNdx - i];
		}
		return dest;
	}
	
	public static byte[] transpose(byte[] x)
	{
		return transpose(x, 2);
	}
	
	public static byte[] transpose(byte[] x, int size)
	{
		byte[] dest = null;
		if (x != null)
		{
			dest = new byte[x.length];
			System.arraycopy(x, 0, dest, 0, x.length);
			// Reverses each whole block: size 2 on {1,2,3,4,5} gives {2,1,4,3,5}, and the odd tail
			// byte stays from the copy. Applying it twice restores the input.
			for (int i = 0; size != 0 && i < dest.length / size; i++)
			{
				for (int j = 0; j < size; j++)
				{
					int offset = (size - j - 1);
					dest[i * size + j] = x[i * size + offset];
				}
			}
		}
		return dest;
	}
	
	public static byte[] applyAlgorithm(byte[] x, int[] algorithm, boolean reverse)
	{
		// A null or empty step, or an unrecognized code, falls through to a plain copy.
		int alg = (algorithm == null || algorithm.length == 0) ? 0 
																															: algorithm[0];
		switch (alg)
		{
			case ROTATE: return rotatePerAlgorithm(x, algorithm, reverse);
			case TRANSPOSE: 
				if (algorithm.length > 1)
				{
					int size = algorithm[1];
					return transpose(x, size);
				}
				else
					return transpose(x);
			case REVERSE: return reverse(x);
			case COPY: return copy(x);
		}
		return copy(x);
	}
	
	private static byte[] rotatePerAlgorithm(byte []x,int []algorithm,boolean reverse)
	{
		byte[] returnBytes = null;
		if (algorithm.length > 1)
		{
			// Negating the amount lets reverse=true undo a rotation; transpose and reverse are
			// their own inverses, so they ignore the flag.
			int amount = algorithm[1] * (reverse ? -1 : 1);
			if (algorithm.length > 2)
			{
				int size = algorithm[2];
				returnBytes = rotate(x, amount, size);
			}
			else
				returnBytes = rotate(x, amount);
		}
		else
			returnBytes = copy(x);
		return returnBytes;
	}
	
	public static byte[] applyAlgorithms(byte[] x, int[][] algorithms, boolean reverse)
	{
		byte[] b = new byte[x.length];
		System.arraycopy(x, 0, b, 0, x.length);
		if (algorithms != null)
		{
			for (int i = 0; i < algorithms.length; i++)
			{
				// Undoing must replay the steps from last to first.
				int index = (reverse ? algorithms.length - 1 - i : i);
				b = applyAlgorithm(b, algorithms[index], reverse);
			}
		}
		return b;
	}
	
	public static int[][] createAlgorithms(int maxSize)
	{
		return createAlgorithms(maxSize, 5, 0);
	}
	
	public static int[][] createAlgorithms(int maxSize, int maxAlgorithms)
	{
		return createAlgorithms(maxSize, maxAlgorithms, 0);
	}
	
	public static int[][] createAlgorithms(int maxSize, int maxAlgorithms, int minAlgorithms)
	{
		minAlgorithms = Math.max(0, minAlgorithms);
		maxAlgorithms = Math.max(1, maxAlgorithms);
		int algCountRange = maxAlgorithms - minAlgorithms;
		algCountRange = Math.max(1,  algCountRange);
		
		SecureRandom r = getRandom();
		// With the defaults (maxSize, 5, 0) this gives 1 to 5 steps; algCountRange stays at least
		// 1 because nextInt rejects zero.
		int numAlgorithms = 1 + minAlgorithms + r.nextInt(algCountRange);
		int[][] algorithms = new int[numAlgorithms][];
		for (int i = 0; i < numAlgorithms; i++)
		{
			int alg = (int) (r.nextDouble() * 4.0);
			switch (alg)
			{
				case ROTATE: 
				{
					// Amount and size fall roughly between -maxSize/2 and maxSize/2; a size of
					// zero or below makes the step a copy.
					int amount = (int)((r.nextDouble() - 0.50) * maxSize);
					if (r.nextDouble() > 0.5)
					{
						int size = (int)((r.nextDouble() - 0.50) * maxSize);
						algorithms[i] = new int[]{alg, amount, size};
					}
					else
						algorithms[i] = new int[]{alg, amount};
				}
				break;
				case TRANSPOSE: 
				{
					if (r.nextDouble() > 0.5)
					{
						int size = (int)((r.nextDouble() - 0.50) * maxSize);
						algorithms[i] = new int[]{alg, size};
					}
					else
						algorithms[i] = new int[]{alg};
				}
				break;
				default: 
					algorithms[i] = new int[]{alg};
			}
		}
		return algorithms;
	}
	
	public static byte[] indicesToValues(byte[] ary)
	{
		byte []result = null;
		if (ary != null)
		{
			int ndxLimit = ary.length;
			result = new byte[ary.length];
			for (int i = 0; i < ary.length; i++)
			{
				// Inverts a permutation: each value becomes the index where it sat, so {2,0,1}
				// becomes {1,2,0}.
				if (ary[i] < 0 || ary[i] >= ndxLimit)
				{
					String msg = "bad value: ary["+i+"]="+ary[i]+" is < 0 or >= " + ndxLimit;
					throw new IllegalArgumentException(msg);
				}
				result[ary[i]] = (byte)i;
			}
		}
		return result;
	}
	
	public static String toString(byte[] ary)
	{
		// Formats as "{ 1, 2 }"; an empty array gives "{  }".
		StringBuffer buf = new StringBuffer("{ ");
		for (int i = 0; i < ary.length; i++)
		{
			if (i > 0) buf.append(", ");
			buf.append(ary[i]);
		}
		buf.append(" }");
		
		return buf.toString();
	}

	private static int modulus(int x, int y)
	{
		int mod = (y == 0 ? 0 : x % y);
		// Moves a negative remainder into range: -1 % 4 is -1, which becomes 3; a y of 0 returns 0
		// instead of dividing by zero.
		return (mod * y < 0 ? mod + y : mod);
	}
}
