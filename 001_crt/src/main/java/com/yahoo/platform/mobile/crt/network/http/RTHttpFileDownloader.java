/*
 * Downloads an HTTP resource into a file, resuming where an existing file ends. download adds a
 * Range header for a non-empty file and hands the request to an RTHttpLoader. The loader callback
 * opens the file in append or overwrite mode based on the status code, copies the body in through
 * s_Factory, and reports to the optional listener. Loader errors, including status codes of 300
 * and above, go straight to onFailure without touching the file.
 */
package com.yahoo.platform.mobile.crt.network.http;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class RTHttpFileDownloader {

    private static final String TAG = "RTHttpFileDownloader";

    static interface OutputStreamFactory {
        OutputStream createOutputStream(File file, boolean isAppend) throws IOException;
    }

    /**
     * Package-visible and not final, so code in this package can substitute another stream source.
     */
    static OutputStreamFactory s_Factory = new OutputStreamFactory() {
        public OutputStream createOutputStream(File file, boolean isAppend) throws IOException {
            return new FileOutputStream(file, isAppend);
        }
    };

    /**
     * Downloads the requested resource into the given file. If the file already has content,
     * a range header is sent and the data is appended when the server answers with 206.
     *
     * @param request the request to execute.
     * @param file the target file.
     * @param downloaderListener notified of success or failure, may be null.
     */
    public void download(final RTHttpRequest request, final File file,
            final RTHttpFileDownloaderListener downloaderListener) {

        RTHttpLoader loader = new RTHttpLoader();
        Long length = file.length();
        // If file exists attempt to resume downloading
        if (length > 0) {
            // The offset is the current file size, so a 500-byte file requests bytes=500-. The
            // header is written into the request's own map, so the request keeps it afterwards.
            String str = String.format("bytes=%d-", (length.intValue()));
            request.getHeaders().put("Range", str);
        }
        loader.loadInternal(request, new RTHttpLoader.LoaderListener() {
            @Override
            public void handleData(Throwable t, HttpURLConnection connection) {
                OutputStream stream = null;
                try {
                    if (t == null) {
                        int responseCode = connection.getResponseCode();
                        // If server accepted range GET request.
                        if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                            // A 206 continues after the existing bytes. Any other success code,
                            // such as 200 from a server that ignored the range, truncates the file
                            // and rewrites it.
                            stream = s_Factory.createOutputStream(file, true);
                        } else {
                            stream = s_Factory.createOutputStream(file, false);
                        }
                        byte buffer[] = new byte[1024];
                        InputStream inputStream = connection.getInputStream();
                        int count = 0;
                        while ((count = inputStream.read(buffer)) != -1) {
                            stream.write(buffer, 0, count);
                        }
                        stream.close();
                        if (downloaderListener != null) {
                            downloaderListener.onSuccess();
                        }
                    } else {
                        if (downloaderListener != null) {
                            downloaderListener.onFailure(t);
                        }
                    }
                } catch (IOException e) {
                    Log.w(TAG, "io error " + e.getMessage());
                    if (downloaderListener != null) {
                        downloaderListener.onFailure(e);
                    }
                    // This is reached only once the stream was opened, so a failure before that
                    // leaves the file alone. Otherwise the file is deleted, including any bytes
                    // kept from earlier attempts.
                    if (stream != null) {
                        try {
                            stream.close();
                            file.delete();
                        } catch (IOException e2) {
                            Log.w(TAG, "io error " + e2.getMessage());
                        }
                    }
                }
            }
        });
    }
}
