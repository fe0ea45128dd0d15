package com.yahoo.platform.mobile.crt.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plain stand-in for the sign-in server that the sLogin service (RTLoginService) talks to; it is
 * not a sign-in service, only enough of one to let the service run on this machine.
 * One account, named by its own settings. GET /config/pwtoken_get?login=&passwd=&src= answers
 * "0" and the line "src=token" with a new token for each sign-in, or an error code (1212 wrong
 * password, 1235 unknown user). GET /config/pwtoken_login?src=&token= answers "0", the Y= and T=
 * cookie lines (also sent as Set-Cookie), a crumb and cookievalidfor (seconds); a token it no
 * longer accepts (unknown or older than the token lifetime) gets the expired answer "2".
 * Start: java -Dlogin.user=ann -Dlogin.password=secret stubs/java/com/yahoo/platform/mobile/crt/stubs/LoginServer.java
 * (optional -Dlogin.port= (default 8090), -Dlogin.cookievalidfor= (3600), -Dlogin.tokenvalidfor= (86400));
 * then point the app at it with "server": "http://127.0.0.1:PORT" in keyvalue/com.yahoo.sLogin.json.
 */
public class LoginServer {
    public static final int OK = 0;
    public static final int EXPIRED = 2;
    public static final int WRONG_PASSWORD = 1212;
    public static final int UNKNOWN_USER = 1235;

    private final String mUser;
    private final String mPassword;
    private final long mCookieValidFor;
    private final long mTokenValidForMs;
    private final Map<String, Long> mTokens = new ConcurrentHashMap<String, Long>();
    private final SecureRandom mRandom = new SecureRandom();
    private HttpServer mServer;

    /** cookieValidFor and tokenValidFor are in seconds. */
    public LoginServer(String user, String password, long cookieValidFor, long tokenValidFor) {
        mUser = user;
        mPassword = password;
        mCookieValidFor = cookieValidFor;
        mTokenValidForMs = tokenValidFor * 1000L;
    }

    /** Listens on 127.0.0.1 (port 0: a free port) and returns the server URL, "http://127.0.0.1:PORT". */
    public String start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/config/pwtoken_get", this::token);
        mServer.createContext("/config/pwtoken_login", this::cookies);
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void token(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        if (!mUser.equals(q.get("login"))) {
            answer(ex, UNKNOWN_USER + "\n");
        } else if (!mPassword.equals(q.get("passwd"))) {
            answer(ex, WRONG_PASSWORD + "\n");
        } else {
            String token = random();
            mTokens.put(token, System.currentTimeMillis());
            answer(ex, OK + "\n" + q.get("src") + "=" + token + "\n");
        }
    }

    private void cookies(HttpExchange ex) throws IOException {
        Long issued = mTokens.get(String.valueOf(query(ex).get("token")));
        if (issued == null || System.currentTimeMillis() - issued > mTokenValidForMs) {
            answer(ex, EXPIRED + "\n");
            return;
        }
        String y = "Y=" + random();
        String t = "T=" + random();
        ex.getResponseHeaders().add("Set-Cookie", y + "; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", t + "; Path=/");
        answer(ex, OK + "\n" + y + "\n" + t + "\ncrumb=" + random() + "\ncookievalidfor=" + mCookieValidFor + "\n");
    }

    private String random() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            s.append(Integer.toHexString(mRandom.nextInt(16)));
        }
        return s.toString();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void answer(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        String user = System.getProperty("login.user");
        String password = System.getProperty("login.password");
        if (user == null || password == null) {
            System.err.println("set -Dlogin.user= and -Dlogin.password=");
            System.exit(2);
        }
        LoginServer server = new LoginServer(user, password,
                Long.getLong("login.cookievalidfor", 3600), Long.getLong("login.tokenvalidfor", 86400));
        System.out.println("sign-in stand-in for " + user + " at "
                + server.start(Integer.getInteger("login.port", 8090)));
    }
}
