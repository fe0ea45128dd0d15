package com.yahoo.platform.mobile.crt.network.http;

/**
 * Callbacks for a file download; they run on the loader's dispatch thread, not the caller's.
 */
public interface RTHttpFileDownloaderListener {
    /**
     * Successfully downloaded file.
     */
    void onSuccess();

    /**
     * Failure in downloading file.
     *
     * @param e the exception.
     */
    void onFailure(Throwable e);
}
