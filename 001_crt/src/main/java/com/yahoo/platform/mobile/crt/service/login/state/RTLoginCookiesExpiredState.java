/*
 * Login state for expired cookies. On entry it reports "cookiesExpired" to the session and starts
 * network monitoring, which leave stops again; it may be left only for a cookie refresh or a
 * logout.
 */
package com.yahoo.platform.mobile.crt.service.login.state;

import com.yahoo.platform.mobile.crt.service.login.RTLoginService;

public class RTLoginCookiesExpiredState extends RTLoginState
{
	private RTLoginService mLoginService;

	public RTLoginCookiesExpiredState(RTLoginService loginService){
		mLoginService = loginService;
	}

	@Override
	public void enter() {
		mLoginService.informSessionWithCallback(getSessionState(), null);
		mLoginService.startNetworkMonitoring();
	}

	@Override
	public void leave(){
		mLoginService.stopNetworkMonitoring();
	}

	@Override
	public boolean canLeaveTo(RTLoginState toState)
	{
		if( (toState instanceof RTLoginCookieRefreshState) || (toState instanceof RTLoggedOutState) ) return true;
		return false;
	}

	@Override
	public String getSessionState(){
		return "cookiesExpired";
	}
}
