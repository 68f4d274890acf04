package java.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Class to store objects in key-value pair structure. Any non-null
 * java object may be used as a key or value.
 * 
 */
public class Hashtable extends Dictionary
    implements Cloneable, Serializable
{

    // Fields
    /**
     * Serial version for the serializable class.
     */
    private static final long serialVersionUID = 1421746759512286392L;
    /** hashtable data structure */
    private transient HashtableEntry [] table;
    
    /** Number of elements in the Hashtable */
    private transient int count;
    
    /** The table will be rehashed when the number of keys reaches this
    threshold */
    private int threshold;
    
    /** The percentage used to calculate the key limit threshold */
    private float loadFactor;
    
    /**
     *  The initial number of hash-buckets (larger for less probable
     *  collisions)
     */
    private static final int DEFAULT_INITIAL_CAPACITY = 17;
    
    /** The default loadFactor. */
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;

    // Constructors
    /**
     *  Construct a new, empty hashtable with a default load factor,
     *  and a default initial capacity 
     *  which is now 17.
     */
    public Hashtable()
    {
        super();
        loadFactor = DEFAULT_LOAD_FACTOR;
        table = new HashtableEntry[DEFAULT_INITIAL_CAPACITY];
        // 17 * 0.75 = 12.75, truncated to 12, so adding a thirteenth distinct key triggers the
        // first rehash.
        threshold = (int)(DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
    
    }
    
    /**
      * Construct a new, empty hashtable with a default load factor of 0.75,
      * and a given initial capacity.
      * If the <code>initialCapacity</code> is too small, the table may be
      * converted into a collection of lists.
      *
      * @param initialCapacity number of buckets, must be greater than zero
      * @exception IllegalArgumentException thrown when the initialCapacity is not positive.
      */
    public Hashtable(int initialCapacity)
    {
        super();
        
        // A zero length would make every index computation divide by zero, so non-positive
        // capacities are rejected before the array is built.
        if (initialCapacity <= 0)
            throw new IllegalArgumentException();

        loadFactor = DEFAULT_LOAD_FACTOR;
        table = new HashtableEntry[initialCapacity];
        // The threshold truncates, so a capacity of 1 gives 0 and the very first put already
        // rehashes.
        threshold = (int)(initialCapacity * DEFAULT_LOAD_FACTOR );
    }
    
    /**
     * Construct a new, empty hashtable, with a given initial capacity and load
     * factor.
     * If the <code>initialCapacity</code> is too small, the table may be converted
     * into a collection of lists.
     * @param initialCapacity number of buckets (larger number for less probable collisions).
     * @param loadFactor when the table will be rehashed.
     *
     * @exception IllegalArgumentException thrown when the initialCapacity or the loadFactor is not positive.
     */
    public Hashtable(int initialCapacity, float loadFactor)
    {
        if ( initialCapacity <= 0 || loadFactor <= 0)
            throw new IllegalArgumentException();

        this.loadFactor = loadFactor;
        table = new HashtableEntry[initialCapacity];
        // Truncated like the other constructors: 10 buckets at 0.5 give a threshold of 5.
        threshold = (int) (initialCapacity * loadFactor);
    }
    
    // Methods
    /**
     * Removes all elements from the key set and values list.
     */
    public synchronized void clear()
    {
        // Only the buckets are emptied; the array keeps its length, so a grown capacity and
        // threshold stay as they are.
        HashtableEntry tab[] = table;
        int index = tab.length;
        count = 0;
        while (--index >= 0)
            tab[index] = null;
    }
    
    /**
     *  Create a clone of the Hashtable. The clone gets a new table
     *  holding clones of the bucket entries.
     * 
     * @return Object a clone of the Hashtable.
     */
    public synchronized Object clone()
    {
        try
        {
            int len = table.length;
            HashtableEntry [] source = this.table;
            Hashtable clone = (Hashtable)super.clone();
            // The clone gets its own bucket array, so changing a slot in one table does not change
            // the slot in the other.
            clone.table = new HashtableEntry[len];
            for (int i = 0; i < len ; ++i)
            {
                if (source[i] != null)
                {
                    clone.table[i] = (HashtableEntry)source[i].clone();
                }
                else
                {
                    clone.table[i] = null;
                }
           }
           return clone;
        } catch (CloneNotSupportedException e)
        {
            // should never happen
            throw new InternalError();
        }
    }
    
    /**
     * Returns true if any of the values in Hashtable are equal to a value.
     *
     * @param value - invidiual value to be tested
     * @return boolean - true if value exists in Hashtable.
     * @exception NullPointerException thrown when value compared is null.
     */
    public synchronized boolean contains(Object value)
    {
        HashtableEntry [] localTable = table;
        int tableLength = localTable.length;
        
        if (value == null) throw new NullPointerException();

        for (int i = 0; i < tableLength; ++i)
        {
            for (HashtableEntry e = localTable[i]; e != null; e = e.next)
            {
                // Stored values are never null because put rejects them, so equals can be called
                // without a check. Every bucket is scanned, so the cost grows with capacity as
                // well as size.
                if (e.value.equals(value))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Checks if Hashtable contains a key. 
     * 
     * @param key - Key being searched for
     * @return boolean - boolean depending if key is found.
     * @exception NullPointerException thrown when key is null.
     */
    public synchronized boolean containsKey(Object key)
    {
        HashtableEntry tab[] = table;
        // A null key fails here with NullPointerException.
        int hash = key.hashCode();
        // Masking the sign bit keeps the index non-negative: a hash of -5 becomes 2147483643,
        // which lands in bucket 4 of 17.
        int index = (hash & 0x7FFFFFFF) % tab.length;
        for (HashtableEntry e = tab[index]; e != null; e = e.next) 
        {
            // The cached hash is compared first so equals runs only on likely matches.
            if ((e.hash == hash) && e.key.equals(key))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an Enumeration object which contains all the
     * elements in the Hashtable.
     *
     * @return Enumeration of all the Objects in the Hashtable.
     */
    public synchronized  Enumeration elements()
    {
        // The enumerator keeps this array; a rehash afterwards installs a new array that it does
        // not see.
        return new HashtableEnumerator(table, false);
    }

    /**
     * Returns a value of from the hashtable
     * Does not remove it.
     * 
     * @param key - key for a particular value
     * @return Object - returns those values.
     */
    public synchronized  Object get(Object key)
    {
        HashtableEntry tab[] = table;
        int hash = key.hashCode();
        int index = (hash & 0x7FFFFFFF) % tab.length;
        for (HashtableEntry e = tab[index]; e != null ; e = e.next)
            if ((e.hash == hash) && e.key.equals(key))
            {
                /* found it*/
                return e.value;
            }
        // Values are never null, so null here means only that the key is absent.
        return null;
    }
    
    /**
     * Returns true if set is empty. Reads direcly from count.
     *
     * @return boolean of empity set.
     */
    public boolean isEmpty()
    {
        if (count == 0)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Returns an enumeration of the key set object.
     *
     * @return Enumeration - enumeration of the Key set object.
     */
    public synchronized Enumeration keys()
    {
        return new HashtableEnumerator(table, true);
    }
    
    /**
     *  Puts the specified element into the Hashtable, 
     *  using the specified key.  The element may be retrieved by doing
     *  a get() with the key.  The key and the element cannot be
     *  null.
     *
     *  @param key - the specified key in the hashtable
     *  @param value - the specified element
     *  @return Object - none-null previous value associated with specified
     *  key or null if no value is associated with the key in this
     *  hashtable.
     *
     *  @exception NullPointerException - If the value of the element is
     *  null.
     */
    public synchronized Object put(Object key, Object value)
    {
        HashtableEntry tab[] = table;

        int hash = key.hashCode();
        // The index is computed before the value check, so a null key throws from hashCode even
        // when the value is also null.
        int index = (hash & 0x7FFFFFFF) % tab.length;
        if (value == null)
        {
            throw new NullPointerException();
        }
        
        /* If the key is already in the hashtable, replace its value. */
        for (HashtableEntry e = tab[index]; e != null; e = e.next)
        {
            // Replacing the value of an existing key leaves count unchanged and never triggers a
            // rehash.
            if ((e.hash == hash) && e.key.equals(key))
            {
                /* Overwrite the old Object */
                Object old = e.value;
                e.value = value;
                return old;
            }
        }
        
        // Growth is checked only when a new key would be added; with 17 buckets this fires once
        // count reaches 12.
        if (count >= threshold)
        {
            /* rehash the table if the threshold is reached */
            rehash();
            // tab and index still refer to the old array, so the insert restarts against the new
            // one. It may rehash again until the threshold exceeds count.
            return put(key, value);
        } 
        
        /* Creates the new entry. */
        HashtableEntry e = new HashtableEntry();

        e.hash = hash;
        e.key = key;
        e.value = value;

        // The new entry becomes the head of its chain.
        e.next = tab[index];
        tab[index] = e;
        ++count;
        return null;
    }
    
    /**
     *  Reads the Hashtable object from a stream. 
     *
     * @param stream  The <code>ObjectInputStream</code>.
     * @exception ClassNotFoundException if the class of the Object
     * read from the stream cannot be found.
     * @exception IOException if the IO fails.
     */
    private synchronized void readObject(ObjectInputStream stream)
        throws ClassNotFoundException, IOException
    {
        // This restores threshold and loadFactor. The bucket array and count are transient and are
        // rebuilt below using the writer's bucket count.
        stream.defaultReadObject();

        int origlength = stream.readInt();
        int elements = stream.readInt();
        table = new HashtableEntry[origlength];
        count = 0;
        
        while (elements > 0)
        {
            // Arguments are evaluated left to right, so the key is read before its value, matching
            // writeObject.
            put(stream.readObject(), stream.readObject());
            --elements;
        }
    }
    
    /**
     * Rehashes the hash table.
     */
    protected void rehash()
    {
        // Called from put, which already holds the table's lock.
        int oldCapacity = table.length;
        HashtableEntry tab[] = table;

        // 17 becomes 35, then 71, so the length stays odd.
        int newCapacity = oldCapacity*2+1;
        HashtableEntry newTab[] = new HashtableEntry[newCapacity];

        /* set the new table */
        table = newTab;

        // 35 * 0.75 = 26.25, so the new threshold is 26.
        threshold = (int)(newCapacity*loadFactor);

        for (int i = 0; i < oldCapacity; ++i) 
        {
            HashtableEntry old = tab[i];
            while (old != null)
            {
                HashtableEntry e = old;
                // The successor is saved first because the relink below overwrites e.next.
                old = old.next;

                // The stored hash is reused, so hashCode is not called again. Entries sharing a
                // new bucket end up in reversed order.
                int index = (e.hash & 0x7FFFFFFF) % newCapacity;
                e.next = newTab[index];
                newTab[index] = e;
            }
        }
  
    }
    
    /**
     * Removes the element corresponding to the specified key.
     * 
     * @param key - key in the hashtable to remove
     * @return none-null element corresponding to specified key, null if key 
     * is not found.
     * @exception NullPointerException - If the key is null.
     */
    public synchronized Object remove(Object key)
    {
        HashtableEntry tab[] = table;
        int hash = key.hashCode();
        int index = (hash & 0x7FFFFFFF) % tab.length;
        HashtableEntry e = tab[index];
        // prev trails e so that a match in the middle of a chain can be unlinked.
        for (HashtableEntry prev = null; e != null; prev = e, e = e.next)
        {
            if ((e.hash == hash) && e.key.equals(key))            
            {
                if (prev != null)
                {
                    prev.next = e.next;
                }
                else
                {
                    tab[index] = e.next;
                }
                // The array never shrinks on removal.
                count--;
                return e.value;
            }
        }
        return null;
    }
    
    /**
     * Returns the number of elements in the Hashtable.
     *
     * @return - number of elements in the Hashtable
     */
    public int size()
    {
        return count;
    }
    
    /**
     * Converts the Hashtable to a string format.
     *
     * @return String -- the string to be returned.
     */
    public synchronized String toString()
    {
        // An empty table gives -1, so the loop is skipped and the result is "{}".
        int max = size() - 1;
        StringBuffer buf = new StringBuffer();
        // Both enumerators walk the same array in the same order, so the i-th key pairs with the
        // i-th value.
        Enumeration k = keys();
        Enumeration v = elements();
        buf.append("{");
        for (int i = 0; i <= max; ++i)
        {
            String s1 = k.nextElement().toString();
            String s2 = v.nextElement().toString();
            buf.append(s1 + "=" + s2);
            if (i < max)
            {
                buf.append(", ");
            }
        }
        buf.append("}");
        return buf.toString();
    }
    
    /**
     * Writes the Hashtable object to a stream.
     *
     * @param stream The <code>ObjectOutputStream</code>.
     * @exception IOException if the IO fails.
     */
    private synchronized void writeObject(ObjectOutputStream stream)
        throws IOException
    {
        stream.defaultWriteObject();
        
        // readObject reads these back in this order: bucket count, entry count, then the key/value
        // pairs.
        stream.writeInt(table.length);
        stream.writeInt(count);
        
        for (Enumeration k = keys(); k.hasMoreElements();)
        {
            Object o = k.nextElement();
            stream.writeObject(o);
            // get cannot return null here because the key came from this table.
            stream.writeObject(get(o));
        }
    } 
}
