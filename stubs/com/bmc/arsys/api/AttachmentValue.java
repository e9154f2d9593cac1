// Stand-in for the AR System Java API (not served by any registry here): an attachment's name.
package com.bmc.arsys.api;

public class AttachmentValue {

	private final String name;

	public AttachmentValue(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
}
