/*
 * Builds the HTTP request that asks the package service for updates to a snapshot. In fast mode
 * everything goes into the URL: the names of the required packages, joined with encoded commas,
 * and a hash of the sorted local name:version list. Otherwise the URL carries only the snapshot
 * name, tag and local version, and both package arrays are sent as a JSON body by POST.
 * setRequiredPackages and setLocalPackages must be called before createHttpRequest, since both
 * arrays are read without null checks.
 */
package com.yahoo.platform.mobile.crt.service.Package;

import android.util.Log;

import com.yahoo.platform.mobile.crt.network.http.RTHttpRequest;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RTPackageUpdateRequest extends RTPackageRequest {	
	private JSONArray mRequiredPackages;
	private JSONArray mLocalPackages;
	/**
	 * The constructor sets this to false, so the full JSON POST is used unless setFastUpdate(true)
	 * is called.
	 */
	private Boolean mFastUpdate;
	
	public RTPackageUpdateRequest(String snapshotName, String snapshotTag, String localVersion) {
		super(snapshotName, snapshotTag, localVersion);
		
		mFastUpdate = false;
	}
	
	public void setFastUpdate(boolean fastUpdate) {
		mFastUpdate = fastUpdate;
	}
	
	public void setRequiredPackages(JSONArray requiredPackages) {
		mRequiredPackages = requiredPackages;
	}
		
	public void setLocalPackages(JSONArray localPackages) {
		mLocalPackages = localPackages;		
	}
	
	/**
	 * Gives the same hash for the same set of packages whatever their order in the array. Each
	 * entry becomes "name:version", and the TreeSet sorts them and drops duplicates before they
	 * are joined with commas; for example {b,2},{a,1} gives "a:1,b:2". Entries that are not
	 * objects are ignored, and an empty array hashes the empty string.
	 */
	private String computeLocalHash() {
		String allPackages = "";
		
		if (mLocalPackages.length() > 0) {
			TreeSet<String> sortedMap = new TreeSet<String>();
			
			for (int i = 0; i < mLocalPackages.length(); i++) {
				JSONObject row = mLocalPackages.optJSONObject(i);
				if (row == null) {
					continue;
				}
				
				String name = row.optString("name");
				String version = row.optString("version");
				sortedMap.add(name + ":" + version);
			}
			
			int counter = 0;
			Iterator<String> iterator = sortedMap.iterator();
			while (iterator.hasNext()) {
				String value = iterator.next();
				if (counter++ != 0) {
					allPackages += ",";
				}
				allPackages += value;
			}
		}
		
		return MD5HashUtil.md5(allPackages);
	}
	
	private String computeRequiredPackages() {
		String allPackages = "";
		
		for (int i = 0; i < mRequiredPackages.length(); i++) {
			JSONObject row = mRequiredPackages.optJSONObject(i);
			if (row == null) {
				continue;
			}
			String name = row.optString("name");
			
			if (i != 0) {
				// "%2C" is a URL-encoded comma, needed because this list goes straight into the
				// URL.
				allPackages += "%2C";
			}
			
			allPackages += name;
		}
		
		return allPackages;
	}
	
	@Override
	public RTHttpRequest createHttpRequest(String urlTemplate) {
		if (mFastUpdate) {
			String localHash = computeLocalHash();
			String requiredPackages = computeRequiredPackages();
			// A fast template must take five values in this order: name, tag, local version,
			// required names, local hash.
			String url = String.format(urlTemplate, mSnapshotName, mSnapshotTag, mLocalVersion, requiredPackages, localHash);
			RTHttpRequest request = new RTHttpRequest(url);
			Log.d("RTPackageUpdateRequest", "createHttpRequest() - fast update request:" + url);
			return request;
		} else {
			// A full template takes only name, tag and local version; the package lists travel in
			// the body instead.
			String url = String.format(urlTemplate, mSnapshotName, mSnapshotTag, mLocalVersion);
			RTHttpRequest request = new RTHttpRequest(url);
			
			try {
				JSONObject body = new JSONObject();

				body.put("snapshot_name", mSnapshotName);
				body.put("snapshot_tag", mSnapshotTag);
				body.put("local_version", mLocalVersion);
				body.put("required_packages", mRequiredPackages);
				body.put("local_packages", mLocalPackages);

				request.setBody(body.toString().getBytes("UTF-8"));
				request.getHeaders().put("Content-Type", "application/json");

				Log.d("RTPackageUpdateRequest", "createHttpRequest() - full update request body:" + body.toString());

				request.setMethod(RTHttpRequest.METHOD_POST);
			} catch (JSONException e) {
				// If the body cannot be built, the method returns null instead of a request, so
				// callers must check for null.
				e.printStackTrace();
				return null;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}

			return request;			
		}
	}
}
