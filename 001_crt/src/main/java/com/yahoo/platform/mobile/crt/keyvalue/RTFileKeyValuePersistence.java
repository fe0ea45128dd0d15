/*
 * Stores each namespace as a JSON file in the app's private files directory, optionally in a
 * subfolder. It gives the base class streams to read or overwrite that file, and it deletes the
 * file on removal.
 */
package com.yahoo.platform.mobile.crt.keyvalue;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class RTFileKeyValuePersistence extends RTBaseKeyValuePersistence {

	private static final String TAG = "RTFileKeyValuePersistence";

	private final File mPath;

	public RTFileKeyValuePersistence(Context context, String path) {
		String formatedPath = formatPath(path);
		if (formatedPath != null) {
			mPath = new File(context.getFilesDir(), formatedPath);
		} else {
			mPath = context.getFilesDir();
		}
		// Creates the folder up front so that opening an output stream later does not fail on a
		// missing parent; the result is ignored.
		mPath.mkdirs();
	}

	@Override
	public void removeKeyValue(String namespace) {
		File f = new File(mPath, namespace + FILENAME_POSTFIX);
		// Deleting a file that does not exist just returns false, and that is ignored.
		f.delete();
	}

	@Override
	public InputStream getInputStream(String namespace) {
		try {
			return new FileInputStream(new File(mPath, namespace + FILENAME_POSTFIX));
		} catch (FileNotFoundException e) {
			Log.e(TAG, "getInputStream() return null");
			return null;
		}
	}

	@Override
	public OutputStream getOutputStream(String namespace) {
		try {
			// Opening the stream truncates any existing file, so each save replaces the whole
			// namespace.
			return new FileOutputStream(new File(mPath, namespace + FILENAME_POSTFIX));
		} catch (FileNotFoundException e) {
			Log.e(TAG, "getOutputStream() : return null");
			return null;
		}
	}

}
