package java.lang;

import com.fenlavan.comm.NullInputStream;
import com.fenlavan.comm.NullOutputStream;
import com.fenlavan.fs.DSFile;
import com.fenlavan.shell.server.Session;
import com.fenlavan.system.TINIOS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

/** 
  * The <code>Runtime</code> class contains several
  * methods for controlling the virtual machine.
  */
public class Runtime
{
  /** The current runtime */
  private static Runtime currentRuntime;

  private Runtime() {}
  
  private class TINIProcess extends Process {
	  
	/**
	 * processID is -1 until TINIExec stores the id returned by executeFile.
	 */
	int processID = -1;
	int exitValue;
	
	public void destroy() {
	  TINIOS.killTask(processID);
	  return;
	}
	
	public int exitValue() {
	  // exitValue may only be read once the task has stopped; before that it throws.
	  if (TINIOS.isTaskRunning(processID)) {
        throw new IllegalThreadStateException("I'm not quite dead, yet!");
	  }
	  return exitValue;
	}
	
	// The process output is not connected; a null stream is returned.
	public InputStream getErrorStream() {
	  return new NullInputStream();
	}
	
	// The process output is not connected; a null stream is returned.
	public InputStream getInputStream() {
	  return new NullInputStream();
	}
	
	// The process input is not connected; a null stream is returned.
	public OutputStream getOutputStream() {
	  return new NullOutputStream();
	}
	
	// polls the task state until the process has ended
	public int waitFor() throws InterruptedException {
	  // The task state is polled every 2000 ms, so this can return up to about two seconds after
	  // the task ends. An interrupt during sleep ends the wait with InterruptedException.
	  while (TINIOS.isTaskRunning(processID)) {
        Thread.sleep(2000);
	  } 
	  return this.exitValue;
	}	
  }

  private Process TINIExec(String exe, String[] arguments,
  String[] enviornmentParameters) throws IOException {
	  
	TINIProcess result = new TINIProcess();
	
	DSFile f = new DSFile(exe);
	// result is passed in alongside the file and arguments. Its processID is set from the return
	// value.
	result.processID = f.executeFile(null, null, null,
	  arguments, enviornmentParameters, false,
	  TINIOS.getFromCurrentEnvironment(Session.CURRENT_DIRECTORY), result);
	
	return result;
  }

  /**
   * Executes the specified string command in a separate process.
   *
   * <p>This method is the same as <code>exec(command, null)</code>
   *
   * @param   command   a specified system command.
   * @return  the operator <code>Process</code> object.
   */
  public Process exec(String command)
  throws IOException
  {
	return exec(command, null);
  }

  /**
   * Executes the specified string command in a separate process with the 
   * specified environment.  The command is split on whitespace; the
   * first token is the executable and the rest are its arguments.
   *
   * @param   command   a specified system command.
   * @param   envp      array of strings, each element of which 
   *                    has environment variable settings 
   *                    in format <i>name</i> = <i>value</i>.
   * @return  the operator <code>Process</code> object.
   */
  public Process exec(String command, String[] envp)
  throws IOException
  {
    // StringTokenizer splits on whitespace with no quoting, so an argument cannot contain a space.
    StringTokenizer parser = new StringTokenizer(command);
    int numTokens = parser.countTokens();
    // An empty or all-blank command has no first token, and nextToken throws
    // NoSuchElementException.
    String str = parser.nextToken();
    // The array is sized to the tokens after the executable. One token gives a zero-length array.
    String args[] = new String[numTokens - 1];

	// load the arguments
   	if (numTokens > 1) {
	  int count = 0;
	  while(parser.hasMoreTokens()) {
        args[count++] = parser.nextToken();		
	  }
	}

	return TINIExec(str, args, envp);
  }

  /**
   * Executes the specified string command and arguments in a separate process.
   *
   * <p>This method is the same as 
   * <code>Runtime.exec(cmdarray, null)</code>
   *
   * @param      cmdarray   array containing the command to call and 
   *                        its arguments.
   * @return  the operator <code>Process</code> object.
   */
  public Process exec(String cmdarray[])
  throws IOException
  {
	return exec(cmdarray, null);
  }

  /**
   * Executes the specified string command and arguments in a separate
   * process with the specified environment.
   *
   * @param   cmdarray  array containing the command to call and
   *                    its arguments.
   * @param   envp      array of strings, each element of which 
   *                    has environment variable settings 
   *                    in format <i>name</i> = <i>value</i>.
   * @return  the operator <code>Process</code> object.
   */
  public Process exec(String cmdarray[], String[] envp)
  throws IOException
  {
	// cmdarray must hold at least the executable; an empty array throws
	// ArrayIndexOutOfBoundsException.
	String exe = cmdarray[0];
	String[] arguments = null;
	
	if (cmdarray.length > 1) {
	  arguments = new String[cmdarray.length - 1];
	  System.arraycopy(cmdarray, 1, arguments, 0, cmdarray.length - 1);
	} else {
	  // With no arguments an empty array is passed rather than null, matching what exec(String)
	  // passes.
	  arguments = new String[0];
	}
	
    return TINIExec(exe, arguments, envp);
  }

  /**
   * Terminates the currently running Java virtual machine.
   *
   * @param   status   exit status.
   */
  public void exit(int status)
  {
  	System.exit(status);
  }

  /**
   * Returns the amount of free memory resources.
   *
   * @return  an approximate amount of free memory.
   */
  public long freeMemory()
  {
    return TINIOS.getFreeRAM();
  }

  /**
   * Runs the garbage collector.
   *
   * Calling the <code>gc</code> method suggests that the Java virtual
   * machine expend effort toward recycling unused objects in order to
   * make the memory they currently occupy available for quick reuse.
   *
   * @see     java.lang.Object#finalize()
   */
  public void gc()
  {
	System.gc();
  }

  /**
   * Given an input stream, this method returns a version local to this
   * host.  This implementation returns the stream unchanged.
   *
   * @param   inputstream  the input stream.
   * @return  the localized input stream.
   */
  public InputStream getLocalizedInputStream(InputStream inputstream)
  {
    return inputstream;
  }

  /**
   * Given an output stream, this method returns a version
   * local to this host.  This implementation returns the stream unchanged.
   *
   * @param   outputstream  the output stream.
   * @return  the localized output stream.
   */
  public OutputStream getLocalizedOutputStream(OutputStream outputstream)
  {
    return outputstream;
  }

  /**
   * Returns the runtime associated with the current Java application.
   * Most of the methods of class <code>Runtime</code> are instance
   * methods and must be invoked with respect to the current runtime object.
   *
   * @return     the <code>Runtime</code> object associated with the current
   *             Java application.
   */
  public static Runtime getRuntime()
  {
    // The single Runtime is created on the first call and the same instance is returned after
    // that.
    if (currentRuntime == null)
    {
      currentRuntime = new Runtime();
    }
    return currentRuntime;
  }

  /**
   * Loads dynamic library from the specified filename.
   *
   * @param filename
   *             the library file to load.
   */
  public synchronized void load(String filename)
  {
    System.load(filename);
  }

  /**
   * Loads the dynamic library with the specified library name.
   *
   * @param libname
   *             the name of the library to load.
   */
  public synchronized void loadLibrary(String libname)
  {
    System.loadLibrary(libname);
  }

  /**
   * Forces the garbage collector to make sure that any object 
   * finalizers have been run.
   *
   * Calling this method suggests that the Java Virtual Machine expend
   * effort toward running the <code>finalize</code> methods of objects
   * that have been found to be discarded but whose <code>finalize</code>
   * methods have not yet been run.
   */
  public void runFinalization()
  {
    System.runFinalization();
  }

  /**
   * Enables/Disables finalization of all objects before system exit.
   *
   * Calling this method with a true value will ensure that finalizers
   * are invoked before Java exits the runtime.
   * 
   * @param val If val is true finalizers will be run before system exit
   */
  public static void runFinalizersOnExit(boolean val) {
    System.runFinalizersOnExit(val);
  }

  /**
    * Returns the total amount of memory in the Java virtual machine.
    * This implementation reports the currently free RAM.
    *
    * @return  the amount of memory currently available, measured in bytes.
    */
  public long totalMemory()
  {
    return TINIOS.getFreeRAM();
  }  

  /**
    * Enables/Disables instruction tracing.  Not supported.
    *
    * @param val If val is true, trace instructions are turned on
    *             else they are turned off.
    * @exception RuntimeException always, instruction tracing does not exist
    */
  public void traceInstructions(boolean val)
  {
    throw new RuntimeException("traceInstructions(Z) not supported.");
  }

  /**
    * Enables/Disables method call tracing.  Not supported.
    * 
    * @param val If val is true, trace method calls are turned on
    *             else they are turned off.
    * @exception RuntimeException always, method call tracing does not exist
    */
  public void traceMethodCalls(boolean val)
  {
    throw new RuntimeException("traceMethodCalls(Z) not supported.");
  }
}
