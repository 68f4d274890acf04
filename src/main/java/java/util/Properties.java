package java.util;

import com.fenlavan.io.CharToByteConverter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Class to store keys and retrieve values.
 *
 */
public class Properties extends Hashtable
{
   /**
	 * Serial version for the serializable class. 
	 */
	private static final long serialVersionUID = 4112578634029874840L;
	
   // Fields
   /** Default property list, searched when a key is not found here. */
   protected Properties defaults = null;
   
   public Properties()
   {
      super();
   }
   
   /**
    * A null sysdef behaves like having no defaults.
    */
   public Properties(Properties sysdef)
   {
      defaults = sysdef;
   }
   
   /**
     * Fill the caller's provided table with 
     * of both the parent and caller's information.
     * We stick the caller's information as preferable,
     * as it will override the parent.
     *
     * @param t the caller's provided hashtable
     */
   private synchronized void fill(Hashtable t)
   {
      // Defaults are copied first so that this table's own entries overwrite them. The recursion
      // covers the whole defaults chain.
      if (defaults != null)
         defaults.fill(t);
      
      Enumeration e = keys();
      while (e.hasMoreElements())
      {
         // A key that is not a String throws ClassCastException here.
         String key = (String)e.nextElement();
         t.put(key, this.get(key));
      }
   }
   
   /** 
     * Searches for the property with specified key in this property list. If 
     * the key is not found in this property list, the default property list, 
     * and its defaults, recursively, are then checked. The method returns 
     * null if the property is not found.
     *
     * @param key - the property key.
     * @return String the value
     */
   public String getProperty(String key)
   {
   
      // A value that is not a String throws ClassCastException. A null key throws
      // NullPointerException from the hash lookup.
      String value = (String)super.get(key);  
      if (value == null && defaults != null)
      {
         // Consulted only when this table lacks the key, so a key here always hides the same key
         // in the defaults.
         value = defaults.getProperty(key);
      }
      return value;
   }
   
  /** 
    * Search for property with specified key, and return default 
    * value if property is not found
    *
    * @param key - key of the property I am looking for
    * @param defaultValue - value returned if the property is not found
    * @return String result   
    */
   public String getProperty(String key, String defaultValue)
   {
      String result = getProperty(key);
      return ((result != null) ? result : defaultValue);
   }
   
   /** 
     *  Lists the property list to the specified print stream. 
     *  Used mainly for debugging. 
     *
     *  @param out  PrintStream
     */
   public void list(PrintStream out)
   {
      lister(null, out);
   }
   
   /** 
        *  Lists the property list to the PrintWriter stream. 
        *  Used mainly for debugging. 
        *
        *  @param out  PrintWriter
        */
   public void list(PrintWriter out)
   {
       lister(out, null);
   }
   
   /** 
     *  Lists the property list to either the specified print
     *  stream or PrintWriter stream.
     *  Used mainly for debugging. 
     *  Either 'out' or 'p' MUST be provided.
     *
     *  @param out  PrintWriter
     *  @param p  PrintStream
     */
   private void lister(PrintWriter out, PrintStream p)
   {
      String str = "-- listing properties --";

      if (out == null)
          p.println(str);
      else
          out.println(str);

      // collect this table's and the defaults' entries in a local table
      Hashtable keyList = new Hashtable();
      // The merged table holds each key once, with the most specific value.
      fill(keyList);
      
      Enumeration e = keyList.keys();
      while (e.hasMoreElements())
      {
         str = (String)e.nextElement();
         String val = (String)keyList.get(str);
         // Longer values are cut to 37 characters plus "...", so a printed value is at most 40
         // characters.
         if (val.length() > 40)
         {
            val = val.substring(0, 37);
            val += "...";
         }
         str += '='+val;
         if (out == null)
             p.println(str);
         else
             out.println(str);
     }
   }
   
   /**
   * Load key=value properties from a stream, decoding backslash escapes
   * in the values.
   * @param in the stream to read from
   * @throws IOException
   */
   public synchronized void load(InputStream in) throws IOException
  {
      /* 
       * Wrap in a datainputstream, so we can do a readline() 
       */
      DataInputStream dis = new DataInputStream(in);
      String value = "";
      String rawLine;

      // wrapper buffer for a single decoded character
      char carr[] = new char[1];
      // prepare for holding a 3-byte UTF8 encoded character
      byte b3[] = new byte[3];
      
      // DataInputStream.readLine ends a line at \n, \r or \r\n and turns each byte into one char.
      while ((rawLine = dis.readLine()) != null)
      {
         // The whole line is trimmed, so a '#' or '!' after leading spaces still marks a comment.
         String key = rawLine.trim();
         value = "";
         
         /* Ignore empty lines, '#' and '!' lines are comments */
         if (key.length() > 0 && key.charAt(0) != '#' && key.charAt(0) != '!')
         {
            int idx;
            // Only the first '=' splits the line; later ones stay in the value, and the key is not
            // unescaped. A line without '=' is stored with the whole line as its key and an empty
            // value.
            if ((idx = key.indexOf('=')) != -1)
            {
               byte element[];
               /* It might be simply the key */
               if (key.length() == idx + 1)
               {
                  // "key=" gives an empty value.
                  element = new byte[0];
               } else
               {
                  // The value is trimmed and turned into UTF8 bytes, the encoding of a decoded
                  // unicode escape. Escapes are decoded in place in this byte array.
                  element = key.substring(idx+1).trim().getBytes("UTF8");
               }
               
               /* save the element's size */
               int totalLen = element.length;
      
               /* Store the key, trimmed */
               key = key.substring(0, idx).trim();
               
               // position to start searching for the next backslash
               int start = 0;
               // Each pass decodes the first backslash at or after start in place and shortens
               // totalLen. The loop ends when no backslash is left.
               while (true)
               {
                  int backslash = -1;
                  // Only the first totalLen bytes are valid; any bytes past that are leftovers
                  // from earlier shifts.
                  for (int i = start; i < totalLen; i++)
                  {
                     if (element[i] == '\\')
                     {
                        backslash = i;
                        break;
                     }
                  }
      
                  // we found a backslash character
                  if (backslash != -1)
                  {
                     try
                     {
                        // A lone backslash as the last byte stays in the value as is.
                        if (backslash == totalLen-1)
                        {
                           // a backslash at the very last byte ends the search
                           backslash = -1;
                        } else
                        {
                           switch((char)element[backslash+1])
                           {
                              // Two backslashes become one. start then moves past it, so it is not
                              // read as a new escape.
                              case '\\' :
                              {
                                 // switch back up the array
                                 if (totalLen>backslash+2)   // if nothing follows, there is nothing to switch
                                 {
                                    // Shifts everything after the escape letter left by one,
                                    // overwriting it. Copying up to the array end is harmless
                                    // because only totalLen bytes count.
                                    System.arraycopy(element, backslash+2, element,
                                    backslash+1, (element.length-backslash-2));
                                 }
                                 // shorten the size of element
                                 totalLen--;
                                 break;
                              }
                              case 'n' :
                              {
                                 // replace the backslash with a newline
                                 element[backslash] = (byte)'\n';
                                 // switch back up the array
                                 if (totalLen>backslash+2)   // if nothing follows, there is nothing to switch
                                 {
                                    // For a, \, n, b the backslash becomes a newline, b moves to
                                    // index 2, and totalLen drops from 4 to 3.
                                    System.arraycopy(element, backslash+2, element,
                                    backslash+1, (element.length-backslash-2));
                                 }
                                 // shorten the size of element
                                 totalLen--;
                                 break;
                              }
                              case 'r' :
                              {
                                 // replace the backslash with a return
                                 element[backslash] = (byte)'\r';
                                 // switch back up the array
                                 if (totalLen>backslash+2)   // if nothing follows, there is nothing to switch
                                 {
                                    System.arraycopy(element, backslash+2, element,
                                    backslash+1, (element.length-backslash-2));
                                 }
                                 // shorten the size of element
                                 totalLen--;
                                 break;
                              }
                              case 't' :
                              {
                                 // replace the backslash with a tab
                                 element[backslash] = (byte)'\t';
                                 // switch back up the array
                                 if (totalLen>backslash+2)   // if nothing follows, there is nothing to switch
                                 {
                                    System.arraycopy(element, backslash+2, element,
                                    backslash+1, (element.length-backslash-2));
                                 }
                                 // shorten the size of element
                                 totalLen--;
                                 break;
                              }
                              // hex, 4 digit hex, switch it up
                              case 'u' :
                              {
                                 // grab the 4-digit hex, which hopefully should follow
                                 carr[0] = (char)Integer.parseInt(new String(element, backslash+2, 4), 16);
                                 int s = CharToByteConverter.getConverter("UTF8").convert(carr,0,1,b3,0,3);
                                 
                                 // add the encoded character
                                 System.arraycopy(b3, 0, element, backslash, s);
                                 // adjust the tail
                                 System.arraycopy(element,backslash+6,element,backslash+s,element.length-backslash-6);
                                 // adjust length
                                 totalLen -= (6-s);
                                 break;
                              }
                              default :
                              {
                                 // ignore this one, it is not a character we know
                                 break;
                              }
                           }
                           // Skips the decoded byte so that a backslash produced by decoding is
                           // not treated as a new escape.
                           start = backslash + 1;
                        }
                     } catch (Exception ex)
                     {
                        // not a valid escape, move on
                        start = backslash + 1;
                     }
                  }
      
                  // no more backslashes to handle
                  if (backslash == -1)
                  {
                     value = new String(element, 0, totalLen, "UTF8");
                     break;
                  }
               }
            }

            /* Add in the hashtable to be queried */
            put(key, value);
         }
      } // end, read a line
    }
    
    /**
     * Returns an enumeration of all the keys, and anything in defaults
     * @return Enumeration -- the list of keys.
     */
    public Enumeration propertyNames()
    {
        // Sized for both tables. Keys present in both are counted twice, which can only over-size
        // the table.
        Hashtable t = new Hashtable( (defaults == null) ? size() : size() +
                    defaults.size());
        // Each key appears once; a key present here hides the defaults' entry.
        fill(t);
        return t.keys();
    
    }
    
    /**
     * Writes only this table's keys, not the defaults, in the line format load reads. The caller
     * keeps ownership of out, which is not closed here.
     */
    public synchronized void save(OutputStream out, String header)
    {
       // wrap it in a printstream, so we can use print()'s
       PrintStream pout = new PrintStream(out, false); // no autoflush
       
       // print the comment header if there is one
       if (header != null)
       {
           pout.write('#');
           pout.println(header);
        }
        
        pout.write('#'); 
        // The date is written as a '#' comment line, which load skips.
        pout.println(new Date());
        // write all the properties to the file
        Enumeration k = keys();
        int index, length;
        char value;
        String key, val;
        while (k.hasMoreElements())
        {
        // Write the key
            key = (String)k.nextElement();
            // Keys are written without escapes.
            pout.print(key);
            pout.write('=');
           
           // Write the element value, adding escapes
            val = getProperty(key);
            length = val.length();
            for (index = 0; index < length; index++)
            {
               // The escapes written here are exactly the ones load decodes.
               switch ( (value = val.charAt(index)) )
               {
                  case '\\' :
                  {
                     pout.write('\\');
                     pout.write('\\');
                     break;
                  }
                  case '\n' :
                  {
                     pout.write('\\');
                     pout.write('n');
                     break;
                  }
                  case '\r' :
                  {
                     pout.write('\\');
                     pout.write('r');
                     break;
                  }
                  case '\t' :
                  {
                     pout.write('\\');
                     pout.write('t');
                     break;
                  }
                  default:
                     // Do something a bit different for unreadables
                    // ie, write out in Unicode
                    if (value<' ' || value>=127)
                    {
                       pout.write('\\');
                       pout.write('u');
                       // write all 4 hex digits, most significant first
                       for (int z=12;z >= 0; z-=4)
                       {
                          // z steps through 12, 8, 4 and 0, taking one nibble each time: 0xE9
                          // yields 0, 0, E, 9.
                          int d = (value>>>z)&0x0F;
                          // change the integer into a character to be written
                          pout.write( (d>9)?('A'+d-10):('0'+d));
                       }
                    } else
                    {
                       // they're all human-readable
                        pout.write(value);
                    }
               }
            }
            // terminate the line with CR LF
            pout.write(0x0D);   // return
            // Each entry ends with CR LF, which readLine in load accepts.
            pout.write(0x0A);    // newline
      } // end, 
    }
}
