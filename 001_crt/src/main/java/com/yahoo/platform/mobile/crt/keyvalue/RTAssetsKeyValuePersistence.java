/*
 * Supplies JSON key-value data from the app's bundled assets, optionally under a folder, for the
 * base class to parse. Assets are read-only, so saving always fails and removal does nothing.
 */
package com.yahoo.platform.mobile.crt.keyvalue;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RTAssetsKeyValuePersistence extends RTBaseKeyValuePersistence {

	private static final String TAG = "RTAssetsKeyValuePersistence";

	private final Context mContext;
	private final String mPath;

	public RTAssetsKeyValuePersistence(Context context, String path) {
		mContext = context;
		mPath = formatPath(path);
	}

	@Override
	public void removeKeyValue(String namespace) {

	}

	@Override
	public InputStream getInputStream(String namespace) {
		AssetManager manager = mContext.getAssets();
		try {
			// mPath is null when the constructor got a null or empty path, so the file is opened
			// from the assets root; otherwise it already ends in a separator, e.g. "cfg" and "app"
			// open "cfg/app.json".
			if (mPath != null) {
				return manager.open(mPath + namespace + FILENAME_POSTFIX);
			}
			return manager.open(namespace + FILENAME_POSTFIX);
		} catch (IOException e) {
			// A missing asset gives null, which getKeyValue treats as no data.
			Log.e(TAG, "getInputStream() : return null");
			return null;
		}
	}

	@Override
	public OutputStream getOutputStream(String namespace) {
		// return null because we can not write any thing into assets files
		return null;
	}

}
