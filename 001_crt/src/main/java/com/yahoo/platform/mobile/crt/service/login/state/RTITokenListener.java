package com.yahoo.platform.mobile.crt.service.login.state;

/*
 * This interface needs to be implemented by any classes that wish to receive
 * notifications of acquiring token.
 */
public interface RTITokenListener {
	
	/**
	 * Called with the token obtained for the given user.
	 */
	public void didReceiveToken(String token);

	/**
	 * Error is one of the login error codes.
	 */
	public void didFailWithError(int error);
}
