package com.fenlavan.fs;

import com.fenlavan.shell.server.Session;
import com.fenlavan.shell.server.SystemInputStream;
import com.fenlavan.shell.server.SystemPrintStream;
import com.fenlavan.system.ArrayUtils;
import com.fenlavan.system.Debug;
import com.fenlavan.system.ProcessDeathListener;
import com.fenlavan.system.TINIOS;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
*   DSFile
*   Provides {@link File File} like methods for the native
*   filesystem on TINI.
*/

public class DSFile extends File
{
    private byte [] nameBytes;
    
    private static final int EXEC_BADAPI = 1;
    private static final int EXEC_BADCRC = 2;
    private static final int EXEC_TASKCREATEERROR = 3;
    private static final int EXEC_BADMAGIC = 4;
   
    private static Hashtable mountPoints = new Hashtable(1);
    
    private static Hashtable mountNames = new Hashtable(1);
    private static Hashtable mountArgs  = new Hashtable(1);
    
    private static ProcessDeathListener processDeathListener;
    
    /**
     * Represents the mount point that this DSFile instance is within.
     **/
    private String mountName;

    /**
     * The path of this DSFile instance relative to its mount point.
     **/
     
    private String mountNameRemainder;

    public DSFile(File parent, String child)
    {
        super(parent, child);
        
        if(parent == null)
        {
            nameBytes = buildAbsolutePath(null, child);
        }
        else
        {
            nameBytes = buildAbsolutePath(parent.getAbsolutePath(), child);
        }
        
        setMountNames();
    }

    public DSFile(String pathname)
    {
        super(pathname);
        nameBytes = buildAbsolutePath(null, pathname);
        
        setMountNames();
    }

    public DSFile(String parent, String child)
    {
        super(parent, child);
        nameBytes = buildAbsolutePath(parent, child);
        
        setMountNames();
    }

    static private final String EMPTY_STRING = "";

    // The "current directory" key
    private final static String CURR_DIR_KEY = "current directory";

    /**
    * During the construction of a DSFile, a byte array is constructed for use in native calls
    * from the user-supplied parent and child names and the current directory.  This routine
    * is called to build the byte array and to eliminate the use of the File() calls.
    */
    public static byte [] buildAbsolutePath(String parent, String child)
    {
        
        int childLen = child.length();
        byte [] temp;
        int len;
        
        // A null parent resolves a relative child against the "current directory" environment
        // value. When there is no such value, the child is used as given, with slashes added at
        // both ends.
        if (parent == null) {
            // there is no parent

            String par = null;
            
            if ((childLen == 0) || (child.charAt(0) != '/')) {
                // child is not absolute path

                String curDir =
                    TINIOS.getFromCurrentEnvironment(CURR_DIR_KEY);
    
                if (curDir != null) {
                    par = curDir;
                }
            }
            if (par == null) {
                // child is an absolute path, or there is no current directory
                len = childLen;
                // There are 8 header bytes, a leading '/', the child and a trailing '/', so
                // childLen+10 bytes in all.
                temp = new byte[len + 10];
                temp[8] = '/';
                temp[len + 9] = '/';
                child.getBytes(0, len, temp, 9);
                len += 2;
                        
            }
            else {
            	int parLen = par.length();
                // otherwise child is a relative path
                // to the current directory
                temp = new byte[parLen+childLen+11];
                temp[8] = '/';
                temp[parLen + 9] = '/';
                temp[parLen + childLen + 10] = '/';
                par.getBytes(0, parLen, temp, 9);
                child.getBytes(0, childLen, temp, parLen + 10);
                len = parLen + childLen + 2;
                len++;
            }

        }
        else if (parent.length() == 0) {
            // parent is an empty String specifying
            // either an absolute path or a relative
            // path to the current directory,
            // depending upon the child.
            
            len = childLen;
            
            temp = new byte[len + 10];
            temp[8] = '/';
            temp[len + 9] = '/';
            child.getBytes(0, len, temp, 9);
            len += 2;
            
        }
        else if (parent.charAt(0) == '/') {
            // parent is an absolute path
            int parentLen = parent.length();
            temp = new byte[childLen+parentLen+11];
            temp[8] = '/';
            temp[parentLen + 9] = '/';
            temp[parentLen + childLen + 10] = '/';
            parent.getBytes(0, parentLen, temp, 9);
            child.getBytes(0, childLen, temp, parentLen + 10);
            len = parentLen + childLen + 2;
            len++;
        }
        else {
            // parent is a relative path

            String curDir =
                TINIOS.getFromCurrentEnvironment(CURR_DIR_KEY);

            if (curDir == null)
            {
            	int parentLen = parent.length();
            	temp = new byte[parentLen+childLen+11];
                temp[8] = '/';
                temp[parentLen + 9] = '/';
                temp[parentLen + childLen + 10] = '/';
                parent.getBytes(0, parentLen, temp, 9);
                child.getBytes(0, childLen, temp, parentLen + 10);
                len = parentLen + childLen + 2;
                len++;
            }
            else
            {
            	// Layout is "/" + curDir + "/" + parent + "/" + child + "/", starting after the 8
            	// header bytes. len counts every byte written from index 8 on.
            	int displacement = 8;
            	int curDirLength = curDir.length();
            	int parentLength = parent.length();
            	temp = new byte[curDirLength+parentLength+childLen+12];
            	
            	temp[displacement++] = '/';
            	
            	curDir.getBytes(0,curDirLength,temp,displacement);
            	
            	displacement += curDirLength;
            	
            	temp[displacement++] = '/';
            	
            	parent.getBytes(0,parentLength,temp,displacement);
            	
            	displacement += parentLength;
            
            	temp[displacement++] = '/';
            	
            	child.getBytes(0,childLen,temp,displacement);
            	
            	displacement += childLen;
            	
            	temp[displacement++] = '/';
            	
            	len = displacement - 8;
            }
        }
        
        // The path occupies temp[8] to temp[8+len-1] and both ends are always '/'. For example,
        // child "a//b" with no current directory gives "/a//b/", len 6. The scan starts at the
        // byte before the trailing slash and walks back to index 9.
        int i      = len + 7;
        int endPos = 8 + len;
        
        // 2.) Collapse repeated slashes into a single slash
        while (i > 8) { // while not done
            if (temp[i] == '/') {
                i--;

                // For a doubled slash, the later bytes are shifted left by one over the second
                // slash. endPos and len shrink to match, and i is not decremented again, so a run
                // of three or more slashes collapses fully.
                if (temp[i] == '/') {
                    // the path consisted of slashes only
                    if (len == 2)
                    {
                        len = 0;
                        endPos = 8;
                        break;
                    }
                    // if there are chars following the second slash,
                    // then need to keep those chars
                    if (i != 8 + len - 2) {
                        System.arraycopy(temp, i+2,
                                         temp, i+1,
                                         8+len-2-i);
                    }
                    endPos--;
                    len--;
                    continue;
                }
            }
            i--;
        }
        
        // 3.) "./" does nothing, strip it out
        // 4.) "../" goes back a directory, strip parent and it out

        // since one strip may make another one possible,
        // continue stripping until no more are found.
        // slashStartSearch marks the start of the part that may not be stripped

        boolean doAgain = true;
        // slashStartSearch marks a protected prefix that neither "./" nor "../" may strip into.
        // Leading dot segments that cannot be resolved are moved into that prefix and kept.
        int startPos      = 8;
        boolean beforeStart = false;

        int slashStartSearch = 8;
        while(doAgain) // while not done
        {
            doAgain = false;
            
            for(int gotDots = startPos,
                    endSearchPt = endPos-1;
                (gotDots < endSearchPt); gotDots++)
            {
                // A match is any run of dots followed by '/'. The number of dots before the final
                // one (numSpcs) is the number of directory levels to remove: "./" removes none and
                // "../" removes one.
                if(temp[gotDots] == '.' && temp[gotDots+1] == '/') 
                {
                    doAgain  = true;

                    // count the dots preceding the last one
                    int numSpcs = 0;
                    int nxt = gotDots;
                    while (nxt != startPos)
                    {
                        nxt--;
                        if (temp[nxt] != '.')
                            break;
                        numSpcs++;
                    }

                    // Dots preceded by something other than '/' belong to a name such as "a./", so
                    // the search resumes just after them.
                    if (temp[nxt] != '/' && temp[nxt] != '.')
                    {
                        // this is not a strip situation
                        startPos = gotDots + 1;
                        break;
                    }

                    if (nxt == slashStartSearch)
                    {
                        // the dots directly follow the protected start,
                        // so skip over them instead of stripping
                        slashStartSearch = gotDots + 1;

                        // if those were the only characters,
                        // then skip the trailing slash too
                        if (slashStartSearch + 1 == endPos)
                            slashStartSearch++;
                        startPos = slashStartSearch;
                        break;
                    }

                    // find the parent directory to strip, one level per extra dot
                    int index1 = nxt;
                    int num_slashes = 0;
                    // Each pass walks back to the previous '/' at or after slashStartSearch. Only
                    // a slash strictly after the protected start counts as a level that can be
                    // removed.
                    while (num_slashes < numSpcs)
                    {
                        int prev;
                        for (prev = index1 - 1; prev >= slashStartSearch; prev--)
                        {
                            if (temp[prev] == '/')
                            {
                                index1 = prev;
                                break;
                            }
                        }
                        if (prev > slashStartSearch)
                        {
                            num_slashes++;
                            continue;
                        }

                        // the strip would go before the beginning,
                        // so keep the dots and continue after them
                        if (gotDots + 2 == endPos)
                            slashStartSearch = gotDots + 2;
                        else
                            slashStartSearch = gotDots + 1;
                        startPos = slashStartSearch;
                        beforeStart = true;
                        break;
                    }

                    if (beforeStart)
                    {
                        beforeStart = false;
                        break;
                    }

                    // This copies everything from the slash after the dots to the end down over
                    // the removed directory. For example, "/a/b/../c/" becomes "/a/c/".
                    int numCopied = endPos-gotDots-1;

                    // One strip can expose another, so doAgain restarts the scan from startPos.
                    System.arraycopy(temp, gotDots+1,
                                     temp, index1,
                                     numCopied);
                    endPos = index1 + numCopied;
                    break;
                }
            }
        }

        // 5.) drop the leading and trailing slash unless the path is empty

        if (endPos != slashStartSearch)
        {
            slashStartSearch += 1;
            endPos--;
        }

        // The header is little-endian: bytes 0-3 hold the path start and bytes 4-7 hold its
        // length. For "/a/b/" (endPos 13), the start becomes 9 and the length 3, giving "a/b" with
        // neither edge slash. An empty path stays at start 8 with length 0.
        intToByteArray(temp, 0, slashStartSearch);
        intToByteArray(temp, 4, endPos-slashStartSearch);
        
        // Since this method may be called from within the File constructor, use
        // System functions, rather than referencing File methods or constants
        return temp;
       
    }

    /**
     * Tests whether the application can execute the file denoted by this
     * abstract pathname.
     *
     * If the file is within a mount point,
     * the driver for that mount point must implement
     * {@link FileSystemDriver#canExec(String,byte)}.
     */
    public boolean canExec()
    {
        // Paths under a mount point go to that driver with the path relative to the mount. All
        // other paths use the native call with the buildAbsolutePath layout. The other accessors
        // follow the same pattern.
        FileSystemDriver fsd = getMountPoint(mountName);
        if(fsd != null)
        {
            return fsd.canExec(mountNameRemainder,TINIOS.getCurrentUID());
        }
        return canExecNative(nameBytes,TINIOS.getCurrentUID());
    }
    
    private static native boolean canExecNative(byte [] nameBytes, byte uid);


    /**
    * Unmounts all mounted file systems.
    *
    */
    private static void cleanupMounts()
    {
        String [] names = getMountPoints();
        for(int i = 0; i < names.length; i++) {
            unmount(names[i]);
        }
    }
    

    public int executeFile() throws IOException
    {
        // Runs the file with this process's standard streams, no arguments and the current
        // directory, and waits for it to finish.
        return executeFile(System.in, System.out, System.err,
            new String[0], true,
            TINIOS.getFromCurrentEnvironment(Session.CURRENT_DIRECTORY));
    }

    public int executeFile(InputStream stdin, OutputStream stdout,
        OutputStream stderr, String[] cmdLine, boolean wait, 
        String currentDirectory) throws IOException
    {
        return executeFile(stdin, stdout, stderr, cmdLine, null,
            wait, currentDirectory, null);
    }

    public int executeFile(InputStream stdin, OutputStream stdout,
        OutputStream stderr, String[] cmdLine, String[] initialVars, 
        boolean wait, String currentDirectory) throws IOException
    {
        return executeFile(stdin, stdout, stderr, cmdLine, initialVars, wait,
            currentDirectory, null);
    }

    /**
     * Executes a file marked executable and provides the standard input/output
     * streams for the program.
     * Throws a RuntimeException if the file is not a valid TINI executable.
     *
     * @param  stdin  Stream that process will get as std in
     * @param  stdout Stream that process will write to as std out
     * @param  stderr Stream that process will write to as std err
     */
    public int executeFile(InputStream stdin, OutputStream stdout,
        OutputStream stderr, String[] cmdLine, String[] initialVars, 
        boolean wait, String currentDirectory, Process process)
        throws IOException
    {
        if(stdin != null && !(stdin instanceof SystemInputStream))
            stdin = new SystemInputStream(stdin, null);

        if(stdout != null && !(stdout instanceof SystemPrintStream))
            stdout = new SystemPrintStream(stdout);

        if(stderr != null && !(stderr instanceof SystemPrintStream))
            stderr = new SystemPrintStream(stderr);
            
        /////////////////////////////////////////////////////////////
        
        /**
        *  Lock the process calls since they are non-reentrant.
        *  
        *  This method will wait indefinitely for the process lock
        *  by blocking until it has been acquired.
        */
        

        boolean lockSucceeded = wos_processLockTestAndSet();
        while(!lockSucceeded)
        {
            try
            {
                Thread.sleep(2000);
            } catch (InterruptedException e) {}
            
            lockSucceeded = wos_processLockTestAndSet();
        }

        int retVal;
        
        try
        {   
            byte[] byteCopy = null;
            
            FileSystemDriver fsd = getMountPoint(mountName);
            if(fsd != null)
            {
                //Load in the raw file data.
                byte[] data = fsd.getContents(mountNameRemainder,TINIOS.getCurrentUID());
                //Create a new byte array as a copy of the data
                byteCopy = new byte[data.length];
                
                System.arraycopy(data,0, byteCopy,0,data.length);
                
                //Execute from the copied data instead of the file system.
                retVal = executeFileNative(byteCopy,currentDirectory.getBytes(),false); 
            }
            else
            {        
                //Read from the file system
                retVal = executeFileNative(nameBytes,currentDirectory.getBytes(),true); //create the task
            }
            
            
            // A result of zero or less is a failure. The low byte is one of the EXEC_ codes, and
            // bits 8 to 23 carry the executable's API version, which is reported next to
            // wos_getAPIVersion() on an API mismatch.
            if (retVal <= 0)
            {
                int version = (retVal >>> 8) & 0xFFFF;
                
                switch (retVal & 0x0FF) {
                case EXEC_BADAPI:
                    throw new RuntimeException("TINI executable must be "+
                                               "rebuilt to run on "+
                                               "currently running TINIOS: ("+
                                               Integer.toHexString(version)+
                                               "/" + 
                                               Integer.toHexString(wos_getAPIVersion())+
                                               ")");
                case EXEC_BADCRC:
                    throw new RuntimeException("Executable file CRC failure");
                case EXEC_TASKCREATEERROR:
                    throw new RuntimeException("Could not create task");
                case EXEC_BADMAGIC:
                    throw new RuntimeException("Bad magic number in executable");
                // Every RuntimeException thrown here is caught by the catch(Exception) below and
                // rethrown with a "Could not execute file" prefix.
                default:
                    throw new RuntimeException("retval = "+retVal);
                }
            }
            else
            {
                if (byteCopy != null)  markByteArrayNative(retVal,byteCopy);

                // The slot order is read by the native side: 0 to 2 are the streams, 3 the system
                // properties, 4 the current directory, 5 initialVars, and 6 and 7 the mount name
                // and argument tables. Keep these indexes fixed.
                Object [] state = new Object[8];
                
                //Store the stream objects.
                
                state[0] = (stdin instanceof SystemInputStream) ? stdin : 
                    new SystemInputStream(stdin, null);
                    
                state[1] = (stdout instanceof SystemPrintStream) ? stdout :
                    new SystemPrintStream(stdout);
                    
                state[2] = (stderr instanceof SystemPrintStream) ? stderr :
                    new SystemPrintStream(stderr);
                    
                //Store our system properties
                
                state[3] = System.getProperties();
                
                //Store our current environment 
                
                state[4] = TINIOS.getFromCurrentEnvironment(Session.CURRENT_DIRECTORY);
                state[5] = initialVars;
                
                //Store the hashtables of mount point data.
                
                state[6] = mountNames;
                state[7] = mountArgs;

                // All of the task's state, arguments, owner and Process object are set before the
                // task is woken, so the task never runs without them.
                wos_setJavaProcessStateNative(retVal,state);

                if(wait) 
                {
                    //Restart the process of the parent that is calling
                    //executeFile(...)
                    wos_setProcessRestartParentNative(retVal,true);
                }

                wos_setJavaProcessArgsNative(retVal,cmdLine);

                //
                // Assign a UID to the newly created task.
                //
                
                wos_setTaskOwnerNative(retVal,TINIOS.getCurrentUID());

                wos_setProcessObjectNative(retVal,process);
                
                wos_wakeUpProcessNative(retVal);
                
                //
                //Wait for the process to finish starting
                //before releasing the lock.
                //
                
                while (!wos_hasProcessStartedNative(retVal))
                {
                    try
                    {
                        Thread.sleep(2000);
                    }
                    catch(InterruptedException ie)
                    {
                    }
                }
                
                wos_processLockClear(); // release the lock
                lockSucceeded = false;
                
                if(wait)
                {
                    int errorCode = wos_waitForProcessExitNative(retVal);
                    
                    //
                    // See if error code belongs to the PEC/WOS...
                    //
                    
                    if ( (errorCode != 0) 
                        && (((errorCode >> 24) & 0xFF) == 0xA5)
                        && (((errorCode >> 16) & 0xFF) == 0x5A))
                    {
                        if ( ((errorCode >> 8) & 0xFF) == 0x0
                            && (errorCode & 0xFF) == 0x0)
                        {
                            throw new ExceptionInInitializerError();
                        }
                        else
                        {
                            throw new ExceptionInInitializerError("errorCode = "
                                + Integer.toHexString(errorCode).toUpperCase());
                        }
                    }
                } // if(wait)
                
                // On success the return value is the new task ID, whether or not the call waited
                // for the task to exit.
                return retVal; // return the task ID to the caller
            } // retVal > 0 (successful exec)
        }
        catch(ExceptionInInitializerError e)
        {
            throw new RuntimeException("Could not execute file: "+e);
        }
        catch(Exception e)
        {
            throw new RuntimeException("Could not execute file: "+e);
        }
        catch(OutOfMemoryError oome)
        {
            throw new RuntimeException("Could not execute file: Insufficient heap");
        }
        finally
        {
            /////////////////////////////////////////////////////////////
            //
            // Release the process lock, unless it was already released above.
            //
            
            if (lockSucceeded) wos_processLockClear(); // release the lock
        }
        
    }
    
    //
    // Used by executeFile() to cause the calling process to wait
    // after the Task ID has been created.
    //
    
    private native static void wos_setProcessRestartParentNative(int TID, boolean waking_up);
    

    //
    // Stores a Process (java) object with the given task.
    //

    private native static void wos_setProcessObjectNative(int TID, Process p);


    //
    // Sets the owner of the specified process(task ID)
    //

    private native static void wos_setTaskOwnerNative(int TID, int owner_group_id);


    private native static int executeFileNative(byte[] bytes, byte[] current_dir, boolean mount_flag);

    
    //
    // This call stores Java runtime information about a process
    //

    private native static void wos_setJavaProcessStateNative(int TID, Object [] state);


    //
    // This call sets a process' command line arguments.
    //

    private native static void wos_setJavaProcessArgsNative(int TID, Object[] cmdline_args);


    //
    // Marks the byte array holding the executable data of a task
    //

    private native static void markByteArrayNative(int taskID, byte [] classes);


    //
    // Wakes up a process given a TID
    //

    private native static void wos_wakeUpProcessNative(int TID);


    //
    // Waits for the given process to exit and returns its exit code.
    //

    private native static int wos_waitForProcessExitNative(int tid_to_wait_for);


    //
    // Tries to acquire the process lock.
    //
    // Only returns true if the lock was acquired, false upon failure.
    //

    private native static boolean wos_processLockTestAndSet();


    //
    // Returns true once the given task has finished starting.
    //

    private native static boolean wos_hasProcessStartedNative(int TID);


    //
    // Releases the process lock.
    //

    private native static void wos_processLockClear();
        

    /**
    * Fills b with one listing line for di, like unix ls -l.
    * Avoids String & Date object creation for efficiency.
    */
    private void getListingLine(byte [] b, DSFile di, boolean longFormat) throws Exception
    {
        // The 54-byte line has fixed columns. Byte 0 is the type, 1 to 9 the permissions, 13 the
        // link count, 15 to 22 the owner name padded to 8, 24 to 32 the user or admin class, 33 to
        // 39 the size, 41 to 43 the month, 45 and 46 the day, and 48 to 52 HH:MM. It must match
        // the size of b in listLong.
        b[0] = (byte)(di.isDirectory() ? 'd' : '-');
        
        int i = di.getUserPermissions();
        
        b[1] = (byte)(((i&4)!=0)?'r':'-');
        b[2] = (byte)(((i&2)!=0)?'w':'-');
        b[3] = (byte)(((i&1)!=0)?'x':'-');
        
        if(longFormat)
        {
            // For long format, the middle permission group is shown as dashes
            b[4] = (byte)'-';
            b[5] = (byte)'-';
            b[6] = (byte)'-';
            
            i = di.getOtherPermissions();
            
            b[7] = (byte)(((i&4)!=0)?'r':'-');
            b[8] = (byte)(((i&2)!=0)?'w':'-');
            b[9] = (byte)(((i&1)!=0)?'x':'-');
        }
        else
        {
            i = di.getOtherPermissions();
            
            b[4] = (byte)(((i&4)!=0)?'r':'-');
            b[5] = (byte)(((i&2)!=0)?'w':'-');
            b[6] = (byte)(((i&1)!=0)?'x':'-');
            b[7] = (byte)' ';
            b[8] = (byte)' ';
            b[9] = (byte)' ';
        }
        b[10] = b[11] = b[12] = (byte)' ';
        b[13] = (byte)'1';
        b[14] = (byte)' ';

        i = di.getUser();
        // The UID is masked to the range 0 to 255, so the fallback below always fits three digits.
        // For example, UID 7 prints as "007".
        i = i & 0xFF;

        if (lastname == null)
            lastname = EMPTY_STRING.getBytes();

        synchronized(lastname)
        {
            // lastuid and lastname are cached per instance, so listing a directory of files with
            // one owner looks the name up only once.
            if (i != lastuid)
            {
                // optimize so that we don't lookup user names over and over
                String username = TINIOS.getUserNameByUID((byte)i);
                if (username == null)
                {
                    // print the UID if the user does not exist
                    b[15] = (byte) ('0' + i/100);
                    b[16] = (byte) ('0' + i%100/10);
                    b[17] = (byte) ('0' + i%10);
                    lastname = new byte[] {b[15], b[16], b[17]};

                    ArrayUtils.arrayFill(b, 18, 23, (byte)' ');
                }
                else
                {
                    lastname = username.getBytes();

                    int len = lastname.length;
                 
                    // Names longer than 8 bytes are truncated, and shorter ones are padded with
                    // spaces up to column 22.
                    System.arraycopy(lastname,0,b,15,Math.min(len,8));
                    if (len < 8)
                    {
                        ArrayUtils.arrayFill(b, len+15, 23, (byte)' ');
                    }
                }
                lastuid = i;
            }
            else  // use the saved value
            {
                i = lastname.length;
            
                System.arraycopy(lastname,0,b,15,Math.min(i,8));                   
                if (i < 8)
                {
                    ArrayUtils.arrayFill(b, i+15, 23, (byte)' ');
                }
            }
        } 

        b[23] = (byte)' ';

        // Bit 0x80 of the cached owner UID selects the "admin" column.
        if ((lastuid & 0x80) == 0)
        {
            System.arraycopy("user     ".getBytes(),0,b,24,9);
        }
        else
        {
            System.arraycopy("admin    ".getBytes(),0,b,24,9);
        }
        
        // The size is cast to int and written as 7 right-aligned digits in bytes 33 to 39.
        intToAsciiBytes((int)di.length(),b,33);
        b[40] = ' ';

        // date
        synchronized(listingDate)
        {
            listingDate.setTime(di.lastModified());
            
            int month = listingDate.getMonth();
            // getMonth() is 0 to 11, and each month is three bytes of the string. For example,
            // month 2 is taken from offset 6, giving "Mar".
            System.arraycopy("JanFebMarAprMayJunJulAugSepOctNovDec".getBytes(),
                                    month * 3,b,41,3);

            // day
            int d = listingDate.getDate();
            b[44] = ' ';
            b[45] = (byte)((d / 10)+'0');
            b[46] = (byte)((d % 10)+'0');
            b[47] = ' ';

            d = listingDate.getHours();
            b[48] = (byte)((d / 10)+'0');
            b[49] = (byte)((d % 10)+'0');
            b[50] = ':';
            d = listingDate.getMinutes();
            b[51] = (byte)((d / 10)+'0');
            b[52] = (byte)((d % 10)+'0');
        }
        b[53] = ' ';
    }
    
    
    public static FileSystemDriver getMountPoint(String name)
    {   
        FileSystemDriver fsd = (FileSystemDriver)mountPoints.get(name);
        // Drivers are created lazily, the first time a path under a mount point is used. The class
        // name and arguments registered by mount() are used once, and the driver is then cached in
        // mountPoints.
        if(fsd == null)
        {
            try
            {
                //Does this name exist in our hash table of class names.

                String className = (String)mountNames.get(name);
                
                if( className != null)
                {
                    //load the class using a class loader.
                    
                    Class fsdClass = Class.forName(className);
                    Debug.dump("MOUNTING: "+fsdClass.toString());
                    //Instantiate the driver.
                    fsd = (FileSystemDriver)fsdClass.newInstance();
                    
                    //Initialize the driver.
                    fsd.init((String [])mountArgs.get(name));
                    
                    // One death listener is registered when the first driver is loaded. It
                    // unmounts every driver when the listener fires.
                    if( processDeathListener  == null )
                    {
                        processDeathListener = new DeathListener();
                        TINIOS.addProcessDeathListener(processDeathListener);
                    }

                    
                    //Add the driver to the mount point list.
                    mountPoints.put(name,fsd);
                }
            }
            catch(Exception e)
            {
                Debug.dump(e.toString());
            }
        }
        
        return fsd;
    }
    
    
    
    public static String[] getMountPoints()
    {
        // Lists the registered mount names, including ones whose driver has not been loaded yet.
        // The order is whatever the Hashtable enumerates.
        String [] names = new String[mountNames.size()];
        int i = 0;
        for(Enumeration e = mountNames.keys(); e.hasMoreElements(); ) 
        {
            names[i++] = (String)e.nextElement();
        }
        return names;
    }
    
    
    
        
    /**
     * Determines the access rights that other users have to the
     * file denoted by this abstract pathname.
     *
     * If the file is within a mount point,
     * the driver for that mount point must implement
     * {@link FileSystemDriver#getOtherPermissions(String)}.
     */
    public int getOtherPermissions() throws FileNotFoundException
    {
        FileSystemDriver fsd = getMountPoint(mountName);
        if(fsd != null)
        {
            return fsd.getOtherPermissions(mountNameRemainder); 
        }
        return getOtherPermissionsNative(nameBytes);
    }

    private static native int getOtherPermissionsNative(byte []  nameBytes);


    
    /**
     * Gets the owner of the given resource.
     *
     * If the file is within a mount point,
     * the driver for that mount point must implement {@link FileSystemDriver#getUser(String)}.
     *
     *@return the byte identifying the file user
     */
    public int getUser() throws FileNotFoundException
    {
        FileSystemDriver fsd = getMountPoint(mountName);
        if(fsd != null)
        {
            return fsd.getUser(mountNameRemainder); 
        }
        return getUserNative(nameBytes);
    }
    
    private static native int getUserNative(byte []  nameBytes);

    /**
     * Return the access rights that the user has to the
     * file denoted by this abstract pathname.
     *
     * If the file is within a mount point,
     * the driver for that mount point must implement
     * {@link FileSystemDriver#getUserPermissions(String)}.
     *
     * @return int file permissions
     */
    public int getUserPermissions() throws FileNotFoundException
    {
        FileSystemDriver fsd = getMountPoint(mountName);
        if(fsd != null)
        {
            return fsd.getUserPermissions(mountNameRemainder); 
        }
        return getUserPermissionsNative(nameBytes);
    }
    
    private static native int getUserPermissionsNative(byte [] nameBytes);

    private void intToAsciiBytes(int value, byte [] buffer, int index)
    {
        // Writes value as exactly 7 ASCII digits at buffer[index], with leading zeros shown as
        // spaces and at least one '0'. For example, 4096 gives "   4096" and 0 gives "      0".
        int area = 1000000;

        boolean wroteDigit = false;
        
        for(int i = 0; i < 7; i++)
        {
            int digit = (value/area);

            if(digit == 0)
            {
                if(wroteDigit || (i == 6))
                {
                    buffer[index+i] = (byte)'0';
                }
                else
                {
                    buffer[index+i] = (byte)' ';
                }
            }
            else
            {
                wroteDigit = true;
                buffer[index+i] = (byte)('0'+digit);
            }


            value%=area;
            area /= 10;
        }

    }

    /**
     * Little-endian: for example, 9 is stored as 09 00 00 00.
     */
    private static void intToByteArray(byte[] array, int offset, int value) {
        array[offset]   = (byte)(value);
        array[offset+1] = (byte)(value >> 8);
        array[offset+2] = (byte)(value >> 16);
        array[offset+3] = (byte)(value >> 24);
    }

    /**
     * Cache for getListingLine. -1 never equals a masked UID, so the first line always performs a
     * lookup.
     */
    byte [] lastname;
    int lastuid = -1;

    /**
    * Writes an ls -l like listing of this file or directory.
    *
    * @param longFormat  selects the permission column layout of each line.
    */
    public boolean listLong(OutputStream outStream,
                            boolean longFormat) throws IOException
    {
        if(!exists())
            return false;
            
        try
        {
            // Output is buffered and flushed only at the end. If an exception occurs, false is
            // returned and the partial output is not flushed.
            BufferedOutputStream out = new BufferedOutputStream(outStream);
                
            byte [] b = new byte[54];
        
            if(isFile())
            {
                getListingLine(b,this,longFormat);
                out.write(b);
                out.write(getName().getBytes());
                out.write("\r\n".getBytes());
                out.flush();
                return true;
            }

            //
            // Create listing one line at a time: *nix like ls
            //
            String [] list = list();
            
            String parent = getParent();
            // The count includes the "." entry and, when there is a parent, the ".." entry.
            String s = "total "+(list.length + ((parent == null)?1:2))+"\r\n";
            out.write(s.getBytes());
            
            getListingLine(b,this,longFormat);
            out.write(b);
            out.write(".\r\n".getBytes());

            if(parent != null)
            {
                getListingLine(b,new DSFile(getParent()),longFormat);
                out.write(b);
                out.write("..\r\n".getBytes());
            }
        
            for(int i = 0; i < list.length; i++)
            {
                getListingLine(b,new DSFile(this,list[i]),longFormat);
                out.write(b);

                out.write((list[i]+"\r\n").getBytes());
            }
            out.flush();    
            return true;
        }
        catch(Exception e)
        {
            return false;
        }

    }

    /**
    * Reused for listing dates to avoid creating Date objects
    *
    */
    private static Date listingDate = new Date();

	/**
	 * Mounts a driver to the root.
	 *
	 * If the mount point name is already taken
	 * in the root directory or by a previous mount
	 * then an {@link IOException} is thrown.<br>
	 *
	 * @param name Name of the mount point.
	 * This name will be a directory name within the root directory.
	 *
	 * @param driver Fully qualified name of the driver. The class specified will
	 * be loaded. So the class must be accessible within the CLASSPATH.
	 *
	 * @param args The arguments passed to the driver upon initialization.
	 *
	 * @exception IOException When mounts to an invalid path or
	 * when name collisions occur.
	 */
        public static void mount(String name,String driver,String [] args)
            throws IOException
		{
            // A name is rejected when its first '/' comes after position 0; a name that starts
            // with '/' passes this check.
            if (name.indexOf("/") > 0) 
            {
                throw new IOException("All mount points must be in the " +
                                      "root directory.");
            }
    
            //Check to see if the name of our mount point
            //already exists
    
            if( !((new File("/",name)).exists() || mountNames.containsKey(name)))
            {
                mountNames.put(name,driver);
                mountArgs .put(name,args);
            }
            else
            {
                throw new IOException(name+" already exists");
            }
        }
    
    
    
        private static class DeathListener implements ProcessDeathListener
        {
            DeathListener()
            {
            }

            /**
             * Called by TINIOS through the registered listener; this unmounts every mount point.
             */
            public void onDeath()
            { 
                cleanupMounts();
            }
        }
    



    //
    // Returns the current API version of the JVM.
    //


    private native static int wos_getAPIVersion();


    private void setMountNames()
    {
        // The first path component becomes the mount name and the rest becomes the path passed to
        // the driver. For example, "/mnt/a/b" gives "mnt" and "a/b".
        String absPath = getAbsolutePath();

        if (absPath.length() == 1)   // if root
        {
            mountName = "/";
        }

        int i = absPath.indexOf(File.separatorChar, 1);

        if (i == -1)
        {
            mountName = absPath.substring(1);
            mountNameRemainder = "";
        }
        else
        {
            mountName = absPath.substring(1, i);
            mountNameRemainder = absPath.substring(i + 1);
        }
    }
    
    
    /**
     * Sets the access permissions for all other users
     * for the file denoted by this abstract pathname.
     *
     * @param permission Access permissions for other users.
     *
     * <p> If the file is within a mount point,
     * the driver for that mount point must implement
     * {@link FileSystemDriver#setOtherPermissions(String,int,byte)}.
     *
     * @exception IOException When the permissions cannot be set.
     */
    public void setOtherPermissions(int permission) throws IOException
    {
        FileSystemDriver fsd = getMountPoint(mountName);
        if(fsd != null)
        {
            fsd.setOtherPermissions(mountNameRemainder,permission,
                TINIOS.getCurrentUID());
        }
        else
        {
            setOtherPermissionsNative(nameBytes,permission,
                TINIOS.getCurrentUID());
        }
    }

    private static native void setOtherPermissionsNative(byte [] nameBytes, int permission, byte uid);


    
    /**
     * Sets the owner of the file resource to the specified byte.
     *
     * If the file is within a mount point,
     * the driver for that mount point must implement
     * {@link FileSystemDriver#setUser(String,byte,byte)}.
     *
     * @param   user  The new User Id
     */
    public void setUser(byte user) throws IOException
    {
        FileSystemDriver fsd = getMountPoint(mountName);
        if(fsd != null)
        {
            fsd.setUser(mountNameRemainder,user,
                TINIOS.getCurrentUID());
        }
        else
        {
            setUserNative(nameBytes,user,
                TINIOS.getCurrentUID());
        }
    }

    private static native void setUserNative(byte [] nameBytes, byte user, byte uid);


    
    /**
     * Sets the access permissions for a file
     *
     * @param permission file permissions
     *
     * If the file is within a mount point,
     * the driver for that mount point must implement
     * {@link FileSystemDriver#setUserPermissions(String,int,byte)}.
     */
    public void setUserPermissions(int permission) throws IOException
    {
        FileSystemDriver fsd = getMountPoint(mountName);
        if(fsd != null)
        {
            fsd.setUserPermissions(mountNameRemainder,permission,
                TINIOS.getCurrentUID());
        }
        else
        {
            setUserPermissionsNative(nameBytes,permission,
                TINIOS.getCurrentUID());
        }
    }

    private static native void setUserPermissionsNative(byte [] nameBytes, int permission, byte uid);


    /**
     * Update the last modified date to the current time.
     */
    public void touch() throws IOException
    {

        FileSystemDriver fsd = getMountPoint(mountName);
        if(fsd != null)
        {
            fsd.touch(mountNameRemainder,TINIOS.getCurrentUID());
        }
        else
        {
            touchNative(nameBytes,TINIOS.getCurrentUID());
        }
    }

    private static native void touchNative(byte [] nameBytes, byte uid);
    
    /**
     * Unmounts a file system driver.
     *
     * @param name Name of the mount point to unmount.
     */
    public static void unmount(String name)
    {
        // Only a driver that was actually loaded is told to unmount. The registration is removed
        // either way, so an unloaded mount can be dropped without creating its driver.
        FileSystemDriver fsd = (FileSystemDriver)mountPoints.get(name);
        
        if(fsd != null)
        {
            fsd.unmount();
        }
        
        mountPoints.remove(name);
        mountNames .remove(name);
        mountArgs  .remove(name);
    
        //Unregister DeathListener if this is our last driver.
        if( mountPoints.size() == 0 && processDeathListener != null) 
        {
            TINIOS.removeProcessDeathListener(processDeathListener);
            processDeathListener = null;
        }
        
        
    }
}
