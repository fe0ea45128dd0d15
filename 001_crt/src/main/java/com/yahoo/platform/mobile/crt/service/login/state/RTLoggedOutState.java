/*
 * Resets login to a signed-out condition on entry. It removes stored credentials for the current
 * user and provider and swaps the context's credentials for a new object. It also deletes the
 * logged-in user info from the config store, clears the web view cookies, and then notifies the
 * session. The only allowed next state is the one that asks for a user name and password.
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
 * This particular state represents that the user wants to logout
 */
public class RTLoggedOutState extends RTLoginState {

	// Private member variables
	private RTLoginStateContext mLoginStateContext;
	private RTLoginCredentialStore mCredentialStore;
	private RTIKeyValue mServiceConfigKeyValue;
	private RTLoginService mLoginService;

	public RTLoggedOutState(RTLoginStateContext loginStateContext,
			RTLoginCredentialStore loginCredentialStore,
			RTIKeyValue serviceConfigStore,
			RTLoginService loginService) {

		// Assign the states appropriately
		this.mLoginStateContext = loginStateContext;
		this.mCredentialStore = loginCredentialStore;
		this.mServiceConfigKeyValue = serviceConfigStore;
		this.mLoginService = loginService;
	}

	public void enter() {
		// Clear the credentials
		RTLoginCredentials loginCredentials = this.mLoginStateContext.getLoginCredentials();

		// Clear from credential store
		if (loginCredentials != null) {
			// Stored credentials are keyed by user name and provider, so the store is cleared only
			// when both are non-empty. Otherwise only memory and config are reset.
			String userName = loginCredentials.getUserName();
			String provider = loginCredentials.getProvider();

			if (userName != null && !userName.isEmpty()) {
				if (provider != null && !provider.isEmpty()) {
					this.mCredentialStore.clearCredentialsForUserName(loginCredentials.getUserName(), loginCredentials.getProvider());
				}
			}
		}

		// Clear from memory
		this.mLoginStateContext.setLoginCredentials(new RTLoginCredentials());

		// Clear from service config store
		this.mServiceConfigKeyValue.remove(RTLoginServiceConstKey.KEY_LOGIN_KEYVALUESTORE_LOGGEDINUSERINFO);
		// synchronize follows remove, in the same way the logged-in state writes this key.
		this.mServiceConfigKeyValue.synchronize();

		//Clear the cookies from the webview.
		this.mLoginService.clearWebViewYTCookies();
		
		// Send a callback to the session
		this.mLoginService.informSessionWithCallback(this.getSessionState(), this.getSessionParameters());
		// Turns off the defend-cookies callbacks that the logged-in state enables.
		this.mLoginService.setAllowDefendCookiesCallback(false);
	}
	
	public boolean canLeaveTo(RTLoginState toState) {
		if (toState instanceof RTRequireYahooUserNameAndPasswordState) {
			return true;
		}

		return false;
	}

	public String getSessionState() {
		return RTLoginServiceConstKey.CALLBACK_LOGGED_OUT;
	}

	public JSONObject getSessionParameters() {
		RTLoginCredentials loginCredentials = this.mLoginStateContext.getLoginCredentials();

		JSONObject params = new JSONObject();
		JSONHelper.writeJONObject(params, RTLoginServiceConstKey.KEY_USER, loginCredentials.getUserName());

		return params;
	}
}
