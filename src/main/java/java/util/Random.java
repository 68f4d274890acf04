package java.util;

import java.io.Serializable;

/**
 * A simple Pseudo Random Number generator.
 * This is by no means a cryptographically
 * secure pseudo random number generator.
 * 
 */
public class Random implements Serializable
{
	/**
	 * Serial version for the serializable data.
	 */
	private static final long serialVersionUID = 3905348978240129619L;
	// Fields
	/**
	* Instance variable: The seed of the pseudo random number generator
	*/
	protected long seed;
	
	/** 
	 * The saved double value of nextNextGaussian
	 */
	protected double nextNextGaussian;
	
	/** 
	 * Boolean gaussian validity flag
	 */
	protected boolean haveNextNextGaussian;
	
	// Constructors
	/**
	 * General Creator of the Random Number Object 
	 */
	public Random()
	{
		// Two instances created in the same millisecond produce the same sequence.
		this(System.currentTimeMillis());
	}

	/**
	 * Parameterized Creator of the Random Number Object
	 */
	public Random(long inSeed)
	{
		setSeed(inSeed);
	}

	// Methods   
	/**
	 * Generate an int made up of the given number of random bits
	 * @param bits Number of bits to populate
	 */
	protected synchronized int next(int bits)
	{
		// One 48-bit linear congruential step; the mask keeps the state below 2^48.
		seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
		// Returns the top bits of the state. With 32 bits, the cast keeps the sign bit.
		return (int)(seed >>> (48 - bits));
	}

	/**
	* Populates an input array of bytes with random bytes. 
	* @param bytes Array of bytes of any size to be populated with random bytes.
	*/
	public void nextBytes(byte bytes[])
	{
		int length = bytes.length;
		int j = 0;
		
		for (int index = 0; index < length; index++)
		{
			// One int supplies four bytes, lowest byte first. A length of 6 uses two ints and
			// drops the top two bytes of the second.
			if ((index & 3) == 0)
			{	
				j = nextInt();
			} else
			{
				j >>>= 8;
			}
			bytes[index] = (byte)j;
		}
	}

	/**
	* Gets next random double.
	* @return Uniformly distributed double value random from current sequence. 
	*/
	public double nextDouble()
	{
		// 26 + 27 = 53 random bits divided by 2^53 give a value in [0, 1).
		return ( (((long)next(26) << 27) + next(27))
			/ (double)(1L << 53) );
	}

	/**
	* Gets next random float.
	* @return Uniformly distributed float value random from current sequence. 
	*/
	public float nextFloat()
	{
		// 24 random bits divided by 2^24 give a value in [0, 1).
		return next(24) / ((float)(1 << 24));   
	}

	/**
	* Gets next random double with Gaussian normal distribution.
	* @return random double value in Gaussian normal distribution.
	*/
	public synchronized double nextGaussian()
	{
		if (haveNextNextGaussian)
		{
			haveNextNextGaussian = false;
			return nextNextGaussian;
		}
		double d;
		double d1;
		double s;
		// Points outside the unit circle are rejected. Each accepted point yields two values, and
		// the second is cached for the next call.
		do
		{
			d = 2D * nextDouble() - 1.0D;
			d1 = 2D * nextDouble() - 1.0D;
			s = d * d + d1 * d1;
		} while (s >= 1.0D);
		double multiplier = Math.sqrt(-2D * Math.log(s)/s);
		nextNextGaussian = d1 * multiplier;
		haveNextNextGaussian = true;
		return d * multiplier;
	}

	/**
	* Gets next random integer.
	* @return Uniformly distributed integer value randomly selected from current sequence. 
	*/
	public int nextInt()
	{
		return next(32);
	}

	/**
	* Gets next random long value.
	* @return Uniformly distributed long value randomly selected from current sequence. 
	*/
	public long nextLong()
	{
		return ((long)next(32) << 32) + next(32);
	}
	
	/**
	 * Set the seed of the Pseudo-random number system
	 * @param newSeed Actual new seed, different seed values give different 
	 * sequences.
	 */
	public synchronized void setSeed(long newSeed)
	{
		// The cached Gaussian is cleared so that the sequence depends only on the new seed.
		seed = (newSeed ^ 0x5DEECE66DL) & ((1L << 48) - 1);
		haveNextNextGaussian = false;
	}
}
