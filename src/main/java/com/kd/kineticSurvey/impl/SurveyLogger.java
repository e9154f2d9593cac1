package com.kd.kineticSurvey.impl;

import org.apache.log4j.Logger;

/**
 * Hands out the logger that the servlets report their failures to.
 */
public class SurveyLogger {

	/**
	 * One shared logger named after this class, not one per calling servlet.
	 */
	private static final Logger logger = Logger.getLogger(SurveyLogger.class);

	
	public static Logger getLogger() {
		return logger;
	}
	
}
