package java.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class ResourceBundle
{

    // Fields
    /** The next logical resource bundle to look at. */
    protected ResourceBundle parent;

    // Methods

    /** 
     *  Return a resource bundle for the current default locale. 
     *
     *  @param basename Name of the property file, 
     *         ignoring language and country suffixes.  
     *         The property file must thus have a name of the form: 
     *         basename_language_country.properties  
     *         ie. MyGUI.properties, MyGUI_eng.properties, or MyGUI_eng_US.properties
     *
     *  @return ResourceBundle bundle
     *  @see Locale
     */
    public static final ResourceBundle getBundle(String basename)
        throws MissingResourceException
    {
        return getBundle(basename, Locale.getDefault());
    }

    /**
     * Get a resource bundle for the given locale, falling back to the
     * default locale if none is found.
     *
     * @param basename Name of the property file, ignoring language and country suffixes. 
     *        that contians the localized resources.
     * @param locale locale to look up
     * @return ResourceBundle bundle
     * @see Locale     
     */
    public static final ResourceBundle getBundle(String basename, Locale locale)
    {
        try
        {
            // The lookup already falls back to the base name, so this retry happens only when not
            // even the base bundle exists. A second failure propagates.
            return getResourceBundleTop(basename, locale.toString());
        } catch( MissingResourceException ex )
        {
            // if we cant find the resource, try the system locale
            return getResourceBundleTop(basename, Locale.getDefault().toString());
        }
    }

    /**  Returns a list of keys for the resource bundle. */
    public abstract Enumeration getKeys();

    /**
     * Get an object variable from the resource bundle.
     *
     * @param key name of the string to lookup
     * @return object from this bundle or its parents
     * @exception MissingResourceException if the key is not found
     */
    public final Object getObject(String key)
        throws MissingResourceException
    {
        // A parent's getObject throws on its own when the key is missing, so the check below fires
        // only when there is no parent.
        Object obj = handleGetObject(key);
        
        if (obj == null)
        {
            if (parent != null)
                obj = parent.getObject(key);

            if (obj == null)
            {
                String className = getClass().getName();

                throw new MissingResourceException( "Unable to find resource", className, key);
             }
         }

        return obj;
    }

    /**
     *  Search for a property list stored in a file.
     *
     * @param basename Name of the property file, ignoring language and country suffixes.
     * @return  ResourceBundle bundle or null if not found
     */
    private static ResourceBundle getPropertyResource(String basename)
    {
        ResourceBundle defBundle = null;
        String userDir = System.getProperty("user.dir");

        if (userDir.charAt(userDir.length() - 1) != '/')
            userDir += "/";

        // Dots become directories: "a.b.Msgs_en" maps to user.dir/a/b/Msgs_en.properties.
        String fileName = userDir + basename.replace('.', '/') + ".properties";
        try
        {
            File file = new File(fileName);

            if (file.exists())
            {
                BufferedInputStream in = new BufferedInputStream(
                        new FileInputStream(file));
                // Any I/O failure leaves null, which callers treat as not found.
                try
                {
                    defBundle = new PropertyResourceBundle(in);
                } finally
                {
                    in.close();
                }
            }
        } catch (FileNotFoundException fnfe)
        {
        } catch (IOException ioe)
        {
        }
        return defBundle;
    }

    /**
     * Look up and instantiate a resource in a class
     *
     * @param resource name of the class to use
     * @return ResourceBundle bundle
     */
    private static synchronized ResourceBundle getResourceBundle(
            String resource)
    {
        Class cls = null;

        try
        {
            // A class of this name takes precedence; the property file is tried only when no such
            // class exists.
            cls = Class.forName(resource);
        } catch (ClassNotFoundException cnfe)
        {
            cls = null;
        }
        
        if (cls == null)
            return getPropertyResource(resource);
        
        try
        {
            return (ResourceBundle) cls.newInstance();
        } catch (InstantiationException ie)
        {
        } catch (IllegalAccessException iae)
        {
        }

        // A class that exists but cannot be instantiated gives null, and the property file is not
        // tried.
        return null;
    }

    /**
     * Get a resource bundle using the specified base class name and
     * locale, chaining the less specific bundles as parents.
     *
     * @param basename name of the class that contains the localized resource
     * @param locale string containing the new locale
     * @return ResourceBundle containing the requested locale resource class
     */
    private static synchronized ResourceBundle getResourceBundleTop(
            String basename, String locale)
    {
        ResourceBundle b = null;
        String resName;
        int bnLen = basename.length();

        if (locale != null && locale.length() > 0)
            resName = basename + "_" + locale;
        else
            resName = basename;

        // save for error messages
        String origName = resName;
        ResourceBundle head = null;
        ResourceBundle prevBundle = null;
        
        while (resName != null)
        {
            b = getResourceBundle(resName);
            
           // Each pass drops the last "_" suffix, so Msgs_en_US becomes Msgs_en and then Msgs. The
           // loop ends after the base name has been tried.
           if (resName.length() <= bnLen)
            {
               resName = null;
            }
            else
            {
               int sep = resName.lastIndexOf('_');
                if (sep == -1)
                    sep = 0;
               resName = resName.substring(0, sep);
            }
            
            // The most specific bundle found becomes the head, and each less specific one becomes
            // the parent of the one before it. Levels that were not found are skipped.
            if (b != null)
            {
               if (prevBundle == null)
                {
                   head = b;
                }
                else
                {
                   // This replaces any parent the bundle already had.
                   prevBundle.parent = b;
                }
                prevBundle = b;
            }
        }
         
        // Thrown only when no level at all was found, not even the base name.
        if (head == null)
            throw new MissingResourceException("can't find resource for " +
            origName, origName, "");
        return head;
            
    }

    /**
     * Get a String resource with the specified name
     *
     * @param key name of the string to lookup
     * @return String containing the requested string
     */
    public final String getString(String key)
        throws MissingResourceException
    {
        // A resource that is not a String throws ClassCastException.
        return (String) getObject(key);
    }

    /**
     * Get a String array resource with the specified name
     *
     * @param key name of the string to lookup 
     * @return String array containing the requested string
     */
    public final String[] getStringArray(String key)
        throws MissingResourceException
    {
        return (String []) getObject(key);
    }

    /**
     * Get an object resource with the specified name required to be implemented
     * by subclass
     * 
     * @param key name of the string to lookup 
     * @return Object containing the requested string
     */
    protected abstract Object handleGetObject(String key)
        throws MissingResourceException;
    
    /**
     * Set bundle parent
     *
     * @param parent parent to attempt
     */
    protected void setParent(ResourceBundle parent)
    {
        this.parent = parent;
    }

}
