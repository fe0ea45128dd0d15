package com.yahoo.platform.mobile.crt.service.login.state;

import android.util.Log;

import com.yahoo.platform.mobile.crt.keyvalue.RTIKeyValue;
import com.yahoo.platform.mobile.crt.service.login.RTLoginCredentialStore;
import com.yahoo.platform.mobile.crt.service.login.RTLoginCredentials;
import com.yahoo.platform.mobile.crt.service.login.RTLoginService;
import com.yahoo.platform.mobile.crt.service.login.RTLoginServiceConstKey;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import org.json.JSONObject;

/*
 * This state represents that the login was successfull
 */
public class RTLoggedInState extends RTLoginState {

	private static final String TAG = "RTLoggedInState";  // Tag for logging

	// Input variables
	private boolean mSavedCredentials;

	// Member variables
	private RTLoginStateContext mLoginStateContext;
	private RTLoginCredentialStore mCredentialStore;
	private RTIKeyValue mServiceConfigKeyValue;
	private RTLoginService mLoginService;

	/**
	 * The boxed Boolean is unboxed here, so passing null throws.
	 */
	public RTLoggedInState(Boolean savedCredentials,
			RTLoginStateContext loginStateContext,
			RTLoginCredentialStore loginCredentialStore,
			RTIKeyValue serviceConfigStore,
			RTLoginService loginService) {

		// Assign values to the associative variables.
		this.mSavedCredentials = savedCredentials;

		// Assign the states appropriately
		this.mLoginStateContext = loginStateContext;
		this.mCredentialStore = loginCredentialStore;
		this.mServiceConfigKeyValue = serviceConfigStore;
		this.mLoginService = loginService;
	}

	public void enter() {
		RTLoginCredentials loginCredentials = this.mLoginStateContext.getLoginCredentials();
		
		// Send callbacks to the watcher and the session
		this.mLoginService.informWatcherWithCallback(RTLoginServiceConstKey.CALLBACK_LOGGED_IN, this.getSessionParameters());
		this.mLoginService.informSessionWithCallback(this.getSessionState(), this.getSessionParameters());
		
		// Write the loggedInUserInfo to the service config store as well as into the credential store
		if (!this.mSavedCredentials) {
			JSONObject loggedInUserInfo = new JSONObject();
			JSONHelper.writeJONObject(loggedInUserInfo, RTLoginServiceConstKey.KEY_USER, loginCredentials.getUserName());
			JSONHelper.writeJONObject(loggedInUserInfo, RTLoginServiceConstKey.KEY_PROVIDER, loginCredentials.getProvider());
	
			// Store the credentials into the credential store
			this.mCredentialStore.storeCredentials(loginCredentials);
	
			// Store certain details such as user-name, provider locally
			this.mServiceConfigKeyValue.put(RTLoginServiceConstKey.KEY_LOGIN_KEYVALUESTORE_LOGGEDINUSERINFO, loggedInUserInfo);
			// synchronize persists the put; without it the info may not survive a restart.
			this.mServiceConfigKeyValue.synchronize();
		}

		// Set expiry for this interval
		this.startExpiryTimerForCookiesValidFrom(loginCredentials.getTimeCookiesObtained(), loginCredentials.getCookiesValidFor());
		// Defended cookie callbacks are only wanted while logged in; logged out turns them off
		// again.
		this.mLoginService.setAllowDefendCookiesCallback(true);
	}

	public boolean canEnter() {
		RTLoginCredentials loginCredentials = this.mLoginStateContext.getLoginCredentials();
		String userName = loginCredentials.getUserName();
		String provider = loginCredentials.getProvider();
		String token = loginCredentials.getToken();
		String yCookie = loginCredentials.getYCookie();
		String tCookie = loginCredentials.getTCookie();
		
		if (userName == null || userName.isEmpty()) {
			return false;
		}
		
		if (provider == null || provider.isEmpty()) {
			return false;
		}
	
		if (token == null || token.isEmpty()) {
			return false;
		}
			
		// Both the Y and T cookies are required, not just one.
		if (yCookie == null || yCookie.length() == 0 || tCookie == null || tCookie.length() == 0) {
			return false;
		}

		return true;
	}

	public boolean canLeaveTo(RTLoginState toState) {
		if ((toState instanceof RTLoggedOutState) || (toState instanceof RTLoginCookieRefreshState)) {
			return true;
		}
		
		return false;
	}

	/**
	 * When the controller moves out of state, all the unnecessary services
	 * corresponding to this state must be ordered to stop
	 */
	public void leave() {
		this.mLoginService.stopCookieExpiryTimer();
	}

	public String getSessionState() {
		return RTLoginServiceConstKey.CALLBACK_LOGGED_IN;
	}

	public JSONObject getSessionParameters() {
		RTLoginCredentials loginCredentials = this.mLoginStateContext.getLoginCredentials();

		JSONObject params = new JSONObject();
		JSONHelper.writeJONObject(params, RTLoginServiceConstKey.KEY_USER, loginCredentials.getUserName());

		return params;
	}

	/**
	 * Start the timer on the basis of the duration for which the cookies are valid
	 */
	private void startExpiryTimerForCookiesValidFrom(long timeCookiesObtained, long cookiesValidFor) {
		// Zero also arrives when the response had no validity, since the cookies state reads it
		// with optLong.
		if (cookiesValidFor <= 0) {
			// Looks like cookiesValidFor is not present. But, just in-case if it is not been fetched, don't start the timer
			Log.d(RTLoggedInState.TAG, "Not starting the cookie expiry timer as cookieValidFor maybe missing in response");
			return;
		}

		//Start the timer. Assuming that the cookies were not obtained later than current time.
		long difference = timeCookiesObtained - System.currentTimeMillis();
		// If more than 90% has already passed the interval is negative; its handling is left to
		// the service.
		if (difference < 0) {
			difference = (long) (difference + (cookiesValidFor * 0.9));
		} else {
			Log.w(RTLoggedInState.TAG, "Cookies obtained from future");
			difference = (long)(cookiesValidFor * 0.9);
		}

		this.mLoginService.startCookieExpiryTimerWithInterval(difference);
	}
}
