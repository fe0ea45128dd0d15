/*
 * Runs HTTP requests over HttpURLConnection and reports the outcome through
 * LoaderListener.handleData. loadInternal opens and configures the connection in the calling
 * method. It then gives connecting, writing a POST body and reading the status code to a task on a
 * dispatcher shared by all loaders. The listener gets a throwable and a null connection for I/O
 * errors, an RTHttpException with the connection for codes of 300 and above, or null and the
 * connection on success. load converts this into an RTHttpResponse for a handler, while the file
 * downloader reads the stream itself.
 */
package com.yahoo.platform.mobile.crt.network.http;

import android.util.Log;

import com.yahoo.platform.mobile.crt.RTObject;
import com.yahoo.platform.mobile.crt.dispatch.RTDispatcher;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTHttpLoader extends RTObject {
    private static final RTDispatcher sDispatcher = new RTDispatcher();
    private static final String TAG = "RTHttpLoader";

    @Override
    public void asyncExecute(RTTask task) {
        if (task != null) {
            sDispatcher.dispatch(mDomain, task);
        }
    }

    void loadInternal(final RTHttpRequest request, final LoaderListener loadListener) {
        try {
            URL url = new URL(request.getUrl());
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            final String method = request.getMethod();

            // Only the exact METHOD_POST value configures a POST; METHOD_GET or any other value
            // uses the connection's default GET.
            if (RTHttpRequest.METHOD_POST.equals(method)) {
                byte[] body = request.getBody();
                // Fixed-length mode sends the size up front, so a 12-byte body is declared as 12.
                // A null body is declared as 0 and never written.
                connection.setFixedLengthStreamingMode(body != null ? body.length : 0);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
            }

            Map<String, String> mapHeaders = request.getHeaders();
            if (mapHeaders != null && !mapHeaders.isEmpty()) {
                Iterator<Map.Entry<String, String>> i = mapHeaders.entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry<String, String> entry = i.next();
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            asyncExecute(new RTTask(this) {
                @Override
                public void run() {
                    try {
                        connection.connect();

                        if (RTHttpRequest.METHOD_POST.equals(method)) {
                            byte[] body = request.getBody();
                            if (body != null) {
                                DataOutputStream output = new DataOutputStream(connection.getOutputStream());
                                output.write(body);
                                output.flush();
                                output.close();
                            }
                        }

                        // Response codes of 300 and above are reported as failures,
                        // with the connection still passed along.
                        int responseCode = connection.getResponseCode();
                        if (responseCode >= 300) {
                            String message = connection.getResponseMessage();
                            RTHttpException e = new RTHttpException(responseCode, message);
                            // The connection is passed along so the caller can still read the
                            // error body.
                            loadListener.handleData(e, connection);
                            return;
                        }

                        loadListener.handleData(null, connection);
                    } catch (IOException e) {
                        Log.w(TAG, "connection error " + e.getMessage());
                        loadListener.handleData(e, null);
                    }
                }
            });

        } catch (IOException e) {
            // Catches malformed URLs and openConnection errors. The listener is then called
            // directly in the calling method, before any task is dispatched.
            Log.w(TAG, "connection error " + e.getMessage());
            loadListener.handleData(e, null);
        }
    }

    /**
     * Builds a response from a finished connection, or returns null when there is none. The body
     * comes from the input stream for codes below 400 and from the error stream otherwise, so a
     * 404 reply yields its error page as the body.
     */
    private RTHttpResponse createResponse(HttpURLConnection connection) throws IOException {
        if (connection == null) {
            return null;
        }
        int code = connection.getResponseCode();
        RTHttpResponse response = new RTHttpResponse();
        response.setResponseCode(code);
        response.setResponseMessage(connection.getResponseMessage());

        InputStream stream;
        if (code < 400) {
            stream = connection.getInputStream();
        } else {
            stream = connection.getErrorStream();
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int read = 0;
        // The error stream is null when the server sent no error body.
        if (stream != null) {
            while ((read = stream.read(b)) != -1) {
                output.write(b, 0, read);
            }
        }
        byte[] body = output.toByteArray();
        response.setBody(body);

        Map<String, List<String>> mapHeaders = connection.getHeaderFields();
        Map<String, String> ret = new HashMap<String, String>();

        if (mapHeaders != null) {
            Iterator<Map.Entry<String, List<String>>> i = mapHeaders.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, List<String>> entry = i.next();
                List<String> list = entry.getValue();
                // Only the first value of each header is kept, and the null-key entry that
                // HttpURLConnection uses for the status line is skipped.
                if (list.size() > 0 && entry.getKey() != null) {
                    ret.put(entry.getKey(), list.get(0));
                }
            }
        }
        response.setHeaders(ret);
        return response;
    }

    /**
     * Answers through handler: onSuccess with the response for codes below 300, or onFailure with
     * the throwable and a response for error codes. When the connection failed or reading it
     * threw, onFailure gets a null response.
     */
    public void load(final RTHttpRequest request, final RTHttpResponseHandler handler) {
        loadInternal(request, new LoaderListener() {
            @Override
            public void handleData(Throwable t, HttpURLConnection connection) {
                try {
                    RTHttpResponse response = createResponse(connection);
                    if (t == null) {
                        handler.onSuccess(response);
                    } else {
                        handler.onFailure(t, response);
                    }
                } catch (IOException e) {
                    // A read error replaces the original throwable, even when the request had
                    // already failed.
                    handler.onFailure(e, null);
                }
            }
        });
    }

    interface LoaderListener {
        public void handleData(Throwable t, HttpURLConnection connection);
    }
}
