package com.fenlavan.system.classloader;

import com.fenlavan.reflect.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * The system class loader.  Classes the VM holds are taken from it; others
 * are read from the ".class" files under the class path and defined.
 */
public class TINIClassLoader extends ClassLoader
{
  public TINIClassLoader()
  {
  }

  /**
   * Returns the directories of the "java.class.path" property.
   */
  public static StringTokenizer getClasspath()
  {
    return new StringTokenizer(System.getProperty("java.class.path", "."),
                               System.getProperty("path.separator", ":"));
  }

  /**
   * Loads a class by name, in dotted or in class file (slashed) form.
   */
  protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException
  {
    String fileName = name.replace('.', '/');
    // defineClass records classes under their class file name
    Class c = findLoadedClass(fileName);
    if (c != null)
      return c;

    // Dotted form is used for Tools.getClassNumber, Class.forName and defineClass; e.g. "a/b/C"
    // becomes "a.b.C".
    name = fileName.replace('/', '.');
    // A class the VM already holds is never read from a file.
    if (Tools.getClassNumber(name) != -1)
      return Class.forName(name);

    StringTokenizer classpath = getClasspath();
    while (classpath.hasMoreTokens())
    {
      File f = new File(classpath.nextToken(), fileName + ".class");
      if (!f.exists())
        continue;
      try
      {
        FileInputStream in = new FileInputStream(f);
        byte[] data = new byte[(int)f.length()];
        int n = 0, r;
        // read may return fewer bytes than asked, so reading repeats until the buffer is full or
        // the stream ends; only the n bytes read are defined.
        while (n < data.length && (r = in.read(data, n, data.length - n)) > 0)
          n += r;
        in.close();
        return defineClass(name, data, 0, n);
      }
      catch (IOException e)
      {
        // try the next directory
      }
    }
    // Reached when no class path directory gives a readable file of that name.
    throw new ClassNotFoundException(name);
  }

  /**
   * Hands the VM the image of a newly defined class.
   */
  public static native void addDynamicClass(byte[] classImage, int cnum);

  /**
   * Hands the VM the heap of the field and method names of a newly defined
   * class; the heap lives as long as the class's loader.
   */
  public static native void addTrashHeap(byte[] heap, int cnum, ClassLoader loader);
}
