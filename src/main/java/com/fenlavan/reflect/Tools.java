package com.fenlavan.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The VM's introspection calls.  Classes are known to the VM by class
 * number, fields and methods by their number within a class; these calls
 * look them up and read or write them.  All of the work is done by the VM.
 */
public final class Tools
{
    /** Class numbers of the interfaces the runtime tests for most often. */
    public static final int serializableClassNum = getClassNumber("java.io.Serializable");
    /**
     * Set when Tools is first loaded, by calls into the VM. A name the VM lacks gives -1.
     */
    public static final int cloneableClassNum = getClassNumber("java.lang.Cloneable");
    public static final int externalizableClassNum = getClassNumber("java.io.Externalizable");

    /**
     * Only static calls; Tools has no instances.
     */
    private Tools() {}

    // Classes

    /** Number of the class with this dotted name, or -1 if the VM has none. */
    public static native int getClassNumber(String name);
    public static native int getClassNumberFromClass(Class c);
    /** Class number of the object's class. */
    public static native int getDaClassNumber(Object obj);
    public static native String getClassNameFromNum(int classNum);
    /** Superclass number, or -1 above the root class. */
    public static native int getSuperclassNumber(int classNum);
    /** Numbers of the interfaces the class declares directly. */
    public static native int[] getInterfacesNative(int classNum);
    /**
     * Takes the class number first, then the interface number.
     */
    public static native boolean isInterfaceAssignableFrom(int classNum, int interfaceNum);
    public static native int getAccessFlags(int classNum);
    /** The Class object the VM keeps for a class number. */
    public static native Class getStoredClass(int classNum);
    /** A Class object built from its magic number, type and component type words. */
    public static native Class createClassClass(int magicNumber, int type, int componentType);
    /** The Class of a primitive number. */
    public static native Class prim2class(int primitive);
    public static native void runInitializer(int classNum);
    public static native void markClassFindable(int classNum);
    /** A new instance of the class with no constructor run. */
    public static native Object allocateClass(Class c);

    // Fields

    public static native int getFieldCount(int classNum);
    /** Number of the named field, or -1. */
    public static native short findFieldByName(int classNum, String name);
    /** As findFieldByName, searching the superclasses too. */
    public static native int findFieldByName2(int classNum, String name);
    /**
     * Field numbers count within the class given with them. A field number has no meaning without
     * its class number.
     */
    public static native String getFieldName(int classNum, int fieldNum);
    /** Encoded type: attributes and dimensions in bits 16-23, class number below. */
    public static native int getFieldType(int classNum, int fieldNum);
    public static native int getModifiers0(int classNum, int fieldNum);
    /**
     * Argument order is swapped here: field number first, then class number. The value calls below
     * use the same order after the object.
     */
    public static native Field getFieldClass(int fieldNum, int classNum);
    /**
     * getFieldValue returns 32 bits. long values go through the wide calls, references through the
     * object calls.
     */
    public static native int getFieldValue(Object obj, int fieldNum, int classNum);
    public static native long getWideFieldValue(Object obj, int fieldNum, int classNum);
    public static native Object getObjectFieldValue(Object obj, int fieldNum, int classNum);
    /**
     * The setters use the same order as the getters: object, field number, class number, then the
     * value.
     */
    public static native void setFieldValue(Object obj, int fieldNum, int classNum, int value);
    public static native void setWideFieldValue(Object obj, int fieldNum, int classNum, long value);
    public static native void setObjectFieldValue(Object obj, int fieldNum, int classNum, Object value);

    // Methods

    public static native int getMethodCount(int classNum);
    /** Number of the method with this short signature ("nameI@"), or -1. */
    public static native int findMethodByName(int classNum, String signature);
    /** Number of the method with this full signature ("name(I)V"), or -1. */
    public static native int findMethodByName2(int classNum, String signature);
    /**
     * Method numbers also count within their class, as field numbers do.
     */
    public static native String getMethodName(int classNum, int methodNum);
    /** String item of a method's entry (0 is its name). */
    public static native String getMethodString(int classNum, int methodNum, int item);
    /** Number item of a method's entry (2 is its trimmed number, 3 its modifiers). */
    public static native int getMethodPrimitive(int classNum, int methodNum, int item);
    /** Byte item of a method's entry (1 is its encoded signature). */
    public static native byte[] getMethodByteArray(int classNum, int methodNum, int item);
    public static native String getFullMethodDescriptor(int classNum, int methodNum);
    /**
     * Method number first, then class number, as in getFieldClass. Constructors are found the same
     * way, by method number.
     */
    public static native Method getMethodClass(int methodNum, int classNum);
    public static native Constructor getConstructorClass(int methodNum, int classNum);
    /** Method number in the class of an interface method slot. */
    public static native int inum2mnum(int classNum, int interfaceMethod);
    /** Calls a method with its arguments in 32-bit slots; returns the raw result. */
    public static native long invoke0(int classNum, int methodNum, int[] args);

    // Objects and arrays

    public static native long obj2long(Object obj);
    /**
     * Takes a value from obj2long and gives back the object.
     */
    public static native Object long2obj(long ref);
    /** Reads or writes an array element, or reads the array's type words, by operation code. */
    public static native long array_set(Object array, int index, int op, int intValue, Object objValue, long longValue);
    /**
     * arrayNewInstance makes one dimension of the given length. arrayNewInstance2 takes one length
     * per dimension.
     */
    public static native Object arrayNewInstance(Class componentType, int length);
    public static native Object arrayNewInstance2(Class componentType, int[] dimensions);
}
