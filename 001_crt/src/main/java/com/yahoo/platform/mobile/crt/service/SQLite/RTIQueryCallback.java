package com.yahoo.platform.mobile.crt.service.SQLite;

import org.json.JSONObject;

/**
 * Receives the outcome of a query, transaction end or close. A non-null err means failure.
 */
public interface RTIQueryCallback {
	public static enum Operatoin {
		OP_START_TRANSACTION,
		OP_EXECUTE_QUERY,
		OP_END_TRANSACTION,
		OP_CLOSE
	}
	/**
	 * Callback method to indicate the query is completed
	 * @param queryResult - if the query has results, this is not null
	 * @param err
	 */
	void onCompleted(JSONObject queryResult, JSONObject err);
}
