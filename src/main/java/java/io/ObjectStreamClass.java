/*
 * Builds, caches and applies serialization descriptors for classes. lookup returns a cached
 * descriptor or creates one: init reads the class through Tools class and member numbers, finds
 * the externalizable or serializable hook methods, collects serial fields and takes or computes
 * the serialVersionUID, while arrays get only a name, a flag and a computed UID. On the write side
 * writeDescriptor emits the class header and field list and writeObjectStreamField emits an
 * object's field values. On the read side readDescriptor rebuilds a descriptor from the stream,
 * findLocalClassDesc pairs it with the local descriptor, isCompatible checks the pair and
 * readObjectStreamField fills an object. Both sides rely on osField holding primCnt primitive
 * fields first and then objCnt object fields, with offsets set by setObjectStreamFieldOffset.
 */
package java.io;

import com.fenlavan.reflect.Tools;
import com.fenlavan.system.ArrayUtils;
import com.fenlavan.system.Security;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

public class ObjectStreamClass implements Serializable
{    
    private static final long serialVersionUID = -6120832682080437368L;

    /**
     * Flag bits that make a descriptor serializable at all; lookup returns null when neither is
     * set, and isCompatible compares these bits between the stream and local descriptors.
     */
    static final byte serializableMask = ObjectStreamConstants.SC_SERIALIZABLE |
	ObjectStreamConstants.SC_EXTERNALIZABLE;
    /**
     * Stream flag byte of SC_* bits, set by init or read by readDescriptor; zero means the class
     * is neither serializable nor externalizable.
     */
    byte descFlag = 0;
    /**
     * Zero until init reads a static final serialVersionUID or computeSUID derives one; a declared
     * value of zero also leads to computeSUID.
     */
    long suid = 0;

    Class clazz;                /* corresponding class */
    String name;
    /**
     * Stays -1 for array descriptors and for ones built by readDescriptor, which looks the class
     * up by name instead.
     */
    int classNum = -1;          /* class number */
    /* serialization protocol version;
     * It's set to the highest protocol version this object
     * requires to read objects.
     */
    int protocolVersion = ObjectStreamConstants.PROTOCOL_VERSION_2; 
    
    /**
     * Count of serial fields in osField; readDescriptor, writeDescriptor and the field value
     * methods loop up to it.
     */
    int numField = 0;
    /**
     * Serial fields in stream order: the first primCnt entries are primitive, the rest are
     * objects.
     */
    ObjectStreamField[] osField = NO_FIELDS;

    /* number of non-transient fields declared by serializable class.
     * arrays to hold preprocessed non-transient fields declared by
     * serializable class.
     */
    static int maxFieldNum = 10;
    static ObjectStreamField[] objField = new ObjectStreamField[maxFieldNum];
    static ObjectStreamField[] primField = new ObjectStreamField[maxFieldNum];
    int[] serializableField;

    /**
     * Method numbers of the hook methods, -1 when absent; found numbers are kept as their low 16
     * bits. readDescriptor sets writeObjectNum to 0 only to mark that the stream class had a write
     * method.
     */
    int writeObjectNum = -1;
    int readObjectNum = -1;
    int writeExternalNum = -1;
    int readExternalNum = -1;
    int writeReplaceNum = -1;
    int readResolveNum = -1;
    /**
     * Class number and method number of the no-arg constructor; for a serializable class these
     * come from the nearest superclass whose lookup returns null, either directly or copied from
     * superDesc.
     */
    int noArgCNum = -1;
    int noArgNum = -1;

    /**
     * True when the class declares a private static final serialPersistentFields;
     * writeObjectStreamField then checks that each object field was matched to a real field.
     */
    boolean hasPersistentFields = false;
    
    /* hash table which maps name in serialized class to 
     * ObjectStreamField object.
     */
    Hashtable fieldHash;

    /* number of primitive fields & object fields in serialized class */
    int primCnt = 0;
    int objCnt = 0;

    /* total size of primitive data for serialized class */
    int byteCnt = 0;
    
    ObjectStreamClass superDesc = null;     /* super class ObjectStreamClass */
    ObjectStreamClass localDesc = null;     /* local ObjectStreamClass of the class */
    
    /* hash table which maps class object to ObjectStreamClass */
    static Hashtable descHash = new Hashtable();
    
    /**
     * Shared empty array used as the starting value of osField.
     */
    public static final ObjectStreamField[] NO_FIELDS = new ObjectStreamField[0];
    /**
     * Declared empty and private static final, so getObjectStreamField gives a descriptor for this
     * class itself no serial fields.
     */
    private static final ObjectStreamField[] serialPersistentFields = NO_FIELDS;

    /**
     * Codes given to invoke1 (0 to 3) and invoke0 (4 and 5) to pick which stored method number to
     * call; invoke1 depends on this order, treating values below INVOKE_WRITE_EXTERNAL as
     * writeObject or readObject.
     */
    static final int INVOKE_WRITE_METHOD = 0;
    static final int INVOKE_READ_METHOD = 1;
    static final int INVOKE_WRITE_EXTERNAL = 2;
    static final int INVOKE_READ_EXTERNAL = 3;
    static final int INVOKE_REPLACE_METHOD = 4;
    static final int INVOKE_READRESOLVE_METHOD = 5;

    /**
     * Fields start at their defaults; lookup or readDescriptor fills the descriptor.
     */
    ObjectStreamClass()
    {
    }
    
    static void addDescToCache(Class clazz, ObjectStreamClass desc)
    {
        // Locks the shared cache table; getDescFromCache locks the same table.
        synchronized(descHash) {
            descHash.put(clazz, desc);
        }
    }

    /**
     * Derives suid from a hash of the class name, its modifiers, its sorted interface names, its
     * fields except private static and private transient ones, and its non-private methods, all
     * written to a byte buffer in a fixed order so that the same class structure yields the same
     * value.
     */
    private void computeSUID()
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        int classNum = this.classNum;
        
        try {
            dos.writeUTF(name);
            int flags = clazz.getModifiers();
            Method methods[] = clazz.getDeclaredMethods();
            // An interface counts as abstract only if it declares methods, so the ABSTRACT bit is
            // set or cleared from the method count before it is hashed.
            if ((flags & Modifier.INTERFACE) != 0) {
                flags = (methods.length > 0) ? (flags | Modifier.ABSTRACT) :
                    (flags & ~Modifier.ABSTRACT);
            }
            dos.writeInt(flags);
            // Arrays and primitives contribute only their name and modifiers.
            if (clazz.isArray() || clazz.isPrimitive()) {
            } else {
                Class interfaces[] = clazz.getInterfaces();
                int numInterfaces = interfaces.length;
                String[] ifcNames = new String[numInterfaces];
                for (int k = 0; k < numInterfaces; ++k) {
                    ifcNames[k] = interfaces[k].getName();
                }
                //sort interfaces
                interfaces = (Class[]) sort(interfaces, ifcNames,numInterfaces); 
                // Interface names go in sorted order, so their declaration order does not affect
                // the hash; sort reorders interfaces and ifcNames together.
                for (int k = 0; k < numInterfaces; ++k) {
                    dos.writeUTF(interfaces[k].getName());
                }
	    
                // Fields are hashed in the order Tools reports them, without sorting.
                int numFields = Tools.getFieldCount(classNum);
                if (numFields > 0) {
                    final int PRIVATESTATICS = 
                    Modifier.PRIVATE | Modifier.STATIC;
                    final int PRIVATETRANSIENTS = 
                    Modifier.PRIVATE | Modifier.TRANSIENT;
                    int legalFields = 0;
                    int sortedFields[] = new int[numFields];
	  
                    for (int k = 0; k < numFields; ++k) {
                        flags = Tools.getModifiers0(classNum, k);
                        // A field is left out only if it is both private and static, or both
                        // private and transient; a private static field is skipped but a public
                        // static one is kept.
                        if ((flags & PRIVATESTATICS) != PRIVATESTATICS &&
                        (flags & PRIVATETRANSIENTS) != PRIVATETRANSIENTS) {  
                            sortedFields[legalFields++] = k;
                        }
                    }
	    
                    if (legalFields > 0) {
                        for (int k = 0; k < legalFields; ++k) {
                            int index = sortedFields[k];
                            dos.writeUTF(Tools.getFieldName(classNum, index));
                            // After the name come the full modifiers and the field's type string
                            // with dots turned into slashes.
                            dos.writeInt(Tools.getModifiers0(classNum, 
                            index));
                            dos.writeUTF(ObjectStreamField.
                            getTypeString(Tools.getFieldType(classNum, index)).
                            replace('.','/'));
                        }
                    }
                }
                /* private methods are left out */
                final int METHODPRIVATE = Modifier.PRIVATE;
                int numMethods = Tools.getMethodCount(classNum);
                if (numMethods > 0) {
                    int    visibleMethods = 0;
                    int    classInit = 0;
                    int    publicMethods = 0;
                    int    initMethods = 0;
                    String[]   convertedNames = new String[numMethods];
                    String[]   sortedNames = new String[numMethods];
                    String[]   innerNames = new String[numMethods];
                    int[][]    indexArray = new int[1][numMethods];
                    int[]      modifiers = new int[numMethods];
                    // A one-char string of char zero joins a name to its descriptor; since that
                    // char is below every other char, sorting convertedNames orders by name first
                    // and then by descriptor.
                    String separator = new String(new char[1]);
                    
                    int methodStatus;

                    for (int k = 0; k < numMethods; ++k) {
                        // methodStatus is a bit set from Tools; its PRIVATE bit drops the method,
                        // and the tests below copy other bits onto Modifier flags.
                        methodStatus = Tools.getMethodPrimitive(classNum, k, 3);
                        sortedNames[visibleMethods] = Tools.getMethodString(classNum, k, 0);
                        if ((methodStatus & METHODPRIVATE) == 0) {
                            indexArray[0][visibleMethods] = visibleMethods;
                            sortedNames[visibleMethods] = Tools.getMethodString(classNum, k, 0);
                            // The first <clinit> is recorded only through classInit and gets no
                            // slot in the arrays, so visibleMethods counts constructors and
                            // ordinary methods.
                            if (classInit == 0 && sortedNames[visibleMethods].equals("<clinit>")) { 
                                classInit = 1;
                            } else {
                                innerNames[visibleMethods] = Tools.getFullMethodDescriptor(classNum, k).replace('/','.');
                                convertedNames[visibleMethods] = sortedNames[visibleMethods] + separator + 
                                innerNames[visibleMethods];
                                flags = 0;
                                if ((methodStatus & 0x08) != 0) {
                                    flags |= Modifier.STATIC;
                                }
                                if ((methodStatus & 0x01) != 0) {
                                    flags |= Modifier.PUBLIC;
                                }
                                if ((methodStatus & 0x04) != 0) {
                                    flags |= Modifier.PROTECTED;
                                }
                                if ((methodStatus & 0x08) != 0) {
                                    flags |= Modifier.STATIC;
                                }
                                if ((methodStatus & 0x40) != 0) {
                                    flags |= Modifier.ABSTRACT;
                                }
                                if ((methodStatus & 0x80) != 0) {
                                    flags |= Modifier.NATIVE;
                                }
                                modifiers[visibleMethods] = flags;
                                // initMethods counts constructors so that after sorting they can
                                // be written as one run.
                                if (sortedNames[visibleMethods].equals("<init>")) {
                                    ++initMethods;
                                }
                                ++visibleMethods;
                            }
                        }
                    }

                    // A static initializer is hashed ahead of all other methods, with a fixed
                    // static modifier and ()V descriptor.
                    if (classInit != 0) {
                        dos.writeUTF("<clinit>");
                        dos.writeInt(Modifier.STATIC);
                        dos.writeUTF("()V");
                    }

                    if (visibleMethods > 0) {
                        // Indices are boxed so the generic sort can reorder them along with
                        // convertedNames; afterwards indexArray[0][k] is the original slot of the
                        // k-th name in sorted order.
                        Integer[] tmpArray = new Integer[visibleMethods];
                        for (int k = 0; k < visibleMethods; ++k) {
                            tmpArray[k] = new Integer(indexArray[0][k]);
                        }
                        
                        tmpArray = (Integer[]) sort(tmpArray, convertedNames, visibleMethods);
                        for (int k = 0; k < visibleMethods; ++k) {
                            indexArray[0][k] = tmpArray[k].intValue();
                        }
                        
                        // Finds the first constructor in sorted order; all constructors share the
                        // <init> prefix, so they form one run of initMethods entries starting
                        // there. With no constructors both values stay 0 and only the last loop
                        // writes.
                        int initIndex = 0;
                        for (int k = 0; k < visibleMethods; ++k) { 
                            if (convertedNames[k].startsWith("<init>")) {
                                initIndex = k;
                                break;
                            }
                        }

                        // Constructors are written first, then the methods that sort before
                        // <init>, then those after it, so constructors lead wherever <init> falls
                        // among the names.
                        for (int k = initIndex; k < (initIndex + initMethods); ++k) {
                            int index = indexArray[0][k];
                            dos.writeUTF("<init>");
                            dos.writeInt(modifiers[index]);
                            dos.writeUTF(innerNames[index]);
                        }

                        for (int k = 0; k < initIndex; ++k) {
                            int index = indexArray[0][k];
                            dos.writeUTF(sortedNames[index]);
                            dos.writeInt(modifiers[index]);
                            dos.writeUTF(innerNames[index]);
                        }

                        for (int k = initIndex + initMethods; k < visibleMethods; ++k) {
                            int index =  indexArray[0][k];
                            dos.writeUTF(sortedNames[index]);
                            dos.writeInt(modifiers[index]);
                            dos.writeUTF(innerNames[index]);
                        }
                    }
                }
            }
            // Flushing makes the DataOutputStream pass all its bytes to bos before they are
            // hashed.
            dos.flush();
        } catch (java.io.IOException e) {}
        
        /* use the first 8 bytes of the hash value as the suid */
        byte[] sha = Security.hashMessage(bos.toByteArray());
        // Up to eight hash bytes are packed little-endian, byte i landing at bit 8*i, so bytes
        // 0x01, 0x02 give 0x0201; masking with 0xff keeps sign extension out of the high bits. The
        // sum starts from suid, which is zero on both paths that call this.
        int l = Math.min(8, sha.length);
        for (int i = 0; i < l; i++) {
            suid += ((long)(sha[i] & 0xff)) << (i<<3);
        }
    }
    
    /**
     * Pairs a descriptor, such as one read from the stream, with the local descriptor for clazz;
     * returns false when the class is null or not serializable.
     */
    boolean findLocalClassDesc() throws ClassNotFoundException {
        localDesc = lookup(clazz);
        return localDesc != null;
    }

    public Class forClass()
    {
        return clazz;
    }

    /**
     * Returns the name after the last dot, so a.b.Foo gives Foo, while a name without dots is
     * returned whole; isCompatible compares these.
     */
    String getBaseName()
    {
        int index = name.lastIndexOf('.');
        if(index == -1) {
            return name;
        }

        return name.substring(index+1, name.length());
    }

    static ObjectStreamClass getDescFromCache(Class clazz)
    {
        synchronized(descHash)
        {
            return (ObjectStreamClass)descHash.get(clazz);
        }
    }

    /**
     * Finds a field by name through fieldHash, filling the hash lazily: a miss resumes at
     * osField[fieldHash.size()] and adds fields in order until one matches, so later lookups of
     * earlier fields hit the hash. With two fields already hashed, a miss scans from index 2.
     * Returns null when nothing matches.
     */
    public ObjectStreamField getField(String name)
    {
        ObjectStreamField field = retriveField(name);
        if (field != null) {
            return field;
        }
        int currLen = fieldHash.size();
        String nameCache;
        for (int i = currLen; i < numField; ++i) {
            field = osField[i];
            nameCache = field.name;
            fieldHash.put(nameCache, field);
            if (nameCache.equals(name)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns the named field unless it is primitive and type is not that same primitive class;
     * object fields are returned whatever type is given.
     */
    ObjectStreamField getField(String name, Class type)
    {
        ObjectStreamField field = getField(name);
        if (field != null && !(field.primitive && ((!type.isPrimitive())
        || (field.type != type)))) {
            return field;
        }
        return null;
    }

    public ObjectStreamField[] getFields()
    {
        return osField;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Fills osField, primCnt, objCnt and numField from the local class. A private static final
     * serialPersistentFields takes precedence: its fields are partitioned, sorted by name within
     * each part and matched to real fields. Otherwise every field that is neither static nor
     * transient is taken, primitives then objects, each in declaration order. It adds to primCnt
     * and objCnt, so it runs once, on a new descriptor.
     */
    synchronized void getObjectStreamField()
    {
        int classNum = this.classNum;
        int primIndex = 0;
        int objIndex = 0;
        short finder;
        int count = 0;
        if ((finder = Tools.findFieldByName(classNum, 
        "serialPersistentFields")) != -1) {
            int modifiers = Tools.getModifiers0(classNum, finder);
            // All three modifiers must be present; otherwise the declaration is ignored and the
            // default field scan below runs.
            if ((modifiers & (Modifier.STATIC | Modifier.FINAL |
            Modifier.PRIVATE)) == (Modifier.STATIC | Modifier.FINAL |
            Modifier.PRIVATE)) {
                hasPersistentFields = true;
                osField = (ObjectStreamField[]) 
                    Tools.getObjectFieldValue(clazz, finder, classNum);
                // Shadows the instance field, which is set only after sorting; an empty declared
                // array leaves numField at 0, so no fields are serialized.
                int numField = osField.length;
                if (numField > 0) {
                    ObjectStreamField[] tmpArray = new ObjectStreamField[numField];
                    // Partition into a new array: primitives fill from the front (primCnt counts
                    // up), object fields from the back (objCnt counts down from numField). When
                    // the loop ends the two meet, so primitives occupy [0, primCnt) and objects
                    // [primCnt, numField). The declared array is only read, never reordered.
                    objCnt = numField;
                    ObjectStreamField field;
                    for (int i = 0; i < numField; ++i) {
                        field = osField[i];
                        // finder becomes the local field number, or -1 when the declared field has
                        // no matching real field of the right kind; writers reject and readers
                        // skip -1 fields.
                        finder = Tools.findFieldByName(classNum, field.name);
                        int type;
                        if (field.isPrimitive()) {
                            tmpArray[primCnt++] = field;
                        } else {
                            tmpArray[--objCnt] = field;
                        }
		
                        if (finder != -1) {
                            // The type byte sits in bits 16 to 23 of the field type word, and its
                            // low nibble indexes ObjectStreamField.classType.
                            type = (Tools.getFieldType(classNum, finder) >> 16) & 0xff;
                            /* primitive field types carry the 0x80 tag */
                            if ((type & 0xf0) == 0x80) {
                                // A primitive local field matches only a primitive declared field
                                // of the same class, and an object local field matches only an
                                // object declared field.
                                if (!field.primitive) {
                                    finder = -1;
                                } else if (field.getType() != ObjectStreamField.classType[type & 0x0f]) {
                                    finder = -1;
                                }
                            } else {
                                if (field.primitive) {
                                    finder = -1;
                                }
                            }
                        }
                        field.fieldNum = finder;
                    }
                    //sort field based on the field name
                    sort(tmpArray, 0, primCnt - 1);
                    // Here objCnt has counted down to primCnt, so this sorts the object part from
                    // primCnt to the end.
                    sort(tmpArray, objCnt, numField - 1);
                    osField = tmpArray;
                    objCnt = numField - primCnt;
                    this.numField = numField;
                }
                return;
            }
        }
        /* preprocess non-transient fields */
        final int FIELDTRANS = Modifier.TRANSIENT | Modifier.STATIC;
        // Default fields: every field that is neither static nor transient, kept in declaration
        // order within each group.
        int numField = Tools.getFieldCount(classNum);
        if (numField > 0) {
            synchronized (ObjectStreamClass.class) {
                // primField and objField are static scratch arrays shared by every descriptor, so
                // one descriptor at a time fills them, under the class lock. They grow to the
                // largest field count seen and never shrink. The results are copied into a new
                // osField.
                if (numField > maxFieldNum) {
                    maxFieldNum = numField;
                    primField = new ObjectStreamField[maxFieldNum];
                    objField = new ObjectStreamField[maxFieldNum];
                }
                ObjectStreamField field;
                final ObjectStreamField[] tmpArray1 = primField;
                final ObjectStreamField[] tmpArray2 = objField;
                for (int i = 0; i < numField; ++i) {
                    if ((Tools.getModifiers0(classNum, i) & FIELDTRANS) == 0) {
                        field = new ObjectStreamField(classNum, i);
                        if (field.isPrimitive()) {
                            tmpArray1[primCnt++] = field;
                        } else {
                            tmpArray2[objCnt++] = field;
                        }
                        ++count;
                    }
                }
                // With no qualifying fields osField keeps its empty array and numField becomes 0.
                if (count > 0) { 
                    osField = new ObjectStreamField[count];
                    System.arraycopy(tmpArray1, 0, osField, 0, primCnt);
                    System.arraycopy(tmpArray2, 0, osField, primCnt, objCnt);
                }
            }
            this.numField = count;
        }
    }

    public long getSerialVersionUID()
    {
        return suid;
    }
    
    /**
     * Fills a descriptor for a non-array class from classNum, which must already be set.
     * Externalizable is checked first; a class that is neither externalizable nor serializable
     * keeps descFlag 0 and skips the rest, so lookup returns null for it.
     */
    private void init()
    {
        final int classNum = this.classNum;
        int objNum;
        name = Tools.getClassNameFromNum(classNum);

        if (Tools.isInterfaceAssignableFrom(classNum,
        Tools.externalizableClassNum)) {	    
            descFlag = ObjectStreamConstants.SC_EXTERNALIZABLE;
            writeExternalNum = -1;
            readExternalNum = -1;
	  
            objNum = classNum;
	  
            // Walks the class and its superclasses until both external methods are found; the walk
            // ends at class number 0.
            while (objNum != 0) {
                if (writeExternalNum == -1) {
                    writeExternalNum = Tools.findMethodByName2(objNum,"writeExternal(Ljava.io.ObjectOutput;)V");
                }
                if (readExternalNum == -1) {
                    readExternalNum = Tools.findMethodByName2(objNum,"readExternal(Ljava.io.ObjectInput;)V");
                }
                if ((writeExternalNum != -1) && (readExternalNum != -1)) {
                    objNum = 0;
                } else {
                    objNum = Tools.getSuperclassNumber(objNum);
                }
            }
	  
            // Both external methods are required; missing either fails the lookup with a
            // RuntimeException rather than a stream exception.
            if ((writeExternalNum == -1) || (readExternalNum == -1)) {
                throw new RuntimeException(name + ": " +
			"Externalizable object must implement " + 
			"writeExternal() and readExternal() method");
            } 
	  
            // Only the low 16 bits are kept as the method number passed to Tools.invoke0.
            writeExternalNum = writeExternalNum & 0xffff;
            readExternalNum = readExternalNum & 0xffff;
	  
            // Externalizable data uses block mode; writeDescriptor clears this bit for version 1
            // streams and readDescriptor maps its absence to PROTOCOL_VERSION_1.
            descFlag |= ObjectStreamConstants.SC_BLOCK_DATA;
	  
            superDesc = lookup(clazz.getSuperclass());
	  
            /* The no-arg constructor is looked up for
             * externalizable classes as well.
             */
            noArgCNum = classNum;
            // Unlike the serializable case, the constructor is searched on the class itself.
            noArgNum = Tools.findMethodByName2(noArgCNum,"<init>()V");
            if (noArgNum != -1) {
                noArgNum = noArgNum & 0xffff;
            }
	  
        } else if (Tools.isInterfaceAssignableFrom(classNum,Tools.serializableClassNum)) {
            descFlag = ObjectStreamConstants.SC_SERIALIZABLE;		
	  
            writeObjectNum = Tools.findMethodByName2(classNum,"writeObject(Ljava.io.ObjectOutputStream;)V");
            if (writeObjectNum != -1) {
                writeObjectNum = writeObjectNum & 0xffff;
                // Only writeObject sets a flag bit; whether readObject exists is not written to
                // the stream.
                descFlag |= ObjectStreamConstants.SC_WRITE_METHOD;
            } 
		
            readObjectNum = Tools.findMethodByName2(classNum,"readObject(Ljava.io.ObjectInputStream;)V");
            if (readObjectNum != -1) {
                readObjectNum = readObjectNum & 0xffff;
            }

            /* The no-arg constructor depends on whether the
             * superclass is serializable.
             */
            superDesc = lookup(clazz.getSuperclass());
            // A null superDesc means the superclass is absent or not serializable, so its no-arg
            // constructor is used; otherwise the value is copied, so it carries down a run of
            // serializable classes.
            if (superDesc == null) {
                noArgCNum = Tools.getSuperclassNumber(classNum);
                noArgNum = Tools.findMethodByName2(noArgCNum,"<init>()V");
                if (noArgNum != -1) {
                    noArgNum = noArgNum & 0xffff;
                }
            }
            else {
                /* When readObject of child class goes to
                 * defaultReadObject, it needs information of noArgCNum.
                 * So we copy noArgCNum of superDesc here.
                 */
                noArgCNum = superDesc.noArgCNum;
                noArgNum = superDesc.noArgNum;
            }
	  
            // Fields must be collected before offsets are assigned, since
            // setObjectStreamFieldOffset walks osField using primCnt and numField.
            getObjectStreamField();
            setObjectStreamFieldOffset();
        } else {
            return;
        }
	
        // Replace and resolve hooks are looked up for both kinds of class; -1 means absent.
        writeReplaceNum = Tools.findMethodByName2(classNum,"writeReplace()Ljava.lang.Object;");
        readResolveNum = Tools.findMethodByName2(classNum,"readResolve()Ljava.lang.Object;");
        if (writeReplaceNum != -1) {
            writeReplaceNum = writeReplaceNum & 0xffff;
        }
        if (readResolveNum != -1) {
            readResolveNum = readResolveNum & 0xffff;
        }
  
  
        // A static final serialVersionUID is read by reflection; a field lacking either modifier,
        // or an access failure, leaves suid at 0 so computeSUID runs.
        short finder = Tools.findFieldByName(classNum,"serialVersionUID");
        if (finder != -1) {
            int modifiers = Tools.getModifiers0(classNum,finder);
            if ((modifiers & (Modifier.STATIC | Modifier.FINAL)) == (Modifier.STATIC | Modifier.FINAL)) {
                try {
		  
                    Field field = Tools.getFieldClass(finder,classNum);
                    suid = field.getLong(clazz);
                } catch (IllegalAccessException e) {}
            }
        }
        if (suid == 0L) {
            computeSUID();
        }
    }

    /**
     * Calls writeReplace or readResolve, passing the value Tools.obj2long gives for object as an
     * int argument; any other methodType throws IllegalArgumentException. A returned 0 becomes
     * null, and any other value is turned back into an object.
     */
    Object invoke0(Object object, int methodType)
    {
        Object result = null;
        
        int methodNum;
        int obj = (int)Tools.obj2long(object);
        int[] args = new int[1];
        
        args[0] = obj;
        switch(methodType) {
        case INVOKE_REPLACE_METHOD:
            methodNum = writeReplaceNum;
            break;
        case INVOKE_READRESOLVE_METHOD:
            methodNum = readResolveNum;
            break;
        default:
            throw new IllegalArgumentException(" Invalid Method Call");
        }
  
        long value = Tools.invoke0(classNum, methodNum, args);
        if (value == 0) {
            result = null;
        } else {
            result = Tools.long2obj(value);
        }
        return result;
    }

    /**
     * Calls writeObject or readObject (types 0 and 1) or writeExternal or readExternal (2 and 3)
     * with arguments from parameter[0] and parameter[1]; both are converted before the type is
     * checked, so parameter needs two entries. Other types call nothing.
     */
    void invoke1(Object[] parameter, int methodType)
    {
        int methodNum;
        int[] args = new int[2];
        int obj1 = (int)Tools.obj2long(parameter[0]);
        int obj2 = (int)Tools.obj2long(parameter[1]);
        args[0] = obj1;
        args[1] = obj2;
        if (methodType < INVOKE_WRITE_EXTERNAL) {
            if (methodType == INVOKE_WRITE_METHOD) {
                methodNum = writeObjectNum;
            } else {
                methodNum = readObjectNum;
            }
            Tools.invoke0(classNum, methodNum, args);
        } else if (methodType < INVOKE_REPLACE_METHOD){
            if (methodType == INVOKE_WRITE_EXTERNAL) {
                methodNum = writeExternalNum;
            } else {
                methodNum = readExternalNum;
            }
            Tools.invoke0(classNum, methodNum, args);
        } 
    }

    /**
     * Checks a stream descriptor against localDesc, which findLocalClassDesc must have set; throws
     * InvalidClassException on the first mismatch of suid, base name or
     * serializable-versus-externalizable kind, and otherwise returns true. Without a local class
     * no check is made.
     */
    boolean isCompatible() throws InvalidClassException
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Incompatible class ");
        if (localDesc.clazz != null) {
            if (this.suid != localDesc.suid) {
                sb.append(name).append(
                	": stream serialVersionUID=").append(
                	this.suid).append(
                	" local serialVersionUID=").append(
                	localDesc.suid);
                throw new InvalidClassException(sb.toString());
            } else if (!getBaseName().equals(localDesc.getBaseName())) {
                sb.append(name).append(
                	": stream base name=").append(
                	getBaseName()).append(
                	" local base name=").append(
                	localDesc.getBaseName());
                throw new InvalidClassException(sb.toString());
            } else if ((descFlag & serializableMask) != 
            (localDesc.descFlag & serializableMask)) {
                sb.append(name).append(": "+
                "Serializable class not compatible with " +
        	"Externalizable class.");
                throw new InvalidClassException(sb.toString());
            }
        }
        return true;
    }
    
    /**
     * Returns the cached descriptor or builds and caches one; descriptors for classes that are
     * neither serializable nor externalizable are cached too, but lookup returns null for them.
     * Null and primitive classes give null without touching the cache.
     */
    public static ObjectStreamClass lookup(Class clazz)
    {
        if ((clazz == null) || clazz.isPrimitive()) {
            return null;
        }

        ObjectStreamClass desc = getDescFromCache(clazz);

        if (desc == null) {
            desc = new ObjectStreamClass();
            desc.clazz = clazz;
            // Arrays get no fields or hooks, and their suid is always computed from name and
            // modifiers.
            if (clazz.isArray()) {
                desc.name = clazz.getName();
                desc.superDesc = null;
                desc.descFlag = ObjectStreamConstants.SC_SERIALIZABLE;
                desc.computeSUID();
            } else {
                // classNum must be set before init, which reads everything through it.
                desc.classNum =  Tools.getClassNumberFromClass(clazz);
                desc.init();
            }
            addDescToCache(clazz,desc);
        }

        if ((desc.descFlag & serializableMask) != 0)
        {
            return desc;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Reads a class descriptor in the layout writeDescriptor writes: name, suid, flag byte, field
     * count, then per field a type code, a name and, for object or array fields, a type string
     * object. The handle is assigned right after suid, the same point at which writeDescriptor
     * assigns it.
     */
    void readDescriptor(ObjectInputStream s) throws IOException, ClassNotFoundException
    {
        name = s.readUTF();
        suid = s.readLong();
        s.updateHandle(this,false);
        descFlag = s.readByte();  
        // An externalizable class written without block data came from a version 1 stream.
        if (((descFlag & ObjectStreamConstants.SC_EXTERNALIZABLE) != 0) && 
        (descFlag & ObjectStreamConstants.SC_BLOCK_DATA) ==0) {
            protocolVersion = ObjectStreamConstants.PROTOCOL_VERSION_1;
        }
        if ((descFlag & ObjectStreamConstants.SC_WRITE_METHOD) != 0) {
            // 0 only marks that the stream class had a writeObject method; no local method number
            // is known here.
            writeObjectNum = 0;
        }
        numField = s.readShort(); /* field count */
        // readShort is signed, so counts above 32767 arrive negative and are rejected.
        if (numField < 0) {
            throw new InvalidClassException(name, "illegal field count: " + numField);
        }
        osField = new ObjectStreamField[numField]; /* Field Array */

        if (numField == 0) {
            return;
        }

        ObjectStreamField field = null;
        /* static, final or transient local fields are not filled from the stream */
        int HIDDEN = Modifier.STATIC | Modifier.FINAL | Modifier.TRANSIENT;
        // Local class number found by name, -1 if there is none, used to find where each stream
        // field's value goes.
        int classNum = Tools.getClassNumber(name);
	short finder = -1;
        for (int i = 0; i < numField; ++i) {
            char typecode = (char)s.readByte();
            String fieldName = s.readUTF();
            String fieldType = null;

            // Any code other than L and [ is primitive; all primitives must come before the first
            // object field so osField keeps them in the range below primCnt.
            if ((typecode != 'L') && (typecode != '[')) {
                if (objCnt > 0) {
                    throw new InvalidClassException(name,
                        "primitive field follows object field: " + fieldName);
                }
                primCnt++;
            } else {
                objCnt++;
                fieldType = (String) s.readObject();
            }
            field = new ObjectStreamField(fieldName, typecode, fieldType);
            // fieldNum stays -1 when there is no local class or field, or the local field is
            // static, final or transient; readObjectStreamField then reads and drops its value.
            if (classNum != -1) {
                if ((finder = Tools.findFieldByName(classNum, fieldName)) != -1) {
                    if ((Tools.getModifiers0(classNum, finder) & HIDDEN) != 0) {
                        finder = -1;
                    }
                }
            }
            field.fieldNum = finder;
            osField[i] = field;
        }
        /* setup offset after fields are read */
        setObjectStreamFieldOffset();
    }

    /**
     * Reads one object's field values in osField order with block mode off, then restores the
     * previous mode. Fields without a local match are still read so the stream stays aligned:
     * primitives are read by width and dropped, objects are read and not stored. It uses
     * localDesc.classNum, so findLocalClassDesc must have run.
     */
    void readObjectStreamField(ObjectInputStream s, Object obj)
    throws ClassNotFoundException, IOException
    {
        if (numField == 0) {
            return;
        }
        boolean lastBlock = s.setBlockMode(false);
        ObjectStreamField field = null;
        int typeCode = 0;
        int classNum = localDesc.classNum;
        int fieldNum;

        for (int i = 0; i < primCnt; ++i) {
            field = osField[i];
            fieldNum = field.fieldNum;
            if (fieldNum == -1) {
                typeCode = field.typeCode;
                switch(typeCode) {
                case 'I': // IntegerType
                case 'F': // float  -> int
                    s.readInt();
                    break;
                case 'J': // LongType
                case 'D': // double ->long
                    s.readLong();
                    break;
                case 'S': // ShortType
                case 'C': // char
                    s.readShort();
                    break;
                case 'B': // ByteType
                case 'Z': // boolean
                    s.readByte();
                    break;
                default:
                }
            } else {
                // The local field's type byte, as in getObjectStreamField, must carry the
                // primitive tag and its class must equal the stream field's class, or the read
                // fails.
                typeCode = (Tools.getFieldType(classNum, fieldNum) >> 16) & 0xff;
                int index = typeCode & 0x0f;
                if ((typeCode & 0xf0) != 0x80 || (field.type != ObjectStreamField.classType[index])) {
                    throw new java.io.InvalidClassException(
                    (new StringBuffer()).append(
            	    " The type of field ").append(field.name).append(
            	    " of class ").append(name).append(
	    	    " is incompatible.").toString());
                }
		
                // The low nibble picks the read width: indexes 0 and 4 read a byte, 1 and 5 a
                // short, 2 and 6 an int, and 3 and 7 a long.
                switch(index) {
                case 0:
                case 4:
                    Tools.setFieldValue(obj, fieldNum, classNum, s.readByte());
                    break;
                case 1:
                case 5:
                    Tools.setFieldValue(obj, fieldNum, classNum, s.readShort());
                    break;
                case 2:
                case 6:
                    Tools.setFieldValue(obj, fieldNum, classNum, s.readInt());
                    break;
                case 3:
                case 7:
                    Tools.setWideFieldValue(obj, fieldNum, classNum, s.readLong());
                    break;
                default:
                }
            }
        }
        Field refField;
        for (int i = primCnt; i < numField; ++i) {
            field = osField[i];
            fieldNum = field.fieldNum;
            Object fieldObj;
            // The field's unshared setting is passed on to readObject0.
            if (field.isUnshared()) {
                fieldObj = s.readObject0(true);
            } else {
                fieldObj = s.readObject0(false);
            }

            if (fieldNum != -1) {
                refField = Tools.getFieldClass(fieldNum, classNum);
                try {
                    // A value of the wrong type makes Field.set throw IllegalArgumentException,
                    // which is reported as an incompatible field.
                    refField.set(obj, fieldObj);
                } catch (IllegalArgumentException ex) {
                    throw new java.io.InvalidClassException(
                    (new StringBuffer()).append(
            	    " The type of field ").append(field.name).append(
            	    " of class ").append(name).append(
	    	    " is incompatible.").toString());
                } catch (IllegalAccessException ex) {}
            }
        }
        
        s.setBlockMode(lastBlock);
    }
    
    /**
     * Creates fieldHash on first use, so getField can rely on it being non-null.
     */
    ObjectStreamField retriveField(String name)
    {
        if (fieldHash == null) {
            fieldHash = new Hashtable();
        }
        return (ObjectStreamField)fieldHash.get(name);
    }

    /**
     * Gives each primitive field its byte offset within the primitive data, in osField order, and
     * each object field its index among object fields. Fields int, long, byte get offsets 0, 4 and
     * 12 and byteCnt 13, and two object fields after them get 0 and 1.
     */
    void setObjectStreamFieldOffset()
    {
        if (numField == 0) {
            return;
        }

        ObjectStreamField field = null;
        int offset = 0;
        int refOffset = 0;
        int typeCode = 0;
        
        for (int i = 0; i < primCnt; ++i) {
            field = osField[i];
            field.setOffset(offset);
            typeCode = field.typeCode;
            switch(typeCode) {
            case 'I':
            case 'F':
                offset += 4;
                break;
            case 'J':
            case 'D':
                offset += 8;
                break;
            case 'S':
            case 'C':
                offset += 2;
                break;
            case 'B':
            case 'Z':
                offset++;
                break;
            default:
            }
        }
        byteCnt = offset;
        
        for (int i = primCnt; i < numField; ++i) {
            field = osField[i];
            field.setOffset(refOffset++);
        }
    }

    
    /**
     * Recursive in-place sort of arrays[p..r] by field name, bounds inclusive, with arrays[p] as
     * pivot. q tracks the pivot: each smaller name found at k moves to q, the pivot shifts to q+1
     * and the element it displaced goes to k. Names c, a, b become a, c, b and then a, b, c. Equal
     * names stay to the right of the pivot.
     */
    private void sort(ObjectStreamField[] arrays, int p, int r)
    {
        int q;
        if (p >= r) {
            return;
        }
        
        String keyName = arrays[p].name;
        ObjectStreamField swapClass = null;
        
        q = p;
        
        for (int k = p + 1; k <= r; ++k) {
            if (keyName.compareTo(arrays[k].name) > 0) {
                swapClass = arrays[q+1];
                arrays[q+1] = arrays[q];
                arrays[q] = swapClass;
                if (k-q != 1) {
                    arrays[q] = arrays[k];
                    arrays[k] = swapClass;
                }
                q = q+1;
            }
        }
        sort(arrays, p, q-1);
        sort(arrays, q+1, r);
    }
   

    /* exchange sort of sortObj keyed by sortStr; both arrays are reordered */
   Object[] sort(Object[] sortObj, String[] sortStr, int Num)
   {
        int i,j;
        // For each i, every later entry that sorts below the current sortStr[i] is swapped into
        // slot i, so slot i ends with the smallest remaining string. Only the first Num entries
        // are touched, and the returned array is sortObj itself, which is why callers can cast it
        // back to its real type.
        if (Num > 1) {
            for (i =0;i < Num; i++ ) {
                String temp = sortStr[i];
		  
                for (j = i + 1; j < Num; j++) {
                    if (temp.compareTo(sortStr[j]) > 0) {
                        Object temp2 = sortObj[j];
                        sortObj[j] = sortObj[i];
                        sortObj[i] = temp2;
                        sortStr[i] = sortStr[j];
                        sortStr[j] = temp;
                        temp = sortStr[i];
                    }
                }	
            }
        }
        return sortObj;
    }   

    
    /**
     * Suid 255 prints as the name followed by ": static final long serialVersionUID = 0xffL;".
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(name).append(
		": static final long serialVersionUID = ");
	sb.append("0x").append(
		Long.toHexString(suid)).append("L;");
        
        return sb.toString();
    }

    /**
     * Writes the class descriptor with block mode off: the name, then 11 bytes put straight into
     * the stream buffer (8 for suid, 1 flag, 2 field count), then each field's type code and name,
     * plus a type string for object fields. readDescriptor reads the same layout.
     */
    void writeDescriptor(ObjectOutputStream s) throws IOException
    {
        boolean lastBlock = s.setBlockMode(false);
	
        s.writeUTF(name);
        
        // Reserves 11 bytes so the direct writes into curBuf below stay in bounds; curCnt is
        // stored back once they are done.
        s.checkBuffer(11);
	
        byte[] buf = s.curBuf;
        
        int curCnt = s.curCnt;
        ArrayUtils.setLong(buf,curCnt,suid);
        curCnt += 8;
        s.updateHandle(this);
        
        if (s.protocolVersion == ObjectStreamConstants.PROTOCOL_VERSION_2) {
            buf[curCnt++] = descFlag; 
        } else {
            // Version 1 streams do not carry the block-data bit.
            buf[curCnt++] = (byte)(descFlag & ~ObjectStreamConstants.SC_BLOCK_DATA);
        }

        ArrayUtils.setShort(buf,curCnt,(short)numField);
        curCnt += 2;
        s.curCnt = curCnt;
        // Block mode must be restored on this early return too.
        if (numField == 0) {
            s.setBlockMode(lastBlock);
            return;
        }

        ObjectStreamField field = null;

        int i = 0;
        for (; i < primCnt; ++i) {
            field = osField[i];
            s.writeByte((byte)field.typeCode);
            s.writeUTF(field.name);
        }

        for (; i < numField; ++i) {
            field = osField[i];
            s.writeByte((byte)field.typeCode);
            s.writeUTF(field.name);
            String type = field.typeString;
            // The type string is encoded only when isRepeated reports false.
            if (!s.isRepeated(type)) {
                s.encodeString(type);
            }
        }
	
        s.setBlockMode(lastBlock);
    }

    /**
     * Writes obj's field values with block mode off: primitives are read from the local field
     * numbers and written by type-code width, then object fields go through writeObject0 between
     * saveStatus and restoreStatus. A primitive field without a local match, or an unknown type
     * code, throws InvalidClassException, as does an unmatched object field when the fields came
     * from serialPersistentFields.
     */
    void writeObjectStreamField(ObjectOutputStream s, Object obj) throws IOException, InvalidClassException
    {
        if (numField == 0) {
            return;
        }
        
        boolean lastBlock;
        int fieldNum = 0;
        int j = 0;
        int i = 0;
        int classNum = this.classNum;
        ObjectStreamField field = null;
        
        lastBlock = s.setBlockMode(false);
  
        if ((j=primCnt)>0) {
            for (;i<j;i++) {
                field = osField[i];
                fieldNum = field.fieldNum;
                if (fieldNum != -1) {
                    switch(field.typeCode) {
                    case 'I':
                    case 'F':
                        s.writeInt(Tools.getFieldValue(obj, fieldNum, classNum));
                        break;
                    case 'J':
                    case 'D':
                        s.writeLong(Tools.getWideFieldValue(obj, fieldNum, classNum));
                        break;
                    case 'S':
                    case 'C':
                        s.writeShort((short)(Tools.getFieldValue(obj, fieldNum, classNum)));
                        break;
                    case 'B':
                    case 'Z':
                        s.writeByte((byte)(Tools.getFieldValue(obj, fieldNum, classNum)));
                        break;
                    default:
                        throw new InvalidClassException(Tools.getClassNameFromNum(classNum));
                    }
                } else {
                    throw new InvalidClassException(Tools.getClassNameFromNum(classNum), "Unmatched serialized field declared: "
                    +field.name);
                }
            }
        }
        if (objCnt > 0) {
            s.saveStatus();
            if(hasPersistentFields) {
                for(;i<numField;i++) {
                    field = osField[i];
                    fieldNum = field.fieldNum;
                    if (fieldNum != -1) {
                        s.writeObject0(Tools.getObjectFieldValue(obj, fieldNum, classNum), field.isUnshared());
                    }
                    else throw new InvalidClassException(Tools.getClassNameFromNum(classNum), "Unmatched serialized field declared: "
                    +field.name);
                }
            } else {
                for(;i<numField;i++) {
                    // Fields from the default scan are written with the unshared flag off.
                    s.writeObject0(Tools.getObjectFieldValue(obj, osField[i].fieldNum, classNum), false);
                }
            }
            s.restoreStatus();
        }
        // Restores the block mode that was in force before the field values.
        s.setBlockMode(lastBlock);
    }
}
