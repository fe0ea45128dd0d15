/*
 * Asynchronous cursor over a query's rows: each operation answers through an RTICursorCallback
 * instead of returning a value. RTSQLiteCursorInterface uses the TYPE_INTEGER, TYPE_FLOAT and
 * TYPE_TEXT codes to pick which column getter to call.
 */
package com.yahoo.platform.mobile.crt.service.SQLite;

public interface RTICursor {
	public static int TYPE_INTEGER = 0x01;
	public static int TYPE_FLOAT   = 0X02;
	public static int TYPE_TEXT    = 0X03;
	public static int TYPE_BLOB    = 0X04;
	public static int TYPE_NULL    = 0X05;
	public void next(int count, RTICursorCallback callback);
	public void skip(int count, RTICursorCallback callback);
	public void getColumnCount(RTICursorCallback callback);
	public void getColumnType(int index, RTICursorCallback callback);
	public void getColumnAsDouble(int index, RTICursorCallback callback);
	public void getColumnAsInteger(int index, RTICursorCallback callback);
	public void getColumnAsText(int index, RTICursorCallback callback);
	
	public void close();
}
