package java.lang;

import com.fenlavan.reflect.Tools;
import com.fenlavan.system.ArrayUtils;
import com.fenlavan.system.classloader.Class_File;
import com.fenlavan.system.classloader.CodeAttribute;
import com.fenlavan.system.classloader.InfoStructure;
import com.fenlavan.system.classloader.Resolver;
import com.fenlavan.system.classloader.SourceFileResolver;
import com.fenlavan.system.classloader.TINIClassLoader;
import com.fenlavan.system.classloader.TrashHeap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The ClassLoader class is responsible for taking the binary data for a
 *  given class and turning it into a class object.  Every &quot;live&quot;
 *  Java class is backed by a <code>java.lang.Class</code> object.
 */
public abstract class ClassLoader
{
  /**
   * Every loader shares this lock. defineClass holds it for the whole definition, and that also
   * guards the static IHL scratch table, which writeClass clears and refills.
   */
  private static Object LOCK = new Object();

  private static final int DEFAULT_INIT_MNUM = 0;

  /**
   * TrashHeap used for just definition of one class.
   */
  private transient TrashHeap    th = new TrashHeap();

  /**
   * Holds all classes that have been loaded by this loader.
   */
  private transient Hashtable    loaded_classes = new Hashtable();

  /**
   * Default constructor that does absolutely nothing.
   */
  protected ClassLoader()
  {
  }

  /**
   * Check a descriptor or field-name for occurences of L<classname>;
   * and add them to the passed-in Hashtable.
   */
  private void checkDescriptorForClasses(String s,
                                         Hashtable h)
                                  throws ClassNotFoundException
  {
    int pos = 0;
    int endpos = s.indexOf(':');
    if (endpos == -1) endpos = 0;

    // Searching starts after the ':' of a "name:descriptor" string, so an 'L' in the name part is
    // not read as a class reference. Each 'L' up to the next ';' is one class name, and the next
    // search resumes at that ';'. For example, "m:(Ljava/lang/String;I)V" adds "java/lang/String".
    while (pos != -1)
    {
      pos = s.indexOf('L', endpos);
      if (pos != -1)
      {
        endpos = s.indexOf(';', pos);
        String name = s.substring(pos+1, endpos);
        h.put(name, name);
      }
    }
  }

  /**
   * Defines a class
   * @param name the name of the class to define
   * @param data the underlying class data in Classfile format
   * @param offset the offset into the data for the data associated
   *               with the class being defined
   * @param length the length of the data associated with the class
   * @return the class object
   */
  protected final Class defineClass(String name,
                                    byte[] data,
                                    int offset,
                                    int length)
  {
    synchronized(LOCK)
    {
    // Work on a private copy of the class data.
    byte[] newdata = new byte[length];
    // Constant pool tags and indexes are rewritten in place below, so the rewrite works on a copy
    // and the caller's array stays unchanged.
    System.arraycopy(data, offset, newdata, 0, length);
    data = newdata;

    // Set while this call's resolver is registered and its class is not yet written.
    boolean unwritten = false;

    // Any Exception, including ClassNotFoundException from loading a dependency, leaves as
    // ClassFormatError. Errors raised inside, such as the ClassFormatError from writeClass, pass
    // through unchanged. The message uses the class-file name once it is parsed, otherwise the
    // argument, which is null from the three-argument form.
    try
    {
      // Create a legit class file out of this binary data
      Class_File cfile = new Class_File(data, this);

      // The name always comes from the class file itself
      name = cfile.cname;

      // First, make sure we dont alread have this class defined
      Resolver r = Resolver.getResolver(name, this);
      // Only a class with no resolver yet is built. An already defined class goes straight to its
      // initializer and stored Class object below.
      if (r == null)
      {
        // Lets at least make sure that we can find the superclass
        if (Resolver.getResolver(cfile.s_cname, this) == null)
        {
          // The superclass is loaded before this class's resolver is created.
          loadClass(cfile.s_cname, true);
        }

        // Collects the class names referenced by descriptors
        Hashtable cl_defs = new Hashtable();

        // The resolver is registered before the constant pool walk, whose lookups go through
        // Resolver.getResolver.
        r = new SourceFileResolver(cfile);

        // Add this resolver to the current list of resolvers
        Resolver.addResolver((SourceFileResolver)r, cfile);
        unwritten = true;

        for (int i = 0; i < cfile.cp_count; i++)
        {
          int _offset = cfile.cp_indexes[i];
          // Tags follow the class file format. For NameAndType the descriptor index sits 3 bytes
          // past the tag; for Class the name index sits 1 byte past it.
          switch (data[_offset])
          {
            case 12:
              // CONSTANT_NameAndType
              checkDescriptorForClasses(cfile.readUTF(ArrayUtils.getShort(data, _offset+3)),
                                        cl_defs);
              break;
            case 7:
              // CONSTANT_Class
              String className = cfile.readUTF(ArrayUtils.getShort(data, _offset+1));
              byte b = 0;
              int arrayDimensions = -1;
              int cnum = -1;
              // For an array descriptor, last + 1 is the dimension count, kept in the low bits of
              // the new tag. "[[Ljava/lang/String;" gives last 1, tag 0x82 and element class
              // "java/lang/String". "[I" gives tag 0xC1 and no class.
              if (className.charAt(0) == '[')
              {
                // now, check to see if this is a primitive array type
                int last = className.lastIndexOf('[');
                int primType = TrashHeap.primType(className.charAt(last+1));

                if (primType == -1)
                {
                  // It is not a primitive array
                  b = (byte)((last+1) | 0x80);
                  className = className.substring(last + 2, className.length() - 1);
                }
                else
                {
                  b = (byte)((last+1) | 0xC0);
                  // For a primitive array, arrayDimensions carries the primitive type code, which
                  // replaces the pool index.
                  arrayDimensions = primType;
                  className = null; // no class for this
                }
              }
              else
              {
                // 13 marks a plain, non-array class reference.
                b = (byte)13;
              }

              if (className != null)
              {
                // Change all . to slashes.
                className = className.replace('.', '/');

                Resolver cr = Resolver.getResolver(className, this);
                if (cr == null)
                {
                  // This class doesnt seem to have been loaded yet, so try it.
                  Class cls = loadClass(className, true);

                  // Now resolve a Class num for this class so that we can
                  // build up the constant pool.
                  cnum = Tools.getClassNumberFromClass(cls);
                }
                else
                {
                  // this class has been resolved
                  cnum = cr.cnum;
                }
              }

              // So, now we have the class that we need, lets store
              // the information and add it to the constant pool.
              data[_offset] = b;
              // After the rewrite, the entry's tag is b. Its two index bytes hold the class number
              // or, for a primitive array, the type code.
              ArrayUtils.setShort(data, _offset+1, (short)(arrayDimensions != -1 ? arrayDimensions : cnum));
              break;
            // Long and double entries occupy two pool slots, so the following index is skipped.
            case 5:
            case 6:
              // Note that long/double take 2 slots in the constant pool
              i++;
              break;
          }
        }

        // Now, lets look at the methods and fields to see if they have
        // any references to undefined classes
        for (int i = 0; i < cfile.methods.length; i++)
        {
          checkDescriptorForClasses(cfile.methods[i].name, cl_defs);
        }
        for (int i = 0; i < cfile.fields.length; i++)
        {
          checkDescriptorForClasses(cfile.fields[i].name, cl_defs);
        }

        // Make sure we have resolved everything
        Enumeration enumeration = cl_defs.keys();
        // Every class named in a descriptor is loaded before writeClass builds the image.
        while (enumeration.hasMoreElements())
        {
          String str = (String)enumeration.nextElement();
          if (Resolver.getResolver(str, this) == null)
          {
            loadClass(str, true);
          }
        }

        // Build the class image and register it.
        writeClass(cfile, (SourceFileResolver)r);
        unwritten = false;
      } // good class

      // Now try and run its initializer
      com.fenlavan.reflect.Tools.runInitializer(r.cnum);

      // This runs on both paths, so defining a known class again returns its stored Class and
      // still records it in loaded_classes.
      Class ret = com.fenlavan.reflect.Tools.getStoredClass(r.cnum);
      loaded_classes.put(name, ret);
      return ret;
    }
    catch (Exception e)
    {
      // Convert this to a ClassFormatError
      throw new ClassFormatError(name + ": " + e.getMessage());
    }
    finally
    {
      // A failed definition takes its resolver back, so a later define builds the class again.
      if (unwritten)
        Resolver.removeResolver(name, this);
    }

    } // sync
  }

  protected final Class defineClass(byte[] data, int offset, int length)
  {
    // The name is always taken from the class data, so null is passed.
    return defineClass(null, data, offset, length);
  }

  protected final Class findLoadedClass(String name)
  {
    // Check to see if this class has already been loaded.
    try
    {
      // Only classes defined through this loader are found. Hashtable rejects a null key with
      // NullPointerException, which ends here as a null result.
      return (Class)loaded_classes.get(name);
    }
    catch (Exception e) {}

    return null;
  }

  protected final Class findSystemClass(String name)
                                 throws ClassNotFoundException
  {
    return Class.forName(name);
  }

  /**
   * Gets resource by passing-through to the getSystemResource method.
   */
  public URL getResource(String name)
  {
    return getSystemResource(name);
  }

  /**
   * Gets resource by passing-through to the getSystemResourceAsStream.
   */
  public InputStream getResourceAsStream(String name)
  {
    return getSystemResourceAsStream(name);
  }

  /**
   * Gets a resource &quot;file&quot; from the system source.  A resource
   *  from the system source is a &quot;file&quot; that exists in one of
   *  the directories specifed by the classpath.  Returns a file URL for
   *  the first match, or null if there is none.
   */
  public static final URL getSystemResource(String name)
  {
    // Get the classpath
    StringTokenizer classpath = TINIClassLoader.getClasspath();
    while (classpath.hasMoreTokens())
    {
      String poss_name = classpath.nextToken();

      // see if this file exists
      try
      {
        // A failing entry is ignored and the next classpath entry is tried. The first directory
        // holding the file wins.
        if (new File(poss_name, name).exists())
          return new URL("file://localhost/"+poss_name+"/"+name);
      }
      catch (Exception e) {}
    }
    return null;
  }

  /**
   * Opens a stream on the resource found by getSystemResource, or
   *  returns null if it cannot be opened.
   */
  public static final InputStream getSystemResourceAsStream(String name)
  {
    try
    {
      URL url = getSystemResource(name);
      if (url == null) return null;
      return url.openStream();
    }
    catch (IOException ioe) {}
    return null;
  }

  public Class loadClass(String name) throws ClassNotFoundException
  {
    return loadClass(name, true);
  }

  protected abstract Class loadClass(String name, boolean resolve)
                              throws ClassNotFoundException;

  /**
   * Both are no-ops; linking happens during defineClass.
   */
  protected final void resolveClass(Class c) {}
  protected final void setSigners(Class c,
                                  Object[] signers) {}

  /**
   * Builds the class image from the information passed in and
   *  registers it with the TINIClassLoader.
   */
  private void writeClass(Class_File cfile, SourceFileResolver resolver)
           throws Exception
  {
    int cnum = resolver.cnum;

    String[][] ifaces = resolver.getInterfaceList();
    // There are two groups (j = 0 and 1). Each holds one count byte and a 2-byte class number per
    // interface, so 2 + 2*(n0 + n1) bytes. With 1 and 2 interfaces that is 8 bytes: [1, c, c, 2,
    // c, c, c, c].
    byte[] iface_hack = new byte[(ifaces[0].length + ifaces[1].length + 1) * 2];
    int idx = 0;

    int[] cp_lookup_table = cfile.cleanseCP();
    // IHL is static and shared, so it is cleared here. The LOCK held by defineClass keeps two
    // definitions from filling it at once.
    String[] interface_hack_list = IHL;
    int i; for (i = 0; i < interface_hack_list.length; i++)
      interface_hack_list[i] = null;

    int cn_idx = 0;
    int initial_list_length = 0;
    for (int j = 0; j < 2; j++)
    {
      int ihackn = ifaces[j].length;

      // Place a byte worth of length here so we know how many
      // interfaces to expect.
      iface_hack[cn_idx++] = (byte)ihackn;

      // Now fill up with any interface-indicators
      for (int k = 0; k < ihackn; k++)
      {
        Resolver r = Resolver.getResolver(ifaces[j][k], this);
        ArrayUtils.setShort(iface_hack, cn_idx, (short)r.cnum);
        cn_idx += 2;

        // Let the interface add its methods to the table itself.
        r.fillInterfaceTable(interface_hack_list);
      }
    }
    ifaces = null;

    // Build the table mapping interface method slots to the method
    // numbers of this class.
    i = 0;
    byte[] new_iface_hack;
    // An interface gets a one-byte table holding count 0.
    if (!Resolver.isInterfaceClass(cnum))
    {
      int count = 0;
      // Find out how many we need. A slot this class has no method for gets no entry: below, the
      // "<clinit>:()V" slot is left out and any other fails the definition.
      for (int slot = 0; slot < interface_hack_list.length; slot++)
        if (interface_hack_list[slot] != null && resolver.getMethodNumber(interface_hack_list[slot]) != -1)
          count++;

      idx = 1;
// One count byte comes first, then 3 bytes per used slot. Each slot stores its index as a byte
// (IHL has 255 slots, 0..254) and the 2-byte method number in this class.
new_iface_hack = new byte[1 + (count * 3)];
new_iface_hack[0] = (byte)count;
      for (int within = 0; within < interface_hack_list.length; within++)
      {
        if (interface_hack_list[within] != null)
        {
          // Ok, so we need this item, lets add it.
          String i_str = interface_hack_list[within];

            int b_index = resolver.getMethodNumber(i_str);
            // A missing implementation fails the definition, except for the "<clinit>:()V" slot,
            // which is left out.
            if (b_index == -1)
            {
              if (!i_str.equals("<clinit>:()V"))
              {
                throw new ClassFormatError(cfile.cname + " does not implement " + i_str);
              }
            }
            else
            {
              // Since we were able to find the method within ourselves,
              // just add it.
              new_iface_hack[idx++] = (byte)within;
              ArrayUtils.setShort(new_iface_hack, idx, (short)b_index);
              idx += 2;
            }
        } // null check
      } // interface_hack_list loop

      idx++;
    }
    else
    {
      new_iface_hack = new byte[1];
    }

    // Now, get these things here.
    byte[] _mi = new byte[resolver.full_method_count << 1];
    byte[] direct_byte_refs = cfile.strings;

    // Step three, create the HEAP and persist.  Leave the method-links table
    // for later.
    int pointer_size =
        21 +  // these are the non-variable portions of this prebuilt
        direct_byte_refs.length +    // these are the literal byte refs
        _mi.length +                 // these are the method offsets
        new_iface_hack.length +      // these are the implemented interfaces
        (cfile.fields.length  * 7) + // these are the field lookups
        (cfile.methods.length * 7);  // these are the method lookups


    // The code starts after the constant pool strings and the iface-hack
    int code_pointer = pointer_size + cfile.tini_pool.length + iface_hack.length;

    // Now we need to generate all of the code portions of each method.  But
    // we need to skip the metadata headers and add them in later because they
    // are variable-length fields.
    int clinit_index = 0;
    // 0xFFFF in _mi marks a method number with no code.
    ArrayUtils.arrayFill(_mi, 0, _mi.length, (byte)0xFF);
    byte[] raw_data = cfile.classfile;
    for (int def_count = 0; def_count < cfile.methods.length; def_count++)
    {
      // lets make things easy
      InfoStructure info = cfile.methods[def_count];
      int method_num = info.number;
      CodeAttribute codeAttr = info.code;

      if (codeAttr != null)
      {
        // fill in the starting position of the code.
        ArrayUtils.setShort(_mi, (method_num << 1), (short)code_pointer);

        // Keep track of where the clinit code is so we can read it into the interpreter
        // and get it executed.
        if (clinit_index == 0 && info.name.equals("<clinit>:()V"))
        {
          // code_pointer is at least 21 here, so clinit_index 0 can only mean there is no
          // <clinit>.
          clinit_index = code_pointer;
        }

        // The sizes summed here must equal what the copy loop below writes for each method, since
        // nrTrashHeap is allocated to exactly code_pointer bytes.
        code_pointer += codeAttr.translateCPRefs(cp_lookup_table, raw_data);
      }
    }

    // The fixed header is 16 bytes: a 2-byte length, the class and superclass numbers, the next
    // static and instance numbers, the clinit offset, the flags, the pool size and the _mi size.
    // Then come _mi, the interface table, a 2-byte string length and the strings, a field count
    // byte with 7-byte entries, and a 2-byte method count with 7-byte entries. That is 21 fixed
    // bytes plus the summed parts, so pointer_size is where tini_pool begins; iface_hack and the
    // method code follow it.
    byte[] nrTrashHeap = new byte[code_pointer];
    int new_heap_pos = 0;

    // Create our HEAP (finally)
    ArrayUtils.setShort(nrTrashHeap, new_heap_pos, (short)(pointer_size - 2));
    // The first word holds pointer_size - 2, which excludes the word itself.
    new_heap_pos += 2;

    // class num of the class we are loading and of its superclass
    ArrayUtils.setShort(nrTrashHeap, new_heap_pos, (short)cnum);
    new_heap_pos += 2;

    ArrayUtils.setShort(nrTrashHeap, new_heap_pos, (short)resolver.superresolver.cnum);
    new_heap_pos += 2;

    // These are the next static and instance numbers for the
    // user of this class file (modules that override this guy)
    nrTrashHeap[new_heap_pos++] = (byte)resolver.next_static_num;
    nrTrashHeap[new_heap_pos++] = (byte)resolver.next_instance_num;

    // Then the <clinit> method we are going to use to call the class initializer
    ArrayUtils.setShort(nrTrashHeap, new_heap_pos, (short)clinit_index);
    new_heap_pos += 2;

    // Now we add in the Class flags so that we can tell what to expect from it in the file.
    ArrayUtils.setShort(nrTrashHeap, new_heap_pos, (short)cfile.flags);
    new_heap_pos += 2;

    // Now, lets store the size of the constant pool strings
    ArrayUtils.setShort(nrTrashHeap, new_heap_pos, (short)cfile.tini_pool.length);
    new_heap_pos += 2;

    nrTrashHeap[new_heap_pos++] = (byte)_mi.length;
    nrTrashHeap[new_heap_pos++] = (byte)(_mi.length >> 8);
    // Offset 16 is where new_heap_pos stands after the fixed header fields above.
    System.arraycopy(_mi, 0, nrTrashHeap, 16, _mi.length);
    new_heap_pos += _mi.length;

    // Next, add in the initialization data (from interfaces)
    System.arraycopy(new_iface_hack, 0, nrTrashHeap, new_heap_pos, new_iface_hack.length);
    new_heap_pos += new_iface_hack.length;

    // Finally, add this classes UTF8 string constants
    ArrayUtils.setShort(nrTrashHeap, new_heap_pos, (short)direct_byte_refs.length);
    new_heap_pos += 2;

    System.arraycopy(direct_byte_refs, 0, nrTrashHeap, new_heap_pos,
                     direct_byte_refs.length);
    new_heap_pos += direct_byte_refs.length;

    // This is after the direct_byte_refs are entered
    direct_byte_refs = null;

    // Now lets parse the fields and build a table based upon the slot number and
    // access flags
    nrTrashHeap[new_heap_pos++] = (byte)cfile.fields.length;
    new_heap_pos += th.createFieldEntryTable(cfile, cp_lookup_table,
                                     nrTrashHeap, new_heap_pos);
    cp_lookup_table = null;

    // Now let the TrashHeap create the method entry table.
    ArrayUtils.setShort(nrTrashHeap, new_heap_pos, (short)cfile.methods.length);
    new_heap_pos += 2;

    new_heap_pos += th.createMethodEntryTable(cfile, nrTrashHeap, new_heap_pos);

    // Copy in the constant pool strings for this class
    System.arraycopy(cfile.tini_pool, 0, nrTrashHeap, new_heap_pos, cfile.tini_pool.length);
    new_heap_pos += cfile.tini_pool.length;

    // Next, copy in whatever interface stuff is hanging around there too
    System.arraycopy(iface_hack, 0, nrTrashHeap, new_heap_pos, iface_hack.length);
    new_heap_pos += iface_hack.length;


    // Now, lets step through the methods and copy them in.
    for (int def_count = 0; def_count < cfile.methods.length; def_count++)
    {
      InfoStructure info = cfile.methods[def_count];
      CodeAttribute ca = info.code;
      if (ca == null) continue;
      int method_num = info.number;
      if (method_num == -1) continue;

      int num_args = 0;

        // lets get the names of the argument types so that we can include
        // whether the arguments are narrow or wide
        num_args = Class_File.countNargs(info.name);

        // Lets check to see if it is a synchronized method
        int method_flags = resolver.getJavaMethodFlags(method_num);
        // 0x0020 is ACC_SYNCHRONIZED. Bit 0x40 of the argument-count byte carries it.
        if ((method_flags & 0x0020) != 0)
        {
          // This is a synchronized subroutine, lets set the high bit on the
          // argument indicator.
          num_args |= 0x40;
        }

        // Store this in the byte stream.
        nrTrashHeap[new_heap_pos++] = (byte)num_args;

        int code_length = ca.length + 4;


        // Copy the code segment in along with its 4-byte header.
        System.arraycopy(raw_data, ca.start - 4, nrTrashHeap, new_heap_pos, code_length);
        new_heap_pos += code_length;

        // This skips the 2-byte exception table length that follows the code. Each table entry is
        // 8 bytes: the three pc fields (6 bytes) are copied and the catch type is replaced.
        int peptr = 2 + ca.length + ca.start;

        int skip_len = ca.exceptions.length;

        // Place the number of exception handlers inside the byte stream
        nrTrashHeap[new_heap_pos++] = (byte)skip_len;

        // First, lets create the exception handler list
        for (int skip_count = 0; skip_count < skip_len; skip_count++)
        {
          System.arraycopy(raw_data, peptr, nrTrashHeap, new_heap_pos, 6);
          new_heap_pos += 6;
          peptr += 8;

          int copy_loc = ca.exceptions[skip_count];

          // A zero entry is stored as 0. Otherwise the short one byte past that offset in raw_data
          // is stored.
          if (copy_loc != 0)
          {
            // Read out the short here and make sure that it is an index.
            copy_loc = ArrayUtils.getShort(raw_data, copy_loc + 1);
          }

          ArrayUtils.setShort(nrTrashHeap, new_heap_pos, (short)copy_loc);
          new_heap_pos += 2;
        }
    }

    raw_data = null;

    // Now let the module save itself
    com.fenlavan.system.classloader.TINIClassLoader.addDynamicClass(nrTrashHeap, cnum);

    // Finally, lets make a copy of the byte array and hold on to it
    byte[] trash_heap = new byte[th.sizeOfHeap];
    System.arraycopy(th.HEAP, 0, trash_heap, 0, trash_heap.length);

    // th belongs to this loader and is reused for its next class, so its size is reset once its
    // contents are copied out.
    th.sizeOfHeap = 0;

    // Register this trashheap in to the list so that we can get it later.
    com.fenlavan.system.classloader.TINIClassLoader.addTrashHeap(trash_heap, cnum, this);

    cfile.reset();
  }

  /**
   * Scratch table that receives the interface methods of the class
   *  being written.
   */
  private static String[] IHL = new String[255];
}
