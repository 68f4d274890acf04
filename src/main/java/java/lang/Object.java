package java.lang;

/**
 * Class <code>Object</code> is the root of the object hierarchy.
 * Every class has <code>Object</code> as a superclass.  All objects,
 * including arrays, implement the methods of this class.
 *
 * @see     java.lang.Class
 */

public class Object
{
  /**
    * Constructor for <code>Object</code>.  It does nothing.
    */
  public Object()
  {
  }

  /**
    * Creates and returns a copy of this object using the native
    * clone implementation.
    *
    * The precise meaning of "copy" may depend on the class of the object.
    * The general intent is that for any object <tt>x</tt>, the
    * expression:
    * <br><blockquote><pre>
    * x.clone() != x</pre></blockquote>
    * will be true, and further that:
    * <br><blockquote><pre>
    * x.clone().equals(x)</pre></blockquote>
    * will be <tt>true</tt>, <i>BUT THESE ARE NOT ABSOLUTE RULES</i>.
    *
    * @return     a clone of this <tt>Object</tt>
    * @exception  CloneNotSupportedException  if the object's class does not
    *               support the <code>Cloneable</code> interface. Subclasses 
    *               that override the <code>clone</code> method can also 
    *               throw this exception to indicate that an instance cannot 
    *               be cloned.
    */
  protected Object clone() throws CloneNotSupportedException
  {
    // All copying is done by the native cloneNative.
    return cloneNative();
  }

  // native implementation of clone
  private native Object cloneNative();

  /**
    * Indicates whether some other object is "equal to" this one.
    * <p>
    * The <code>equals</code> method implements an equivalence relation:
    * <ul>
    *  <li> It is <i>reflexive</i>: for any reference value 
    *       <code>x</code>, <code>x.equals(x)</code> should return 
    *       <code>true</code>.
    *  <li> It is <i>symmetric</i>: for any reference values 
    *       <code>x</code> and <code>y</code>, 
    *       <code>x.equals(y)</code> should return <code>true</code> if and only
    *       if <code>y.equals(x)</code> returns <code>true</code>.
    *  <li> It is <i>transitive</i>: for any reference values 
    *       <code>x</code>, <code>y</code>, and <code>z</code>, if 
    *       <code>x.equals(y)</code> returns <code>true</code> and
    *       <code>y.equals(z)</code> returns <code>true</code>, then 
    *       <code>x.equals(z)</code> should return <code>true</code>.
    *  <li> It is <i>consistent</i>: for any reference values 
    *       <code>x</code> and <code>y</code>, multiple invocations of 
    *       <tt>x.equals(y)</tt> should consistently return 
    *       <code>true</code> or consistently return <code>false</code>, 
    *       provided no information used in <code>equals</code> comparisons 
    *       on the object is modified.
    *  <li> For any non-null reference value <code>x</code>, 
    *       <code>x.equals(null)</code> should  return <code>false</code>.
    * </ul>
    * <p>
    * The equals method for class <code>Object</code> implements 
    * the most discriminating possible equivalence relation on objects;
    * that is, for any reference values <code>x</code> and 
    * <code>y</code>, this method returns <code>true</code> if and only
    * if <code>x</code> and <code>y</code> refer to the <i>same</i> object
    * (<code>x == y</code> has the value <code>true</code>).
    * <p>
    * It is generally necessary to override the <code>hashCode</code> 
    * method whenever this method is overridden, so as to maintain the 
    * general contract for the <code>hashCode</code> method, which states
    * that equal objects must have the same hashcode.
    *
    * @param   obj   the reference object with which to compare.
    * @return  <code>true</code> if this object is the same as the obj 
    *          argument; <code>false</code> otherwise.
    */
  public boolean equals(Object obj)
  {
    // This is identity only. Subclasses that override equals must also override hashCode so that
    // equal objects hash alike.
    return (this == obj);
  }

  /**
    * This method is called by the garbage collector on an object when
    * garbage collection determines that there are no more references
    * to the object.
    *
    * @exception  Throwable   may be thrown
    */
  protected void finalize() throws Throwable
  {
  }

  /**
    * Returns the runtime class of an object. That <tt>Class</tt>
    * object is the object that is locked by <tt>static synchronized</tt>
    * methods of the represented class.
    *
    * @return     class describing the runtime class of the this object.
    */
  public final Class getClass()
  {
    // The class name alone is the cache key. It is not taken from getName, whose "class@hash"
    // calls hashCode(), and a subclass's hashCode may call getClass.
    String name = Class.isClass(this) ? getClassNameNative() : Class.getClassName(this);

    Class tc = null;
    // A class is looked up natively only on a cache miss. After that, later calls for the same
    // class name reuse the cached Class.
    if ((tc = Class.getClassFromCache(name)) == null)
    {
      tc = getClassNative();
      Class.addClassToCache(name, tc);
    }

    return tc;
  }

  private native final String getClassNameNative();
  private native Class getClassNative();


  /**
    * Provides a name for this object made of its class name and
    * its hash code in hexadecimal.
    *
    * @return     name for the class type of the object.
    */
  private String getName()
  {
    // Class objects and ordinary objects get their name through different calls.
    String cname = null;

    // go to the appropiate function to get the class name
    if (Class.isClass(this))
    {
      cname = getClassNameNative();
    }
    else
    {
      cname = Class.getClassName(this);
    }

    // now append a unique identifier
    return (cname + '@' + Integer.toHexString(hashCode()));
  }

  /**
    * Returns a hash code value for the object. This method is
    * supported for the benefit of hashtables such as those provided by 
    * <code>java.util.Hashtable</code>.
    * 
    * @return  a hash code value for this object.
    */
  public int hashCode()
  {
    // This is the native identity hash. Subclasses that redefine equals are expected to replace
    // it.
    return hashCodeNative();
  }

  private native int hashCodeNative();

  /**
    * Wakes up a single thread that is waiting on this object's
    * monitor. If any threads are waiting on this object, one of them
    * is chosen to be awakened. The choice is arbitrary and occurs at
    * the discretion of the implementation. A thread waits on an 
    * object's monitor by calling one of the <code>wait</code> methods.
    * <p>
    * The awakened thread will not be able to proceed until the current
    * thread relinquishes the lock on this object.  The awakened thread
    * will compete in the usual manner with any other threads that
    * might be actively competing to synchronize on this object; for
    * example, the awakened thread enjoys no reliable privilege or
    * disadvantage in being the next thread to lock this object.
    * <p>
    * This method should only be called by a thread that is the 
    * owner of this object's monitor. A thread becomes the owner of 
    * the object's monitor in one of three ways:
    * <ul>
    *   <li> By executing a synchronized instance method of that object.
    *   <li> By executing the body of a synchronized statement that synchronizes
    *        on the object.
    *   <li> For objects of type <code>Class,</code> by executing a
    *        synchronized static method of that class.
    * </ul>
    * <p>
    * Only one thread at a time can own an object's monitor.
    * 
    * @exception  IllegalMonitorStateException  if the current thread is
    *               not the owner of this object's monitor.
    */
  public final native void notify();

  /**
    * Wakes up all threads that are waiting on this object's
    * monitor. A thread waits on an object's monitor by calling one of
    * the <code>wait</code> methods.
    * <p>
    * The awakened threads will not be able to proceed until the 
    * current thread relinquishes the lock on this object.  The awakened 
    * threads will compete in the usual manner with any other threads 
    * that might be actively competing to synchronize on this object; 
    * for example, the awakened threads enjoy no reliable privilege or 
    * disadvantage in being the next thread to lock this object.
    * <p>
    * This method should only be called by a thread that is the 
    * owner of this object's monitor. See the 
    * <code>notify</code> method for a description of the ways in
    * which a thread can become the owner of a monitor.
    * 
    * @exception  IllegalMonitorStateException  if the current thread is
    *               not the owner of this object's monitor.
    */
  public final native void notifyAll();

  /**
    * Returns a string representation of the object. In general, the
    * <code>toString</code> of an object should be a 
    * concise but informative representation that is easy for a person to 
    * read.
    * 
    * @return  a string representation of the object.
    */
  public String toString() 
  {
    return getName();
  }

  /**
    * Causes current thread to wait until another thread invokes the 
    * <code>notify()</code> method or the <code>notifyAll</code> method
    * for this object.  In addition, the waiting thread can be interrupted
    * by another thread for an InterruptedException.
    * <p>
    * The current thread must own this object's monitor.
    * The thread releases ownership of the monitor and waits until 
    * another thread notifies waiting threads of this object to wake up.
    * It then waits until it can re-obtain ownership of the monitor and 
    * it resumes execution.
    * <p>
    * This method should only be called by a thread that is the owner of 
    * this object's monitor. See the <code>notify</code> method for a 
    * description of the ways in which a thread can become the owner of 
    * a monitor.
    *
    * @exception  IllegalMonitorStateException  if the current thread is
    *               not the owner of this object's monitor.
    * @exception InterruptedException If a thread as interrupted this
    *     thread.
    */
  public final void wait() throws InterruptedException
  {
    // A timeout of 0 is passed on to wait(long).
    wait(0);
  }

  /**
    * Causes current thread to wait until another thread invokes the 
    * <code>notify()</code> method or the <code>notifyAll</code> method
    * for this object.  In addition, the waiting thread can be interrupted
    * by another thread for an InterruptedException.
    * <p>
    * The current thread must own this object's monitor.
    * The thread releases ownership of the monitor and waits until 
    * another thread notifies waiting threads of this object of wake up.
    * It then waits until it can re-obtain ownership of the monitor and 
    * it resumes execution.
    * <p>
    * This method should only be called by a thread that is the owner of 
    * this object's monitor. See the <code>notify</code> method for a 
    * description of the ways in which a thread can become the owner of 
    * a monitor.
    *
    * @exception  IllegalMonitorStateException  if the current thread is
    *               not the owner of this object's monitor.
    * @exception InterruptedException If a thread as interrupted this
    *     thread.
    */
  public final native void wait(long timeout) throws InterruptedException;

  /**
    * Causes current thread to wait until another thread invokes the 
    * <code>notify()</code> method or the <code>notifyAll</code> method
    * for this object, or some other thread interrupts the current thread,
    * or a certain amount of time in milliseconds has elapsed.
    *
    * @param timeout the time in milliseconds to wait.
    * @param nanos additional number of nanoseconds to wait.
    *          Any less than 500,000 nanoseconds will be ignored, otherwise
    *          the timeout is rounded up by one millisecond. An
    *          IllegalArgumentException will be thrown if the value
    *          is 1,000,000 or more, or less than 0.
    * @exception  IllegalMonitorStateException  if the current thread is
    *               not the owner of this object's monitor.
    * @exception InterruptedException If a thread as interrupted this
    *     thread.
    */
  public final void wait(long timeout, int nanos) throws InterruptedException
  {
    // nanos is treated as a rounding hint only. Values 0..499999 add nothing, and 500000..999999
    // add one millisecond. Example: wait(10, 600000) waits 11 ms.
    if (nanos >= 500000)
    {
      if (nanos < 1000000)
      {
        timeout++; // round up
      }
      else
      {
        // nanos of 1,000,000 or more is rejected rather than carried into milliseconds.
        throw new IllegalArgumentException();
      }
    }
    else if (nanos < 0)
    {
      // Negative nanos is rejected.
      throw new IllegalArgumentException();
    }
    wait(timeout);
  }
}
