package com.fenlavan.shell;

import com.fenlavan.shell.server.Session;
import com.fenlavan.shell.server.SystemInputStream;
import com.fenlavan.shell.server.SystemPrintStream;

import java.util.Hashtable;

/**
 * Base class for shells. It keeps a system environment Hashtable, which
 * initially holds the current directory, and defines the user, login and
 * command execution operations a shell implementation provides.
 */
public abstract class TINIShell {
	/**
	 * The administrator UID.
	 */
	public static final byte adminUID = (byte)0x80;
	
	/**
	 * This is the default constructor. It creates the environment and stores
	 * the initial current directory in it.
	 */
	public TINIShell() {
		// With a load factor of 10 the table does not rehash until it holds more than 150 entries
		// (15 x 10), so buckets may hold long chains.
		environment = new Hashtable(15, 10);
		// Hashtable rejects null values, so construction throws NullPointerException if the
		// user.dir property is unset.
		environment.put(Session.CURRENT_DIRECTORY, 
			/*
			 * Retrieve the initial directory from the system.
			 */
			System.getProperty("user.dir"));
	}
	
	/**
	 * This method is used to retrieve the shell version.
	 */
	public abstract String getVersion();

	/**
	 * This method is used to retrieve the shell name.
	 */
	public abstract String getName();
	
	/**
	 * This method is used to do a login of the given user name and password 
	 * values. If the login is successful, the UID of this user is returned as
	 * an integer.
	 * 
	 * @param user  The user name of the user to login.
	 * @param password  The password of the user to login.
	 * @return  The UID of the logged in user.
	 */
	public abstract int login(String user, String password);

	/**
	 * This method is used to logout a user.
	 * 
	 * @param o  Login cookie.
	 */
	public abstract void logout(Object o);
	
	
	/**
	 * Execute the given command.
	 * 
	 * @param args Arguments for the command.
	 * @param in Standard input for the command.
	 * @param out Standard output for the command.
	 * @param err Standard error for the command.
	 * @param socketTable Parameter table that might be needed by the command.
	 * @throws Exception
	 * 
	 */
	public abstract void execute(Object args[], SystemInputStream in,
		SystemPrintStream out, SystemPrintStream err, 
		Hashtable socketTable) throws Exception;
	
	/**
	 * Get the UID that is associated with the current shell user.
	 * 
	 * @return  The UID of the user.
	 */
	public abstract byte getCurrentUID();

	/**
	 * Return the name of the logged in user.
	 * 
	 * @return  The user name.
	 */
	public abstract String getCurrentUserName();
	
	/**
	 * Return the UID of the given user's name.
	 * 
	 * @param userName  String of user name to get UID for.
	 * @return The UID for this user name.
	 */
	public abstract int getUIDByUserName(String userName);
	
	/**
	 * Return the user name for the given user UID.
	 * 
	 * @param uid  The user ID.
	 * @return  The user's name for this UID.
	 */
	public abstract String getUserNameByUID(byte uid);

	/**
	 * Retrieve a value from the current environment.
	 * 
	 * @param key  Key String of value to use.
	 * @return  The String value stored for the key.
	 */
	public abstract String getFromCurrentEnvironment(String key);

	/**
	 * Return the current environment for this shell. 
	 * 
	 * @return Environment hashtable for the current shell.
	 * 
	 * @see #getSystemEnvironment()
	 */
	public abstract Hashtable getCurrentEnvironment();

	/**
	 * Retrieve a copy of the system environment property table.
	 * 
	 * @return A Hashtable of the system environment variables.
	 */
	public Hashtable getSystemEnvironment() {
		// The clone is shallow: callers can add or remove keys without touching this shell's
		// table, but they share the value objects.
		return (Hashtable)(environment.clone());
	}
	
	/**
	 * Returns whether or not this UID belongs to an administrator.
	 * 
	 * @param uid  UID value to check.  
	 * @return  True if this is an administrator, otherwise false.
	 */
	public boolean isAdmin(byte uid) {
		// The byte is sign-extended before masking, so any UID with the high bit set gives -128
		// and equals adminUID. For example, 0x93 counts as admin, while 0x7F masks to 0 and does
		// not.
		return ((uid & ~0x7f) == adminUID);
	}
	
	/**
	 * Return true if this user is an administrator, which is the case when
	 * the high bit of the UID byte is set.
	 * 
	 * @return True or false if this current user is an administrator.
	 */
	public boolean isCurrentUserAdmin() {
		return isAdmin(getCurrentUID());
	}
	
	/**
	 * The system environment properties.
	 */
	protected Hashtable environment;

}
