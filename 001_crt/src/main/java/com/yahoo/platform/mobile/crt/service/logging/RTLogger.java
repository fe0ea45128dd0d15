/*
 * Sink for entries forwarded by RTLoggingService; it returns whether the entry was accepted.
 */
package com.yahoo.platform.mobile.crt.service.logging;

public interface RTLogger {
	public boolean log(String application,
					   int severity,
					   String message);
}
