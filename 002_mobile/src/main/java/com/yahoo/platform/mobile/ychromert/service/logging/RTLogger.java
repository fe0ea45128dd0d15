/*
 * Contract for a log sink: it receives a component, a numeric severity and a message, and returns
 * whether it wrote them.
 */
package com.yahoo.platform.mobile.ychromert.service.logging;

/**
 * Common interface
 *
 */
public interface RTLogger {
	public boolean log(String component, int severity, String msg);
}
