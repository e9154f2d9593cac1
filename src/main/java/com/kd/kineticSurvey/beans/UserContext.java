package com.kd.kineticSurvey.beans;

/**
 * The session user: the AR login and whether the server has accepted it.
 */
public class UserContext {

	private final ArContext arContext;
	private final boolean authenticated;

	
	/**
	 * LoginServlet builds one only after the server accepted the login, always passing true.
	 */
	public UserContext(ArContext arContext, boolean authenticated) {
		this.arContext = arContext;
		this.authenticated = authenticated;
	}
	
	
	
	public boolean isAuthenticated() {
		return this.authenticated;
	}
	
	
	
	public ArContext getArContext() {
		return this.arContext;
	}
	
}
