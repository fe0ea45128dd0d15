/*
 * Gathers the login service's shared constants so that senders and receivers use the same literal
 * names. They cover callback names sent to watchers and sessions, and keys used in callback
 * parameters, the key-value store and credential JSON. They also hold login error codes, column
 * names of the accounts table, request paths, response field prefixes and a request timeout.
 */
package com.yahoo.platform.mobile.crt.service.login;

public class RTLoginServiceConstKey {

	/* Keys in the credentials */
	public static final String KEY_LOGIN_KEYVALUESTORE_NAMESPACE = "com.yahoo.sLogin";
	public static final String KEY_PROVIDER_VALUE_YAHOO = "yahoo";

	/* Constants for accessing the normal key value store */
	public static final String KEY_LOGIN_KEYVALUESTORE_SRC = "src";
	public static final String KEY_LOGIN_KEYVALUESTORE_SERVER = "server";
	/**
	 * Names the config store entry that holds a JSON object with user and provider keys. The
	 * logged-in state writes it, and the logged-out and authentication-error states remove it and
	 * then call synchronize.
	 */
	public static final String KEY_LOGIN_KEYVALUESTORE_LOGGEDINUSERINFO = "loggedInUserInfo";

	/* Constants for the type of callbacks for informing the developer */
	public static final String CALLBACK_REQUIRE_USERNAME_AND_PASSWORD = "requireUserNameAndPassword";
	public static final String CALLBACK_ACQUIRING_PASSWORD = "acquiringPassword";

	public static final String CALLBACK_CANCEL = "cancel";

	public static final String CALLBACK_LOGGED_OUT = "loggedOut";
	public static final String CALLBACK_LOGGING_IN = "loggingIn";
	public static final String CALLBACK_ACQUIRING_TOKEN = "acquiringToken";
	public static final String CALLBACK_ACQUIRING_COOKIES = "acquiringCookies";
	public static final String CALLBACK_LOGGED_IN = "loggedIn";

	public static final String CALLBACK_AUTHERROR = "authError";

	public static final String CALLBACK_COOKIE_EXPIRED = "cookiesExpired";
	public static final String CALLBACK_REFRESH_COOKIES = "refreshingCookies";

	/********** Various sessions callback ***************/
	public static final String CALLBACK_SESSISON_IDLE = "idle";
	public static final String CALLBACK_SESSISON_DEFENDEDCOOKIES = "defendedCookies";

	/* Keys in the session call parameters */
	public static final String KEY_TYPE = "type";
	public static final String KEY_USER = "user";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_REMEMBERME = "saveCredentials";
	public static final String KEY_TOKEN = "token";
	public static final String KEY_PROVIDER = "provider";
	public static final String KEY_NATIVEY = "nativeYahoo";
	public static final String KEY_WEB = "web";
	public static final String KEY_WEBFB = "webFB";
	public static final String KEY_WEBGOOGLE = "webGoogle";

	/**
	 * A cookie fetch result holds this obtained time as a long, which is copied into the
	 * credentials. The logged-in state reads it together with cookievalidfor to time cookie
	 * expiry.
	 */
	public static final String KEY_TIME_COOKIES_OBTAINED = "timecookiesobtained";
	/**
	 * The authentication-error state puts its numeric error code under this key, so receivers read
	 * it as code.
	 */
	public static final String KEY_AUTH_ERROR = "code";
	

	// Retry limit and login error codes
	public static final int MAX_RETRY_COUNT = 3;
	public static final int YAHOO_LOGIN_NO_ERROR = 0;
	public static final int YAHOO_LOGIN_UNABLE_TOGETTOKEN = 1;
	public static final int YAHOO_LOGIN_UNABLE_TOGETCOOKIES = 2;
	
	public static final int YAHOO_LOGIN_GENERAL = 100;
	public static final int YAHOO_LOGIN_UDBISDOWN = 200;
	public static final int YAHOO_LOGIN_INVALID_CREDENTIALS = 1212;
	public static final int YAHOO_LOGIN_ANTIBOTSTATE = 1213;
	public static final int YAHOO_LOGIN_ANTIBOTSTATEMAXTRIES = 1214;
	public static final int YAHOO_LOGIN_LOCKEDSTATE = 1218;
	public static final int YAHOO_LOGIN_SPECIALHANDLINGFLAG = 1221;
	public static final int YAHOO_LOGIN_INVALIDUID = 1235;
	public static final int YAHOO_LOGIN_SYSTEMISDOWN = 1236;
	
	// Key in JSONStore
	public static final String KEY_DB_NAME = "name";
	public static final String KEY_DB_VERSION = "version";
	
	// SQLDB
	public static final String DB_NAME = "accounts.db";
	public static final int DB_VERSION = 1;
	
	/**
	 * Column names of the accounts table. ycookie, tcookie, crumb and cookievalidfor also serve as
	 * keys in the JSON info that a cookie fetch hands to the cookies listener.
	 */
	public static final String _ID = "_id";
	public static final String TABLE_NAME = "accounts";
	public static final String USERNAME = "username";
	public static final String TOKEN = "token";
	public static final String CRUMB = "crumb";
	public static final String SSL = "sslCookie";
	public static final String COOKIEVALIDFOR = "cookievalidfor";
	public static final String YCOOKIE = "ycookie";
	public static final String TCOOKIE = "tcookie";
	public static final String APPID = "appid";
	public static final String AO = "ao";
	
	public static final String SUCCESS = "success";
	public static final String FAILURE = "failure";

	// Login server and request paths
	public static final String YAHOO_LOGIN_SERVER = "https://login.yahoo.com";
	/**
	 * Both paths end in a query parameter name, so the value is appended directly after it, for
	 * example a user name after login= or a src after src=.
	 */
	public static final String TOKENURI = "/config/pwtoken_get?login=";
	public static final String COOKIEURI = "/config/pwtoken_login?src=";
	
	public static final String HTTP_HEADER_SET_COOKIE = "Set-Cookie";
	public static final String RESPONSE_COOKIE = "Cookie";
	public static final String RESPONSE_CRUMBTOK = "crumb";
	/**
	 * Each response prefix keeps its trailing = as part of the constant, so it names the start of
	 * a name=value pair.
	 */
	public static final String RESPONSE_SSL = "SSL=";
	public static final String RESPONSE_YTOK = "Y=";
	public static final String RESPONSE_TTOK = "T=";
	public static final String RESPONSE_COOKIEVALIDFOR = "cookievalidfor=";
	
	// Timeout value
	public static final int REQUEST_TIMEOUT = 30000;
}
