/*
 * Stores each namespace as a JSON file inside the app's private files directory, or inside a
 * sub-directory of it that is created at construction.
 */
package com.yahoo.platform.mobile.ychromert.keyvalue;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class RTFileKeyValuePersistence extends RTBaseKeyValuePersistence{
	private static final String TAG = "RTFileKeyValuePersistence";
	
	private final File mPath;
	
	/**
	 * File access persistence, located under the application's files directory.
	 *  
	 * @param context Context
	 * @param path String, sub-directory of the files directory, or null
	 */
	public RTFileKeyValuePersistence(final Context context, final String path){
        String formattedPath = formatPath(path);
		if ( formattedPath != null )
            mPath = new File(context.getFilesDir(), formattedPath);
		else
            mPath = context.getFilesDir();
        
	    mPath.mkdirs();
	}
	
	@Override
	public void removeKeyValue(final String namespace){
        File file = new File(mPath, namespace + FILENAME_POSTFIX);
		// The boolean from delete is ignored, so removing a namespace that has no file is not an
		// error.
		file.delete();
	}
	
	@Override
	public InputStream getInputStream(final String namespace){
		try {
			// A missing file makes FileNotFoundException, which is logged and returned as null, so
			// getKeyValue yields null.
			return new FileInputStream(new File(mPath,namespace + FILENAME_POSTFIX));
		} catch (FileNotFoundException e) {
			Log.e(TAG, "getInputStream() return null");
			return null;
		}
	}
	
	@Override
	public OutputStream getOutputStream(final String namespace){
		try {
			// FileOutputStream truncates an existing file, so each save replaces the whole
			// namespace.
			return new FileOutputStream(new File(mPath,namespace + FILENAME_POSTFIX));
		} catch (FileNotFoundException e) {
			Log.e(TAG,"getOutputStream() : return null");
			return null;
		}
	}
	
}
