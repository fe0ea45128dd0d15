/*
 * Drives the second step of a password login. On entry it reports logging-in to the watcher and
 * acquiring-cookies to the session, then asks the login service to fetch cookies using the user
 * name, token and src taken from the shared context at construction. The service answers through
 * the RTICookiesListener methods. Success copies the cookie fields into the context's credentials
 * and moves to the logged-in state, while failure moves to the logged-out state.
 */
package com.yahoo.platform.mobile.crt.service.login.state;

import com.yahoo.platform.mobile.crt.keyvalue.RTIKeyValue;
import com.yahoo.platform.mobile.crt.service.login.RTLoginCredentialStore;
import com.yahoo.platform.mobile.crt.service.login.RTLoginCredentials;
import com.yahoo.platform.mobile.crt.service.login.RTLoginService;
import com.yahoo.platform.mobile.crt.service.login.RTLoginServiceConstKey;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import org.json.JSONObject;

/*
 * This state represents that cookies are being acquired.
 */
public class RTAcquiringCookiesState extends RTLoginState implements RTICookiesListener {

	// Input variables
	private String mUserName;
	private String mToken;
	private String mSrc;

	// Member variables
	protected RTLoginStateContext mLoginStateContext;
	protected RTLoginCredentialStore mCredentialStore;
	protected RTIKeyValue mServiceConfigKeyValue;
	protected RTLoginService mLoginService;

	protected boolean mHasLoginInfo;  // False by default, becomes true if cookies were acquired
	
	public RTAcquiringCookiesState(RTLoginStateContext loginStateContext,
			RTLoginCredentialStore loginCredentialStore,
			RTIKeyValue serviceConfigStore,
			RTLoginService loginService) {

		// Assign the state context
		this.mLoginStateContext = loginStateContext;

		// Assign the credential store
		this.mCredentialStore = loginCredentialStore;

		// Assign the service config store
		this.mServiceConfigKeyValue = serviceConfigStore;

		// Assign the login service
		this.mLoginService = loginService;

		// Inputs are captured once here, so credentials changed in the context afterwards are not
		// seen by enter or canEnter.
		this.mSrc = this.mLoginStateContext.getSrc();

		RTLoginCredentials loginCredentials = this.mLoginStateContext.getLoginCredentials();
		this.mUserName = loginCredentials.getUserName();
		this.mToken = loginCredentials.getToken();
	}

	public void enter() {
		// Inform watcher and session
		this.informWithCallback(this.getSessionParameters());
        // This state is its own listener, so the fetch result arrives through didLoginWithInfo or
        // didFailWithError, and those are what move the state machine on.
        this.mLoginService.fetchCookiesWithUserName(this.mUserName, this.mToken, this.mSrc, this);
	}

	/**
	 * Used for sending callbacks to the watcher and the session.
	 *
	 * @param params : The parameters that need to be sent along.
	 */
	protected void informWithCallback(JSONObject params) {
		// The watcher hears the generic loggingIn callback while the session hears this state's
		// own name, acquiringCookies.
		this.mLoginService.informWatcherWithCallback(RTLoginServiceConstKey.CALLBACK_LOGGING_IN, params);
		this.mLoginService.informSessionWithCallback(this.getSessionState(), params);
	}

	public boolean canEnter() {
		// All three fetch inputs must be non-null and non-empty, so a null or empty one blocks
		// entry.
		if (this.mUserName == null || this.mUserName.isEmpty()) {
			return false;
		}

		if (this.mToken == null || this.mToken.isEmpty()) {
			return false;
		}

		if (this.mSrc == null || this.mSrc.isEmpty()) {
			return false;
		}

		return true;
	}
	
	public boolean canLeaveTo(RTLoginState toState) {
		// Logged-out is reachable at any time, so a failure can exit. Logged-in is reachable only
		// after didLoginWithInfo has set mHasLoginInfo.
		if ((this.mHasLoginInfo && toState instanceof RTLoggedInState) || (toState instanceof RTLoggedOutState)) {
			return true;
		}

		return false;
	}

	public String getSessionState() {
		return RTLoginServiceConstKey.CALLBACK_ACQUIRING_COOKIES;
	}

	public JSONObject getSessionParameters() {
		JSONObject params = new JSONObject();

		// User-name as the parameter
		JSONHelper.writeJONObject(params, RTLoginServiceConstKey.KEY_USER, this.mUserName);

		return params;
	}

	public void didLoginWithInfo(JSONObject info) {
		this.mHasLoginInfo = true;

		// Assign appropriate info to the credentials
		RTLoginCredentials credentials = this.mLoginStateContext.getLoginCredentials();
		// optString and optLong return an empty string and 0 for missing keys. A result without
		// cookievalidfor therefore leaves 0 here, and the logged-in state then starts no expiry
		// timer.
		credentials.setYCookie(info.optString(RTLoginServiceConstKey.YCOOKIE));
		credentials.setTCookie(info.optString(RTLoginServiceConstKey.TCOOKIE));
		credentials.setCrumb(info.optString(RTLoginServiceConstKey.CRUMB));
		credentials.setCookiesValidFor(info.optLong(RTLoginServiceConstKey.COOKIEVALIDFOR));
		credentials.setTimeCookiesObtained(info.optLong(RTLoginServiceConstKey.KEY_TIME_COOKIES_OBTAINED));

		// Move to the RTLoggedInState
		RTLoginState loggedInState = new RTLoggedInState(
				false,
				this.mLoginStateContext,
				this.mCredentialStore,
				this.mServiceConfigKeyValue,
				this.mLoginService);
		// Passing false makes the logged-in state's enter store the credentials and the logged-in
		// user info.
		this.mLoginService.transitionTo(loggedInState);
	}

	public void didFailWithError(int error) {
		// The error code is dropped, so every cookie failure ends in the logged-out state, which
		// clears stored credentials.
		this.mHasLoginInfo = false;

		RTLoginState loggedoutState = new RTLoggedOutState(this.mLoginStateContext, this.mCredentialStore, this.mServiceConfigKeyValue, this.mLoginService);
		this.mLoginService.transitionTo(loggedoutState);
	}
}
