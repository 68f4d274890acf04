package java.lang;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * This class works copy-on-write with String. toString hands value to a new String and sets
 * shared. Every mutator that writes into the existing array first calls defect() while shared, so
 * the String never sees later changes.
 */
public final class StringBuffer implements Serializable
{
	private static final long serialVersionUID = 3388685877147921107L;

	/**
	 * The buffer that contains this string buffer's characters.
	 */
	char value[];

	/**
	 * The number of valid characters in this string buffer.
	 */
	int count = 0;

	/**
	 * Indicates that this string buffer is shared.
	 */
	boolean shared = false;

	/**
	 * Constructs a string buffer with no characters inside and an
	 * initial capacity of 16 characters.
	 */
	public StringBuffer ()
	{
		this.value = new char[16];
	}

	/**
	 * Constructs a string buffer with no characters inside and an
	 * initial capacity of  "capacity" characters.
	 */
	public StringBuffer (int capacity)
	{
		this.value = new char[capacity];
	}

	/**
	 * Constructs a string buffer with the same characters inside and an
	 * initial capacity of  "str.length()+16" characters.
	 */
	public StringBuffer (String str)
	{
		// A null argument becomes the four characters "null", as in append.
		if (str == null)
		{
			str = "null";
		}

		this.count = str.count;
		this.value = new char[count + 16];
		System.arraycopy(str.value, str.offset, this.value, 0, count);
	}

	/**
	 * Appends the string representation of the char argument to this string buffer.
	 */
	public synchronized StringBuffer append (char ch)
	{
		// checkBufferSize returns true when the old array is kept. If that array is shared, it
		// must be copied before the write. A freshly grown array is already private.
		if (checkBufferSize(count + 1) && shared)
		{
			defect();
		}

		value[count++] = ch;
		return this;
	}

	/**
	 * Appends the string representation of the double argument to this string buffer.
	 */
	public StringBuffer append (double d)
	{
		return this.append(Double.toString(d));
	}

	/**
	 * Appends the string representation of the float argument to this string buffer.
	 */
	public StringBuffer append (float f)
	{
		return this.append(Float.toString(f));
	}

	/**
	 * Appends the string representation of the int argument to this string buffer.
	 */
	public StringBuffer append (int i)
	{
		return this.append(Integer.toString(i, 10));
	}

	/**
	 * Appends the string representation of the long argument to this string buffer.
	 */
	public StringBuffer append (long l)
	{
		return this.append(Long.toString(l));
	}

	/**
	 * Appends the string representation of the Object argument to this string buffer.
	 */
	public StringBuffer append (Object obj)
	{
		return this.append(String.valueOf(obj));
	}

	/**
	 * Appends the string to this string buffer.
	 */
	public synchronized StringBuffer append (String str)
	{
		if (str == null)
		{
			str = "null";
		}

		int len = str.count;
		int newCount = count + len;

		if (checkBufferSize(newCount) && shared)
		{
			defect();
		}

		System.arraycopy(str.value, str.offset, value, count, len);
		count = newCount;
		return this;
	}

	/**
	 * Appends the string representation of the boolean argument to this string buffer.
	 */
	public StringBuffer append (boolean b)
	{
		return this.append(b ? "true" : "false");
	}

	/**
	 * Appends the string representation of the char array argument to this string buffer.
	 */
	public StringBuffer append (char[] str)
	{
		return this.append(str, 0, str.length);
	}

	/**
	 * Appends the string representation of a subarray of the char array
	 * argument to this string buffer.
	 */
	public synchronized StringBuffer append (char[] str, int offset, int len)
	{
		int newCount = count + len;
		if (checkBufferSize(newCount) && shared)
		{
			defect();
		}

		System.arraycopy(str, offset, value, count, len);
		count = newCount;
		return this;
	}

	/**
	 * Returns the current capacity of the String buffer.
	 */
	public int capacity ()
	{
		return this.value.length;
	}

	/**
	 * Returns the character at the specified index of this string buffer.
	 *
	 * @param    index   The index of the character
	 */
	public synchronized char charAt (int index)
	{
		if ((index < 0) || (index >= count))
		{
			throw new StringIndexOutOfBoundsException(index);
		}

		return value[index];
	}

	/**
	 * Grows the buffer only if it is smaller than minimumCapacity; it is
	 * never shrunk. Returns true if the buffer was left as it was, and
	 * false if a new, unshared buffer was allocated.
	 */
	private boolean checkBufferSize (int minimumCapacity)
	{
		int oldCapacity = value.length;

		if (minimumCapacity > oldCapacity)
		{
			// The buffer grows to twice the old capacity plus 2, for example 16 to 34. If that is
			// still too small, it grows to exactly the requested size.
			int newCapacity = (oldCapacity + 1) << 1;
			if (minimumCapacity > newCapacity)
			{
				newCapacity = minimumCapacity;
			}

			char oldValue[] = value;
			value = new char[newCapacity];
			// Only the first count chars are copied. The rest are zero from the allocation.
			System.arraycopy(oldValue, 0, value, 0, count);
			shared = false;

			// The new array is referenced by no String, so callers can skip defect().
			return false;
		}

		return true;
	}

	private final void defect ()
	{
		// The copy keeps the same capacity and holds only the valid chars. The old array stays
		// with the Strings that share it.
		char oldValue[] = value;
		value = new char[oldValue.length];
		System.arraycopy(oldValue, 0, value, 0, count);
		shared = false;
	}

	/**
	 * Ensures that the capacity of the buffer is at least equal to the specified
	 * minimum.
	 *
	 * @param   minimumCapacity   the minimum desired capacity.
	 */
	public synchronized void ensureCapacity (int minimumCapacity)
	{
		// The result is ignored here. The call may still replace and unshare the array.
		checkBufferSize(minimumCapacity);
	}

	/**
	 * Copies characters from this string buffer into the destination character array.
	 *
	 * The characters are copied from the sequence of characters of this
	 * string buffer into the array dst. The first character to be copied is at
	 * index srcBegin; the last character to be copied is at index srcEnd-1.
	 * The total number of characters to be copied is srcEnd-srcBegin. The
	 * characters are copied into the subarray of dst starting at index
	 * dstBegin and ending at index:
	 *
	 * dstBegin + (srcEnd-srcBegin) - 1
	 *
	 * @param      srcBegin   start copying at this offset.
	 * @param      srcEnd     stop copying at this offset.
	 * @param      dst        the array to copy the data into.
	 * @param      dstBegin   offset into dst.
	 */
	public synchronized void getChars (int srcBegin, int srcEnd, char dst[], int dstBegin)
	{
		if (srcBegin < 0 || srcBegin > count)
		{
			throw new StringIndexOutOfBoundsException(srcBegin);
		}

		if (srcEnd < 0 || srcEnd > count)
		{
			throw new StringIndexOutOfBoundsException(srcEnd);
		}

		System.arraycopy(value, srcBegin, dst, dstBegin, srcEnd - srcBegin);
	}

	/**
	 * Inserts the string representation of the char argument into this string buffer.
	 */
	public synchronized StringBuffer insert (int offset, char c)
	{
		int newCount = count + 1;
		if (checkBufferSize(newCount) && shared)
		{
			defect();
		}

		// The tail shifts right by one to open a gap at offset.
		System.arraycopy(value, offset, value, offset + 1, count - offset);
		value[offset] = c;
		count = newCount;
		return this;
	}

	/**
	 * Inserts the string representation of the double argument into this string buffer.
	 */
	public StringBuffer insert (int offset, double d)
	{
		return this.insert(offset, Double.toString(d));
	}

	/**
	 * Inserts the string representation of the float argument into this string buffer.
	 */
	public StringBuffer insert (int offset, float f)
	{
		return this.insert(offset, Float.toString(f));
	}

	/**
	 * Inserts the string representation of the int argument into this string buffer.
	 */
	public StringBuffer insert (int offset, int i)
	{
		return this.insert(offset, Integer.toString(i, 10));
	}

	/**
	 * Inserts the string representation of the long argument into this string buffer.
	 */
	public StringBuffer insert (int offset, long l)
	{
		return this.insert(offset, Long.toString(l));
	}

	/**
	 * Inserts the string representation of the Object argument into this string buffer.
	 */
	public StringBuffer insert (int offset, Object obj)
	{
		return this.insert(offset, String.valueOf(obj));
	}

	/**
	 * Inserts the string into this string buffer.
	 */
	public synchronized StringBuffer insert (int offset, String str)
	{
		if (offset < 0 || offset > count)
		{
			throw new StringIndexOutOfBoundsException();
		}

		int len   = str.count;
		int newCount = count + len;

		if (checkBufferSize(newCount) && shared)
		{
			defect();
		}

		// The tail is moved first and then str is copied into the gap. In the reverse order, the
		// tail move would overwrite the inserted chars.
		System.arraycopy(value, offset, value, offset + len, count - offset);
		System.arraycopy(str.value, str.offset, value, offset, len);

		count = newCount;
		return this;
	}

	/**
	 * Inserts the string representation of the boolean argument into this string buffer.
	 */
	public StringBuffer insert (int offset, boolean b)
	{
		return this.insert(offset, b ? "true" : "false");
	}

	/**
	 * Inserts the string representation of the char array argument into this string buffer.
	 */
	public synchronized StringBuffer insert (int offset, char str[])
	{
		if (offset < 0 || offset > count)
		{
			throw new StringIndexOutOfBoundsException();
		}

		int len = str.length;
		int newCount = count + len;

		if (checkBufferSize(newCount) && shared)
		{
			defect();
		}

		System.arraycopy(value, offset, value, offset + len, count - offset);
		System.arraycopy(str, 0, value, offset, len);
		count = newCount;
		return this;
	}

	/**
	 * Returns the length (character count) of this string buffer.
	 */
	public int length ()
	{
		return this.count;
	}

	/**
	 * Serialization method.
	 */
	private synchronized void readObject (ObjectInputStream s)
	    throws ClassNotFoundException, IOException
	{
		s.defaultReadObject();
		// A deserialized array belongs to this buffer alone.
		shared = false;
	}

	/**
	 * Causes this character sequence to be replaced by the reverse of the sequence.
	 */
	public synchronized StringBuffer reverse ()
	{
		if (shared)
		{
			defect();
		}

		// Index i is swapped with count - 1 - i. In an odd length the middle char stays put; for
		// example, count 5 swaps 0 with 4 and 1 with 3.
		for (int i = count / 2 - 1; i >= 0; i--)
		{
			char c = value[i];
			value[i] = value[count - i - 1];
			value[count - i - 1] = c;
		}

		return this;
	}

	/**
	 * The character at the specified index of this string buffer is set to c.
	 *
	 * @param      index   the index of the character to modify.
	 * @param      c       the new character.
	 */
	public synchronized void setCharAt (int index, char c)
	{
		if (index < 0 || index >= count)
		{
			throw new StringIndexOutOfBoundsException(index);
		}

		if (shared)
		{
			defect();
		}

		value[index] = c;
	}

	/**
	 * Sets the length of this String buffer. This string buffer is altered to
	 * represent a new character sequence whose length is specified by the
	 * argument.
	 *
	 * @param      newLength   the new length of the buffer.
	 */
	public synchronized void setLength (int newLength)
	{
		if (newLength < 0)
		{
			throw new StringIndexOutOfBoundsException(newLength);
		}

		// Shrinking only lowers count and writes nothing, so a shared array is left in place.
		// Growing within capacity must unshare the array and then clear the old chars past count.
		// When checkBufferSize allocates, the new array is already zero-filled.
		if (checkBufferSize(newLength))
		{
			if (newLength > count)
			{
				if (shared)
				{
					defect();
				}

				for (int i = count; i < newLength; i++)
				{
					value[i] = '\0';
				}
			}
		}

		count = newLength;
	}

	/**
	 * Converts to a string representing the data in this string buffer.
	 */
	public String toString ()
	{
		// The array is handed over without a copy. The next mutation of this buffer copies it
		// first.
		return new String(this);
	}
}
