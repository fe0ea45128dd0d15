package com.yahoo.platform.mobile.crt.service.login.state;

import org.json.JSONObject;

/*
 * This interface needs to be implemented by any classes that wish to receive
 * the login and cookie notifications.
 */
public interface RTICookiesListener {

	/**
	 * Called with the cookie fields keyed by the table column names in the constant class.
	 */
	public void didLoginWithInfo(JSONObject info);

	/**
	 * Error is one of the login error codes.
	 */
	public void didFailWithError(int error);
}
