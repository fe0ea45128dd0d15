/*
 * Declares an empty class with no fields or methods.
 */
package com.yahoo.platform.mobile.crt.kernel;

public class RTEvent
{
}
