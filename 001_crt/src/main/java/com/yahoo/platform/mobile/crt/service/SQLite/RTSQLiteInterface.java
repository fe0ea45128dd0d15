/*
 * Serves the root sSQLite handle's two calls: listing the databases stored for the caller's domain
 * and deleting named ones. Both delegate file work to RTSQLiteService and reply through the call's
 * callback with a result named "success" or "failure".
 */
package com.yahoo.platform.mobile.crt.service.SQLite;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RTSQLiteInterface extends RTServiceInterface {
	
	/**
	 * Kept with its concrete type so the service's database listing and deletion methods can be
	 * called.
	 */
	private RTSQLiteService mService;
	
	public RTSQLiteInterface(
			RTSQLiteService service, 
			RTDomain domain) {
		
		super(service, domain);
		mService = service;
	}
	
	/**
	 * The reply holds two parallel arrays in which the same index gives a database's name and its
	 * location. listDatabase adds internal files reversed and then SD card files reversed, so
	 * walking it backwards puts SD card entries first, each group in listFiles order.
	 */
	public void listDatabases(RTCall call, JSONObject params) {
		
		List<RTSQLiteService.DatabaseInfo> db = mService.listDatabase(call.mDomain);
		
		RTCallResult result = new RTCallResult();
		JSONObject value = new JSONObject();
		JSONArray   dbArray = new JSONArray();
		JSONArray   locationArray = new JSONArray();
		if (null != db) { 
		
		   for( int i = db.size()-1; i>=0; i--) {
			   dbArray.put(db.get(i).name);
			   locationArray.put(db.get(i).location);
		   }
		}
		
		JSONHelper.writeJONObject(value, "databases", dbArray);
		JSONHelper.writeJONObject(value, "locations", locationArray);
	
		result.mResultName = "success";
		result.mResultValue= value;
		call.mCallback.onComplete(result);
	}
	
	public void deleteDatabases(RTCall call, JSONObject params) {
		
		boolean ifSuccess = true;
		try {
			JSONArray dbArray = params.getJSONArray("databases");
		
			// Locations are optional and matched to databases by index.
			JSONArray locationArray = params.optJSONArray("locations");
		
			int size = dbArray.length();
		
			for(int i=0; i<size; i++) {
			
				String db = (String) dbArray.get(i);
				String location = null;
			
				// A database with no matching location gets null, which the service treats as
				// internal storage.
				if (null != locationArray && locationArray.length() > i) {
					location = locationArray.getString(i);
				}
			
				if(!mService.deleteDatabase(db, call.mDomain, location)) {
					ifSuccess = false;
					// Stops at the first failed delete; databases already deleted stay deleted.
					break;
				}
			}
		} catch (JSONException e) {
		}
	
		RTCallResult result = new RTCallResult();
	
		if (ifSuccess) {
			result.mResultName = "success";
		} else {
			result.mResultName = "failure";
			result.mResultValue = RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_DEL_DB_FAILURE);
		}
	
		if(null != call.mCallback) {
			call.mCallback.onComplete(result);
		}
	}

}
