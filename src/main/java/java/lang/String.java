package java.lang;

import com.fenlavan.io.ByteToCharConverter;
import com.fenlavan.io.CharToByteConverter;
import com.fenlavan.system.ArrayUtils;

import java.io.CharConversionException;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * The characters are value[offset] through value[offset + count - 1]. The array may be shared with
 * other Strings (substring, copy constructor) or with a StringBuffer, and it may be longer than
 * count. For that reason every method here reads through offset and count, and none writes into
 * value.
 */
public final class String implements Serializable
{
	private static final long serialVersionUID = -6849794470754667710L;

	/**
	 * The buffer of characters that make up this string
	 */
	char value[];

	/**
	 * The offset in the character array of this string
	 */
	int offset;

	/**
	 * The length of the string in characters
	 */
	int count;

	/**
	 * The cached hash code for the string
	 */
	private transient int hash;

	/**
	 * No fields are serialized by default.
	 */
	private static final ObjectStreamField[] serialPersistentFields = ObjectStreamClass.NO_FIELDS;

	/**
	 * Initializes a newly created String object so that it represents
	 * an empty character sequence.
	 */
	public String ()
	{
		// The empty string still gets a non-null array, with offset and count left at zero, so
		// code that reads value needs no null check.
		this.value = new char[]{};
	}

	/**
	 * Warning!
	 *
	 * This will create an un-validated length/offset combo, but the
	 * caller is responsible to make sure this is a valid String!
	 */
	String (int offset, int count, char value[])
	{
		// There is no copy and no bounds check. Callers in this class pass either a fresh buffer
		// they no longer touch or an in-range window on an existing array.
		this.value = value;
		this.offset = offset;
		this.count = count;
	}

	/**
	 * Contstructs a String object that represents the same
	 * sequence of character as original
	 *
	 *
	 * @param   original   a String
	 */
	public String (String original)
	{
		// The array is shared rather than copied, since String never writes into value. Copying
		// hash saves recomputing it.
		this.value = original.value;
		this.offset = original.offset;
		this.count = original.count;
		this.hash = original.hash;
	}

	/**
	 * Allocates a new string that contains the sequence of characters
	 * currently contained in the string buffer argument. The buffer's
	 * array is shared and marked as such, so a later modification of the
	 * string buffer copies it first and does not affect the new string.
	 *
	 * @param   buffer   A StringBuffer
	 */
	public String (StringBuffer buffer)
	{
		// The flag is set under the buffer's lock, the same lock its mutators hold. A later write
		// therefore sees shared as true and copies the array before changing it. Offset stays 0
		// because the buffer's characters start at index 0, and the array may be longer than
		// count.
		synchronized (buffer)
		{
			buffer.shared = true;
			this.value = buffer.value;
			this.count = buffer.count;
		}
	}

	/**
	* Constructs a new String by decoding the specified array of bytes using
	* the default encoding for this platform.

	* @param bytes   - The bytes to be decoded into characters
	*/
	public String (byte bytes[])
	{
		this(bytes, 0, 0, bytes.length);
	}

	/**
	* Constructs a new String by decoding the specified array of bytes using
	* the default encoding for this platform.
	*
	* @param bytes   - The bytes to be decoded into characters
	* @param hibyte  - The high byte of the 2-byte halfwords
	*/
	public String (byte bytes[], int hibyte)
	{
		this(bytes, hibyte, 0, bytes.length);
	}

	/**
	* Constructs a new String by decoding the specified subarray of bytes using
	* the default encoding for this platform.
	*
	* @param bytes   - The bytes to be decoded into characters
	* @param offset  - The offset in the byte array to begin
	* @param count   - The length of the byte array
	*/
	public String (byte bytes[], int offset, int count)
	{
		this(bytes, 0, offset, count);
	}

	/**
	* Constructs a new String by decoding the specified subarray of bytes using
	* the default encoding for this platform.
	*
	* @param bytes   - The bytes to be decoded into characters
	* @param hibyte  - The high byte of the 2-byte halfwords
	* @param offset  - The offset in the byte array to begin
	* @param count   - The length of the byte array
	*/
	public String (byte bytes[], int hibyte, int offset, int count)
	{
		char data[] = new char[count];

		// The field is set before the loop below, which counts the local count down to -1.
		this.count = count;
		this.value = data;

		try
		{
			// An out-of-range offset or count surfaces as StringIndexOutOfBoundsException rather
			// than the array exception.
			ArrayUtils.arrayCopyUnequal(bytes, offset, data, 0, count);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			throw new StringIndexOutOfBoundsException();
		}

		if (hibyte != 0)
		{
			// hibyte becomes the upper byte of every char. For example, hibyte 1 gives 0x100,
			// which is ORed into each char.
			int hi = hibyte << 8;

			while (--count >= 0)
			{
				data[count] |= hi;
			}
		}
	}

	/**
	 * Constructs a new String by decoding the specified subarray of bytes using
	 * the given charset.
	 *
	 * @param bytes  The bytes to be decoded into characters
	 * @param offset  The offset in the byte array to begin
	 * @param count  The length of the byte array
	 * @param charsetName The name of a supported charset
	 */
	public String (byte bytes[], int offset, int count, String charsetName)
	    throws UnsupportedEncodingException
	{
		ByteToCharConverter converter = ByteToCharConverter.getConverter(charsetName);
		if (converter == null)
		{
			throw new UnsupportedEncodingException();
		}

		// The buffer is sized for the worst case. The real length is known only after conversion
		// and is trimmed below.
		int maxcount = converter.getMaxCharCount(bytes, offset, offset + count);
		char data[] = new char[maxcount];
		int len = 0;
		// A CharConversionException is swallowed, so the string holds whatever was decoded before
		// it. If convert itself threw, len stays 0 and the string is empty.
		try
		{
			 converter.flush(data, 0, 0); // reset converter
			 len = converter.convert(bytes, offset, offset + count, data, 0, maxcount);
			 // flush any remaining characters
			 if (len < maxcount)
			 {
				 // Flushing only writes into the remaining room. If the conversion already filled
				 // the buffer, nothing more fits.
				 len += converter.flush(data, len, maxcount - len);
			 }
		 }
		 catch (CharConversionException cce)
		 {
		 }

		// check for short arrays
		if (len < maxcount)
		{
			// The result is copied into an exact-size array, so count equals value.length and
			// offset stays 0.
			char cd[] = new char[len];
			System.arraycopy(data, 0, cd, 0, len);
			data = cd;
			maxcount = len;
		}

		this.offset = 0;
		this.count = maxcount;
		this.value = data;
	}

	/**
	 * Constructs a new String by decoding the specified array of bytes using
	 * the given charset.
	 *
	 * @param bytes  The bytes to be decoded into characters
	 * @param charsetName Then name of a supported charset
	 */
	public String (byte bytes[], String charsetName)
	    throws UnsupportedEncodingException
	{
		this(bytes, 0, bytes.length, charsetName);
	}

	/**
	 * Allocates a new String so that it represents the sequence of characters
	 * currently contained in the character array argument. The contents of the
	 * character array are copied.
	 *
	 * @param value  The initial value of the string
	 */
	public String (char value[])
	{
		// The array is copied so that later changes to the caller's array do not show through.
		int count = value.length;
		this.count = count;
		this.value = new char[count];
		System.arraycopy(value, 0, this.value, 0, count);
	}

	/**
	 * Allocates a new String that contains characters from a subarray of the
	 * character array argument.
	 *
	 * @param   value    The array that is the source of characters
	 * @param   offset   The initial offset
	 * @param   count    The length
	 */
	public String (char value[], int offset, int count)
	{
		// A negative count is rejected before the allocation, which would otherwise throw
		// NegativeArraySizeException instead.
		if (count < 0)
		{
			throw new StringIndexOutOfBoundsException();
		}

		this.value = new char[count];
		this.count = count;

		try
		{
			// arraycopy checks offset and the end of the range, and its exception is translated.
			System.arraycopy(value, offset, this.value, 0, count);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			throw new StringIndexOutOfBoundsException();
		}
	}

	/**
	 * Common update routine for both upcase and downcase.
	 */
	private String changeCase (boolean upcase)
	{
		// The result is always a new string, even when no character changes case.
		char[] buffer = new char[count];
		changeCase(buffer, upcase);

		// we _know_ we're in range and the offset is zero
		return new String(0, buffer.length, buffer);
	}

	// Optimized native upcase/downcase
	private native void changeCase (char[] buffer, boolean upcase);

	/**
	 * Returns the character at the specified index.
	 *
	 * @param    index   The index of the character
	 * @return the character at the specified index of this string. The first character is at index 0.
	 */
	public native char charAt (int index);

	/**
	 * Compares two strings lexicographically.
	 *
	 * @param   anotherString   The String to be compared
	 * @return  a negative integer, zero, or a positive
	 *          integer as this object is lexicographically less than,
	 *          equal to, or greater than the argument.
	 */
	public int compareTo (String anotherString)
	{
		// Equal strings, including this compared with itself, return 0 without the loop.
		if ( this.equals(anotherString) )
		{
			return 0;
		}

		char v1[] = value;
		char v2[] = anotherString.value;
		int i0 = offset;
		int i1 = anotherString.offset;
		int len = Math.min(count, anotherString.count);

		char a, b;

		while (len-- != 0)
		{
			a = v1[i0++];
			b = v2[i1++];
			if (a != b)
			{
				// The chars widen to int, so the difference cannot overflow. For example, 'a' -
				// 'b' gives -1.
				return a - b;
			}
		}

		// All common positions match, so the shorter string sorts first: "ab" against "abc" gives
		// -1.
		return this.count - anotherString.count;
	}

	/**
	 * Concatenates the specified string to the end of this string.
	 *
	 * @param   str   The String that is concatenated to the end of this String.
	 * @return  a string that represents the concatenation of this object's
	 *          characters followed by the string argument's characters.
	 */
	public String concat (String str)
	{
		int otherLen = str.count;
		int thisLen  = this.count;

		// Nothing to append
		if (otherLen == 0)
		{
			// This string is returned as is. When only this string is empty, a copy is still made.
			return this;
		}

		int len = thisLen + otherLen;
		char buf[] = new char[len];

		System.arraycopy(this.value, this.offset, buf, 0, thisLen);
		System.arraycopy(str.value, str.offset, buf, thisLen, otherLen);

		return new String(0, len, buf);
	}

	/**
	 * Returns a String that represents the character sequence in the array
	 * specified.
	 *
	 * @param   data   The character array
	 * @return  a String that contains the characters of the character array.
	 */
	public static String copyValueOf (char[] data)
	{
		return new String(data);
	}

	/**
	 * Returns a String that represents the character sequence in the array
	 * specified.
	 *
	 * @param   data    The character array
	 * @param   offset  The initial offset
	 * @param   count   The length
	 * @return  a String that contains the characters of the character array.
	 */
	public static String copyValueOf (char data[], int offset, int count)
	{
		return new String(data, offset, count);
	}

	/**
	 * Tests if this string ends with the specified suffix.
	 *
	 * @param   suffix   The suffix
	 * @return  true if the character sequence represented by the
	 *          argument is a suffix of the character sequence represented by
	 *          this object; false otherwise.
	 */
	public boolean endsWith (String suffix)
	{
		if (suffix.count > count)
		{
			return false;
		}

		try
		{
			// The start is where the suffix would begin in the array. An index outside the array
			// makes arrayComp throw, and that is reported as false.
			return ArrayUtils.arrayComp(value, offset + count - suffix.count,
										suffix.value, suffix.offset, suffix.count);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			return false;
		}
	}

	public boolean equals (Object anObject)
	{
		return equals0(anObject);
	}

	/**
	 * Compares this string to the specified object.
	 *
	 * @param   anObject   The object to compare this String against
	 * @return  true if the String are equal; false otherwise.
	 */
	private native boolean equals0 (Object anObject);

	/**
	 * Compares this String to another String, ignoring case considerations.
	 *
	 * @param   anotherString   The String to compare this String against
	 * @return  true if the argument is not null and the Strings are equal,
	 *          ignoring case; false otherwise.
	 */
	public native boolean equalsIgnoreCase (String anotherString);

	/**
	 * Encodes this String into an array of bytes using the default encoding
	 * for this platform.
	 */
	public byte[] getBytes ()
	{
		byte data[] = new byte[count];
		ArrayUtils.arrayCopyUnequal(value, offset, data, 0, count);

		return data;
	}

	/**
	 * Copies characters from this string into the destination byte array.
	 */
	public void getBytes (int srcBegin, int srcEnd, byte dst[], int dstBegin)
	{
		try
		{
			ArrayUtils.arrayCopyUnequal(value, offset + srcBegin, dst, dstBegin, srcEnd - srcBegin);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			throw new StringIndexOutOfBoundsException();
		}
	}

	/**
	 * Encodes this String into an array of bytes using the given charset
	 */
	public byte[] getBytes (String charsetName)
	    throws UnsupportedEncodingException
	{
		CharToByteConverter converter = CharToByteConverter.getConverter(charsetName);
		if (converter == null)
		{
			throw new UnsupportedEncodingException();
		}

		int maxbytes = converter.getMaxByteCount(value, offset, count + offset);
		byte data[] = new byte[maxbytes];
		int nbytes = 0;
		try
		{
			 nbytes = converter.convert(value, offset, count + offset, data, 0, maxbytes);
			 // flush until the buffer is filled
			 while (nbytes < maxbytes)
			 {
				 nbytes += converter.flush(data, nbytes, maxbytes - nbytes);
			 }
		 }
		 catch (CharConversionException cce)
		 {
			 throw new UnsupportedEncodingException("Encoding error!");
		 }

		return data;
	}

	/**
	 * Copies characters from this string into the destination character array.
	 */
	public void getChars (int srcBegin, int srcEnd, char dst[], int dstBegin)
	{
		try
		{
			System.arraycopy(value, offset + srcBegin, dst, dstBegin, srcEnd - srcBegin);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			throw new StringIndexOutOfBoundsException();
		}
	}

	/**
	 * Returns a hash code for this string.
	 *
	 * @return  a hash code value for this object.
	 */
	public int hashCode ()
	{
		// A value of 0 means not yet computed, so a string whose hash is 0 recomputes it on every
		// call. Int writes are atomic, so a racing reader sees either 0 or the stored value.
		if (hash == 0)
		{
			hash = hashCodeStringNative();
		}

		return hash;
	}

	// Optimized native hash code
	private native int hashCodeStringNative ();

	/**
	 * Returns the index within this string of the first occurrence of the
	 * specified character.
	 *
	 * @param   ch   a character.
	 * @return  the index of the first occurrence of the character in the
	 *          character sequence represented by this object, or -1 if the
	 *          character does not occur.
	 */
	public int indexOf (int ch)
	{
		return indexOf0(ch);
	}

	/**
	 * Returns the index within this string of the first occurrence of the
	 * specified character, starting the search at the specified index.
	 *
	 * @param   ch          a character.
	 * @param   fromIndex   the index to start the search from.
	 * @return  the index of the first occurrence of the character in the
	 *          character sequence represented by this object, or -1 if the
	 *          character does not occur.
	 */
	public native int indexOf (int ch, int fromIndex);

	public int indexOf (String str)
	{
		return indexOf(str, 0);
	}

	/**
	 * Returns the index within this string of the first occurrence of the
	 * specified substring, starting at the specified index.
	 *
	 * @param   str   the substring for which to search.
	 * @param   fromIndex   the index from which to start the search.
	 * @return  the index within this string of the first occurrence of the
	 *          specified substring, starting at the specified index.
	 */
	public int indexOf (String str, int fromIndex)
	{
		int strOffset = str.offset;
		int strCount  = str.count;

		// A negative start is treated as 0, and a start past the end finds nothing. Afterwards an
		// empty str matches at the start: "abc".indexOf("", 3) is 3, while indexOf("", 5) is -1.
		if (fromIndex < 0)
		{
			fromIndex = 0;
		}
		else
		{
			if (fromIndex > count)
			{
				return -1;
			}
		}

		if (strCount == 0)
		{
			return fromIndex;
		}

		char strValue[] = str.value;
		// The first char of str finds candidates through the char search. Only candidates are
		// compared in full.
		char strChar = strValue[strOffset];
		// This steps back one so that the first probe at fromIndex + 1 searches from the requested
		// index. Each failed match resumes one past the last candidate.
		fromIndex--;
		do
		{
			fromIndex = indexOf(strChar, fromIndex + 1);
			if (fromIndex == -1 || fromIndex > count - strCount)
			{
				return -1;
			}
		}
		while (!ArrayUtils.arrayComp(this.value, this.offset + fromIndex, strValue, strOffset, strCount));

		return fromIndex;
	}

	// Optimized native indexOf
	private native int indexOf0 (int ch);

	/**
	 * If the string constant pool already contains a string equal to this
	 * String object as determined by the equals(Object) method, then the
	 * string from the pool is returned. Otherwise, this String object is
	 * added to the pool and a reference to this String object is returned.
	 *
	 * @return a string that has the same contents as this string, but is
	 *          guaranteed to be from a pool of unique strings.
	 */
	public native String intern ();

	/**
	 * Returns the index within this string of the last occurrence of the
	 * specified character.
	 *
	 * @param   ch   a character.
	 * @return  the index of the last occurrence of the character in the
	 *          character sequence represented by this object, or -1 if the
	 *          character does not occur.
	 */
	public int lastIndexOf (int ch)
	{
		// The search starts at the last character.
		return lastIndexOf0(ch, count - 1);
	}

	/**
	 * Returns the index within this string of the last occurrence of the
	 * specified character, searching backward from the specified index.
	 *
	 * @param   ch          a character.
	 * @param   fromIndex   the index to start the search from.
	 * @return  the index of the last occurrence of the character in the
	 *          character sequence represented by this object, or -1 if the
	 *          character does not occur.
	 */
	public int lastIndexOf (int ch, int fromIndex)
	{
		return lastIndexOf0(ch, fromIndex);
	}

	public int lastIndexOf (String str)
	{
		// An empty string matches at the end, index count.
		if (str.length() == 0)
		{
			return count;
		}

		return lastIndexOf(str, count - 1);
	}

	/**
	 * Returns the index within this string of the last occurrence of the
	 * specified substring, searching backward from the specified index.
	 *
	 * @param   str         the substring to search for.
	 * @param   fromIndex   the index to start the search from.
	 * @return  the index of the first character of the last substring within
	 *          this character sequence less than or equal to fromIndex,
	 *          or -1 if there is no such substring.
	 */
	public int lastIndexOf (String str, int fromIndex)
	{
		int strOffset = str.offset;
		int strCount  = str.count;

		// A negative start finds nothing. A start past the end is clamped to count, where an empty
		// str then matches.
		if (fromIndex < 0)
		{
			return -1;
		}
		else if (fromIndex > count)
		{
			fromIndex = count;
		}

		if (strCount == 0)
		{
			return fromIndex;
		}

		if (fromIndex > count - strCount)
		{
			fromIndex = count - strCount;
		}

		char strValue[] = str.value;
		char strChar = strValue[strOffset];
		// This raises the index by one so that the first backward probe starts at fromIndex
		// itself. Each failed candidate resumes one before it.
		fromIndex++;
		do
		{
			fromIndex = lastIndexOf(strChar, fromIndex - 1);
			if (fromIndex == -1)
			{
				return -1;
			}
		}
		while (!ArrayUtils.arrayComp(this.value, this.offset + fromIndex, strValue, strOffset, strCount));

		return fromIndex;
	}

	// Optimized native lastIndexOf
	private native int lastIndexOf0 (int ch, int fromIndex);

	/**
	 * Returns the length of this string.
	 * The length is equal to the number of 16-bit
	 * Unicode characters in the string.
	 *
	 * @return  the length of the sequence of characters represented by this object.
	 */
	public native int length ();

	/**
	 * Tests if two string regions are equal.
	 *
	 * @param   toffset   the starting offset of the subregion in this string.
	 * @param   other   the string argument.
	 * @param   ooffset   the starting offset of the subregion in the string argument.
	 * @param   len       the number of characters to compare.
	 * @return  true if the specified subregion of this string exactly matches
	 *          the specified subregion of the string argument; false otherwise.
	 */
	public boolean regionMatches (int toffset, String other, int ooffset, int len)
	{
		// Negative offsets are rejected here because offset + toffset could still land inside a
		// shared array and compare characters outside this string.
		if (toffset < 0 || ooffset < 0 || toffset > count - len || ooffset > other.count - len)
		{
			return false;
		}

		try
		{
			return ArrayUtils.arrayComp(value, offset + toffset, other.value, other.offset + ooffset, len);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			return false;
		}
	}

	/**
	 * Tests if two string regions are equal.
	 *
	 * @param   ignoreCase   if true, ignore case when comparing characters.
	 * @param   toffset   the starting offset of the subregion in this string.
	 * @param   other   the string argument.
	 * @param   ooffset   the starting offset of the subregion in the string argument.
	 * @param   len       the number of characters to compare.
	 * @return  true if the specified subregion of this string matches the specified
	 *          subregion of the string argument; false otherwise. Whether the matching
	 *          is exact or case insensitive depends on the ignoreCase argument.
	 */
	public boolean regionMatches (boolean ignoreCase, int toffset, String other, int ooffset, int len)
	{
		if (toffset < 0 || ooffset < 0 || toffset > count - len || ooffset > other.count - len)
		{
			return false;
		}

		try
		{
			// The exact comparison runs first, and case folding is done only when that fails.
			if (ArrayUtils.arrayComp(this.value, this.offset + toffset, other.value, other.offset + ooffset, len))
			{
				// try the fast path...
				return true;
			}
			else
			{
				// do we want to try the expensive upcase?
				if (!ignoreCase)
				{
					return false;
				}

				char buf1[] = this.value;
				char buf2[] = other.value;

				int i = this.offset + toffset;
				int n = other.offset + ooffset;

				while (len-- > 0)
				{
					// Both sides are upper-cased and compared one char at a time. The loop stops
					// at the first difference.
					if (Character.toUpperCase(buf1[i++]) != Character.toUpperCase(buf2[n++]))
					{
						return false;
					}
				}

				return true;
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			return false;
		}
	}

	/**
	 * Returns a new string resulting from replacing all occurrences of
	 * oldChar in this string with newChar.
	 *
	 * @param   oldChar   the old character.
	 * @param   newChar   the new character.
	 * @return  a string derived from this string by replacing every occurrence
	 *          of oldChar with newChar.
	 */
	public String replace (char oldChar, char newChar)
	{
		// No copy is made when nothing would change.
		if ((oldChar == newChar) || (indexOf(oldChar, 0) == -1))
		{
			return this;
		}

		// otherwise we need to change some characters.
		char buffer[] = new char[count];
		replace0(buffer, oldChar, newChar);

		return new String(0, buffer.length, buffer);
	}

	// Native replace into the given buffer
	private native void replace0 (char buffer[], char oldChar, char newChar);

	/**
	 * Tests if this string starts with the specified prefix.
	 *
	 * @param   prefix   the prefix.
	 * @return  true if the character sequence represented by the
	 *          argument is a prefix of the character sequence represented by
	 *          this string; false otherwise.
	 */
	public boolean startsWith (String prefix)
	{
		if (prefix.count > count)
		{
			return false;
		}

		try
		{
			return ArrayUtils.arrayComp(value, offset, prefix.value, prefix.offset, prefix.count);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			return false;
		}
	}
	/**
	 * Tests if this string starts with the specified prefix beginning
	 * a specified index.
	 *
	 * @param   prefix    the prefix.
	 * @param   toffset   where to begin looking in the string.
	 * @return  true if the character sequence represented by the
	 *          argument is a prefix of the substring of this object starting
	 *          at index toffset; false otherwise.
	 */
	public boolean startsWith (String prefix, int toffset)
	{
		// A negative toffset is rejected for the same reason as in regionMatches: offset + toffset
		// could stay inside a shared array.
		if (toffset < 0 || toffset > count - prefix.count)
		{
			return false;
		}

		try
		{
			return ArrayUtils.arrayComp(value, offset + toffset, prefix.value, prefix.offset, prefix.count);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			return false;
		}
	}

	/**
	 * Returns a new string that is a substring of this string. The
	 * substring begins at the specified beginIndex and extends to the
	 * end of this string.
	 *
	 * @param   beginIndex   the beginning index, inclusive.
	 * @return  the specified substring.
	 */
	public String substring (int beginIndex)
	{
		if (beginIndex < 0 || beginIndex > count)
		{
			throw new StringIndexOutOfBoundsException();
		}

		// The full range returns this string. Any other range shares this string's array with a
		// shifted offset, so even a short substring keeps the whole array reachable.
		if (beginIndex == 0)
		{
			return this;
		}

		return new String(offset + beginIndex, count - beginIndex, this.value);
	}

	/**
	 *
	 * @param   beginIndex   the beginning index, inclusive.
	 * @param   endIndex     the ending index, exclusive.
	 * @return  the specified substring.
	 * @exception  StringIndexOutOfBoundsException  if the
	 *             <code>beginIndex</code> is negative, or
	 *             <code>endIndex</code> is larger than the length of
	 *             this <code>String</code> object, or
	 *             <code>beginIndex</code> is larger than
	 *             <code>endIndex</code>.
	 */
	public String substring (int beginIndex, int endIndex)
	{
		if (beginIndex < 0 || endIndex > count || beginIndex > endIndex)
		{
			throw new StringIndexOutOfBoundsException();
		}

		if ((beginIndex == 0) && (endIndex == count))
		{
			return this;
		}

		return new String(offset + beginIndex, endIndex - beginIndex, value);
	}

	/**
	 * Converts this string to a new character array.
	 *
	 * @return  a newly allocated character array, whose length is the length
	 *          of this string and whose contents are initialized to contain
	 *          the character sequence represented by this string.
	 */
	public char[] toCharArray ()
	{
		int len = this.count;
		char res[] = new char[len];
		System.arraycopy(value, offset, res, 0, len);

		return res;
	}

	/**
	 * Converts this string to lowercase.
	 *
	 * @return  the String, converted to lowercase.
	 */
	public String toLowerCase ()
	{
		return changeCase(false);
	}

	/**
	 * Converts this string to lowercase.
	 *
	 * @param   locale   use the case transformation rules for this locale (not used!)
	 * @return  the String, converted to lowercase.
	 */
	public String toLowerCase (Locale locale)
	{
		return changeCase(false);
	}

	/**
	 * This object (which is already a string!) is itself returned.
	 *
	 * @return  the string itself.
	 */
	public String toString ()
	{
		return this;
	}

	/**
	 * Converts this string to uppercase.
	 *
	 * @return  the String, converted to uppercase.
	 */
	public String toUpperCase ()
	{
		return changeCase(true);
	}

	/**
	 * Converts this string to uppercase.
	 *
	 * @param   locale   use the case transformation rules for this locale (not used!)
	 * @return  the String, converted to uppercase.
	 */
	public String toUpperCase (Locale locale)
	{
		return changeCase(true);
	}

	/**
	 * Removes white space from both ends of this string.
	 *
	 * @return  this string, with white space removed from the front and end.
	 */
	public String trim ()
	{
		int len = count;

		// short circuit for zero length string
		if (len == 0)
		{
			return this;
		}

		// trim leading whitespaces
		int st = 0;
		int off = offset;
		char[] val = value;

		// st counts leading chars at or below ' ', which covers space and all control characters.
		// The break at len stops an all-blank string from reading past its end.
		while ((val[off++] <= ' '))
		{
			if (++st >= len)
			{
				break;
			}
		}

		// trim trailing whitespaces
		int end = offset + len;
		// len moves down to one past the last non-blank char, but never below st.
		do
		{
			end--;
		}
		while ((val[end] <= ' ') && (--len > st));

		// For example, " a " leaves st 1 and len 2, so substring(1, 2) gives "a". An all-blank
		// "  " leaves st 2 and len 1, which the check below turns into an empty string.
		if (st == 0 && len == count)
		{
			return this;
		}

		if (st > len)
		{
			return substring(0,0);  // force an "empty" string
		}

		return substring(st, len);
	}

	/**
	 * Returns the string representation of the char argument.
	 *
	 * @param   c   a char.
	 * @return  a string of length 1 containing as its single character the
	 *          argument c.
	 */
	public static String valueOf (char c)
	{
		char buffer[] = {c};

		// The one-element array belongs to the new string alone, so no copy is needed.
		return new String(0, 1, buffer);
	}

	public static String valueOf (double d)
	{
		return Double.toString(d);
	}

	public static String valueOf (float f)
	{
		return Float.toString(f);
	}

	public static String valueOf (int i)
	{
		return Integer.toString(i,10);
	}

	public static String valueOf (long l)
	{
		return Long.toString(l);
	}

	public static String valueOf (Object obj)
	{
		// A null argument gives the text "null".
		return (obj == null) ? "null" : obj.toString();
	}

	public static String valueOf (boolean b)
	{
		return b ? "true" : "false";
	}

	public static String valueOf (char data[])
	{
		return new String(data);
	}

	public static String valueOf (char data[], int offset, int count)
	{
		return new String(data, offset, count);
	}
}
