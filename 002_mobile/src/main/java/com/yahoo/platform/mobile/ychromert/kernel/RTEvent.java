/*
 * Declares an event type that has no fields or methods of its own.
 */
package com.yahoo.platform.mobile.ychromert.kernel;

public class RTEvent {
}
