/*
 * Extracts a zip archive into a target directory. unzip does this on the caller's thread, while
 * asyncUnzip runs it as an RTTask and reports the result to a Callback. unzip streams each entry,
 * checks that it resolves inside the target, creates its parent directories and copies its bytes
 * in 4096-byte chunks.
 */
package com.yahoo.platform.mobile.crt.util;

import android.util.Log;

import com.yahoo.platform.mobile.crt.RTObject;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress extends RTObject {
	private String _zipFile;
	private String _location;

	public static interface Callback {
	    public void onSuccess();
	    public void onFailure(Throwable e);
	}

	public Decompress(String zipFile, String location) {
		_zipFile = zipFile;
		// The trailing separator lets entry names be joined by concatenation, e.g. "/data/out" and
		// "a/b.txt" give "/data/out/a/b.txt".
		_location = location + File.separator;

		_dirChecker("");
	}

	public void asyncUnzip(final Callback callback) {
		asyncExecute(new RTTask(this) {
			@Override
			public void run() {
				try {
					Decompress.this.unzip();
				} catch (IOException e) {
					// Returning here keeps onSuccess from also firing after a failure.
					callback.onFailure(e);
					return;
				}
				callback.onSuccess();
			}
		});
	}

	public void unzip() throws IOException {
		final FileInputStream fin = new FileInputStream(_zipFile);
		try {
			final ZipInputStream zin = new ZipInputStream(fin);
			try {
				ZipEntry ze = null;
				while ((ze = zin.getNextEntry()) != null) {
					File outFile = new File(_location + ze.getName());
					// Reject entries, directories included, that would land outside the target
					// directory, before any directory is made for them
					if (!(outFile.getCanonicalPath() + File.separator).startsWith(new File(_location).getCanonicalPath() + File.separator)) {
						throw new IOException("Zip entry outside target dir: " + ze.getName());
					}
					if (ze.isDirectory()) {
						_dirChecker(ze.getName());
					} else {
						// The parent is taken from the entry name alone, so _dirChecker resolves
						// it under the target, e.g. "a/b.txt" creates "a".
						File f = new File(ze.getName());
						if (f.getParent() != null) {
							_dirChecker(f.getParent());
						}
						final FileOutputStream fout = new FileOutputStream(outFile);
						try {
							byte[] buffer = new byte[4096];
							int len = 0;
							while((len = zin.read(buffer)) != -1) {
								fout.write(buffer, 0, len);
							}
							zin.closeEntry();
						} finally {
							fout.close();
						}
					}
				}
			} finally {
				zin.close();
			}
		} finally {
			fin.close();
		}
	}

	private void _dirChecker(String dir) {
		File f = new File(_location + dir);

		if(!f.isDirectory()) {
			// A failed mkdirs is only logged, so a later file write into that directory fails with
			// an IOException.
			if (!f.mkdirs()) {
				Log.d("Decompress", "make dir fail " + f.getPath());
			}
		}
	}

}
