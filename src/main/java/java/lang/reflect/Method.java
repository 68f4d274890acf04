package java.lang.reflect;

import com.fenlavan.reflect.Tools;

/**
 This class will allow a method to be invoked on an object instance.
 */
public class Method extends AccessibleObject implements Member
//PUBLIC METHODS@$
{

	/**
	 Constructor
	 */
	Method() {}

	/**
	 This method will simply check the parameters to see if they are of
	 the correct argument type.	It does not clean them up.
	 */
	boolean checkParameters(Object[] invoke_parms) throws IllegalArgumentException
//ALG@NO_ACCESS_
//ALG@Parameters
//ALG@invoke_parms		object array of method parameters
	{
		// The index into sig must advance exactly as computeParameters does: one byte for a
		// primitive or primitive array entry and three for an object or object array entry, or
		// later parameters are read from the wrong bytes.
		int ip_count = 0;
		byte sig[] = Tools.getMethodByteArray(classnum, methodnum, 1);

		byte prim;
		int dimensions = -1;
		int class_ref = 0;
		int _i = 0;
		int parm_i = 0;

//	Start the parsing of the method signature

		for(; parm_i < invoke_parms.length; parm_i++)
		{
			//Each entry starts with a byte laid out as PDDDTTTT:
			// bit 7     primitive flag
			// bits 4-6  number of dimensions
			// bits 0-3  type
			prim = (byte)(sig[_i] & 0x80);
			// Any nonzero dimension count is an array and is checked by class name, whether its
			// base type is primitive or not.
			dimensions = (sig[_i] & 0x70) >> 4;
			class_ref = sig[_i] & 0xF;

			if((prim != 0) && (dimensions == 0))
			{
				//It's a primitive

				int ip_size = 0;
				Class retval = params[parm_i];

				// A null cannot stand for a primitive parameter.
				if(invoke_parms[parm_i] == null)
				{
					throw new IllegalArgumentException("Bad argument "+parm_i);
				}

				//check that the value converts to a primitive
				try
				{
					// Only checks that the value converts, so a Long passed for an int parameter
					// is still accepted here.
					obj2int(invoke_parms[parm_i], true, false);
					_i += 1; // next byte
				} catch (Exception e)
				{
					throw new IllegalArgumentException("Bad argument "+parm_i);
				}
			} else
				if(dimensions != 0)
				{
					Class expected_parm = params[parm_i];
					// A null array argument is accepted; otherwise the runtime class name must
					// equal the declared one exactly, so a subtype array is refused.
					if((invoke_parms[parm_i] != null)
					&& (!invoke_parms[parm_i].getClass().toString().equals(expected_parm.toString())))
					{
						throw new IllegalArgumentException("Bad argument "+parm_i);
					}
					_i += (prim != 0) ? 1 : 3;
				}
				else
				{
					//object
					//grab the information.
					class_ref = ((sig[_i+1] & 0xFF) | ((sig[_i+2] & 0xFF) << 8));

					if(invoke_parms[parm_i] != null)
					{

						//get the object class number
						boolean is_array = false;
						long obj = Tools.obj2long(invoke_parms[parm_i]);
						// The top byte of the object handle marks arrays, and arrays can only be
						// passed where class reference 0 is declared.
						switch((int) (obj >> 24) & 0xff)
						{
							case 0xc9: //(201 dec)
								is_array = true;
								break;
							case 0xd5: //(213 dec)
								is_array = true;
								break;

							default:
								is_array = false;
								break;
						}
						if(is_array)
						{
							if(class_ref != 0)
							{
								throw new IllegalArgumentException("Casting array to Object other than java.lang.Object");
							}
						}
						else
						{
							// Other objects must be the declared class, a subclass of it, or a
							// class that it or one of its superclasses declares as an interface.
							int object_class_ref = Tools.getDaClassNumber(invoke_parms[parm_i]);
							if(! isSuperClass(class_ref, object_class_ref))
							{
								throw new IllegalArgumentException("Bad argument "+parm_i);
							}
						}
					}

					_i += 3;
				}
		}

		return true;
	}
					/**
			 This method will compute the parameters for a method.

			 classnum					classnumber
			 methodnum				method number
			 */
			void computeParameters()
			//ALG@NO_ACCESS_
			{
				//byte sig extracted when computeMethodParameters is used.
				//retType holds the return class type.
				//params[] holds the parameters.
				//numArgs number of parameters.
				//argArraySize is the minimum array size, or largest value

				byte[] sig = Tools.getMethodByteArray(classnum, methodnum, 1);
				Class cls = null;
				Class retval = null;
				int dimensions = -1;
				int class_ref = -1;
				int prim;

				// Only 16 entries are held, return type included, so a signature with more entries
				// would overrun this array.
				Class[] parms = new Class[16];
				int _i = 0;
				int parm_i = 0;
				int ip_size = 0;

				//Start the parsing of the method signature
				for(_i = 0; _i < sig.length; parm_i++)
				{
					int ret_ref = 0;

					//Each entry starts with a byte laid out as PDDDTTTT:
					// bit 7     primitive flag
					// bits 4-6  number of dimensions
					// bits 0-3  type
					prim = sig[_i] & 0x80;
					dimensions = (sig[_i] & 0x70) >> 4;
					class_ref = sig[_i] & 0xF;


					if((prim != 0) && (dimensions == 0))
					{
						//It's a primitive
						byte type = 0;
						type = (byte) (sig[_i] & 0xF);

						retval = Tools.prim2class(type);
						 _i += 1; // next byte
						// Types 4 and 8 take a second int slot when invoke splits their 64-bit
						// value into a low and a high int.
						if((type == 4) || (type == 8)) //types 4 and 8 take two int slots
						{
							ip_size+=1;
						}

					}
					else
					{
						//object
						//grab the information.
						if (prim != 0)
						{
							// A primitive array keeps its element type in the low four bits, and
							// adding 3 moves it to the numbering getClassClass expects.
							class_ref = (sig[_i]&0xF) + 3;
							_i += 1; // go to next byte
						}
						else
						{
							// A non-primitive entry carries a two-byte little-endian class
							// reference after the type byte, so it uses three signature bytes in
							// all.
							class_ref = ((sig[_i+1] & 0xFF) | ((sig[_i+2] & 0xFF) << 8));
							_i += 3; // next class_ref
						}

//If we find an array, and the class is 0, then we have an instance of Object[]
						//This requires more information, the number of dimensions, and the base type

						try
						{
							retval = getClassClass(class_ref, dimensions, prim != 0);
						} catch (Exception e)
						{
							throw new IllegalArgumentException(e.toString()+"\nCannot find class "+class_ref+" dim "+dimensions+" prim "+prim);
						}
					}
					parms[parm_i] = retval;
					ip_size += 1;
				}

				//do the final casting
				this.retType = parms[parm_i-1];
				// The last parsed entry is the return type, so the parameter count is one less
				// than the entries parsed; a method with no parameters gives an empty params
				// array.
				this.params = new Class[parm_i-1];
				for(int i = 0; i < parm_i-1; i++)
					this.params[i] = parms[i];
				this.numArgs = parm_i-1;
				// The return type was also counted as one slot, so it is taken back out; long and
				// double parameters count two slots each, giving the int array length that invoke
				// fills.
				this.argArraySize = ip_size-1;
			}


			/**
			 This method will convert a returning long back into an (Object)
			 long_val	return value from the quick.
			 return_type return type of this method

			 this function is static since the method needed is good for all
			 reflection to be used for converting a long to an Object.
			*/
			static Object convertReturnValue(long long_val, Class return_type)
			{
				Object result=null;
				if (return_type.isPrimitive())
				{
					if (return_type == Boolean.TYPE)							//boolean
						result = new Boolean(long_val != 0);					//cannot type cast this
					else
						if (return_type == Character.TYPE)						//char
							result = new Character((char) (long_val & 0xFFFF));
					else
						if (return_type == Float.TYPE)							//float
							result = new Float(Float.intBitsToFloat((int)(long_val & -1)));
					else
						if (return_type == Double.TYPE)							//double
							result = new Double(Double.longBitsToDouble(long_val));
					else
						if (return_type == Byte.TYPE)  						//byte
							result = new Byte((byte) (long_val & 0xFF));
					else
						if (return_type == Short.TYPE)							//short
							result = new Short((short) (long_val & 0xFFFF));
					else
						if (return_type == Integer.TYPE)							//int
							result = new Integer((int)long_val);
					else
						if (return_type == Long.TYPE)							//long
							result = new Long(long_val);
				}
				else	//It's not a primitive
				{
					// A zero value returns null for every reference type and for void.
					if (long_val == 0 || return_type == Void.TYPE)				//null return value
						result = null;
					else
						result = Tools.long2obj(long_val);
				}
				return result;
			}


			/**
			 This method is part of the method class.
			 It will test to see is this method is equal to
			 the one being passed in.
			 */
			public boolean equals(Object obj)
			//ALG@Parameters
			//ALG@return		true if objects are the same
			{
				if(! (obj instanceof Method))
				{
					return false;
				}
				Method m = (Method)obj;
				if((m.classnum == classnum) && (m.methodnum == methodnum))
				{
					return true;
				}
				return false;
			}

			/**
			 This method will return a Class reference given
			 a class type, extra dimensions and its base type

			 Class_ref				class type to get
			 dims						the number of extra dimensions
			 prim				true if it is a primitive class

			 this will not work with Object[] types
			 */
			static Class getClassClass(int class_ref, int dims, boolean prim)
			//ALG@Parameters
			//ALG@class_ref		class type in question
			//ALG@dims				dim[class_type] number of dimensions
			//ALG@prim				primitive flag
			{
				Class cls;
				if(!prim)
				{
					if(dims == 0)
					{
						cls = Tools.getStoredClass(class_ref);
					}
					else
					{
						// Arrays of objects encode the dimension count in the low bits of the
						// first word and the element class in the high half of the third.
						cls = Tools.createClassClass((0xD5000010|dims), 0xD5000000, class_ref << 16);
					}
				}
				else
				{
					if( dims == 0)
					{
						switch(class_ref)
						{

							case 11:
								cls = Long.TYPE;
								break;
							case 10:
								cls = Integer.TYPE;
								break;
							case 9:
								cls = Short.TYPE;
								break;
							case 8:
								cls = Byte.TYPE;
								break;
							case 7:
								cls = Double.TYPE;
								break;
							case 6:
								cls = Float.TYPE;
								break;
							case 5:
								cls = Character.TYPE;
								break;
							case 4:
								cls = Boolean.TYPE;
								break;
							default:
								throw new IllegalArgumentException("I have no idea what type this is: "+Integer.toHexString(class_ref));
						}
					}
					else if (dims == 1)
					{
						// A one-dimensional primitive array has its own descriptor, with the
						// element type in the top byte of the second word.
						cls = Tools.createClassClass(0xC9000021, class_ref << 24, 0);	//array of primitives specific
					}
					else
					{
						cls = Tools.createClassClass((0xD5000020|dims), 0xD5000000, class_ref << 16);
					}

				}
				return cls;
			}

			/**
			 returns the Class object representing the class or interface that declares
			 the method represented by this Method Object


			 class				the declaring class
			 */
			public Class getDeclaringClass()
//ALG@Parameters
//ALG@class 			class in which the method is defined
			{
				Class cls = null;
				try
				{
					cls = getClassClass(this.classnum, 0, false);
				}
				catch(Exception e)
				{
					throw new IllegalArgumentException("Cannot find class "+Tools.getClassNameFromNum(this.classnum));
				}

				return cls;
			}

			/**
			 returns the java language Modifier for the method represented by this object, as an integer.
			 */
			public int getModifiers()
//ALG@return		modifier flags
			{
				int modifiers = 0;

				int preprocessmods = Tools.getMethodPrimitive(this.classnum, this.methodnum, 3);	//modifiers

				if ((preprocessmods & 1) != 0) modifiers |= Modifier.PUBLIC;
				if ((preprocessmods & 2) != 0) modifiers |= Modifier.PRIVATE;
				if ((preprocessmods & 4) != 0) modifiers |= Modifier.PROTECTED;
				if ((preprocessmods & 8) != 0) modifiers |= Modifier.STATIC;

				if ((preprocessmods & 64) != 0) modifiers |= Modifier.ABSTRACT;
				if ((preprocessmods & 128)!= 0) modifiers |= Modifier.NATIVE;

				return modifiers;
			}

			/**
			 returns the name of the method represented byt this object
			 */
			public String getName()
//ALG@Parameters
//ALG@method_name		the name associated
			{
				return Tools.getMethodString(this.classnum, this.methodnum, 0);
			}

			/**
			 returns an array of class objects that represent the formal parameter types, in
			 declaration order, of the method represented by this object.
			 */
			public Class[] getParameterTypes()
//ALG@Parameters
//ALG@params 			array of class objects through which the method_type passes its parameters
			{
				if (retType == null)
					computeParameters();
				return params;
			}

			/**
			 returns a Class object that represents the formal return type of the method represented by this
			 object.
			 */
			public Class getReturnType()
//ALG@Parameters
//ALG@return 			an object appropriate for the method type
			{
				if (retType == null)
					computeParameters();
				return retType;
			}

			/**
			 invokes the underlying method represented by this Method object, on the
			 specified object with the specified parameters.  Individual parameters are
			 automatically unwrapped to match primitive formal parameters,and  both
			 primitive and reference type parameters are subject to methods invocation
			 conversions as necessary.
			 */
			public Object invoke(Object obj, Object parm[])
							throws IllegalAccessException, IllegalArgumentException, InvocationTargetException
			{

//ALG@return			the object returns from the invoked method
//ALG@obj 			the java object on which this method is invoked
//ALG@parm			array to pass the given parameters to the callee

				int[] invoke_parms;	//the parameters to invoke with
				int _i;
				int offset = 0;
				int invoke_methodnum = -1;
				int invoke_classnum = this.classnum;
				Class cls_returnType;
		int method_modifier = Tools.getMethodPrimitive(this.classnum, this.methodnum, 3);	//modifiers

				// When the static bit is clear, the receiver takes slot 0 and every argument
				// shifts up by one.
				boolean has_THIS = ((method_modifier & 8) == 0);	//Static Bit

				if ((method_modifier & 128) != 0)	//native bit
					throw new IllegalAccessException("Only non-native implemented methods can be invoked");

				// params and argArraySize are filled lazily and are used below, so the signature
				// must be parsed first.
				if (this.retType == null)					//compute the signature
					computeParameters();

				cls_returnType = retType;

				//a null parameter array is treated as empty
				if(parm == null)
				{
					parm = new Object[0];
				}

				if(has_THIS)
				{
					offset = 1;
				}

				if(has_THIS && (obj == null))
				{
					//object null and needs object
					throw new NullPointerException("cannot execute on null object");
				}

				if(obj != null)
				{
					int obj_classnum = Tools.getDaClassNumber(obj);
					if( ! isSuperClass(this.classnum, obj_classnum))
					{
						throw new IllegalArgumentException("object not of correct type "
							+"- classnum "+this.classnum+" versus classnum "+obj_classnum);
					}

					//if the method belongs to an interface, look up the
					//implementing method in the object's class

					if((Tools.getAccessFlags(classnum) & Modifier.INTERFACE) != 0)
					{

						// using interface checking
						invoke_classnum = obj_classnum;
						invoke_methodnum = Tools.inum2mnum(invoke_classnum,
						Tools.getMethodPrimitive(this.classnum, this.methodnum, 2));
						if(invoke_methodnum == -1)
						{
							throw new IllegalArgumentException("Object does not implement this interface");
						}
					}
				}

				if(parm.length != this.params.length)
				{
					throw new IllegalArgumentException("param array not of correct size");
				}

				//check the parameters
				if(parm.length != 0)
				{
					checkParameters(parm);
				}

				//build the parameter list.
				invoke_parms = new int[this.argArraySize+offset];	//get max array size to fill

				//prep the THIS pointer if it's not static
				if(has_THIS)
				{
					// Only the low 32 bits of the object handle are passed as the receiver.
					invoke_parms[0] = (int) (Tools.obj2long(obj) & 0xFFFFFFFF);
				}

				//prep the rest
				int int_slot = offset;
				for (_i = 0; _i<parm.length; _i ++)
				{
					boolean isfp = false;
					long temp_val;


					//check to see if the parameter is a float or double.
					if((this.params[_i] == float.class) || (this.params[_i] == double.class))
						isfp = true;

					//simple conversions, it will be an int
					temp_val = obj2int(parm[_i], this.params[_i].isPrimitive(), isfp);
					// obj2int gives the bits of a Float or Double and the plain value of any other
					// argument, so a value of another type is converted to the parameter's own bits.
					if((this.params[_i] == double.class) && !(parm[_i] instanceof Double))
						temp_val = Double.doubleToLongBits((parm[_i] instanceof Float) ? Float.intBitsToFloat((int) temp_val) : (double) temp_val);
					else if((this.params[_i] == float.class) && !(parm[_i] instanceof Float) && !(parm[_i] instanceof Double))
						temp_val = Float.floatToIntBits(temp_val);

					//It's in native endian so tear it apart

					if((this.params[_i] == long.class) || (this.params[_i] == double.class))
					{
						// A 64-bit value is split low word first, then high word, into two
						// consecutive slots, matching the two slots computeParameters counted for
						// it.
						invoke_parms[int_slot] = ((int) (temp_val & 0xFFFFFFFF));
						int_slot += 1;
						invoke_parms[int_slot] = ((int) (temp_val >> 32)) & 0xFFFFFFFF;
					} else
					{
						invoke_parms[int_slot] = ((int) (temp_val & 0xFFFFFFFF));
					}
					int_slot++;
					// Stops filling once the array is full, so a long or double never writes past
					// the end.
					if (int_slot >= invoke_parms.length)
					{
						break;
					}
				}

				// setting up and invoke the quick - if all goes well:
				long long_val;
				if(invoke_methodnum == -1)
				{
					invoke_methodnum = Tools.getMethodPrimitive(this.classnum, this.methodnum, 2);	//trimmed methodnum
				}

				try
				{
					long_val = Tools.invoke0(invoke_classnum, invoke_methodnum, invoke_parms);
				}
				catch (Exception e)
				{
					// Any failure inside the call is wrapped, so callers see
					// InvocationTargetException rather than the original exception.
					throw new InvocationTargetException(e);
				}

				return convertReturnValue(long_val, cls_returnType);
			}

			/**
			 This method will determine if class number one implements an interface
			 found in class number 2 or any of its parents.

		 what cN has     cN2
		 --------------------------------------------
		 interface      class - NOT valid argument
		 interface      interface
		 class  		   class
		 class  		   super class or interface found within

			 cN
			 cN2
			 */
	static boolean isSuperClass(int cN, int cN2)
	//ALG@NO_ACCESS_
	//ALG@cN  				interface/class number to be examined
	//ALG@cN2 		class number or interface number with which it is associated
	//ALG@RETURN          true if fully equivalent
	{
		int nother = -1;

		int objectclass = cN2; //bring it in
		int origclass = cN;

		//internal loop - check to see is class number this interface matches
		// or is its superclasses the interface presented
		while(nother != 0)
		{
			// Walks up the superclass chain from cN2 until a superclass number of 0 is returned,
			// so a match anywhere in cN2's ancestry counts.
			if(objectclass == origclass)
			{
				return true;
			}
			nother = objectclass;
			objectclass = Tools.getSuperclassNumber(objectclass);
		}
		// The interfaces listed for cN2 and for each of its superclasses are checked.
		for(objectclass = cN2; objectclass != 0; objectclass = Tools.getSuperclassNumber(objectclass))
		{
			int[] other = Tools.getInterfacesNative(objectclass);

			if(other == null)
			{
				continue;
			}
			for(int i = 0; i < other.length; i++)
			{
				if(cN == other[i])
				{
					return true;
				}
			}
		}
		return false;
	}

			/**
			 This method will convert any object value to a long value

			 arg 		the object to be converted
			 primitive	primitive flag
			 isfp		is it floating point
			 */
			static long obj2int(Object arg, boolean primitive, boolean isfp)
			{
				long return_val = 0;

				// check for the short stuff
				if(!primitive)
				{
					return_val = Tools.obj2long(arg);
				}
				else
				{
					if(primitive && (arg instanceof Number))
					{
						// must be a number, so convert to the long
						if(arg instanceof Byte)
						{
							Byte new_val = (Byte) arg;
							return_val = new_val.byteValue();
						} else
						if(arg instanceof Short)
						{
							Short new_val = (Short) arg;
							return_val = new_val.shortValue();
						} else
							if(arg instanceof Integer)
							{
								Integer new_val = (Integer) arg;
								return_val = new_val.intValue();
							} else
								if(arg instanceof Long)
								{
									Long new_val = (Long) arg;
									return_val = new_val.longValue();
								} else
									if(arg instanceof Float)
									{
										Float new_val = (Float) arg;
										if(isfp)
										{
											// For a float or double parameter the raw IEEE bits
											// are passed, not a converted integer value; for
											// example 1.0f becomes 0x3F800000.
											return_val = Float.floatToIntBits(new_val.floatValue());
										}
										else
										{
											// Otherwise the fraction is dropped, so 2.7 becomes 2.
											return_val = (long) new_val.floatValue();
										}
									} else
										if(arg instanceof Double)
										{
											Double new_val = (Double) arg;
											if(isfp)
											{
												return_val = Double.doubleToLongBits(new_val.doubleValue());
											}
											else
											{
												return_val = (long) new_val.doubleValue();
											}
										}
					} else
						if((arg instanceof Boolean) & primitive)
						{
							if(((Boolean)arg).booleanValue())
							{
								return_val = 1;
							} else
							{
								return_val = 0;
							}
						} else
							if((arg instanceof Character) & primitive)
							{
								Character new_val = (Character) arg;
								return_val = new_val.charValue();
							} else
							{
								if(primitive)
									throw new IllegalArgumentException("not a prim");
								else
									throw new IllegalArgumentException("What am I to do now?");
							}
				}
				return return_val;
			}

			/**
			 This method will output a string
			 */
			public String toString()
			{
				// check to see if the return_type is set
				if(retType == null)
				{
					computeParameters();
				}

				int argn = numArgs;
				StringBuffer strbuf = new StringBuffer();
				strbuf.append(Modifier.toString(getModifiers()));
				strbuf.append(' ');
				strbuf.append(retType.getName());
				strbuf.append(' ');
				strbuf.append(getDeclaringClass().getName());
				strbuf.append('.');
				strbuf.append(getName());
				strbuf.append('(');
				int _i = 0;
				// The comma goes after every name except the last, so two parameters print as
				// "int,long".
				for(_i = 0; _i < argn - 1; _i++){
					strbuf.append(params[_i].getName());
					strbuf.append(',');
				}
				if(argn > 0){
					strbuf.append(params[_i].getName());
				}
				strbuf.append(')');

				return(strbuf.toString());
			}

//PRIVATE VARIABLES@$
			private int classnum = 0;
			private int methodnum = 0;
			Class params[];
			Class retType = null;
			int numArgs;
			int argArraySize;
}
