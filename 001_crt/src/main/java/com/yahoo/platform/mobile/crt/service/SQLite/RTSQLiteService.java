package com.yahoo.platform.mobile.crt.service.SQLite;

import android.content.Context;

import com.yahoo.platform.mobile.crt.RTGroup;
import com.yahoo.platform.mobile.crt.kernel.RTKernel;
import com.yahoo.platform.mobile.crt.service.IDL.RTSqliteServiceIDL;
import com.yahoo.platform.mobile.crt.service.RTService;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;
import com.yahoo.platform.mobile.crt.service.SQLite.util.DatabaseManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

/**
 * <p><bold>RTSQLiteService</bold> is to provides client application access the 
 * SQLite database by using a set of JavaScript API not big than SQL.</p>
 * 
 *         <p>
 *         subclass of {@link RTService}
 *         <p>
 *         handle supported
 *         <ul>
 *         <li>sSQLite - this is the root handle of this service, and should be
 *         only one of this service instance. 
 *         <li>tDatabase - multiple database instance under {@link HANDLE_SQLITE}
 *         <li>tTransaction - multiple transaction instance under handle {@link HANDLE_DATABASE}
 *         <li>tResultSet
 *         </ul>
 */
public class RTSQLiteService extends RTService {
	
	/**
	 * primary sSQLite handle string
	 */
	public static final String HANDLE_SQLITE      = "sSQLite";
	/**
	 * sub tDatabase handle string
	 */
	public static final String HANDLE_DATABASE    = "tDatabase";
	/**
	 * sub tTransaction handle string
	 */
	public static final String HANDLE_TRANSACTION = "tTransaction";
	/**
	 * sub tResultSet handle string
	 */
	public static final String HANDLE_QUERY       = "tResultSet";
	
	/**
	 * Folder name used when the caller domain is null or empty, so such callers share one folder.
	 */
	private static final String DEFAULT_DB_DOMAIN = "yahoo.com";
	private static final String DATABASE_FOLDER   = "databases";
	private static final String DB_JOURNAL_POSTFIX = "-journal";
	
	/**
	 * wrapper status for service
	 *
	 */
	public enum DBState {
		STATE_IDLE,
		STATE_WAIT_UPGRADE,
		STATE_UPGRADING,
		STATE_QUERY,
		STATE_TRANSACTION,
		STATE_INVLIAD,
	}
	
	public static class DatabaseInfo {
		
		public String name;
		public String location;
		
		DatabaseInfo(String name, String location) {
			this.name = name;
			this.location = location;
		}
	}
	
	private Context mContext;
	private DatabaseManager mManager;
	
	public RTSQLiteService() {
		
		super(HANDLE_SQLITE, RTSqliteServiceIDL.sqliteServiceIDLString);
		
		mManager = new DatabaseManager(); 
		mContext = sEnvironment.getApplication();
	}

	@Override
	protected void enterSetup(EnumSet<RTKernel.RTServiceSetupFlag> flags, RTGroup group) {
	}

	@Override
	public HashMap<String, RTServiceInterface> createInterfaces() {
		
		HashMap<String, RTServiceInterface> map = new HashMap<String, RTServiceInterface>();
		
		map.put(HANDLE_SQLITE,      new RTSQLiteInterface(this, mDomain));
		map.put(HANDLE_DATABASE,    new RTSQLiteDatabaseInterface(this, mDomain));
		map.put(HANDLE_TRANSACTION, new RTSQLiteTransactionInterface(this, mDomain));
		map.put(HANDLE_QUERY,       new RTSQLiteCursorInterface(this, mDomain));
		
		return map;	
	}
	
	/**
	 * create database instance under this service and cache the instance
	 * note it until this service release.
	 * 
	 * @param dbName String of database name
	 * @param version int of database version
	 * @param domain String of caller domain
	 * @param location String of target database storage
	 * @return RTIDatabase of found or created database
	 */
	public RTIDatabase openDatabase(String dbName, int version, String domain, String location) {
			
		File folder = getDatabaseFolder(domain, location);
		
		if (null != folder) {
			
		    // Creates the domain folder on first open so the database file can be created inside
		    // it.
		    folder.mkdirs();
		
		    File file = new File(folder, dbName);
		
		    // Rejects names that resolve outside the domain folder, such as ones containing "..",
		    // so a caller cannot reach another domain's files.
		    if (!isInsideFolder(folder, file)) {
		    	return null;
		    }
		
		    return mManager.getDatabaseInstance(file.getAbsolutePath(), version);
		}
		
		return null;
	}
	
	/**
	 * delete the database file and its journal file
	 * 
	 * @param dbName String of database name
	 * @param domain String of caller domain
	 * @param location String of target database storage
	 * @return true if successful deleting database file
	 */
	public boolean deleteDatabase(String dbName, String domain, String location) {
		
		File folder = getDatabaseFolder(domain, location);
		
		if (null == folder) {
			return false;
		}
		
		File journalFile = new File(folder, dbName + DB_JOURNAL_POSTFIX);
		File file = new File(folder, dbName);
		
		if (!isInsideFolder(folder, file) || !isInsideFolder(folder, journalFile)) {
			return false;
		}
		
		journalFile.delete();
		
		return file.delete();
	}
	
	/**
	 * Compares canonical paths with a trailing separator so that a sibling folder like "dbx" does
	 * not count as being inside "db". Any I/O error counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		
		try {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	private void getDatabaseInfo(String location, String domain, List<DatabaseInfo> dbList) {
		
		File folder = getDatabaseFolder(domain, location);
		
		if (null != folder && folder.isDirectory()) {
			
			File[] files = folder.listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String filename) {
					
					// Hides journal files so that each database is listed once.
					return !filename.endsWith(DB_JOURNAL_POSTFIX);
				}
			});
			
			// Fills in reverse directory order and skips subfolders. listFiles may return null on
			// an I/O error, which this loop does not check.
			for(int i=files.length-1; i>=0; i--) {
				if (files[i].isFile()) { 
					dbList.add(new DatabaseInfo(files[i].getName(), location));
				}
			}
		}
	}
	
	/**
	 * find all created database instance and return 
	 * a list of database names.
	 * 
	 * @param domain String of caller domain
	 * @return List of DatabaseInfo for the full name of database instance
	 */
	public List<DatabaseInfo> listDatabase(String domain) {
		
		// Lists internal storage first, then SD card; a location with no folder adds nothing.
		List<DatabaseInfo> dbList = new ArrayList<DatabaseInfo>();
		
		getDatabaseInfo("InternalFlash", domain, dbList);
		getDatabaseInfo("SDCard", domain, dbList);
		
		return dbList;
	}
		
	/**
	 * Returns the folder for a domain. "SDCard" gives a "databases/<domain>" folder next to the
	 * app's external files folder, or null when external storage is unavailable. Any other
	 * location, including null, uses the app's internal database path.
	 */
	private File getDatabaseFolder(String domain, String location) {
		
		if (null == domain || domain.isEmpty()) {
			domain = DEFAULT_DB_DOMAIN;
		}
		
		if ("SDCard".equals(location)) {
			
			File externalDir = mContext.getExternalFilesDir(null); 
			
			if (null != externalDir) {
			
			    return new File(
					externalDir.getParentFile(), 
				    DATABASE_FOLDER
				    + File.separator 
				    + domain);
			}
			
			return null;
					
		} else {
			
			return mContext.getDatabasePath(domain);
		}		
	}

}
