// Stand-in for the AR System Java API (not served by any registry here): a failed server call.
package com.bmc.arsys.api;

@SuppressWarnings("serial")
public class ARException extends Exception {

	public ARException(String message) {
		super(message);
	}
}
