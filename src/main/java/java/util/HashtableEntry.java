package java.util;

/**
 * One entry of a Hashtable bucket chain: the key's cached hash, the key, its value and the next
 * entry of the same bucket.
 */
class HashtableEntry implements Cloneable
{
    int hash;
    Object key;
    Object value;
    HashtableEntry next;

    /**
     * Copies this entry and the rest of its chain, so a cloned Hashtable shares no entries with
     * the original (the keys and values themselves are shared).
     */
    protected Object clone()
    {
        HashtableEntry e = new HashtableEntry();
        e.hash = hash;
        e.key = key;
        e.value = value;
        // The copy recurses once per following entry, so a long bucket chain means a deep call
        // stack.
        e.next = (next != null) ? (HashtableEntry)next.clone() : null;
        return e;
    }
}
