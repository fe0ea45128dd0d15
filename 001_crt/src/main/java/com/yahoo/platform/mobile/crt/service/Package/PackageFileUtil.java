/*
 * Finds, opens and cleans package files kept in two places: on disk under a "packages" folder
 * inside the app's files folder, with one subfolder per snapshot, and in the bundled assets under
 * a "packages" folder. Disk paths come from getSnapshotPackagesFolderPath, which creates the
 * shared "packages" folder when needed, and both getNextUnusedFolderForPackage and
 * cleanSnapshotPackagesFolder build on it. Asset access goes through the AssetManager passed to
 * the constructor, to list top-level packages, open files and parse each package's package.json.
 * Open, list and parse failures are caught and returned as null instead of being thrown.
 */
package com.yahoo.platform.mobile.crt.service.Package;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageFileUtil {
    /**
     * Constants
     */
	private final String TAG = "PackageFileUtil";

    private final String PACKAGE_JSON_FILE = "package.json";

    private final String FILE_PACKAGES_PATH = "packages";

    private final String DEFAULT_ASSET_PATH = "packages";

    /**
     * Limit on the numbered folders tried for one package: suffixes run from _0 to _99, and after
     * that getNextUnusedFolderForPackage gives up.
     */
    private final int MAX_PACKAGE_VERSION = 100;
    
    /**
     * Member objects
     */
    private File mAppFileFolder;
    
    AssetManager mAssetsMgr;
    
    /**
     * Constructor.
     */
    public PackageFileUtil(File appFileFolder, AssetManager assetsMgr) {
        mAppFileFolder = appFileFolder;
        mAssetsMgr = assetsMgr;
    }

    /**
     * Recursively delete folder and its file
     * 
     * @param file
     *            File object
     */
    public void removeFolderAndFiles(File file) {
        // A missing file only produces a log line, so calling this on a folder that is already
        // gone does nothing else.
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                // Children are removed first, depth first, because File.delete cannot remove a
                // directory that still has entries.
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    removeFolderAndFiles(files[i]);
                }
                file.delete();;
            }
        } else {
            Log.d(TAG, "removeFolderAndFiles(): file doesn't exist.");
        }
    }
    
    /**
     * Returns the first path segment, skipping one leading slash: "/orange/index.html" and
     * "orange/a.js" both give "orange". A path with no slash after the name, such as "orange" or
     * "/orange", gives null, as does a null or one-character path, because end is then -1 and not
     * greater than start.
     */
    public String getPackageNameFromPath(String path) {
        if ((null == path) || (path.length() <= 1)) {
            return null;
        }

        // find package name
        int start = 0;
        int end = path.indexOf("/");
        if (end == 0) {
            start = 1; // ignore slash
            end = path.indexOf("/", start);
        }
        if (end <= start) {
            return null;
        }

        return path.substring(start, end);
    }

    public File getSnapshotPackagesFolderPath(String snapshotName) {
        if (null == snapshotName) {
            return null;
        }
        
        // Only the shared packages folder is created here; the snapshot subfolder is named but not
        // created.
        final File pkg = new File(mAppFileFolder, FILE_PACKAGES_PATH);
        if (!pkg.exists()) {
            pkg.mkdir();
        }
        
        return new File(pkg, snapshotName);
    }

    /**
     * Tries pkgName_0, pkgName_1 and so on inside the snapshot folder and returns the first path
     * that does not exist. For example, with orange_0 and orange_1 present it returns
     * ".../orange_2". It returns null when all MAX_PACKAGE_VERSION names are taken, and it never
     * creates the folder.
     */
    public String getNextUnusedFolderForPackage(String pkgName, String snapshotName) {
        String downloadPath = getSnapshotPackagesFolderPath(snapshotName).getPath() + File.separator + pkgName;

        for (int i = 0; i < MAX_PACKAGE_VERSION; ++i) {
            String newDataPath = downloadPath + "_" + String.valueOf(i);

            File folder = new File(newDataPath);
            if (!folder.exists()) {
                return newDataPath;
            }
        }
        return null;
    }

    /**
     * Returns what follows the first occurrence of pkgName, so path "/orange/js/app.js" with
     * "orange" gives "/js/app.js". The path comes back unchanged when pkgName is null or not
     * found. The match is by substring, so it can fall inside a longer segment such as "myorange".
     */
    public String getSubPathInPackage(String path, String pkgName) {
        if (null == pkgName) return path;
        
        int start = path.indexOf(pkgName);

        if (start < 0) {
            return path;
        }

        return path.substring(start + pkgName.length());
    }
    
    /**
     * Deletes the snapshot folder and everything under it; a null snapshot name does nothing.
     */
    public void cleanSnapshotPackagesFolder(String snapshotName) {
        File pkgFolder = getSnapshotPackagesFolderPath(snapshotName);
        if (null != pkgFolder) {
            removeFolderAndFiles(pkgFolder);
        }
    }

    /**
     * The caller owns and must close the returned stream; null means the file is missing or could
     * not be opened.
     */
    public InputStream openDiskFile(String path) {
        File file = new File(path);
        
        if (file.exists()) {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                
            }
        }

        return null;
    }

    public InputStream openAssetFile(String path) {
        // The path is relative to the packages asset folder, so "orange/index.html" opens the
        // asset "packages/orange/index.html".
        String assetPath = FILE_PACKAGES_PATH + File.separator + path;
        try {
            final InputStream inputStream = mAssetsMgr.open(assetPath);
            return inputStream;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String[] getAssetsTopPackages() {
        String[] topFolder = null;
        try {
            topFolder = mAssetsMgr.list(DEFAULT_ASSET_PATH);

            // keep only top level folders that have contents
            if (topFolder != null && topFolder.length > 0) {
                List<String> folders = new ArrayList<String>();

                for (int i = 0; i < topFolder.length; ++i) {
                    // A top-level entry is kept only if listing it gives at least one entry, so
                    // plain files and empty folders are dropped.
                    String[] subFolder = mAssetsMgr.list(DEFAULT_ASSET_PATH + File.separator +topFolder[i]);
                    if (subFolder != null && subFolder.length > 0) {
                        folders.add(topFolder[i]);
                    }
                }

                if(folders.size() > 0) {
                    topFolder = null;
                    // Copies the kept names into an array in their listing order.
                    String[] topAssetFolder = new String[folders.size()];
                    Iterator<String> iter = folders.iterator();
                    int j = 0;
                    while(iter.hasNext()) {
                        topAssetFolder[j] = iter.next();
                        j++;
                    }
                    return topAssetFolder;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "getAssetsTopPackages() : asset manager list error.");
            return null;
        }
        return topFolder;
    }
    
    /**
     * Reads packages/<PackagePath>/package.json from the assets as UTF-8, in 1024-character
     * chunks, and parses it. Returns null if the file cannot be opened or read or is not valid
     * JSON.
     */
    public JSONObject loadPackageJsonFile(String PackagePath){
        InputStream is = null;
        InputStreamReader reader = null;
        JSONObject value = null;
        try {
            is = mAssetsMgr.open(DEFAULT_ASSET_PATH + File.separator + PackagePath + File.separator + PACKAGE_JSON_FILE);
            reader = new InputStreamReader(is, "UTF-8");
            final StringBuilder strBuilder = new StringBuilder();
            char[] buf = new char[1024];
            int readRet = 0;
            while ((readRet = reader.read(buf)) > 0) {
                strBuilder.append(buf, 0, readRet);
            }
            value = new JSONObject(strBuilder.toString());
        }  catch (UnsupportedEncodingException encode) {
            Log.e(TAG, "loadPackageJsonFile() : unsppoted encoding -" + encode);
        } catch (IOException e) {
            Log.e(TAG, "loadPackageJsonFile() : read exception - " + e);
        } catch (JSONException j) {
            Log.e(TAG, "loadPackageJsonFile() : json exception - " + j);
        } finally {
            try {
                // Closing the reader also closes the stream it wraps, so the stream is closed
                // directly only when the reader was never created.
                if (reader != null) {
                    reader.close();
                } else if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "loadPackageJsonFile() : close io exception - " + e);
            }
        }
        return value;
    }
}
