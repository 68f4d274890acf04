package java.util;

// Enumerates the keys or the values of a Hashtable's bucket array.

class HashtableEnumerator implements Enumeration
{
   // fields
   boolean enumKeys;         // true to enumerate keys, false for values
   int index;
   HashtableEntry [] localTable;   // The backing bucket array
   HashtableEntry currentEntry;
   
   // constructor
   HashtableEnumerator(HashtableEntry table[], boolean keys)
   {
      localTable = table;
      enumKeys = keys;
      // Buckets are visited from the last index down to 0.
      index = table.length;
   }
   
   /**
    * Loads the next bucket head without consuming it, so repeated calls do not skip entries.
    */
   public boolean hasMoreElements()
   {
      // if there is a current element return true
      if (currentEntry != null)
      {
         return true;
      }
      // find the next key in a bucket
      while (index-- > 0)
      {
         // check if bucket has any elements, if yes return true
         currentEntry = localTable[index];
         if (currentEntry != null)
         {
            return true;
         }
      }
      return false;
   }
     
   public Object nextElement()
   {
      // if there is no current entry, grab the next entry from a bucket
      if (currentEntry == null)
      {
         while ((index-- > 0) && ((currentEntry = localTable[index]) == null));
         
      }
      // return current element
      if (currentEntry != null)
      {
         HashtableEntry e = currentEntry;
         // Advances along the chain; at the end of the chain, the next call moves on to a lower
         // bucket.
         currentEntry = e.next;
         if (enumKeys)
         {
            return e.key;
         }
         return e.value;
      }
      // all buckets are ran through
      throw new NoSuchElementException("HashtableEnumerator");
   
   }
}
