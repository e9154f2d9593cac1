// Stand-in for the AR System Java API (not served by any registry here). The server name is a local
// folder that plays the AR server: users.properties holds its logins (user=password), an entry is the
// folder <formName>/<entryId>/, and a field in it, named by its id, is a file holding its text or a
// folder holding the one attachment stored in that field.
package com.bmc.arsys.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public class ARServerUser {

	private final String user;
	private final String password;
	private final File server;

	public ARServerUser(String user, String password, String locale, String server) {
		this.user = user;
		this.password = password;
		this.server = new File(server);
	}

	public void login() throws ARException {

		Properties users = new Properties();

		try (InputStream input = new FileInputStream(new File(this.server, "users.properties"))) {
			users.load(input);
		}
		catch (IOException exception) {
			throw new ARException("Unable to reach the server: " + this.server);
		}

		if (this.user == null || this.password == null || !this.password.equals(users.getProperty(this.user))) {
			throw new ARException("Authentication failed for user: " + this.user);
		}
	}

	public Entry getEntry(String formName, String entryId, int[] fieldIds) throws ARException {

		Entry entry = new Entry();

		this.login();

		for (int fieldId : fieldIds) {

			File field = this.getField(formName, entryId, fieldId);

			// a folder holds an attachment, a file holds the field's text
			if (field.isDirectory()) {
				entry.put(fieldId, new Value(DataType.ATTACHMENT, new AttachmentValue(this.getAttachment(field).getName())));
			}
			else {
				entry.put(fieldId, new Value(DataType.CHAR, new String(this.read(field), StandardCharsets.UTF_8)));
			}
		}

		return entry;
	}

	public byte[] getEntryBlob(String formName, String entryId, int fieldId) throws ARException {
		this.login();

		return this.read(this.getAttachment(this.getField(formName, entryId, fieldId)));
	}

	private File getField(String formName, String entryId, int fieldId) throws ARException {

		File field = new File(new File(new File(this.server, formName), entryId), String.valueOf(fieldId));

		if (!field.exists()) {
			throw new ARException("No field " + fieldId + " in entry " + entryId + " of form " + formName);
		}

		return field;
	}

	private File getAttachment(File field) throws ARException {

		File[] files = field.listFiles();

		if (files == null || files.length != 1) {
			throw new ARException("Field " + field.getName() + " holds no attachment");
		}

		return files[0];
	}

	private byte[] read(File file) throws ARException {

		try {
			return Files.readAllBytes(file.toPath());
		}
		catch (IOException exception) {
			throw new ARException("Unable to read " + file);
		}
	}
}
