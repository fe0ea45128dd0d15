/*
 * Mutable holder for one account's login state: user name, provider, token, crumb, two cookie
 * strings and two long cookie timing values. Each field has a getter and a setter, with no
 * validation. RTLoginCredentialStore copies these fields into a JSON record and back.
 */
package com.yahoo.platform.mobile.crt.service.login;

public class RTLoginCredentials {

    /**
     * User name and provider are concatenated into the storage key, so if either is unset the key
     * contains the text "null".
     */
    private String mUserName;
    private String mToken;
    private String mYCookie;
    private String mTCookie;
    private String mProvider;
    private String mCrumb;
    /**
     * Both long fields default to 0, the same value the store's loader sets when a record lacks
     * them.
     */
    private long mCookiesValidFor;
    private long mTimeCookiesObtained;

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        this.mUserName = userName;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    public String getYCookie() {
        return mYCookie;
    }

    public void setYCookie(String yCookie) {
        this.mYCookie = yCookie;
    }

    public String getTCookie() {
        return mTCookie;
    }

    public void setTCookie(String t_Cookie) {
        this.mTCookie = t_Cookie;
    }

    public String getProvider() {
        return mProvider;
    }

    public void setProvider(String provider) {
        this.mProvider = provider;
    }

    public String getCrumb() {
        return mCrumb;
    }

    public void setCrumb(String crumb) {
        this.mCrumb = crumb;
    }

    public long getCookiesValidFor() {
        return mCookiesValidFor;
    }

    public void setCookiesValidFor(long cookiesValidFor) {
        mCookiesValidFor = cookiesValidFor;
    }

    public long getTimeCookiesObtained() {
        return mTimeCookiesObtained;
    }

    public void setTimeCookiesObtained(long timeCookiesObtained) {
        mTimeCookiesObtained = timeCookiesObtained;
    }
}
