/*
 * Tests the attachment download over real HTTP on one embedded Jetty server, started once for the
 * whole class. Each test logs in through /Login, keeps the session cookie and sends it with its
 * GET requests. HttpURLConnection sends a request only when its response is first read. The tests
 * expect the file's bytes and headers for a logged-in user, 401 without a session or with a wrong
 * password, and 500 for a bad field or a short path.
 */
package com.kd.ksr.servlets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the webapp as web.xml joins it, on embedded Jetty, against the shipped stand-in server.
 */
public class DownloadAttachmentServletTest {

	/**
	 * The segments after DownloadAttachment are the form, the field id and the entry id. The file
	 * compared in the first test sits under form, then entry, then field.
	 */
	private static final String ATTACHMENT = "/DownloadAttachment/Survey/536870913/000000000000001";

	private static Server server;
	private static String base;

	
	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the operating system pick a free port, so base can only be read after
		// start().
		server = new Server(0);
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// a mapping that leaves the servlet path empty
		context.addServlet(DownloadAttachmentServlet.class, "/*");
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}
	
	
	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}
	
	
	
	@Test
	public void downloadsTheAttachmentAfterLogin() throws Exception {
		
		String cookie = this.login();
		HttpURLConnection connection = this.get(ATTACHMENT, cookie);
		
		assertEquals(200, connection.getResponseCode());
		// The body must equal the file on disk, and the expected length of 3 is that file's size
		// in bytes.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/ar-server/Survey/000000000000001/536870913/hello.txt")), IOUtils.toByteArray(connection.getInputStream()));
		assertEquals("text/plain", connection.getContentType());
		assertEquals(3, connection.getContentLength());
		assertEquals("attachment; filename=\"hello.txt\";", connection.getHeaderField("Content-Disposition"));
		assertNull(connection.getHeaderField("Pragma"));
		assertEquals(200, this.get("/Survey/536870913/000000000000001", cookie).getResponseCode());
	}
	
	
	@Test
	public void refusesAnyoneNotLoggedIn() throws Exception {
		assertEquals(401, this.get(ATTACHMENT, null).getResponseCode());
		// LoginServlet answers 401 when login() throws for a wrong password, and it stores no
		// session.
		assertEquals(401, this.post("wrong").getResponseCode());
	}
	
	
	@Test
	public void setsDispositionAndNoCacheFromTheQuery() throws Exception {
		
		String cookie = this.login();
		HttpURLConnection connection = this.get(ATTACHMENT + "?disposition=INLINE&nocache", cookie);
		
		assertEquals("inline; filename=\"hello.txt\";", connection.getHeaderField("Content-Disposition"));
		assertEquals("no-store, no-cache, must-revalidate", connection.getHeaderField("Cache-Control"));
		assertEquals("no-cache", connection.getHeaderField("Pragma"));
		// Expires must parse to the epoch; -1 is returned only if the header is absent.
		assertEquals(0, connection.getHeaderFieldDate("Expires", -1));
		// An unknown disposition falls back to attachment.
		assertEquals("attachment; filename=\"hello.txt\";", this.get(ATTACHMENT + "?disposition=x", cookie).getHeaderField("Content-Disposition"));
	}
	
	
	@Test
	public void failsOnATextFieldABadFieldIdOrAMissingPart() throws Exception {
		
		String cookie = this.login();
		
		assertEquals(500, this.get("/DownloadAttachment/Survey/8/000000000000001", cookie).getResponseCode());
		// The field id x is not a number, and the next path has no entry id.
		assertEquals(500, this.get("/DownloadAttachment/Survey/x/000000000000001", cookie).getResponseCode());
		assertEquals(500, this.get("/DownloadAttachment/Survey/536870913", cookie).getResponseCode());
	}
	
	
	
	private HttpURLConnection post(String password) throws Exception {
		
		HttpURLConnection connection = (HttpURLConnection) new URL(base + "/Login").openConnection();
		// setDoOutput turns the request into a POST whose body is the form fields.
		connection.setDoOutput(true);
		
		try (OutputStream output = connection.getOutputStream()) {
			output.write(("username=demo&password=" + password).getBytes("UTF-8"));
		}
		
		return connection;
	}
	
	
	private String login() throws Exception {
		
		HttpURLConnection connection = this.post("secret");
		assertEquals(200, connection.getResponseCode());
		
		// Only the name=value part of the session cookie is kept, dropping its attributes such as
		// Path.
		return connection.getHeaderField("Set-Cookie").split(";")[0];
	}
	
	
	private HttpURLConnection get(String path, String cookie) throws Exception {
		
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		
		return connection;
	}
	
}
