/*
 * Cookie-refresh variant of the acquiring-cookies state. It reports the session as
 * "refreshingCookies" alongside a "loggingIn" watcher callback. On failure it either moves to the
 * cookies-expired state or hands the error to the parent's handling.
 */
package com.yahoo.platform.mobile.crt.service.login.state;

import com.yahoo.platform.mobile.crt.keyvalue.RTIKeyValue;
import com.yahoo.platform.mobile.crt.service.login.RTLoginCredentialStore;
import com.yahoo.platform.mobile.crt.service.login.RTLoginService;

import org.json.JSONObject;

public class RTLoginCookieRefreshState extends RTAcquiringCookiesState
{
	public RTLoginCookieRefreshState(RTLoginStateContext loginStateContext, RTLoginCredentialStore loginCredentialStore,
									 RTIKeyValue serviceConfigStore, RTLoginService loginService)
	{
		super(loginStateContext,loginCredentialStore, serviceConfigStore, loginService);
	}

	@Override
	public boolean canLeaveTo(RTLoginState toState)
	{
			// Moving to logged-in requires the inherited mHasLoginInfo flag, while cookies-expired
			// and authentication-error targets are accepted whatever the flag is.
			if( (mHasLoginInfo && ( toState instanceof RTLoggedInState)) || (toState instanceof RTLoginCookiesExpiredState) || (toState instanceof RTLoginAuthenticationErrorState) )
					return true;
		return false;
	}

	@Override
	protected void informWithCallback(JSONObject params) {
		mLoginService.informWatcherWithCallback("loggingIn", params);
		mLoginService.informSessionWithCallback(getSessionState(), params);
	}

	@Override
	public String getSessionState() {
		return "refreshingCookies";
	}

	@Override
	public void didFailWithError(int errorCode){
		// Cleared before branching, so after any failure a later move to logged-in is refused by
		// canLeaveTo.
		mHasLoginInfo = false;
		// error code 2: the cookies have expired
		if(errorCode == 2)
		{
			RTLoginState loginCookiesExpiredState = new RTLoginCookiesExpiredState(mLoginService);
			mLoginService.transitionTo(loginCookiesExpiredState);
		}
		else
			super.didFailWithError(errorCode);
	}
}
