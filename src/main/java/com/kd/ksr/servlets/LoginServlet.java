package com.kd.ksr.servlets;

import com.bmc.arsys.api.ARException;
import com.kd.kineticSurvey.beans.ArContext;
import com.kd.kineticSurvey.beans.UserContext;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Logs a user in on the AR server named by the arServer init-param and keeps the session's UserContext.
 */
public class LoginServlet extends HttpServlet {

	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		// A missing username or password parameter arrives here as null; nothing checks it before
		// the login.
		ArContext arContext = new ArContext(request.getParameter("username"), request.getParameter("password"), this.getInitParameter("arServer"));
		
		// the server checks the login; a refused one stores nothing
		try {
			// A throwaway connection used only for the check; later work opens its own through
			// getContextCopy.
			arContext.getContextCopy().login();
		}
		catch (ARException exception) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		
		// Creating the session sets the cookie callers must send back; success answers 200 with no
		// body.
		request.getSession(true).setAttribute("UserContext", new UserContext(arContext, true));
	}
	
}
