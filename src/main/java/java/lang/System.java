package java.lang;

import com.fenlavan.comm.NullInputStream;
import com.fenlavan.comm.NullOutputStream;
import com.fenlavan.fs.DSFile;
import com.fenlavan.shell.server.SystemInputStream;
import com.fenlavan.shell.server.SystemPrintStream;
import com.fenlavan.system.ArrayUtils;
import com.fenlavan.system.Clock;
import com.fenlavan.system.TINIOS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public final class System
{

    private static final byte TAG_DATA = 1;
    private static final byte TAG_CRC = 2;
    private static final byte TAG_END = -1;

    /**
     * The "standard" input stream. This stream is already open and ready to
     * accept input data.
     */
    public final static InputStream in = new SystemInputStream(null, null);

    /**
     * The "standard" output stream. This stream is already open and ready to
     * accept output data.
     */
    public final static PrintStream out = new SystemPrintStream(null);

    /**
     * The normal place to send error messages (in addition to return
     * parameters, if appropriate).
     */
    public final static PrintStream err = new SystemPrintStream(null);

    /** The system properties */
    private static Properties props;

    /** the security manager */
    private static SecurityManager security = null;

    /** object used for locking in the setIn, setOut, setErr methods */
    private static Object lock = new Object();

    private static ThreadGroup bogusThreadGroup;
    private static Thread bogusThread;

    /**
     * don't allow construction
     */
    private System () {}

    static
    {

      SystemInputStream procIn = null;
      SystemPrintStream procOut = null;
      SystemPrintStream procErr = null;
      Object[] javaState = wos_getJavaProcessStateNative();

      // With no process state all three streams stay null, and each System stream below is given a
      // null stream.
      if(null != javaState)
      {
        procIn  =  (SystemInputStream) javaState[0];
        procOut =  (SystemPrintStream) javaState[1];
        procErr =  (SystemPrintStream) javaState[2];
      }

      String[] argArray = wos_getArgsNative();

      // Set when System.in is backed by the process' own input stream, so
      // that System.out can be used to echo it.
      boolean haveRealInputStream = false;
      FileInputStream fin = null;
      FileOutputStream fot = null;

      // Back System.in with a real stream, unless there is none to use.
      if (procIn == null
          || (procIn.getRootStream() instanceof NullInputStream) && procIn.fileInName == null)
      {
        // No input available, so set up a placeholder stream.
        ((SystemInputStream)in).setRootStream(new NullInputStream());
      }
      else if (procIn.fileInName != null)
      {

        // We redirected the root stream from a file, so now we have
        // to do that actual opening and linking of the streams here.
        byte[] fnb = procIn.fileInName.getBytes();
        String fn  = new String(fnb);

        try
        {
          fin = new FileInputStream(fn);
          ((SystemInputStream)in).setRootStream(fin);
          ((SystemInputStream)in).setEchoStream(null);
        }
        catch (Throwable t)
        {
          // Leave System.in unconnected if the file can't be opened.
        }

      }
      else
      {

        ((SystemInputStream)in).setRootStream(procIn.getRootStream());
        haveRealInputStream = true;

      }

      // Back System.out with a real stream, unless there is none to use.
      if (procOut == null
          || (procOut.getRootOutputStream() instanceof NullOutputStream)
          && procOut.fileOutName == null)
      {
        ((SystemPrintStream) out).setRootStream(new NullOutputStream());
      }
      else if (procOut.fileOutName != null)
      {

        // We redirected the root stream from a file, so now we have
        // to do that actual opening and linking of the streams here.
        byte[] fnb = procOut.fileOutName.getBytes();
        String fn  = new String(fnb);

        try
        {
          fot = new FileOutputStream(fn, procOut.append);
          ((SystemPrintStream)out).setRootStream(fot);

          // Only share the file with System.err if both are redirected together
          if (procErr != procOut) fot = null;
        }
        catch (Throwable t)
        {
          // Leave System.out unconnected if the file can't be opened.
        }

      }
      else
      {
        ((SystemPrintStream)out).setRootStream(procOut.getRootOutputStream());
        ((SystemPrintStream)out).shieldsUp = procOut.shieldsUp;
        // Echo of input to System.out is turned on only when both in and out take the process' own
        // streams, not files.
        if (haveRealInputStream)
        {
          ((SystemInputStream)in).setEchoStream(out);
        }

      }

      // Back System.err with a real stream, unless there is none to use.
      if (procErr == null
          || (procErr.getRootOutputStream() instanceof NullOutputStream)
          && procErr.fileOutName == null)
      {
        ((SystemPrintStream) err).setRootStream(new NullOutputStream());
      }
      else if (fot != null)
      {
        ((SystemPrintStream)err).setRootStream(fot);
      }
      else if (procErr.fileOutName != null)
      {

        // We redirected the root stream from a file, so now we have
        // to do that actual opening and linking of the streams here.
        byte[] fnb = procErr.fileOutName.getBytes();
        String fn  = new String(fnb);

        try
        {
          fot = new FileOutputStream(fn, procErr.append);
          ((SystemPrintStream)err).setRootStream(fot);
        }
        catch (Throwable t)
        {
          // Leave System.err unconnected if the file can't be opened.
        }

      }
      else
      {
        ((SystemPrintStream) err).setRootStream(procErr.getRootOutputStream());
        ((SystemPrintStream) err).shieldsUp = procErr.shieldsUp;
      }

      /*
       * Set up argc, argv in Java
       */
      String[] argv;
      if(null != argArray)
      {
        // Each argument is copied into a new String before it is passed to native code.
        argv = new String[argArray.length];
        for (int i = 0; i < argv.length; i++)
          {
            byte[] cBuff = argArray[i].getBytes();
            argv[i] = new String(cBuff);
          }
      }
      else
      {
        argv = new String[0];
      }

      // This must run before initializeProperties and before the parent is told of the start, so
      // argc and argv are in place first.
      wos_setArgsNative(argv);   // Actually set up argc, argv in C

      /*
       * Initialize the properties
       */
      initializeProperties();

      // Notify parent of our start
      wos_notifyParentOfStartNative();

      /*
       * Set up our own thread group and thread and register them with the VM.
       */
      bogusThreadGroup = new ThreadGroup();
      // The thread group and thread are made last, after streams, arguments and properties are set
      // up, and are then registered with the VM.
      bogusThread = new Thread(bogusThreadGroup);
      wos_setThreadInfoNative(bogusThread, bogusThreadGroup);
    }

    /**
     * Copies an array from the specified source array, beginning at the
     * specified position, to the specified position of the destination array.
     *
     * @param src      the source array
     * @param src_position   start position in the source array
     * @param dst      the destination array
     * @param dst_position   start position in the destination data.
     * @param length the number of array elements to be copied
     * @exception java.lang.ArrayStoreException if copying object arrays
     * fails, for example because of a type mismatch.
     * @see com.fenlavan.system.ArrayUtils
     */
    public static void arraycopy(Object src, int src_position, Object dst, int dst_position, int length)
    {
        // ArrayUtils handles the copy and returns -1 only when it has not done it; only then are
        // both arrays treated as Object arrays and copied one element at a time.
        if(ArrayUtils.arraycopy(src, src_position, dst, dst_position, length) == -1)
        {
            try {
                // An overlapping copy into the same array at a higher position runs from last to
                // first, so elements are shifted, not repeated.
                int endPos = src_position + length;
                Object[] srcObjArray = (Object[])src;
                Object[] dstObjArray = (Object[])dst;
                if (src == dst && src_position < dst_position)
                    while (length-- > 0)
                        dstObjArray[dst_position + length] = srcObjArray[src_position + length];
                else while ( src_position < endPos)
                {
                    dstObjArray[dst_position++] = srcObjArray[src_position++];
                }
            } catch (Exception e) {
                // A cast failure, out-of-range index or store failure in this loop is reported as
                // ArrayStoreException; elements copied before the failure stay in dst.
                throw new ArrayStoreException();
            }
        }
    }

    /**
     *  This function converts the array into a 32 bit integer
     *  assuming little endian.
     */
    private static int byteArrayToInt(byte[] array, int offset)
    {
        // Little-endian, e.g. bytes 0x01 0x02 0x03 0x04 give 0x04030201; a top byte of 0x80 or
        // more makes the result negative.
        return (array[offset] & 0xFF) +
            ((array[offset + 1] & 0xFF) << 8 ) +
            ((array[offset + 2] & 0xFF) << 16) +
            ((array[offset + 3] & 0xFF) << 24);
    }

    /**
     *  This function converts the array into a 24 bit integer
     *  assuming little endian.
     */
    private static int byteArrayToInt24(byte[] array, int offset)
    {
        return (array[offset] & 0xFF) +
            ((array[offset + 1] & 0xFF) << 8) +
            ((array[offset + 2] & 0xFF) << 16);
    }

    /**
     *  This function converts the array into a 24 bit integer
     *  assuming big endian.
     */
    private static int byteArrayToInt24BigEndian(byte[] array, int offset)
    {
        // Big-endian, e.g. bytes 0x01 0x02 0x03 give 0x010203.
        return (array[offset + 2] & 0xFF) +
            ((array[offset + 1] & 0xFF) << 8 ) +
            ((array[offset] & 0xFF) << 16);
    }

    private static native int callLibraryInit(int linkAddress, int params);

    /**
     * Return the current time in milliseconds, as reported by the
     * system clock's tick count.
     *
     * @return the current tick count of the system clock.
     */
    public static long currentTimeMillis()
    {
        // The value is the clock's tick count, so it may not be time since the epoch.
        return Clock.getTickCount();
    }


    /**
     * Exits with the given status.
     *
     * @param status exit status
     */
    public static void exit(int status)
    {
        // Only the status is passed on; finalizers are not run here.
        thread_exitNative(status);
    }

    /**
     * Indicate to the system that garbage collection is a good idea. It is
     * up to the VM to determine if it is necessary or not at the time.
     */
    public static native void gc ();


    /**
     * Given an exported function's string name, it returns the address of that
     * function in memory.
     *
     * @param functionName string name of routine to find address for.
     * @param rtns         byte[] array of routine names
     * @param addrs        addrs[i] are the 3 byte addresses of rtns[i]
     * @param numPubs      number of routines
     * @return address of the function pointed to by functionName, or -1
     *         if the routine was not found
     */
    private static int getAddressFromMethodName( String functionName, byte[] rtns, byte[] addrs, int numPubs )
    {
      // Set i to the base address of rtns and reset k to 0.
      int i = 0, k = 0;
      // Convert the functionName string to all uppercase to match rtns
      functionName = functionName.toUpperCase();
      // Each rtns entry is a 2-byte little-endian length followed by that many name bytes, with no
      // terminator; entry j matches the 3-byte address at addrs[j * 3].
      for (int j = 0; j < numPubs; j++)
      {
        // The length of the name is stored in the first two bytes.
        k = (rtns[i++] & 0xFF) + ((rtns[i++] & 0xFF) << 8);
        // If the length of the name stored in the tlib is the same
        // length of the name of the routine being searched for, then
        // we compare them against each other.
        if (k == functionName.length())
        {
          // compare the name of the method passed in, against a method
          // in the list.
          if (ArrayUtils.arrayComp(functionName.getBytes(), 0, rtns, i, k))
          {
            // Addresses are 3 bytes little-endian, e.g. bytes 0x34 0x12 0x01 give 0x011234.
            return (addrs[j * 3] & 0xFF) + ((addrs[j * 3 + 1] & 0xFF) << 8) + ((addrs[j * 3 + 2] & 0xFF) << 16);
          }
        }
        // Increment i to point at the begining of the next name.
        i += k;
      }
      return -1;
    }

    /**
     * Returns the address where an object is stored within the heap.
     *
     * @param obj object to get address of
     * @return address where object is stored on the heap
     */
    private static native int getAddressFromReference(Object obj);

    /**
     * Gets the system properties.
     * @return the system properties
     * @exception SecurityException if the security manager denies access
     * @see #setProperties
     * @see java.util.Properties
     */
    public static Properties getProperties()
    {
        if (security != null)
        {
          security.checkPropertiesAccess();
        }
        if(props == null)
        {
          initializeProperties();
        }

        return props;
    }

    /**
     * Gets the system property indicated by the specified key.
     * @param key  the name of the system property.
     * @return     the string value of the system property,
     *             or <code>null</code> if there is no property with that key.
     * @exception SecurityException if the security manager denies access
     */
    public static String getProperty(String key)
    {
        if (security != null)
        {
          security.checkPropertyAccess(key);
        }
        if(props == null)
        {
          initializeProperties();
        }
        return props.getProperty(key);
    }

    /**
     * Gets the system property indicated by the specified key.
     * @param key  the name of the system property.
     * @param def a default value
     * @return     the string value of the system property; or the default
     * value if the property is not found.
     * @exception SecurityException if the security manager denies access
     */
    public static String getProperty(String key, String def)
    {
      if (security != null)
      {
        security.checkPropertyAccess(key);
      }
      if(props == null)
      {
        initializeProperties();
      }
      return props.getProperty(key, def);
    }


    /**
     * Gets the system SecurityManager. If there is no security manager,
     *  this method returns NULL.
     *
     * @return a security manager object, or null if none has been set.
     * @see #setSecurityManager
     */
    public static SecurityManager getSecurityManager()
    {
        return security;
    }

    /**
     * <p>This method attempts to load the requested tlib using the following
     * algorithm:
     *
     * <ul>
     * <li>First, a check is made to see if the requested tlib is a local
     * file.</li>
     * <li>Second, a check is made to see if the requested tlib is part of
     * the standard TINI executable.</li>
     * </ul></p>
     *
     * @param filename the name of the local file (including path)
     * to load.
     * @return a byte array containing the binary tlib contents, or
     * <code>null</code> if this fails.
     */
    private static byte[] getTLibImage(String filename)
    {
        byte[] tlibImage = getTLibImageFromFile(filename);

        // A readable local file is used first, so it takes the place of a built-in tlib with the
        // same name.
        if(tlibImage == null)
        {
            tlibImage = getTLibImageFromTINIExecutable(filename);
        }

        return tlibImage;
    }

    /**
     * This method opens the requested file and returns a <code>byte[]</code>
     * containing the file (if successful).
     *
     * @param filename
     * @return a <code>byte[]</code> containing the file specified, or
     * <code>null</code> if an error occurs.
     */
    private synchronized static byte[] getTLibImageFromFile(String filename)
    {
        File f = new File(filename);
        FileInputStream fis = null;

        if(!(f.exists())) return null;
        if(!(f.canRead())) return null;

        try
        {
            fis = new FileInputStream(f);
        }
        catch(FileNotFoundException e)
        {
            /* Can't happen. */
        }

        int fileLength = (int)f.length();

        // An empty file is refused, so an empty image is never returned from this method.
        if(fileLength <= 0)
        {
            try
            {
                fis.close();
            }
            catch(IOException e)
            {
                /* Not much we can do here */
            }

            return null;
        }

        /*
         * A tlib may be at most 0xFFFF bytes long.
         */
        if(fileLength > 0xFFFF)
        {
            try
            {
                fis.close();
            }
            catch(IOException e)
            {
                /* Not much we can do here */
            }

            return null;
        }

        byte[] tmp = new byte[fileLength];

        try
        {
            int numRead = fis.read(tmp);

            // A single read may return fewer bytes, so reading continues until the buffer is full.
            // End of stream before that returns null rather than a part image.
            if(numRead < fileLength)
            {
                int count = 0;

                // Keep reading until the buffer is full
                while(numRead < fileLength)
                {
                    count = fis.read(tmp, numRead, fileLength - numRead);
                    if (count < 0)
                    {
                      fis.close();
                      return null;
                    }
                    numRead += count;
                }
            }
        }
        catch(Throwable e)
        {
            try
            {
                fis.close();
            }
            catch(IOException e2)
            {
                /* Not much we can do here */
            }

            return null;
        }

        try
        {
            fis.close();
        }
        catch(IOException e2)
        {
            /* Not much we can do here */
        }

        return tmp;
    }

    /**
     * This method is used to determine if the requested tlib is part of the
     * core TINI executable.  If so, then this method will copy it out
     * and return a <code>byte[]</code> containing the tlib (if successful).
     *
     * @param tlibFilename
     * @return a <code>byte[]</code> containing the tlib if it's part of the core
     * TINI excecutable, or <code>null</code> if that tlib is not part of the
     * core TINI executable.
     */
    private synchronized static byte[] getTLibImageFromTINIExecutable(String tlibFilename)
    {
        /*
         * Set returnValue to null until we verify that a file in the executable
         * matches what was requested.
         */
        byte[] returnValue = null;
        byte[] nameToFind = tlibFilename.getBytes();
        int tlibLength = 0;

        tlibLength = sys_TINItlibDispatch(TINITLIB_DISPATCH_FIND_TLIB, nameToFind, null);

        // A non-positive result means no built-in tlib has this name; the copy is made only into a
        // buffer of the size the find call reported.
        if(tlibLength > 0)
        {
            byte[] tmp = new byte[tlibLength];
            sys_TINItlibDispatch(TINITLIB_DISPATCH_COPY_TLIB, nameToFind, tmp);

            returnValue = tmp;
        }

        return returnValue;
    }

    private static final int TINITLIB_DISPATCH_FIND_TLIB = 0;
    private static final int TINITLIB_DISPATCH_COPY_TLIB = 1;

    private native static int sys_TINItlibDispatch(int mode, byte[] tlibFilename, byte[] outputBuffer);

    /**
     * Not supported; always throws an Error.
     */
    public static String getenv (String name)
    {
      // No environment lookup exists; callers must catch the Error.
      throw new Error ("not supported");
    }

    /**
     * Gets the system identity hashcode of the passed in object.
     * Note: this method does NOT apply overriden hashcode() methods from
     *       the class.
     */
    public static native int identityHashCode (Object x);

    /**
     * Initialize the properties
     */
    private static void initializeProperties()
    {

      // Called again by the getters only while props is null, for example after
      // setProperties(null); each call builds the properties fresh and, with process state
      // present, mounts the file systems again.
      props = new Properties();

      Object[] javaState =  wos_getJavaProcessStateNative();

      // Without process state, a fixed default set is used; with it, properties come from the
      // state instead, and none of these defaults are added.
      if(null == javaState)
      {
        // Initialize property list
        props.put("java.version", "1.1.8");
        props.put("java.vendor", "Example Vendor Co.");
        props.put("java.vendor.url", "http://www.vendor.example/TINI");
        props.put("java.home", "/");
        props.put("java.class.version", Integer.toHexString(wos_getAPIVersion()));
        props.put("java.class.path", ".");

        // Name of character encoding which we support for input and output
        // streams.
        props.put("file.encoding", "ISO8859_1");

        props.put("os.name", "TINI OS");
        props.put("os.arch", "TINI");
        props.put("os.version", TINIOS.getTINIOSFirmwareVersion());

        props.put("file.separator", "/");
        props.put("path.separator", ":");
        props.put("line.separator", "\r\n");

        // Default timezone as reported by the OS.
        props.put("user.timezone", TINIOS.getTimeZone());

        props.put("user.name", "root");
        props.put("user.home", "/");
        props.put("user.dir", "/");
      }
      else
      {
        try
        {
          // get the Java "properties" and copy them to this process'
          // properties
          Properties cProps = (Properties) javaState[3];

          Enumeration keys = cProps.propertyNames();

          String keyString;

          while(keys.hasMoreElements())
          {
            keyString = (String) keys.nextElement();

            byte[] cBuff = keyString.getBytes();
            String  name = new String(cBuff);

            cBuff  = cProps.getProperty(keyString).getBytes();
            String value = new String(cBuff);

            props.put(name, value);
          }

          // Now get the Java "user.dir" String
          byte[] cBuff = ((String) javaState[4]).getBytes();
          // The working directory from the state is put after the copied properties, so it
          // replaces any "user.dir" among them.
          props.put("user.dir", new String(cBuff));

          //Now get the application name-value pairs for the properties
          String value;
          String tmp;
          String[] appEnv = (String[]) javaState[5];
          int i, j;

          if (appEnv != null)
          {
            for (i = 0; i < appEnv.length; i++) {
              // Initialize value to the empty string, so that it gets spec'd
              // in java property list.
              value = "";
              cBuff = appEnv[i].getBytes();
              tmp   = new String(cBuff);

              // Pairs are split at the first '='. "A=b=c" gives key "A", value "b=c"; "A=" and "A"
              // both give "A" with an empty value.
              j = tmp.indexOf('=');

              if (j != -1)
              {
                if ((j + 1) < tmp.length()) value = tmp.substring(j + 1);
                tmp = tmp.substring(0, j);
              }

              // Application pairs are put after the copied properties, so a pair with the same key
              // replaces the copied value.
              props.put(tmp, value);
            }
          }

          // Finally get the filesystems configuration and mount them
          Hashtable fstp = (Hashtable) javaState[6];
          Hashtable fsop = (Hashtable) javaState[7];

          Enumeration mountPs = fstp.keys();
          String path, filesystem;
          String[] options;

          while(mountPs.hasMoreElements())
          {
            path = (String) mountPs.nextElement();
 
            byte[] bbuff = path.getBytes();
            path = new String(bbuff);

            bbuff = ((String) fstp.get(path)).getBytes();
            filesystem = new String(bbuff);

            options = (String[]) fsop.get(path);
 
            // Every mount path in fstp must have options in fsop; a missing entry throws here, and
            // the catch below then skips the remaining mounts.
            String[] crop = new String[options.length];
 
            for (i = 0; i < options.length; i++) {
              bbuff = options[i].getBytes();
              crop[i] = new String(bbuff);
            }

            // Ignore the return value with expectation that everythings ok.
            DSFile.mount(path, filesystem, crop);
          }
        }
        catch(Exception javaStateError)
        {
          // Ignore an incomplete process state
        }
      }
    }

    /**
     *  This function converts an integer into a 24 bit byte array
     *  assuming big endian.
     */
    private static void int24ToByteArrayBigEndian(byte[] array, int offset, int i)
    {
        // Only the low 24 bits of i are stored; higher bits are dropped.
        array[offset] = (byte) ((i >>> 16) & 0xFF);
        array[offset + 1] = (byte) ((i >>> 8) & 0xFF);
        array[offset + 2] = (byte) (i & 0xFF);
    }

    /**
     * Load a library file. Matches a native method to its multiple
     * recordings throughout the class and initializes its 'pointer'
     * to the 'front' of the code.  The 'front' of the code is determined
     * by binary addresses.
     *
     * @param libName name of the file without a prefix.
     */
    public static void load(String libName)
    {
        loadLibrary(libName);
    }

    /**
     * Load a library file. Matches a native method to its multiple
     * recordings throughout the class and initializes its 'pointer'
     * to the 'front' of the code.  The 'front' of the code is determined
     * by binary addresses.
     *
     * @param libName name of the file without a prefix.
     */
    public static void loadLibrary(String libName)
    {
        int offset;

        // Both fields are built on first use and then reused by later loads.
        if (libMagic == null) {
          libMagic = new byte[]
          {TLIB_MAGIC_0, TLIB_MAGIC_1, TLIB_MAGIC_2, TLIB_MAGIC_3};
        }

        if (invalidFileFormat == null) {
          invalidFileFormat = ": Invalid file format - ";
        }

        // Prefix shared by every format error, e.g. "foo.tlib: Invalid file format - bad crc tag".
        String exString = new StringBuffer(String.valueOf(libName)).append(invalidFileFormat).toString();

        try
        {
          byte[] lib = getTLibImage(libName);

          if (lib == null) throw new UnsatisfiedLinkError(new StringBuffer("Unable to load ").append(libName).toString());

          // Minimum size of a tlib image
          if (lib.length < 19) throw new UnsatisfiedLinkError(new StringBuffer(exString).append("bad length").toString());

          int offSet = 0;

          if (!ArrayUtils.arrayComp(lib, offSet, libMagic, 0, libMagic.length)) throw new UnsatisfiedLinkError(new StringBuffer(exString).append("bad magic bytes").toString());

          offSet += libMagic.length;
          // Skips the two bytes after the magic; they are never read.
          offSet += 2;

          if (lib[offSet++] != TAG_DATA) throw new UnsatisfiedLinkError(new StringBuffer(exString).append("bad data tag").toString());

          // The length field is read but only compared with 4; the section sizes below set how far
          // offSet moves, not this value.
          long dataLength = byteArrayToInt(lib, offSet);

          offSet += 4;

          if (dataLength < 4L) throw new UnsatisfiedLinkError(new StringBuffer(libName).append(": No native methods found").toString());

          // freeMemSize is a 3-byte field, passed unchanged to callLibraryInit as its second
          // argument.
          int freeMemSize = byteArrayToInt24(lib, offSet);

          offSet += 3;

          int numNatives = byteArrayToInt(lib, offSet);

          offSet += 4;

          if (numNatives < 1) throw new UnsatisfiedLinkError(new StringBuffer(libName).append(": No native methods detected").toString());

          int codeSize = byteArrayToInt(lib, offSet);

          offSet += 4;

          byte[] code = new byte[codeSize];

          System.arraycopy(lib, offSet, code, 0, codeSize);

          offSet += codeSize;

          int dataSize = byteArrayToInt(lib, offSet);

          offSet += 4;

          byte[] data = new byte[dataSize];

          System.arraycopy(lib, offSet, data, 0, dataSize);

          offSet += dataSize;

          int referenceSize = byteArrayToInt(lib, offSet);

          offSet += 4;

          byte[] referenceData = new byte[referenceSize];

          System.arraycopy(lib, offSet, referenceData, 0, referenceData.length);

          offSet += referenceData.length;

          int pointerSize = byteArrayToInt(lib, offSet);

          offSet += 4;

          byte[] pointerData = new byte[pointerSize];

          System.arraycopy(lib, offSet, pointerData, 0, pointerData.length);

          offSet += pointerData.length;

          int fixupSize = byteArrayToInt(lib, offSet);

          offSet += 4;

          byte[] fixupData = new byte[fixupSize];

          System.arraycopy(lib, offSet, fixupData, 0, fixupData.length);

          offSet += fixupData.length;

          int binarySize = byteArrayToInt(lib, offSet);

          offSet += 4;

          byte[] binary = new byte[binarySize];

          // The heap address of an array points at its header; arrayOverhead (3) skips it so
          // startOfBinary is the address of binary[0], the base added to every relocated address
          // below.
          int startOfBinary = getAddressFromReference(binary) + arrayOverhead;
          int badSave = 0;
          boolean noRetry = true;

          System.arraycopy(lib,offSet,binary,0,binary.length);

          // If the image crosses a 64K boundary and the byte four before that
          // boundary is 0x12, allocate a new buffer and try again, at most
          // three times.
          do
          {
            // Retry test: the image spans a 64K boundary when the top byte of its end address
            // differs from that of its start. For example, start 0x01FFF0 with size 0x20 ends at
            // 0x020010, so the byte at 0x020000 - 4 - 0x01FFF0 = index 0x0C is checked.
            if (((startOfBinary + binarySize) >>> 16) != (startOfBinary >>> 16) &&
                (binary[((startOfBinary + binarySize) & 0x00FF0000) - 4 - startOfBinary] == (byte) 0x12))
            {
              noRetry = false;
              binary = new byte[binarySize];
              startOfBinary = getAddressFromReference(binary) + arrayOverhead;
              System.arraycopy(lib, offSet, binary, 0, binary.length);

              // Each failed placement counts once, so the third buffer that still fails the test
              // ends the load with an UnsatisfiedLinkError rather than looping forever.
              if(++badSave == 3)
              {
                throw new UnsatisfiedLinkError(new StringBuffer(libName).append(": System Error").toString());
              }
            }
            else
            {
              noRetry = true;
            }
          } while(!noRetry);

          // Advances past the binary section using the length of the final buffer; every retry
          // buffer has the same length, so the offset is the same whichever buffer was kept.
          offSet += binary.length;

          if (lib[offSet++] != TAG_CRC) throw new UnsatisfiedLinkError(new StringBuffer(exString).append("bad crc tag").toString());

          long crcLength = byteArrayToInt(lib, offSet);

          offSet += 4;

          if (crcLength != 2) throw new UnsatisfiedLinkError(new StringBuffer(exString).append("bad crc length").toString());

          // The 2-byte little-endian CRC is read to advance past it, and then not checked against
          // the image.
          int crc = (lib[offSet++] & 0xFF) + ((lib[offSet++] & 0xFF) << 8);

          // The end tag must sit right after the CRC, so any trailing mismatch in the section
          // sizes is caught here.
          if (lib[offSet++] != TAG_END) throw new UnsatisfiedLinkError(new StringBuffer(exString).append("bad end tag").toString());

          int addr;

          // Map the exported method addresses to the actual address in memory
          for(int i = 0; i < data.length / 3; i++)
          {
            addr = byteArrayToInt24(data, i * 3);
            addr += startOfBinary;
            data[i * 3] = (byte) (addr & 0xFF);
            data[i * 3 + 1] = (byte) ((addr >>> 8) & 0xFF);
            data[i * 3 + 2] = (byte) ((addr >>> 16) & 0xFF);
          }

          int refOffset;

          for(int i = 0; i < referenceData.length / 3; i++)
          {
            refOffset = byteArrayToInt24(referenceData, i * 3);
            // A reference keeps address bits 16-18 in the top three bits of its first byte and
            // bits 8-15 and 0-7 in the next two bytes, so 0xE0 << 11 lands those three bits at
            // 0x70000.
            addr = ((binary[refOffset] & 0xE0) << 11) + ((binary[refOffset + 1] & 0xFF) << 8) + (binary[refOffset + 2] & 0xFF);
            // This makes it zero based for easy calculations when interpreting relative
            // references from the locations of the references themselves
            addr += startOfBinary;
            // Only the top three bits of the first byte are replaced; the low five bits belong to
            // the instruction and are kept.
            binary[refOffset] &= 0x1F;
            binary[refOffset] |= (byte)((addr >>> 11) & 0xE0);
            binary[refOffset + 1] = (byte)((addr >>> 8) & 0xff);
            binary[refOffset + 2] = (byte)(addr & 0xFF);
          }

          int tempAddr;

          for(int i = 0; i < pointerData.length / 3; i++)
          {
            // Each pointer or fixup entry names an offset whose three bytes after the first hold a
            // big-endian address; the byte at the offset itself is left alone.
            offset = byteArrayToInt24(pointerData, i * 3);
            tempAddr = byteArrayToInt24BigEndian(binary, offset + 1);
            // This makes it zero based for easy calculations when interpreting
            // pointers from the locations of the references themselves
            tempAddr += startOfBinary;
            int24ToByteArrayBigEndian(binary, offset + 1, tempAddr);
          }

          for(int i = 0; i < fixupData.length / 3; i++)
          {
            offset = byteArrayToInt24(fixupData, i * 3);
            tempAddr = byteArrayToInt24BigEndian(binary, offset + 1);
            // Map the pointer to the appropriate binary address
            // by adding the startOfBinary.
            tempAddr += startOfBinary;
            int24ToByteArrayBigEndian(binary, offset + 1, tempAddr);
          }

          // Attempt to grab strings/pointers from the virtual machine
          try
          {
            /*
             * This method override lookup gets the user's
             * custom method strings to match up the user's native method with position
             * in their table
             */
            byte[] strings = wos_getUserMethodStrings();

            // If strings == null, then not overloading anything
            if(strings != null)
            {
              // The strings table starts with a one-byte count, followed by a 2-byte little-endian
              // offset per method, each pointing at a 2-byte length and then the name bytes.
              int numberMethods = strings[0] & 0xff;

              for(int i = 0; i < numberMethods; i++)
              {
                int nameLoc = (strings[1 + i * 2] & 0xff) | (strings[2 + i * 2] & 0xff) << 8;
                // The name offset is relative to the following table entry
                nameLoc += 1 + (i + 1) * 2;
                int nameSize = (strings[nameLoc] & 0xff) | (strings[nameLoc + 1] & 0xff) << 8;
                String methodName = new String(strings,nameLoc + 2, nameSize);
                // set the new address
                int newAddr = getAddressFromMethodName(methodName, code, data,data.length / 3);
                // getAddressFromMethodName returns -1 when the name is not found, so only names
                // found in the library update a user method address.
                if (newAddr > 0) {
                  wos_setUserMethodAddress(i, newAddr);
                }
              }
            }
          }
          catch (Exception e)
          { // Method overrides are optional, so ignore failures here.
          }

          // The image is tagged before the library's init routine runs, so the code it executes is
          // already owned by the calling application.
          tagCurrentApplicationAsOwner(binary);

          // Get the signature and check it out
          int initSig = 0;
          // A zero result from the init routine means success; -1 and -2 have their own messages,
          // and any other value is reported as a number.
          if ((initSig = callLibraryInit(startOfBinary,freeMemSize)) != 0)
          {
            switch(initSig)
                {
                  case -1:
                    throw new UnsatisfiedLinkError(new StringBuffer(libName).append(" was built for a different firmware version").toString());
                  case -2:
                    throw new UnsatisfiedLinkError(new StringBuffer(libName).append(" was built for different hardware").toString());
                  default:
                    throw new UnsatisfiedLinkError(new StringBuffer(libName).append(" init failed with error: ").append(initSig).toString());
                }
          }
        }
        catch (UnsatisfiedLinkError e) {
          throw e;
        }
        catch (Throwable t)
        {
          throw new UnsatisfiedLinkError(new StringBuffer("Unable to load ").append(libName).toString());
        }
    }

    /**
     * Runs the finalizers of any objects pending finalization.
     * Does nothing.
     */
    public static void runFinalization()
    {
        // Finalization is never forced; this returns at once.
        return;
    }

    /**
     * Not supported; always throws a SecurityException.
     */
    public static void runFinalizersOnExit(boolean value)
    {
      throw new SecurityException("runFinalizersOnExit");
    }

    /**
     * Reassigns the standard error output stream.
     * @param err  the new error output stream.
     */
    public static void setErr(PrintStream err)
    {
      // The System streams themselves are never replaced; only their root streams change, so
      // references taken before this call follow the new stream.
      synchronized(lock)
      {
        ((SystemPrintStream)System.err).setRootStream(err);
      }
    }

    /**
     * Reassigns the standard input stream.
     *
     * @param in the new input stream.
     */
    public static void setIn(InputStream in)
    {
        synchronized(lock)
        {
          ((SystemInputStream)System.in).setRootStream(in);
          ((SystemInputStream)System.in).setRawMode(false);
        }
    }

    /**
     * Reassigns the standard output stream.
     * @param out the new output stream.
     */
    public static void setOut(PrintStream out)
    {
        synchronized(lock)
        {
          ((SystemPrintStream)System.out).setRootStream(out);
        }
    }


    /**
     * Sets the system properties.
     *
     * @param sysProps the system properties
     * @exception SecurityException if the security manager denies access
     * @see #getProperties
     * @see java.util.Properties
     */
    public static void setProperties(Properties sysProps)
    {
        if (security != null)
        {
          security.checkPropertiesAccess();
        }
        // No copy is made; a null argument makes the next getter build the properties again.
        props = sysProps;
    }

    /**
     * Set the SecurityManager The Security Manager may only be set once. If the
     * security manager is already set, a java.lang.SecurityException is
     * thrown.
     *
     * @param sm the new security manager
     * @exception SecurityException if the security manager has already
     * been set
     * @see #getSecurityManager
     */
    public static void setSecurityManager(SecurityManager sm)
    {
        // Once a manager is set it can never be replaced or removed, and a later call with null
        // also throws.
        if (security != null)
        {
          throw new SecurityException("SecurityManager already set");
        }
        security = sm;
    }


    /**
     * Tags the given array, which holds the loaded library image, as owned
     * by the current application.
     *
     * @param array the array holding the library image
     */
    private native static void tagCurrentApplicationAsOwner(Object array);

    /**
     * Exits with the given exit code.
     */
    private static native void thread_exitNative(int exitcode);

    /**
     * Get the defined API version number for TINI
     * @return the API version number
     */
    private native static int wos_getAPIVersion();

    /**
     * Get the Java command line arguments for argc and argv.
     * @return the command line arguments
     */
    private native static String[] wos_getArgsNative();

    /**
     * Get the state of the Java process: its streams, properties, working
     * directory, environment and file system mounts.
     * @return the process state, or null if there is none
     */
    private native static Object[] wos_getJavaProcessStateNative();

    /**
     * Get the table of user method names that a library may provide
     * addresses for.
     */
    private native static byte[] wos_getUserMethodStrings();

    /**
     * Notify the parent process that this process has started.
     */
    private native static void wos_notifyParentOfStartNative();

    /**
     * Set the Java command line arguments for argc and argv
     *
     * @param args the command line arguments
     */
    private native static void wos_setArgsNative(String[] args);

    /**
     * Set the java thread and threadgroup
     *
     * @param t thread
     * @param tg thread group
     */
    private native static void wos_setThreadInfoNative(Thread t, ThreadGroup tg);

    /**
     * Set the address of the given user method.
     */
    private native static void wos_setUserMethodAddress(int methodNumber, int newAddress);

    /**
     * Lazily built four-byte magic prefix that every tlib image must start with; loadLibrary fills
     * it on first use.
     */
    private static byte[] libMagic;
    private static String invalidFileFormat;
    private static final byte TLIB_MAGIC_0 = 'T';
    private static final byte TLIB_MAGIC_1 = 'L';
    private static final byte TLIB_MAGIC_2 = 'I';
    private static final byte TLIB_MAGIC_3 = 'B';

    /**
     * Header size of an array on the heap, added to the address getAddressFromReference returns to
     * reach the first element.
     */
    private static int arrayOverhead = 3;

}
