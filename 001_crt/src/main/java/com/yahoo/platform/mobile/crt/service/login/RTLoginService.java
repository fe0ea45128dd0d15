/*
 * Runs the login service as a state machine whose current RTLoginState is swapped only through
 * transitionTo, which asks the old state whether it may leave and the new state whether it may
 * enter. Public calls such as start, logout, cancel and setUserNameAndPassword build a fresh state
 * and report success or a wrong-state failure to the caller. One UI watcher and a list of session
 * watchers receive callbacks that the states trigger through the inform methods. Token and cookie
 * fetches run on their own threads, parse a line-based HTTP reply, and hand results back to
 * listeners through asyncExecute. Cookie expiry and network changes both trigger a cookie refresh
 * state.
 */
package com.yahoo.platform.mobile.crt.service.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.yahoo.platform.mobile.crt.RTError;
import com.yahoo.platform.mobile.crt.RTGroup;
import com.yahoo.platform.mobile.crt.app.RTApplication;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTICallback;
import com.yahoo.platform.mobile.crt.kernel.RTKernel;
import com.yahoo.platform.mobile.crt.keyvalue.RTIKeyValue;
import com.yahoo.platform.mobile.crt.service.IDL.RTLoginServiceIDL;
import com.yahoo.platform.mobile.crt.service.IDL.RTSConnectionMonitorHandle;
import com.yahoo.platform.mobile.crt.service.RTService;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;
import com.yahoo.platform.mobile.crt.service.login.state.RTAcquiringCookiesState;
import com.yahoo.platform.mobile.crt.service.login.state.RTAcquiringTokenState;
import com.yahoo.platform.mobile.crt.service.login.state.RTICookiesListener;
import com.yahoo.platform.mobile.crt.service.login.state.RTITokenListener;
import com.yahoo.platform.mobile.crt.service.login.state.RTLoggedInState;
import com.yahoo.platform.mobile.crt.service.login.state.RTLoggedOutState;
import com.yahoo.platform.mobile.crt.service.login.state.RTLoginCancelledState;
import com.yahoo.platform.mobile.crt.service.login.state.RTLoginCookieRefreshState;
import com.yahoo.platform.mobile.crt.service.login.state.RTLoginCookiesExpiredState;
import com.yahoo.platform.mobile.crt.service.login.state.RTLoginIdleState;
import com.yahoo.platform.mobile.crt.service.login.state.RTLoginStartState;
import com.yahoo.platform.mobile.crt.service.login.state.RTLoginState;
import com.yahoo.platform.mobile.crt.service.login.state.RTLoginStateContext;
import com.yahoo.platform.mobile.crt.service.login.state.RTRequireYahooUserNameAndPasswordState;
import com.yahoo.platform.mobile.crt.util.JSONHelper;
import com.yahoo.platform.mobile.crt.util.StringHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Session watchers also get a "defendedCookies" callback whenever the matching broadcast arrives
 * while at least one of them is registered.
 */
public class RTLoginService extends RTService {
	private static final String TAG = "RTLoginService";
	public static final String HANDLE_LOGIN = "sLogin";

	// Error Message
	public static final int INTERNAL_ERROR = -1;
	public static final int ERR_WRONG_STATE = 1;
	public static final int ERR_UNSUPPORTED_METHOD = 2;
	public static final int ERR_UIWATCHER_ALREADY_REGISTERED = 3;

	/**
	 * Each position matches the ERR_ code of the same value, so ERR_UNSUPPORTED_METHOD (2) sits at
	 * index 2 and index 0 is "no error".
	 */
	private static final String[] ERROR_MESSAGES = { "no error", "state transiton process error",
				"Method is not yet supported", "UIWatcher already registered" };

	/**
	 * Shared by every state built here, so values one state stores, such as the src read in
	 * setUserNameAndPassword, carry into later states.
	 */
	private RTLoginStateContext mLoginStateContext;
	private RTLoginCredentialStore mCredentialStore;
	private RTIKeyValue mServiceConfigKeyValue;

	/**
	 * Starts as an idle state in enterSetup and changes only inside transitionTo.
	 */
	private RTLoginState mCurrentState;
	/**
	 * Defaults to true, is overwritten by each setUserNameAndPassword call, and is read in
	 * cancelCall when the UI watcher goes away.
	 */
	private Boolean mRememberme = true;

	/**
	 * At most one UI watcher is held; watchNativeYahooLogin rejects a second one while this is
	 * non-null.
	 */
	private RTCall mUIWatcher;
	private ArrayList<RTCall> mSessionWatchers;
	private RTTask mRefreshCookiesTask;
	private RTSConnectionMonitorHandle.INTERFACE mConnectionHandle;
	private String mNetworkWatchInvocationID;
	/**
	 * Created on the first watchSession call and unregistered once cancelCall empties
	 * mSessionWatchers.
	 */
	private BroadcastReceiver mReceiver;

	public RTLoginService() {
		super(HANDLE_LOGIN, RTLoginServiceIDL.loginServiceIDLString);
	}

	/**
	 * Every public method depends on the fields created here, for example watchSession adds to
	 * mSessionWatchers and transitionTo reads mCurrentState.
	 */
	@Override
	protected void enterSetup(EnumSet<RTKernel.RTServiceSetupFlag> reason, RTGroup group) {
		mSessionWatchers = new ArrayList<RTCall>();
		mCurrentState = new RTLoginIdleState();
		mLoginStateContext = new RTLoginStateContext();

		// The config store's namespace is built by prefixing the service handle, and the same
		// store is passed to the credential store and to each state.
		mServiceConfigKeyValue = sEnvironment.getKernel().getKeyValue(this, "com.yahoo." + HANDLE_LOGIN).getKeyValue();
		mCredentialStore = new RTLoginCredentialStore(mServiceConfigKeyValue);
	}

	// ----------------------------------------------------------------------------
	// public api
	// ----------------------------------------------------------------------------
	public void start(RTCall call) {
		RTLoginState loginStartState = new RTLoginStartState(mLoginStateContext, mCredentialStore,
					mServiceConfigKeyValue, this);
		makeTransitionCallback(call, loginStartState);
	}

	public void beginLogin(RTCall call) {
		// optString returns an empty string for a missing key, so a call without "type" takes the
		// failure branch with an empty type in the error detail.
		String type = call.mParameters.optString("type");
		if (type.equals("nativeYahoo")) {
			RTLoginState requireYahooUserNameAndPasswordState = new RTRequireYahooUserNameAndPasswordState(
						this);
			makeTransitionCallback(call, requireYahooUserNameAndPasswordState);
		} else {
			JSONObject errorDetail = new JSONObject();
			// The rejected type goes into the error detail so the caller can see which value was
			// refused.
			JSONHelper.writeJONObject(errorDetail, "type", type);

			if (call != null && call.mCallback != null) {
				call.mCallback.onComplete(createCallback("failure", getLoginError(
							ERR_UNSUPPORTED_METHOD, errorDetail).createErrorJSONObject()));
			}
		}
	}

	public void watchNativeYahooLogin(RTCall call) {
		// A second watcher is answered with ERR_UIWATCHER_ALREADY_REGISTERED (3). An accepted call
		// gets no immediate reply; it is kept so later state callbacks can reach it.
		if (hasWatcher()) {
			if (call != null && call.mCallback != null) {
				call.mCallback.onComplete(createCallback("failure", getLoginError(
							ERR_UIWATCHER_ALREADY_REGISTERED, null).createErrorJSONObject()));
			}
		} else {
			mUIWatcher = call;
		}
	}

	/**
	 * Web login is not supported, so every call fails with ERR_UNSUPPORTED_METHOD.
	 */
	public void watchWebLogin(RTCall call) {
		if (call != null && call.mCallback != null) {
			call.mCallback.onComplete(createCallback("failure", getLoginError(
						ERR_UNSUPPORTED_METHOD, null).createErrorJSONObject()));
		}
	}

	public void watchSession(RTCall call) {
		mSessionWatchers.add(call);

		// The current state's session value is broadcast right away, so a new watcher learns the
		// present state; every watcher already in the list receives the same callback again.
		String sessionState = mCurrentState.getSessionState();
		if (sessionState != null) {
			informSessionWithCallback(sessionState, mCurrentState.getSessionParameters());
		}

    // Only one receiver is ever registered, however many session watchers are added.
    if(mReceiver == null) {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("defendedCookies");

      mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
          // The broadcast is handed to asyncExecute rather than notifying watchers inside
          // onReceive, so watcher callbacks come from the service's task path.
          asyncExecute(new RTTask(RTLoginService.this) {
        	  public void run() {
        		  Log.d(TAG, "Receive the defendCookies Receiver");
        		  informSessionWithCallback("defendedCookies", null);
        	  }
          });
        }
      };

      sEnvironment.getApplication().registerReceiver(mReceiver, intentFilter);
      Log.d(TAG, "Register the defendCookies Receiver");
    }
	}
	
	/**
	 * Forwards the flag to the application object, which must be an RTApplication or the cast
	 * fails.
	 */
	public void setAllowDefendCookiesCallback(boolean allowDefendCookieCallback) {
	  ((RTApplication) sEnvironment.getApplication()).setAllowDefendCookieCallback(allowDefendCookieCallback);
	}

	public void setUserNameAndPassword(RTCall call) {
		String username = call.mParameters.optString("user");
		String password = call.mParameters.optString("password");
		// A missing "saveCredentials" keeps remember-me on; the value read here decides in
		// cancelCall whether dropping the UI watcher also logs out.
		Object rememberme = call.mParameters.opt("saveCredentials");
		if (rememberme == null) {
			mRememberme = true;
		} else {
			mRememberme = (Boolean) rememberme;
		}

		String provider = "yahoo";
		// The src comes from the shared context, so it reflects whatever an earlier state stored
		// there.
		RTLoginState acquiringTokenState = new RTAcquiringTokenState(username, password,
					mLoginStateContext.getSrc(), provider, mLoginStateContext, mCredentialStore,
					mServiceConfigKeyValue, this);
		makeTransitionCallback(call, acquiringTokenState);
	}

	/**
	 * Token-based login is not supported, so the caller always receives ERR_UNSUPPORTED_METHOD.
	 */
	public void setUserNameAndToken(RTCall call) {
		if (call != null && call.mCallback != null) {
			call.mCallback.onComplete(createCallback("failure", getLoginError(
						ERR_UNSUPPORTED_METHOD, null).createErrorJSONObject()));
		}
	}

	public void logout(RTCall call) {
		RTLoginState loggedoutState = new RTLoggedOutState(mLoginStateContext, mCredentialStore,
					mServiceConfigKeyValue, this);
		makeTransitionCallback(call, loggedoutState);
	}

	public void cancel(RTCall call) {
		RTLoginState loginCancelledState = new RTLoginCancelledState(mLoginStateContext, mCredentialStore,
					mServiceConfigKeyValue, this);
		makeTransitionCallback(call, loginCancelledState);
	}

	public void cancelCall(RTCall call) {
		// Identity comparison is used, so only the exact stored RTCall clears the UI watcher.
		if (call == mUIWatcher) {
			mUIWatcher = null;
			// With remember-me off, losing the UI watcher forces a logout whatever the current
			// state is.
			if (!mRememberme) {
				RTLoginState loggedOutState = new RTLoggedOutState(mLoginStateContext, mCredentialStore,
							mServiceConfigKeyValue, this);
				transitionTo(loggedOutState);
			}
			// Runs after the check above, so if that logout succeeded mCurrentState is already
			// RTLoggedOutState and this block is skipped. Otherwise any state outside the four
			// listed is abandoned with a logout.
			if (!(mCurrentState instanceof RTLoggedInState)
						&& !(mCurrentState instanceof RTLoginCookiesExpiredState)
						&& !(mCurrentState instanceof RTLoggedOutState)
						&& !(mCurrentState instanceof RTAcquiringCookiesState)) {
				RTLoginState loggedOutState = new RTLoggedOutState(mLoginStateContext, mCredentialStore,
							mServiceConfigKeyValue, this);
				transitionTo(loggedOutState);
			}
		}
		else if (mSessionWatchers.contains(call)) {
			mSessionWatchers.remove(call);
			// The defendedCookies receiver lives only while someone listens; removing the last
			// session watcher unregisters it and clears the field so the next watchSession
			// registers again.
			if (mSessionWatchers.isEmpty()) {
			  if (mReceiver != null) {
			    sEnvironment.getApplication().unregisterReceiver(mReceiver);
			    mReceiver = null;
			  }
			}
		}
		// Logged for every cancelled call, including calls that matched neither kind of watcher.
		Log.d(TAG, "SessionWatcherSize: " + mSessionWatchers.size() + ", UIWatcher: "
					+ mUIWatcher);
	}

	public boolean hasWatcher() {
		if (mUIWatcher != null)
			return true;
		return false;
	}

	public void informWatcherWithCallback(String callbackName, JSONObject params) {
		// Both the watcher and its callback are checked, so notifying with no UI watcher
		// registered does nothing.
		if (mUIWatcher != null && mUIWatcher.mCallback != null) {
			mUIWatcher.mCallback.onComplete(createCallback(callbackName, params));
		}
	}

	public void informSessionWithCallback(String callbackName, JSONObject params) {
		// Watchers are notified in the order they were added.
		Iterator<RTCall> it = mSessionWatchers.iterator();
		while (it.hasNext()) {
			RTCall rtCall = it.next();
			rtCall.mCallback.onComplete(createCallback(callbackName, params));
		}
	}

	/**
	 * Packs a result name and optional JSON params into the RTCallResult shape every callback here
	 * receives.
	 */
	private RTCallResult createCallback(String callbackName, JSONObject params) {
		RTCallResult result = new RTCallResult();
		result.mResultName = callbackName;
		result.mResultValue = params;
		return result;
	}

	// ----------------------------------------------------------------------------
	// state related api
	// ----------------------------------------------------------------------------

	public boolean transitionTo(RTLoginState toState) {
		// Same-named states are treated as no change, so asking for the current state again
		// returns false and the caller sees a wrong-state failure.
		if (mCurrentState.getName().equals(toState.getName())) {
			Log.d(TAG, String.format("current state %s same as %s, so not transitioning",
						mCurrentState.getName(), toState.getName()));
			return false;
		}
		// Checks run in a fixed order: same name, then the old state's canLeaveTo, then the new
		// state's canEnter; the first refusal stops the transition with nothing changed.
		if (!mCurrentState.canLeaveTo(toState)) {
			Log.d(TAG, String.format("cannot leave from %s to %s", mCurrentState.getName(),
						toState.getName()));
			return false;
		}
		if (!toState.canEnter()) {
			Log.d(TAG, String.format("cannot enter toState %s", toState.getName()));
			return false;
		}
		Log.d(TAG, String.format("Leaving state %s", mCurrentState.getName()));
		// leave() runs while the old state is still current, and the new state is installed before
		// enter(), so anything enter() calls back into sees the new state as current.
		mCurrentState.leave();
		mCurrentState = toState;
		Log.d(TAG, String.format("Entered state %s", mCurrentState.getName()));
		mCurrentState.enter();
		return true;
	}

	/**
	 * Converts the transition result into a caller reply: "success" with no params, or "failure"
	 * carrying ERR_WRONG_STATE (1).
	 */
	private void makeTransitionCallback(RTCall call, RTLoginState state) {
		if (transitionTo(state)) {
			if (call != null && call.mCallback != null) {
				call.mCallback.onComplete(createCallback("success", null));
			}
		} else {
			if (call != null && call.mCallback != null) {
				call.mCallback.onComplete(createCallback("failure", getLoginError(
							ERR_WRONG_STATE, null).createErrorJSONObject()));
			}
		}
	}

	// ----------------------------------------------------------------------------
	// state refresh cookies related api
	// ----------------------------------------------------------------------------
	public void startCookieExpiryTimerWithInterval(long interval) {

		// Schedules one refresh transition after the interval. Only the most recently scheduled
		// task is kept in the field, and that is the one stopCookieExpiryTimer removes.
		mRefreshCookiesTask = new RTTask(this) {

			public void run() {
				RTLoginState loginCookieRefreshState = new RTLoginCookieRefreshState(
							mLoginStateContext, mCredentialStore, mServiceConfigKeyValue,
							RTLoginService.this);
				transitionTo(loginCookieRefreshState);
			}
		};

		asyncExecuteDelay(mRefreshCookiesTask, interval);
	}

	public void stopCookieExpiryTimer() {
		// Clearing the field afterwards means a repeated stop passes null to removeAsyncTask.
		removeAsyncTask(mRefreshCookiesTask);
		mRefreshCookiesTask = null;
	}

	// ----------------------------------------------------------------------------
	// state network connection related api
	// ----------------------------------------------------------------------------
	public void startNetworkMonitoring() {
		// The returned invocation ID is kept so stopNetworkMonitoring can cancel this exact watch;
		// startNetworkMonitoring must run first, because stop dereferences mConnectionHandle.
		mConnectionHandle = RTSConnectionMonitorHandle.createHandle(sEnvironment.getKernel(), null,
					null, null, null);

		mNetworkWatchInvocationID = mConnectionHandle.watchConnection(new RTICallback() {

			@Override
			public void onComplete(RTCallResult result) {
				// refresh cookies when a connection of type 1..5 becomes available
				int type = result.mResultValue.optInt("type");
				// optInt yields 0 when "type" is missing, which falls outside the range and
				// triggers no refresh.
				if (type >= 1 && type <= 5) {

					RTLoginState loginCookieRefreshState = new RTLoginCookieRefreshState(
								mLoginStateContext, mCredentialStore, mServiceConfigKeyValue,
								RTLoginService.this);
					// If the current state refuses the move or already has the same name,
					// transitionTo returns false and the network event is dropped.
					transitionTo(loginCookieRefreshState);

				}
			}

		}, new RTICallback() {
			@Override
			public void onComplete(RTCallResult result) {
				Log.d(TAG, "watchConnection failed: " + result.mResultValue.toString());
			}
		});
	}

	public void stopNetworkMonitoring() {
		// The handle and ID are cleared after cancelling, so a second stop without a new start
		// would dereference null.
		mConnectionHandle.cancelMethod(mNetworkWatchInvocationID, null, null);
		mNetworkWatchInvocationID = null;
		mConnectionHandle = null;
	}

	// ----------------------------------------------------------------------------
	// state error related api
	// ----------------------------------------------------------------------------
	public RTError getLoginError(int errorCode, JSONObject errorDetail) {
		// Wraps a code from the ERR_ constants with the shared message table and optional JSON
		// detail.
		return new RTError(HANDLE_LOGIN, errorCode, ERROR_MESSAGES, errorDetail);
	}

	// ----------------------------------------------------------------------------
	// getToken and cookie by calling web service
	// ----------------------------------------------------------------------------
	private String getLoginServer() {
		// A server set in the config store overrides the built-in default.
		String server = mServiceConfigKeyValue.getString(RTLoginServiceConstKey.KEY_LOGIN_KEYVALUESTORE_SERVER);
		return server != null ? server : RTLoginServiceConstKey.YAHOO_LOGIN_SERVER;
	}

	public void fetchTokenWithUserName(String username, String password, String src,
				final RTITokenListener tokenListener) {
		// The URL is server, token path, URL-encoded username, "&passwd=", URL-encoded password,
		// then "&src=" with src appended unencoded.
		final StringBuilder loginTokenURL = new StringBuilder(128);
		loginTokenURL.append(getLoginServer());
		loginTokenURL.append(RTLoginServiceConstKey.TOKENURI);
		StringHelper.appendURLEncode(loginTokenURL, username, false);
		loginTokenURL.append("&passwd=");
		StringHelper.appendURLEncode(loginTokenURL, password, false);
		loginTokenURL.append("&src=");
		loginTokenURL.append(src);

		// The request runs on a new thread so the caller is not blocked; results return to the
		// listener through asyncExecute.
		Thread thread = new Thread() {
			@Override
			public void run() {
				getToken(loginTokenURL.toString(), src, RTLoginServiceConstKey.MAX_RETRY_COUNT, tokenListener);
			}
		};

		thread.start();
	}

	private void getToken(String url, final String src, int retryCount,
				final RTITokenListener tokenListener) {
		// the URL carries the password, so it is not logged
		Log.d(TAG, "getToken requested");
		// Each attempt, including each retry, builds its own client with the same connect and read
		// timeout.
		HttpGet get = new HttpGet(url);

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, RTLoginServiceConstKey.REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, RTLoginServiceConstKey.REQUEST_TIMEOUT);

		HttpClient httpClient = new DefaultHttpClient(httpParams);
		// "t" means "temporary"
		final BufferedReader bufReader;
		int t_respCode = -1, respCode;
		try {
			HttpResponse response = httpClient.execute(get);
			InputStream in = response.getEntity().getContent();
			bufReader = new BufferedReader(new InputStreamReader(in));
			String lCurrentLine = "";
			lCurrentLine = bufReader.readLine();
			// The first body line must be an integer status; a missing or non-numeric line throws
			// and lands in the catch branch.
			t_respCode = Integer.parseInt(lCurrentLine);

			Log.d(TAG, "lCurrentLine:" + lCurrentLine + " getToken: " + t_respCode);
			if (t_respCode == 0) {
				// Status 0 means success: the second line is src, one separator character, then
				// the token. With src "abc" and line "abc=XYZ", substring(4) gives "XYZ".
				final String token = bufReader.readLine().substring(src.length() + 1);
				asyncExecute(new RTTask(this) {
					public void run() {
						tokenListener.didReceiveToken(token);
					}
				});
			} else if (t_respCode == 200 & retryCount > 0) {
				getToken(url, src, retryCount - 1, tokenListener);
			} else {
				// t_respCode is assigned twice and so cannot be captured by the task below;
				// respCode is assigned once and can.
				respCode = t_respCode;
				asyncExecute(new RTTask(this) {
					public void run() {
						tokenListener.didFailWithError(respCode);
					}
				});
			}

		} catch (Exception e) {
			// Any exception, from network, parsing or reading, is reported as ERR_WRONG_STATE (1)
			// instead of a server status.
			asyncExecute(new RTTask(this) {
				public void run() {
					tokenListener.didFailWithError(ERR_WRONG_STATE);
				}
			});
		} finally {
			if (httpClient != null) {
				// Shutting down the connection manager releases this attempt's connections; a
				// retry's own client is shut down inside the nested call first.
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	public void fetchCookiesWithUserName(String username, String token, String src,
				final RTICookiesListener cookieListener) {
		// The URL is server, cookie path, src, "&token=" and the token, with neither value
		// URL-encoded.
		final StringBuilder loginCookieURL = new StringBuilder(128);
		loginCookieURL.append(getLoginServer());
		loginCookieURL.append(RTLoginServiceConstKey.COOKIEURI);
		loginCookieURL.append(src);
		loginCookieURL.append("&token=");
		loginCookieURL.append(token);

		Thread thread = new Thread() {

			@Override
			public void run() {
				// Runs on its own thread like the token fetch, with the same retry budget.
				getYTCookiesAndCrumb(loginCookieURL.toString(), RTLoginServiceConstKey.MAX_RETRY_COUNT, cookieListener);
			}
		};

		thread.start();
	}

	private void getYTCookiesAndCrumb(final String url, final int retryCount,
				final RTICookiesListener cookieListener) {

		// the URL carries the login token, so it is not logged
		Log.d(TAG, "getCookie requested");
		HttpGet get = new HttpGet(url);

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, RTLoginServiceConstKey.REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, RTLoginServiceConstKey.REQUEST_TIMEOUT);

		HttpClient httpClient = new DefaultHttpClient(httpParams);
		// "t" means "temporary"
		final BufferedReader bufReader;
		int t_respCode = -1, respCode;
		try {
			HttpResponse response = httpClient.execute(get);
			InputStream in = response.getEntity().getContent();
			bufReader = new BufferedReader(new InputStreamReader(in));
			String lCurrentLine = "";
			lCurrentLine = bufReader.readLine();
			// Uses the same status protocol as getToken: 0 succeeds, 200 retries while retries
			// remain, anything else is passed to the listener.
			t_respCode = Integer.parseInt(lCurrentLine);

			Log.d(TAG, "lCurrentLine:" + lCurrentLine + " getCookie: " + t_respCode);
			if (t_respCode == 0) {
				// Set-Cookie headers are copied into the WebView cookie store before the body is
				// parsed, so web content can use the session even though the listener is notified
				// later.
				setWebViewYTCookies(response);
				final JSONObject cookies = new JSONObject();
				// The fetch time is stored with the cookies so a later state can measure their age
				// against cookievalidfor.
				long timeCookiesObtained = System.currentTimeMillis();
				JSONHelper.writeJONObject(cookies, "timecookiesobtained", timeCookiesObtained);

				String s;
				// Lines are matched by prefix and stored whole, prefix included; unknown lines are
				// ignored and a repeated prefix overwrites the earlier value.
				while ((s = bufReader.readLine()) != null) {
					if (s.startsWith("Y=")) {
						JSONHelper.writeJONObject(cookies, "ycookie", s);
						continue;
					}
					if (s.startsWith("T=")) {
						JSONHelper.writeJONObject(cookies, "tcookie", s);
						continue;
					}
					if (s.startsWith("crumb")) {
						JSONHelper.writeJONObject(cookies, "crumb", s);
						continue;
					}
					if (s.startsWith("cookievalidfor=")) {
						// The lifetime arrives in seconds and is stored in milliseconds:
						// "cookievalidfor=3600" becomes 3600000. A non-numeric value throws and
						// the whole fetch fails.
						String cookievalidfor = s.substring("cookievalidfor=".length());
						JSONHelper.writeJONObject(cookies, "cookievalidfor", Long.parseLong(cookievalidfor)
									* 1000L);
					}
				}
				asyncExecute(new RTTask(this) {
					public void run() {
						cookieListener.didLoginWithInfo(cookies);
					}
				});
			} else if (t_respCode == 200 & retryCount > 0) {
				getYTCookiesAndCrumb(url, retryCount - 1, cookieListener);
			} else {
				respCode = t_respCode;
				asyncExecute(new RTTask(this) {
					public void run() {
						cookieListener.didFailWithError(respCode);
					}
				});
			}
		} catch (Exception e) {
			// Exceptions here are reported as ERR_UNSUPPORTED_METHOD (2), unlike the token path,
			// which reports 1.
			asyncExecute(new RTTask(this) {
				public void run() {
					cookieListener.didFailWithError(ERR_UNSUPPORTED_METHOD);
				}
			});
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}

	}

	private void setWebViewYTCookies(HttpResponse response) {
		// Every Set-Cookie header is stored against the login server URL, whatever domain the
		// cookie names.
		Header[] cookieHeaders = response.getHeaders("Set-Cookie");
		if (cookieHeaders == null)
			return;
		CookieManager cookieManager = CookieManager.getInstance();
		// CookieSyncManager.getInstance throws unless createInstance has run, so this call must
		// come before the sync below.
		CookieSyncManager.createInstance(sEnvironment.getApplication());

		cookieManager.setAcceptCookie(true);
		for (int i = 0; i < cookieHeaders.length; i++) {
			cookieManager.setCookie(getLoginServer(), cookieHeaders[i].getValue());
		}
		// Flushes the newly set cookies to persistent storage.
		CookieSyncManager.getInstance().sync();
	}

	public void clearWebViewYTCookies() {
		CookieManager cookieManager = CookieManager.getInstance();
		// Removes every WebView cookie, not only the login ones, then syncs so the removal is
		// flushed.
		cookieManager.removeAllCookie();
		CookieSyncManager.createInstance(sEnvironment.getApplication());
		CookieSyncManager.getInstance().sync();
	}

	@Override
	public HashMap<String, RTServiceInterface> createInterfaces() {
		HashMap<String, RTServiceInterface> map = new HashMap<String, RTServiceInterface>();
		// The service exposes one interface, registered under its own handle and domain.
		map.put(HANDLE_LOGIN, new RTLoginServiceInterface(this, this.mDomain));
		return map;
	}
}
