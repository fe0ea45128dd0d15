/*
 * Service registered under handle "sUI" with no IDL string. Its showWebView reads the boolean "s"
 * only to log it and answers "success" with {"r":"ok"}. When "s" is missing or not a boolean, it
 * answers with an invalid-argument framework error instead.
 */
package com.yahoo.platform.mobile.crt.service.ui;

import android.util.Log;

import com.yahoo.platform.mobile.crt.RTError;
import com.yahoo.platform.mobile.crt.RTFrameworkError;
import com.yahoo.platform.mobile.crt.RTGroup;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTKernel;
import com.yahoo.platform.mobile.crt.service.RTService;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;

import java.util.EnumSet;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RTUIService extends RTService{
	
	private static final String TAG = "RTUIService";

    public static final String HANDLE_UI = "sUI";
	    
	public RTUIService() {
        super(HANDLE_UI, null);
    }
	
	/**
	 * When params is null, the result is returned exactly as constructed, with neither a name nor
	 * a value set.
	 */
	public RTCallResult showWebView(JSONObject params)
	{
		RTCallResult result = new RTCallResult();
		try {
			Log.d(TAG, "showWebView() : entry");
			if (params != null)
            {
				// Throws JSONException when "s" is absent or cannot be read as a boolean, which
				// sends control to the failure branch.
				boolean bShow = params.getBoolean("s");
				
				Log.d(TAG, "showWebView() : bShow = " + bShow);
				
				result.mResultName = "success"; 
                
                JSONObject rsp = new JSONObject();
                
                rsp.put("r", "ok");
                result.mResultValue = rsp;
            }
		} catch (JSONException e) {
			Log.e(TAG, "showWebView() : exception : " + e);
			RTError error = RTFrameworkError.getFrameworkError(RTFrameworkError.INVALID_ARGUMENT, null); 
            result.mResultName = "failure";
            result.mResultValue = error.createErrorJSONObject();
		}
		return result;
	}

	
	@Override
	public void enterSetup(EnumSet<RTKernel.RTServiceSetupFlag> flags,
			RTGroup group) {

	}
    
    @Override
    public HashMap<String, RTServiceInterface> createInterfaces () {
        HashMap<String, RTServiceInterface> map = new HashMap<String, RTServiceInterface> ();
        
        // Registers a single RTUIServiceInterface under "sUI".
        map.put(HANDLE_UI, new RTUIServiceInterface(this));
        
        return map;
    }
    
    
   

}
