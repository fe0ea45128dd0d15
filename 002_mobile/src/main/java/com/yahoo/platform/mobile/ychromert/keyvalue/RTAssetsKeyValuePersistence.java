/*
 * Reads namespaces as read-only JSON files from the application's assets, optionally under a
 * sub-folder. Removal does nothing and no output stream is offered, so the base putKeyValue
 * returns false here.
 */
package com.yahoo.platform.mobile.ychromert.keyvalue;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RTAssetsKeyValuePersistence extends RTBaseKeyValuePersistence {

	private static final String TAG = "RTAssetsKeyValuePersistence";
	
	private final Context mContext;
	private final String  mPath;
	
	public RTAssetsKeyValuePersistence(final Context context, final String path){
		mContext = context;
		mPath = formatPath(path);
	}

	//NO WRITE permission
	@Override
	public void removeKeyValue(final String szNamespace){}
	
	@Override
	public InputStream getInputStream(final String szNamespace) {
		// With path "config" formatted to "config/", namespace "defaults" opens
		// "config/defaults.json". A missing asset raises IOException and yields null, which makes
		// getKeyValue return null.
		AssetManager assetsManager = mContext.getAssets();
		try {
			if ( mPath != null )
				return assetsManager.open(mPath 	   + szNamespace + FILENAME_POSTFIX);
			else 
				return assetsManager.open(szNamespace + FILENAME_POSTFIX);
		} catch (IOException e) {
			Log.e(TAG, "getInputStream() : return null");
			return null;
		}
	}
	
	
	//NO WRITE permission
	@Override
	public OutputStream getOutputStream(final String szNamespace) {
		return null;
	}
}
