/*
 * Gives reflective access to one field, identified only by a class number and a field number that
 * every call passes on to the Tools routines. Each typed get and set first reads the field's
 * packed type word from Tools.getFieldType and checks its kind byte (bits 16 to 23) before
 * touching the value. Values of 32 bits or fewer travel as ints through getFieldValue and
 * setFieldValue, longs and doubles go through the wide variants, and references go through the
 * object variants. Floats and doubles cross as raw bit patterns. Method.getClassClass turns class
 * numbers into Class objects for getType and getDeclaringClass.
 */
package java.lang.reflect;

import com.fenlavan.reflect.Tools;
import com.fenlavan.system.Debug;

/**
 * field information 
 */
public class Field extends AccessibleObject implements Member
{
	/**
	 * the class number
	 */
	private int classNum;

	/**
	 * the field number
	 */
	private int fieldNum;

	/**
	 * you aren't suppose to be doing this!
	 */
	private Field()
	{
	}

	/**
	 * are these field object equivalent?
	 */
	public boolean equals(Object obj)
	{
		// Two Field objects are equal exactly when both numbers match; null and non-Field
		// arguments fail the instanceof test and compare unequal.
		if (!(obj instanceof Field))
			return false;

		Field f = (Field) obj;

		return (classNum == f.classNum && fieldNum == f.fieldNum);
	}

	/**
	 * get value
	 */
	public Object get(Object obj)
		throws IllegalArgumentException, IllegalAccessException
	{
		// Masking with 0xFF0000 keeps only the kind byte. A primitive matches its case only when
		// the array bits 20 to 22 are zero, so primitive arrays and references fall to the default
		// branch and come back as the stored object.
		int type = Tools.getFieldType(classNum, fieldNum) & 0xFF0000;

		switch (type)
		{
			case 0x860000: // int
				return new Integer(Tools.getFieldValue(obj, fieldNum, classNum));
			case 0x810000: // char
				return new Character((char) Tools.getFieldValue(obj, fieldNum, classNum));
			case 0x820000: // float
				// The float is held as its 32-bit pattern, so intBitsToFloat rebuilds it exactly.
				return new Float(Float.intBitsToFloat(Tools.getFieldValue(obj, fieldNum, classNum)));
			case 0x840000: // byte
				return new Byte((byte) Tools.getFieldValue(obj, fieldNum, classNum));
			case 0x850000: // short
				return new Short((short) Tools.getFieldValue(obj, fieldNum, classNum));
			case 0x800000: // boolean
				// Any nonzero stored word reads as true.
				return new Boolean(Tools.getFieldValue(obj, fieldNum, classNum) != 0);
			case 0x870000: // long
				// Long and double occupy 64 bits and so need the wide accessor; the double case
				// then converts those bits with longBitsToDouble.
				return new Long(Tools.getWideFieldValue(obj, fieldNum, classNum));
			case 0x830000: // double
				return new Double(Double.longBitsToDouble(Tools.getWideFieldValue(obj, fieldNum, classNum)));
			default:
				return Tools.getObjectFieldValue(obj, fieldNum, classNum);
		}
	}

	/**
	 * getBoolean
	 */
	public boolean getBoolean(Object obj)
		throws IllegalArgumentException, IllegalAccessException
	{
		int type = Tools.getFieldType(classNum, fieldNum) & 0xFF0000;

		// Only an exact boolean kind is accepted; no other kind converts to boolean.
		if (type != 0x800000)
			throw new IllegalArgumentException("argument type mismatch");

		return (Tools.getFieldValue(obj, fieldNum, classNum) != 0);
	}

	/**
	 * getByte
	 */
	public byte getByte(Object obj)
		throws IllegalArgumentException, IllegalAccessException
	{
		int type = Tools.getFieldType(classNum, fieldNum) & 0xFF0000;

		switch (type)
		{
			// Only byte fields pass; the cast keeps the low 8 bits of the stored word as a signed
			// byte.
			case 0x840000:
				return (byte) Tools.getFieldValue(obj, fieldNum, classNum);
		}

		throw new IllegalArgumentException("argument type mismatch");
	}

	/**
	 * getChar
	 */
	public char getChar(Object obj)
		throws IllegalArgumentException, IllegalAccessException
	{
		int type = Tools.getFieldType(classNum, fieldNum) & 0xFF0000;

		switch (type)
		{
			case 0x810000:
				return (char) Tools.getFieldValue(obj, fieldNum, classNum);
		}

		throw new IllegalArgumentException("argument type mismatch");
	}

	/**
	 * get the Class the Field is part of
	 */
	public Class getDeclaringClass()
	{
		try
		{
			// Passes the same zero dimension count and false flag that getType passes for a plain
			// non-array field; any exception is swallowed and null is returned.
			return Method.getClassClass(classNum, 0, false);
		}
		catch (Exception e)
		{}

		return null;
	}

	/**
	 * get the double value of the field
	 */
	public double getDouble(Object obj)
		throws IllegalArgumentException, IllegalAccessException
	{
		int type = Tools.getFieldType(classNum, fieldNum) & 0xFF0000;

		switch (type)
		{
			// Follows Java widening: int, byte and short convert exactly, float is rebuilt from
			// its bits, and double from its 64-bit pattern; char and boolean are rejected.
			case 0x860000:
			case 0x840000:
			case 0x850000:
				return Tools.getFieldValue(obj, fieldNum, classNum);
			case 0x830000:
				return Double.longBitsToDouble(Tools.getWideFieldValue(obj, fieldNum, classNum));
			case 0x820000:
				return Float.intBitsToFloat(Tools.getFieldValue(obj, fieldNum, classNum));
		}

		throw new IllegalArgumentException("argument type mismatch");
	}

	/**
	 * get float
	 */
	public float getFloat(Object obj)
		throws IllegalArgumentException, IllegalAccessException
	{
		int type = Tools.getFieldType(classNum, fieldNum) & 0xFF0000;

		switch (type)
		{
			// This is the getDouble set without double. An int larger than 2^24 in magnitude can
			// round, e.g. 16777217 becomes 16777216.0f.
			case 0x860000:
			case 0x840000:
			case 0x850000:
				return Tools.getFieldValue(obj, fieldNum, classNum);
			case 0x820000:
				return Float.intBitsToFloat(Tools.getFieldValue(obj, fieldNum, classNum));
		}

		throw new IllegalArgumentException("argument type mismatch");
	}

	/**
	 * get int
	 */
	public int getInt(Object obj)
		throws IllegalArgumentException, IllegalAccessException
	{
		int type = Tools.getFieldType(classNum, fieldNum) & 0xFF0000;

		switch (type)
		{
			// Accepts int and the narrower byte and short kinds, returning the stored word as is.
			case 0x860000:
			case 0x840000:
			case 0x850000:
				return Tools.getFieldValue(obj, fieldNum, classNum);
		}

		throw new IllegalArgumentException("argument type mismatch");
	}

	/**
	 * get long
	 */
	public long getLong(Object obj)
		throws IllegalArgumentException, IllegalAccessException
	{
		int type = Tools.getFieldType(classNum, fieldNum) & 0xFF0000;

		switch (type)
		{
			// Narrow kinds come from the 32-bit accessor and widen implicitly; only a real long
			// field uses the wide accessor.
			case 0x860000:
			case 0x840000:
			case 0x850000:
				return Tools.getFieldValue(obj, fieldNum, classNum);
			case 0x870000:
				return Tools.getWideFieldValue(obj, fieldNum, classNum);
		}

		throw new IllegalArgumentException("argument type mismatch");
	}

	/**
	 * get the modifiers on the Field
	 */
	public int getModifiers()
	{
		// Reuses the native lookup keyed by the same two numbers; toString calls it the same way.
		return getModifiers0(classNum, fieldNum);
	}

	/**
	 * actually get the modifiers
	 */
	private native static int getModifiers0(int classnum, int fieldnum);

	/**
	 * get the name of the field
	 */
	public String getName()
	{
		return Tools.getFieldName(classNum, fieldNum);
	}

	/**
	 * get short
	 */
	public short getShort(Object obj)
		throws IllegalArgumentException, IllegalAccessException
	{
		int type = Tools.getFieldType(classNum, fieldNum) & 0xFF0000;

		switch (type)
		{
			// byte widens to short
			case 0x840000:
			case 0x850000:
				// The cast keeps the low 16 bits of the stored word.
				return (short) Tools.getFieldValue(obj, fieldNum, classNum);
		}

		throw new IllegalArgumentException("argument type mismatch");
	}

	/**
	 * get the Class type of the field
	 */
	public Class getType()
	{
		Class ret = null;

		// The packed word holds a class number in bits 0 to 15, the kind byte in bits 16 to 23, an
		// array dimension count in bits 20 to 22 (inside the kind byte) and a lead byte in bits 24
		// to 31.
		int fieldType = Tools.getFieldType(classNum, fieldNum);
		int classnum = fieldType & 0xFFFF;
		int leadByte = (fieldType >> 24) & 0xFF;
		int kind = (fieldType >> 16) & 0xFF;
		int dims = (fieldType >> 20) & 7;

		StringBuffer nameSB = new StringBuffer();

		// A lead byte of 0xFF replaces the class number with one derived from the kind's low
		// nibble. For nibbles other than 8, adding 4 gives the 4 to 11 range switched on below;
		// for example, int kind 0x86 gives 6 + 4 = 10, which returns int.class.
		if (leadByte == 0xFF)
		{
			if ((kind & 0x0F) == 8)
				classnum = Tools.getDaClassNumber("");
			else
				classnum = (kind & 0x0F) + 4;
		}

		// A kind high nibble of exactly 0x8 means the primitive bit is set with zero dimensions,
		// so only scalar primitives are answered here. An unmatched class number throws
		// IllegalArgumentException showing the word in hex.
		if ((kind & 0xF0) == 0x80)
		{
			switch (classnum)
			{
				case 4:
					return boolean.class;
				case 5:
					return char.class;
				case 6:
					return float.class;
				case 7:
					return double.class;
				case 8:
					return byte.class;
				case 9:
					return short.class;
				case 10:
					return int.class;
				case 11:
					return long.class;
				default:
					throw (new IllegalArgumentException("I have no idea what type this is: " + Integer.toHexString(fieldType)));
			}

		}
		else
		{
			try
			{
				Debug.dump(fieldType);
				Debug.dump(fieldType << 8);
				Debug.dump(fieldType << 16);
				Debug.dump(fieldType << 24);
				// References and arrays pass the class number, the dimension count and the
				// primitive bit to getClassClass. A primitive array such as kind 0x96 has dims 1
				// with the primitive flag set. Any exception leaves ret null.
				ret = Method.getClassClass(classnum, dims, (kind & 0x80) == 0x80);
			}
			catch (Exception e)
			{}
		}

		return ret;
	}

	/**
	 * set value
	 */
	public void set(Object obj, Object val)
		throws IllegalArgumentException, IllegalAccessException
	{
		// The whole word is kept, not only the kind, because the default branch needs its array
		// bits and low 16-bit class number.
		int type = Tools.getFieldType(classNum, fieldNum);

		switch (type & 0xFF0000)
		{
			case 0x860000: // int
				// Each primitive case accepts only its exact wrapper, so an Integer given for a
				// long field throws instead of widening.
				if (val instanceof Integer)
					Tools.setFieldValue(obj, fieldNum, classNum, ((Integer) val).intValue());
				else
					throw new IllegalArgumentException("argument type mismatch");
				return;
			case 0x810000: // char
				if (val instanceof Character)
					Tools.setFieldValue(obj, fieldNum, classNum, ((Character) val).charValue());
				else
					throw new IllegalArgumentException("argument type mismatch");
				return;
			case 0x820000: // float
				// Floats are stored as their raw bits, matching how get and getFloat decode them.
				if (val instanceof Float)
					Tools.setFieldValue(obj, fieldNum, classNum, Float.floatToIntBits(((Float) val).floatValue()));
				else
					throw new IllegalArgumentException("argument type mismatch");
				return;
			case 0x840000: // byte
				if (val instanceof Byte)
					Tools.setFieldValue(obj, fieldNum, classNum, ((Byte) val).byteValue());
				else
					throw new IllegalArgumentException("argument type mismatch");
				return;
			case 0x850000: // short
				if (val instanceof Short)
					Tools.setFieldValue(obj, fieldNum, classNum, ((Short) val).shortValue());
				else
					throw new IllegalArgumentException("argument type mismatch");
				return;
			case 0x800000: // boolean
				// True is written as 1 and false as 0, which get and getBoolean read back through
				// the nonzero test.
				if (val instanceof Boolean)
					Tools.setFieldValue(obj, fieldNum, classNum, ((Boolean) val).booleanValue() ? 1 : 0);
				else
					throw new IllegalArgumentException("argument type mismatch");
				return;
			case 0x870000: // long
				if (val instanceof Long)
					Tools.setWideFieldValue(obj, fieldNum, classNum, ((Long) val).longValue());
				else
					throw new IllegalArgumentException("argument type mismatch");
				return;
			case 0x830000: // double
				if (val instanceof Double)
					Tools.setWideFieldValue(obj, fieldNum, classNum, Double.doubleToLongBits(((Double) val).doubleValue()));
				else
					throw new IllegalArgumentException("argument type mismatch");
				return;
			default:
				// A null value is stored directly with no type check; otherwise the value is
				// checked against the field's declared type before writing.
				if (val != null)
				{
					// Array-typed fields require the value to be an instance of the field's array
					// type; other fields require the value's class to pass Method.isSuperClass
					// against the declared class.
					if ((type & 0x700000) != 0x0)  // if its an array, it must fit the array type
					{
						// getType builds the field's array Class, so isInstance checks both
						// element type and dimension count.
						if (getType().isInstance(val))
							Tools.setObjectFieldValue(obj, fieldNum, classNum, val);
						else
							throw new IllegalArgumentException("argument type mismatch");
					}
					else if (Method.isSuperClass(type&0xFFFF, Tools.getDaClassNumber(val)))
						Tools.setObjectFieldValue(obj, fieldNum, classNum, val);
					else  // not a super
						throw new IllegalArgumentException("argument type mismatch");
				} else
					Tools.setObjectFieldValue(obj, fieldNum, classNum, null);
		}
		return;
	}

	/**
	 * set boolean
	 */
	public void setBoolean(Object obj, boolean bool)
		throws IllegalArgumentException, IllegalAccessException
	{
		int type = Tools.getFieldType(classNum, fieldNum);
		int bulu = (bool) ? 1 : 0;

		// Only the kind byte is compared; bulu was computed from the argument above.
		if ((type & 0xFF0000) != 0x800000)
			throw new IllegalArgumentException("argument type mismatch");
		Tools.setFieldValue(obj, fieldNum, classNum, bulu);
	}

	/**
	 * setByte
	 */
	public void setByte(Object obj, byte _byte)
		throws IllegalArgumentException, IllegalAccessException
	{
		int type = Tools.getFieldType(classNum, fieldNum);

		if ((type & 0xFF0000) != 0x840000)
			throw new IllegalArgumentException("argument type mismatch");
		// A failed kind check throws before anything is written.
		Tools.setFieldValue(obj, fieldNum, classNum, _byte);
	}

	/**
	 * setChar
	 */
	public void setChar(Object obj, char _char)
		throws IllegalArgumentException, IllegalAccessException
	{
		int type = Tools.getFieldType(classNum, fieldNum);

		if ((type & 0xFF0000) != 0x810000)
			throw new IllegalArgumentException("argument type mismatch");
		Tools.setFieldValue(obj, fieldNum, classNum, _char);
	}
	public void setDouble(Object obj, double _double)
		throws IllegalArgumentException, IllegalAccessException
	{
		int type = Tools.getFieldType(classNum, fieldNum);
		// The bit conversion happens before the kind check, but a mismatch still throws before any
		// write.
		long _long = Double.doubleToLongBits(_double);

		if ((type & 0xFF0000) != 0x830000)
			throw new IllegalArgumentException("argument type mismatch");
		Tools.setWideFieldValue(obj, fieldNum, classNum, _long);
	}
	public void setFloat(Object obj, float _float)
		throws IllegalArgumentException, IllegalAccessException
	{
		int type = Tools.getFieldType(classNum, fieldNum);
		// The float is passed as its bit pattern so get and getFloat can rebuild it with
		// intBitsToFloat.
		int _int = Float.floatToIntBits(_float);

		if ((type & 0xFF0000) != 0x820000)
			throw new IllegalArgumentException("argument type mismatch");
		Tools.setFieldValue(obj, fieldNum, classNum, _int);
	}
	public void setInt(Object obj, int _int)
		throws IllegalArgumentException, IllegalAccessException
	{
		int type = Tools.getFieldType(classNum, fieldNum);

		if ((type & 0xFF0000) != 0x860000)
			throw new IllegalArgumentException("argument type mismatch");
		// No widening applies on set: only an int field accepts setInt.
		Tools.setFieldValue(obj, fieldNum, classNum, _int);
	}
	public void setLong(Object obj, long _long)
		throws IllegalArgumentException, IllegalAccessException
	{
		int type = Tools.getFieldType(classNum, fieldNum);

		if ((type & 0xFF0000) != 0x870000)
			throw new IllegalArgumentException("argument type mismatch");
		// Only a long field takes the wide write; double fields must use setDouble.
		Tools.setWideFieldValue(obj, fieldNum, classNum, _long);
	}

	/**
	 * setShort
	 */
	public void setShort(Object obj, short _short)
		throws IllegalArgumentException, IllegalAccessException
	{
		int type = Tools.getFieldType(classNum, fieldNum);

		if ((type & 0xFF0000) != 0x850000)
			throw new IllegalArgumentException("argument type mismatch");
		// Only short fields are accepted, even though getShort also reads byte fields.
		Tools.setFieldValue(obj, fieldNum, classNum, _short);
	}

	/**
	 * convert the field to a string
	 */
	public String toString()
	{
		StringBuffer temp = new StringBuffer();

		// Builds modifiers, type, then declaringClass.name; for example, a public int field count
		// in class Foo prints as public int Foo.count.
		temp.append(Modifier.toString(getModifiers0(classNum, fieldNum)));
		temp.append(' ');
		temp.append(getType().toString());
		temp.append(' ');
		temp.append(Tools.getClassNameFromNum(classNum));
		temp.append('.');
		temp.append(Tools.getFieldName(classNum, fieldNum));

		return temp.toString();
	}

	/**
	 * map a primitive type number to its signature character
	 */
	private char type2char(int type)
	{
		// Maps the class numbers 4 through 11 that getType uses for primitives to their signature
		// letters; any other number gives 'G'.
		switch (type)
		{
			case 4:
				return 'Z';
			case 8:
				return 'B';
			case 5:
				return 'C';
			case 7:
				return 'D';
			case 6:
				return 'F';
			case 10:
				return 'I';
			case 11:
				return 'J';
			case 9:
				return 'S';
		}

		return 'G';
	}
}
