/*
 * Removes package folders of a snapshot that no database row refers to any more. It lists the
 * local path of every package row, then deletes each subdirectory of the snapshot's package folder
 * whose absolute path is not in that set. Plain files are left alone, and the query result is
 * passed to the caller on success.
 */
package com.yahoo.platform.mobile.crt.service.Package.database;

import android.util.Log;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTICallback;
import com.yahoo.platform.mobile.crt.service.Package.PackageFileUtil;
import com.yahoo.platform.mobile.crt.service.Package.RTPackageDataModelCallback;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Package Database Clean Handler
 */
public class RTPackageDBCleanHandler extends RTPackageDBHandler
{
    private static final String TAG = "RTPackageDBCleanHandler";
    /**
     * Supplies the snapshot folder location and does the recursive removal.
     */
    private PackageFileUtil mFileUtil = null;

    public RTPackageDBCleanHandler(RTDomain rt, RTPackageDBHelper dbHelper, PackageFileUtil fileUtil)
    {
        super(rt, dbHelper);
        mFileUtil = fileUtil;
    }

    //======================================================================
    // Package Data Model Task Executor
    //======================================================================
    /**
     * Clean local package for snapshot
     *
     * @param snapshot  - snapshot id
     * @param callback  - operation result callback
     */
    public void cleanPackagesForSnapshot(final String snapshot, final RTPackageDataModelCallback callback)
    {
        final File localFolder = mFileUtil.getSnapshotPackagesFolderPath(snapshot);

        // A missing folder counts as nothing to clean, so the caller gets success with a null
        // value and no query is run.
        if (!localFolder.exists()) {
            Log.e(TAG, "cleanPackagesForSnapshot() - folder for snapshot:"+snapshot+" not exist");
            callback.onSuccess(null);
            return;
        }

        RTICallback cbQuery = new RTICallback() {
            @Override
            public void onComplete(RTCallResult cr) {
                if (cr.mResultName == "success") {
                    // Holds the local paths of all packages in the table, since the query does not
                    // filter by snapshot.
                    Set<String> localSet = new HashSet<String>();
                    final JSONObject dbResult = cr.mResultValue;
                    if (null != dbResult) {
                        final JSONArray rows = dbResult.optJSONArray("result");
                        if (null != rows && rows.length() > 0) {
                            for(int i = 0; i < rows.length(); i++) {
                                String localPath = rows.optJSONObject(i).optString("local");
                                // Rows with an empty local value are skipped and protect no
                                // folder.
                                if (!localPath.isEmpty()) {
                                    localSet.add(localPath);
                                }
                            }
                        }
                    }

                    File[] files = localFolder.listFiles();
                    if (files != null && files.length > 1) {
                        for(int i = 0; i < files.length; i++) {
                            // Matching uses exact string equality, so a directory survives only
                            // when its absolute path equals a stored local value; for example, a
                            // stored "/x/s1/a" keeps the directory whose absolute path is
                            // "/x/s1/a".
                            if(files[i].isDirectory() &&
                                    !localSet.contains(files[i].getAbsolutePath()) ) {
                                mFileUtil.removeFolderAndFiles(files[i]);

                                Log.d(TAG, "cleanPackagesForSnapshot() - remove package:"+files[i].getName());
                            }
                        }
                    }

                    // The caller receives the raw query result and not the list of removed
                    // folders.
                    callback.onSuccess(cr.mResultValue);
                } else {
                    callback.onFailure(cr.mResultValue);
                }
            }
        };

        queryLocalPackages(cbQuery);
    }

    //======================================================================
    // Package Data Model DB Operations
    //======================================================================
    /**
     * Query the local paths of all packages
     *
     * @param callback          - operation result callback
     */
    private void queryLocalPackages(RTICallback callback) {
        // Runs outside any transaction and returns every package row's local column under
        // "result".
        String query = "SELECT local FROM packages";
        mDatabaseHelper.executeQuery(query, callback);
    }
}
