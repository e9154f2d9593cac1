package com.kd.kineticSurvey.beans;

import com.bmc.arsys.api.ARServerUser;

/**
 * Holds the AR login of a session user: user name, password and the AR server's name.
 */
public class ArContext {

	/**
	 * Kept unchecked and in plain text, password included, because every getContextCopy call opens
	 * a fresh connection that must log in again.
	 */
	private final String userName;
	private final String password;
	private final String server;

	
	public ArContext(String userName, String password, String server) {
		this.userName = userName;
		this.password = password;
		this.server = server;
	}
	
	
	
	/**
	 * Returns a new server connection for this login on every call, so that no two callers share one.
	 */
	public ARServerUser getContextCopy() {
		return new ARServerUser(this.userName, this.password, null, this.server);
	}
	
}
