/*
 * Serves a file stored in an AR System attachment field as an HTTP response. doGet answers 401
 * unless the session holds an authenticated UserContext. getRouteParameters then splits the path
 * after the servlet path into formName, fieldId and requestId, in that order, and validateRequest
 * checks them before the entry is read. The field must hold an attachment: its name sets the
 * content type and file name, and its bytes, fetched as a blob, are copied to the response. Any
 * exception in that sequence is logged and rethrown as a ServletException.
 */
package com.kd.ksr.servlets;

import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.Value;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.SurveyLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class DownloadAttachmentServlet extends HttpServlet {

	private static final Logger logger = SurveyLogger.getLogger();

	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		// if not authenticated, return access denied
		
		HttpSession httpSession = request.getSession(true);
		// getSession(true) never returns null, so a visitor with no session reaches the 401 below
		// through a null attribute.
		UserContext userContext = (UserContext) httpSession.getAttribute("UserContext");
		
		if (userContext == null || userContext.isAuthenticated() == false) {
			
			// return access denied
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		
		
		// extract parameters from the url
		
		Map<String, String> parameters = this.getRouteParameters(request, new String[] { "formName", "fieldId", "requestId" });
		// Only a case-insensitive "inline" keeps the file inline; an absent or any other value
		// gives "attachment".
		String disposition = "inline".equalsIgnoreCase(request.getParameter("disposition")) ? "inline" : "attachment";
		
		InputStream input = null;
		ServletOutputStream stream = null;
		
		try {
						
			// A ValidationException here is caught below and wrapped, so missing or bad parameters
			// end as a ServletException, not a 400.
			validateRequest(parameters);
			
			String formName = parameters.get("formName");
			String requestId = parameters.get("requestId");
			// validateRequest has already parsed this value, so it cannot fail here.
			Integer fieldId = Integer.valueOf(parameters.get("fieldId"));
			
			ARServerUser user = userContext.getArContext().getContextCopy();
			Entry entry = user.getEntry(formName, requestId, new int[] { fieldId });
			Value value = entry.get(fieldId);
			
			if (value.getDataType() != DataType.ATTACHMENT) {
				throw new DownloadException("The specified fieldId is not an attachment field.");
			}
			
			AttachmentValue attachmentValue = (AttachmentValue) value.getValue();
			// getName drops any directory part, so "C:\docs\report.pdf" becomes "report.pdf"
			// before it is used in the header.
			String name = FilenameUtils.getName(attachmentValue.getName());
			
			String contentType = this.getServletContext().getMimeType(name);
			
			// The container's own mapping wins; the activation default map is the fallback and
			// gives "application/octet-stream" for unknown extensions.
			if (contentType == null) {
				contentType = MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(name);
			}
		
			// The bytes come from a separate blob call keyed by the same form, request and field
			// as the entry read above.
			byte[] content = user.getEntryBlob(formName, requestId, fieldId);

			input = new ByteArrayInputStream(content);
			stream = response.getOutputStream();

			// Headers are set before any byte is copied, because once output starts the response
			// may be committed and later headers are lost.
			response.setContentType(contentType);
			response.setContentLength(content.length);
			response.setHeader("Content-Disposition", disposition + "; filename=\"" + name + "\";");
			
			// Any value of nocache, even an empty one, turns on the three no-cache headers.
			if (request.getParameter("nocache") != null) {
				response.setDateHeader("Expires", 0);
				response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
				response.setHeader("Pragma", "no-cache");
			}
			
			IOUtils.copy(input, stream);
		}
		catch (Exception exception) {
			
			String message = "A problem was encountered accessing the specified attachment.";
			
			logger.error(message, exception);
			throw new ServletException(message, exception);
		}
		finally {

			// Both streams are closed on success and on failure; each is null if the failure came
			// before it was opened.
			if (input != null) {
				input.close();
			}
			
			if (stream != null) {
				stream.close();
			}
		}
	}
	
	
	
	/**
	 * Parses the request URL to extract URL-specific parameters.
	 */
	private Map<String, String> getRouteParameters(HttpServletRequest request, String[] parameterNames) {
		
		// A LinkedHashMap keeps the keys in the order of parameterNames.
		Map<String, String> results = new LinkedHashMap<String, String>();
		
		// look up the current servlet parameter route then use the request path to parse out additional parameters
		String requestedServletPath = request.getServletPath();
		
		// Some mappings leave the servlet path empty, so the route starts right after the context path.
		if (requestedServletPath == null || requestedServletPath.length() == 0) {
			// A null servlet path becomes "" so that its length counts as 0.
			requestedServletPath = "";
		}
		
		// determine the base length of the current path
		int requestUriLength = request.getRequestURI().length();
		int contextPathLength = request.getContextPath().length();
		int servletPathLength = requestedServletPath.length();
		
		List<String> routeParameters = null;
		
		// check the request URI to see if additional route parameters may exist
		if (requestUriLength > contextPathLength + servletPathLength) {
			
			// additional route parameters included in the current request - split path to look them up
			String parametersString = request.getRequestURI().substring((contextPathLength + servletPathLength) + 1);
			// Segments map by position to parameterNames; segments past the last name are ignored.
			routeParameters = Arrays.asList(parametersString.split("/"));
		}
		else {
			routeParameters = new ArrayList<String>();
		}
		
		// add route parameters to the return set (even if not included)
		for (int i = 0; i < parameterNames.length; i++) {
			
			// A name with no matching segment maps to null, which validateRequest reports as
			// missing.
			if (routeParameters.size() <= i) {
				results.put(parameterNames[i], null);
			}
			else {
				results.put(parameterNames[i], routeParameters.get(i));
			}
		}
		
		return results;
	}
	
	

	private void validateRequest(Map<String, String> parameters) throws ValidationException {
		
		// Every missing name is gathered before throwing, so one message lists all of them, e.g.
		// "...missing: formName, fieldId".
		List<String> missingParameters = new ArrayList<String>();
		
		String formName = parameters.get("formName");
		String requestId = parameters.get("requestId");
		String fieldId = parameters.get("fieldId");
				
		if (formName == null || formName.length() == 0) {
			missingParameters.add("formName");
		}
		
		if (requestId == null || requestId.length() == 0) {
			missingParameters.add("requestId");
		}
		
		if (fieldId == null || fieldId.length() == 0) {
			missingParameters.add("fieldId");
		}
		
		if (missingParameters.size() > 0) {
			
			String errorString = "Unable to execute request, the following parameter values are missing: ";
			
			for (int i = 0; i < missingParameters.size(); i++) {
				
				if (i > 0) {
					errorString += ", ";
				}
				
				errorString += missingParameters.get(i);
			}
			
			throw new ValidationException(errorString);
		}
		
		try {
			// The parsed value is discarded; this only rejects text such as "abc" or a number
			// outside int range.
			Integer.valueOf(fieldId);
		}
		catch (Exception ignore) {
			throw new ValidationException("Unable to parse the fieldId: " + fieldId);
		}
	}
	
	
	
	@SuppressWarnings("serial")
	private static class DownloadException extends Exception {
		
		public DownloadException(String message) {
			super(message);
		}
	}
	
	
	
	@SuppressWarnings("serial")
	private static class ValidationException extends DownloadException {
		
		public ValidationException(String message) {
			super(message);
		}
	}
	
}
