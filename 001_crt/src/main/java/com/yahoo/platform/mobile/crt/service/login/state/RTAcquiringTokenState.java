/*
 * Runs the first step of a password login. On entry it reports progress, then asks the login
 * service for a token using the user name, password and src given to its constructor. The service
 * answers through RTITokenListener. A token is written with the user name and provider into the
 * shared context's credentials before the cookie state is entered, while an error code is handed
 * to the authentication-error state.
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
 * This state represents that token is being acquired.
 */
public class RTAcquiringTokenState extends RTLoginState implements RTITokenListener {

	// Input variables
	private String mUserName;
	private String mPassword;
	private String mSrc;
	private String mProvider;

	// Member variables
	private boolean mReceivedToken;

	private RTLoginStateContext mLoginStateContext;
	private RTLoginCredentialStore mCredentialStore;
	private RTIKeyValue mServiceConfigKeyValue;
	private RTLoginService mLoginService;

	public RTAcquiringTokenState(String userName,
			String password,
			String src,
			String provider,
			RTLoginStateContext loginStateContext,
			RTLoginCredentialStore loginCredentialStore,
			RTIKeyValue serviceConfigStore,
			RTLoginService loginService) {

		// Assign values to the associated variables.
		this.mUserName = userName;
		this.mPassword = password;
		this.mSrc = src;
		this.mProvider = provider;

		// Assign the states appropriately
		this.mLoginStateContext = loginStateContext;
		this.mCredentialStore = loginCredentialStore;
		this.mServiceConfigKeyValue = serviceConfigStore;
		this.mLoginService = loginService;
	}

	public void enter() {
		// Inform watcher and session
		this.mLoginService.informWatcherWithCallback(RTLoginServiceConstKey.CALLBACK_LOGGING_IN, getSessionParameters());
		// getSessionParameters is called once per recipient, so the watcher and the session each
		// get their own JSON object.
		this.mLoginService.informSessionWithCallback(this.getSessionState(), getSessionParameters());
		
		// Fetch the token
		this.mLoginService.fetchTokenWithUserName(this.mUserName, this.mPassword, this.mSrc, this);
	}

	public boolean canEnter() {
		if (this.mUserName == null || this.mUserName.isEmpty()) {
			return false;
		}

		if (this.mPassword == null || this.mPassword.isEmpty()) {
			return false;
		}

		if (this.mProvider == null || this.mProvider.isEmpty()) {
			return false;
		}

		return true;
	}
	
	/**
	 * Cancel, authentication error and logout are allowed at any time, while the cookie state is
	 * allowed only once a token has arrived.
	 */
	public boolean canLeaveTo(RTLoginState toState) {
		if ((this.mReceivedToken && toState instanceof RTAcquiringCookiesState) ||
				(toState instanceof RTLoginCancelledState) ||
				(toState instanceof RTLoginAuthenticationErrorState) ||
				(toState instanceof RTLoggedOutState)) {
			return true;
		}

		return false;
	}

	public String getSessionState() {
		return RTLoginServiceConstKey.CALLBACK_ACQUIRING_TOKEN;
	}

	public JSONObject getSessionParameters() {
		JSONObject params = new JSONObject();

		// User-name is the parameter
		JSONHelper.writeJONObject(params, RTLoginServiceConstKey.KEY_USER, this.mUserName);

		return params;
	}

	public void didReceiveToken(String token) {
		this.mReceivedToken = true;

		// Assign appropriate information to the credentials
		RTLoginCredentials credentials = this.mLoginStateContext.getLoginCredentials();
		// These writes must precede building the cookie state, because that state's constructor
		// reads user name and token from the context at once.
		credentials.setUserName(this.mUserName);
		credentials.setProvider(this.mProvider);
		credentials.setToken(token);

		// Transition to the next state
		RTLoginState acquiringCookiesState = new RTAcquiringCookiesState(
				this.mLoginStateContext,
				this.mCredentialStore,
				this.mServiceConfigKeyValue,
				this.mLoginService);
		this.mLoginService.transitionTo(acquiringCookiesState);
	}

	public void didFailWithError(int error) {
		this.mReceivedToken = false;

		// The raw error code is passed on unchanged, and the error state's canEnter rejects it if
		// it equals 0.
		RTLoginState loginAuthenticationErrorState = new RTLoginAuthenticationErrorState(
				error,
				this.mLoginStateContext,
				this.mCredentialStore,
				this.mServiceConfigKeyValue,
				this.mLoginService);
		this.mLoginService.transitionTo(loginAuthenticationErrorState);
	}
}
