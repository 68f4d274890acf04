package java.io;

import com.fenlavan.reflect.Tools;

public class ObjectStreamField implements Comparable {
  String name;
  Class type;
  char typeCode;
  String typeString;
  
  boolean unshared = false; 
  int offset; 
  
  /** optimization: store index into Tools class for this field */
  int fieldNum = -1;  // should be filled in.
  
  /** optimization var, is this a primitive type or not? */
  boolean primitive=false;
  
  /**
   * One buffer shared by every instance and by the static getTypeString; each use holds its lock
   * while it fills and reads it, so calls from two threads at once do not interleave.
   */
  static StringBuffer sb = new StringBuffer();
 
  static Class d4Class = Tools.getStoredClass(0);
  
  static char[] classChar = {
    'Z', 'C', 'F', 'D', 'B', 'S', 'I', 'J'
  };
  
  static Class[] classType = {
    boolean.class, char.class, float.class, double.class, 
    byte.class, short.class, int.class, long.class
  };
  private static final int MAX_CLASS_TYPE = 10, MAX_PRIMITIVE_TYPE=8;
  
  /**
   * Builds a field from stored class metadata; the type is decoded through getTypeString, so the
   * shared buffer is overwritten by this call.
   */
  ObjectStreamField(int classNum, int fieldNum) {
    
    this.fieldNum = fieldNum;
    name = Tools.getFieldName(classNum,fieldNum);
    int fieldType = Tools.getFieldType(classNum, fieldNum);
    typeString = getTypeString(fieldType);
    typeCode = typeString.charAt(0);
    // A one-character signature is a primitive; the loop maps its code to the matching Class by
    // position in the parallel classChar and classType tables.
    if (typeString.length() == 1) {
      primitive = true;
      int i;
      for (i = 0; i < MAX_PRIMITIVE_TYPE; i++) {
        if (typeCode == classChar[i]) {
          type = classType[i];
          break;
        }
      }
      // Primitive fields keep no signature string; toString prints typeCode for them instead.
      typeString = null;
    }
    else {
      if (typeCode == 'L') {
        // For a plain object type the low 16 bits of fieldType give the stored class number.
        type = Tools.getStoredClass(fieldType & 0xFFFF);
      }
      else {
        try {
          // Array signatures go through Class.forName; a lookup failure becomes
          // IllegalArgumentException.
          type = Class.forName(typeString);
        }
        catch (ClassNotFoundException cnf) {
          throw new IllegalArgumentException(" ClassNotFound: " + typeString);
        }
      }
      // Signatures are kept in slash form, e.g. "Ljava.lang.String;" becomes "Ljava/lang/String;".
      typeString = 
        typeString.replace('.', '/');
      
    }
  }
  
  ObjectStreamField(String name, char typeCode, String typeString) {
    this.name = name;
    this.typeCode = typeCode;
    this.typeString = typeString;
    // Object and array fields built from a type code alone get the placeholder class from stored
    // slot 0 and stay non-primitive.
    if ((typeCode == 'L') || (typeCode == '[')) {
      type = d4Class;
      return;
    }
    else {
      primitive=true;
    }
    
    int i=0;
    for (i = 0; i < MAX_PRIMITIVE_TYPE; i++) {
      if (typeCode == classChar[i]) {
        type = classType[i];
        return;
      }
    }
    // Reached only when the code is neither 'L', '[' nor one of the eight primitive codes.
    throw new IllegalArgumentException("Unknown typeCode" + typeCode);
  }
  
  /**
   * Create an ObjectStreamField for the specified name and type. They
   * will never be unshared.
   */
  public ObjectStreamField(String name, Class type) {
    this(name, type, false);
  }
  
  public ObjectStreamField(String name, Class type, boolean unshared) {
    this.name = name;
    this.type = type;
    this.unshared = unshared;
    
    // For a primitive Class the loop always finds a match, so typeString stays null.
    if (type.isPrimitive()) {
      primitive=true;
      int i = 0;
      for (i = 0; i < MAX_PRIMITIVE_TYPE; i++) {
        if (type == classType[i]) {
          typeCode = classChar[i];
          return;
        }
      }
    }
    else {
      // no primitives
      synchronized (sb) {
        sb.setLength(0);
      
        if (type.isArray()) {
          typeCode = '[';
          sb.append(type.getName());
        }
        else {
          typeCode = 'L';
          sb.append('L');
          int classNumber = Tools.getClassNumberFromClass(type);
          sb.append(Tools.getClassNameFromNum(classNumber));
          sb.append(';');
        }
        typeString = sb.toString().replace('.','/');
      }
    }
    
  }
  
  /**
   * Compare this field with another ObjectStreamField.
   * Return a negative value if this is smaller, 0 if equal,
   * a positive value if greater.  Types that are primitives are "smaller" than object
   * types. If equal, the field names are compared.
   */
  @SuppressWarnings("unchecked")
  public int compareTo(Object o) {
    
    ObjectStreamField other = (ObjectStreamField) o;
    boolean isPrim = isPrimitive();
    // Primitives sort before objects; within each group the order is by field name.
    if (isPrim != other.isPrimitive()) {
      return (isPrim ? -1 : 1);
    }
    return name.compareTo(other.getName());
  }
  
  /**
   * Return the name of the field.
   */
  public String getName() {
    return name;
  }
  
  /**
   * Return the offset of the field.
   */
  public int getOffset() {
    return offset;
  }
  
  /**
   * Return the type of the field. If the type is an Object type,
   * the Class object for that type is returned.
   */
  public Class getType() {
    return type;
  }
  
  /**
   * Return the JVM type code.
   */
  public char getTypeCode() {
    return typeCode;
  }
  
  /**
   * Return the JVM type signature of a non-primitive field.
   */
  public String getTypeString() {
    return typeString;
  }
  
  /**
   * Build the type signature from an encoded field type: the low 16 bits
   * hold the class number, bit 23 marks a primitive, bits 20-22 the array
   * dimensions and bits 16-19 the primitive index.
   */
  static String getTypeString(int fieldType) {
    
    int classNum = fieldType & 0xFFFF;
    
    // Example: 0x00A30005 gives param 0xA3, so primitive is set, zero array dimensions, primitive
    // index 3 ('D'), and class number 5 is ignored.
    int param = (fieldType >> 16);
    boolean primitive = ((param & 0x80) == 0 ? false : true);
    int arrayDims = (param & 0x70);
    int paramNum = (param & 0x0F);
    synchronized (sb) {
      sb.setLength(0);
      // Each array dimension adds one leading '[', e.g. dims 2 gives "[[".
      for (arrayDims >>= 4; arrayDims > 0; arrayDims--) {
        sb.append('[');
      }
    
      if (primitive) {
        sb.append(classChar[paramNum]);
      }
      else {
        sb.append('L');
        sb.append(Tools.getClassNameFromNum(classNum));
        sb.append(';');
      }
      return sb.toString();
    }
    
  }
  
  /**
   * Return true if the field has a primitive type.
   */
  public boolean isPrimitive() {
    return primitive;
  }
  
  /**
   * Return true if the field is unshared
   */
  public boolean isUnshared() {
    return unshared;
  }
  
  /**
   * Set the offset of the field.
   */
  protected void setOffset(int offset) {
    this.offset = offset;
  }
  
  /**
   * Format this field as "[&lt;type&gt;] &lt;fieldname&gt;"
   */
  public String toString() {
    synchronized (sb) {
      sb.setLength(0);
      if (primitive) {
        sb.append(typeCode);
      }
      else {
        sb.append(typeString);
      }
      sb.append(' ');
      sb.append(name);
      return sb.toString();
    }
  }
  
}
