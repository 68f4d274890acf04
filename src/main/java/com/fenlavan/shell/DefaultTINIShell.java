package com.fenlavan.shell;

import com.fenlavan.shell.server.SystemInputStream;
import com.fenlavan.shell.server.SystemPrintStream;
import com.fenlavan.system.TINIOS;

import java.util.Hashtable;

public class DefaultTINIShell extends TINIShell {

	/**
	 * @throws Exception  
	 * @see com.fenlavan.shell.TINIShell#execute(java.lang.Object[], com.fenlavan.shell.server.SystemInputStream, com.fenlavan.shell.server.SystemPrintStream, com.fenlavan.shell.server.SystemPrintStream, java.util.Hashtable)
	 */
	public void execute(Object[] args, SystemInputStream in, SystemPrintStream out, SystemPrintStream err, Hashtable socketTable) throws Exception {
		// Every command fails here, whatever its arguments, and nothing is thrown.
		err.println("Command not found.");
		return;
	}

	/**
	 * @see com.fenlavan.shell.TINIShell#getCurrentEnvironment()
	 */
	public Hashtable getCurrentEnvironment() {
		return (Hashtable)environment.clone();
	}

	/**
	 * @see com.fenlavan.shell.TINIShell#getCurrentUID()
	 */
	public byte getCurrentUID() {
		// The owner id is narrowed to a byte, so an owner of 0x80 comes back as -128, which
		// isAdmin still recognises.
		return (byte)TINIOS.getOwnerIDByTaskID(TINIOS.getTaskID());
	}

	/**
	 * @see com.fenlavan.shell.TINIShell#getCurrentUserName()
	 */
	public String getCurrentUserName() {
		return "root";
	}

	/**
	 * @see com.fenlavan.shell.TINIShell#getFromCurrentEnvironment(java.lang.String)
	 */
	public String getFromCurrentEnvironment(String key) {
		String tmp;
		tmp = (String)environment.get(key);
		// Missing keys give "" rather than null, so callers cannot tell an absent key from an
		// empty value.
		if (tmp == null)
			return "";
		else
			return tmp;
	}

	/**
	 * @see com.fenlavan.shell.TINIShell#getName()
	 */
	public String getName() {
		return "slushLite";
	}

	/**
	 * @see com.fenlavan.shell.TINIShell#getUIDByUserName(java.lang.String)
	 */
	public int getUIDByUserName(String userName) {
		// 128 is the unsigned value of adminUID, so every name resolves to an administrator.
		return 128;
	}

	/**
	 * @see com.fenlavan.shell.TINIShell#getUserNameByUID(byte)
	 */
	public String getUserNameByUID(byte uid) {
		return "root";
	}

	/**
	 * @see com.fenlavan.shell.TINIShell#getVersion()
	 */
	public String getVersion() {
		return "1.0";
	}

	/**
	 * @see com.fenlavan.shell.TINIShell#login(java.lang.String, java.lang.String)
	 */
	public int login(String user, String password) {
		// Masking with 0x0FF undoes sign extension: a byte of -128 becomes 128, matching
		// getUIDByUserName. Credentials are ignored.
		return (int)getCurrentUID() & 0x0FF;
	}

	/**
	 * @see com.fenlavan.shell.TINIShell#logout(java.lang.Object)
	 */
	public void logout(Object o) {
	}

}
