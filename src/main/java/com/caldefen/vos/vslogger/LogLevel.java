/*
 * Ordered logging severities, from fatal down to the most verbose trace.
 */
package com.caldefen.vos.vslogger;

public enum LogLevel {

	/* Log levels */

	LOG_LEVEL_FATAL,
	
	LOG_LEVEL_ERROR,

	LOG_LEVEL_WARNING,

	LOG_LEVEL_INFO,
	
	LOG_LEVEL_DEBUG,
	
	LOG_LEVEL_TRACE
	
}
