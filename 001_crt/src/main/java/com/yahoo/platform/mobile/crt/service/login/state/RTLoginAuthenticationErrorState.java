/*
 * Handles a failed token fetch. On entry it sends authError with the error code to both watcher
 * and session, clears stored credentials for the user and provider, removes the logged-in user
 * info from the config store, and at once moves to the user-name-and-password state. Entry
 * requires a non-zero error code and a registered watcher.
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
 * This particular state encapsulates authentication errors
 */
public class RTLoginAuthenticationErrorState extends RTLoginState {

	// Input variables
	private int mErrorCode;

	// Member variables
	private RTLoginStateContext mLoginStateContext;
	private RTLoginCredentialStore mCredentialStore;
	private RTIKeyValue mServiceConfigKeyValue;
	private RTLoginService mLoginService;

	public RTLoginAuthenticationErrorState(int errorCode,
			RTLoginStateContext loginStateContext,
			RTLoginCredentialStore loginCredentialStore,
			RTIKeyValue serviceConfigStore,
			RTLoginService loginService) {

		// Assign values to the associating variables
		this.mErrorCode = errorCode;

		// Assign the states appropriately
		this.mLoginStateContext = loginStateContext;
		this.mCredentialStore = loginCredentialStore;
		this.mServiceConfigKeyValue = serviceConfigStore;
		this.mLoginService = loginService;
	}

	public void enter() {
		// Inform watcher and session
		this.mLoginService.informWatcherWithCallback(this.getSessionState(), this.getSessionParameters());
		this.mLoginService.informSessionWithCallback(this.getSessionState(), this.getSessionParameters());

		// Purge the credential store
		RTLoginCredentials loginCredentials = this.mLoginStateContext.getLoginCredentials();
		// The token step writes user name and provider to the context only on success. After its
		// failure these hold whatever the context had before, and if either is empty the store is
		// left untouched.
		String userName = loginCredentials.getUserName();
		String provider = loginCredentials.getProvider();
		
		if (userName != null && !userName.isEmpty()) {
			if (provider != null && !provider.isEmpty()) {
			this.mCredentialStore.clearCredentialsForUserName(userName, provider);
			}
		}
		
		// Remove details of the last login
		this.mServiceConfigKeyValue.remove(RTLoginServiceConstKey.KEY_LOGIN_KEYVALUESTORE_LOGGEDINUSERINFO);
		this.mServiceConfigKeyValue.synchronize();

		// The transition happens inside enter, so this state is left as soon as it is entered.
		RTLoginState requireYahooUserNameAndPasswordState = new RTRequireYahooUserNameAndPasswordState(this.mLoginService);

		// Transition to the next state
		this.mLoginService.transitionTo(requireYahooUserNameAndPasswordState);
	}

	public boolean canEnter() {
		if (this.mErrorCode == RTLoginServiceConstKey.YAHOO_LOGIN_NO_ERROR) {
			return false;
		}

		// Verifying that a watcher exists
		if (!this.mLoginService.hasWatcher()) {
			return false;
		}

		return true;
	}
	
	public boolean canLeaveTo(RTLoginState toState) {
		if (toState instanceof RTRequireYahooUserNameAndPasswordState) {
			return true;
		}

		return false;
	}

	public String getSessionState() {
		return RTLoginServiceConstKey.CALLBACK_AUTHERROR;
	}

	public JSONObject getSessionParameters() {
		JSONObject parameters = new JSONObject();
		JSONHelper.writeJONObject(parameters, RTLoginServiceConstKey.KEY_AUTH_ERROR, this.mErrorCode);

		return parameters;
	}
}
