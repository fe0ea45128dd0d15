/*
 * Exposes a UI service under the ID "sUI" and answers its showWebView call. enterSetup builds an
 * IDL from the dummy IDL string, wraps it with this service in an RTUIServiceInterface, and stores
 * that in the main handle, tagged with the native kernel context's ID. getMainInterfaceHandle
 * returns null until enterSetup has run.
 */
package com.yahoo.platform.mobile.ychromert.service.ui;

import android.util.Log;

import com.yahoo.platform.mobile.ychromert.RTError;
import com.yahoo.platform.mobile.ychromert.RTFinal;
import com.yahoo.platform.mobile.ychromert.RTFrameworkError;
import com.yahoo.platform.mobile.ychromert.RTGroup;
import com.yahoo.platform.mobile.ychromert.context.RTNativeKernelContext;
import com.yahoo.platform.mobile.ychromert.kernel.RTCallResult;
import com.yahoo.platform.mobile.ychromert.kernel.RTHandle;
import com.yahoo.platform.mobile.ychromert.kernel.RTKernel;
import com.yahoo.platform.mobile.ychromert.service.IDL.RTDummyServiceIDL;
import com.yahoo.platform.mobile.ychromert.service.RTIDLCreator;
import com.yahoo.platform.mobile.ychromert.service.RTService;

import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

public class RTUIService extends RTService {
	private static final String TAG = "RTUIService";
	
	public static final String HANDLE_UI = "sUI";
	
    @RTFinal
    private RTHandle mMainHandle;
    
    private JSONObject uiServiceIDL;
    
    @Override
    public String getID() {
        return HANDLE_UI;
    }
    
    @Override
    public RTHandle getMainInterfaceHandle() {
        return mMainHandle;
    }
    
    /**
     * Reads the boolean "s", logs it and returns "success" with the response {"r":"ok"}. The flag
     * is only logged and does not change the reply. On null params, no name or value is set, so
     * the result keeps RTCallResult's defaults.
     */
    public RTCallResult showWebView(JSONObject params) {
    	RTCallResult result = new RTCallResult();
		
		try {
			
			Log.d(TAG, "showWebView() : entry");
			
			if(params != null) {
				JSONObject option = params;
				// getBoolean throws JSONException if "s" is missing or not a boolean, which leads
				// to the failure branch below.
				boolean bShow = option.getBoolean("s");
				
				Log.d(TAG, "showWebView() : bShow = " + bShow);
				
				result.mResultName = "success";
			
				JSONObject rsp = new JSONObject();
				rsp.put("r", "ok");
				result.mResultValue = rsp;
			}
		}
		catch (JSONException e) {
			Log.e(TAG, "showWebView() : exception : " + e);
			
			// A failed parse returns "failure" with the error JSON built from framework error 1,
			// not an exception.
			RTError error = RTFrameworkError.getFrameworkError(1, null);
			result.mResultName = "failure";
			result.mResultValue = error.createErrorJSONObject();
		}
		
		return result;
    }

    @Override
    public void enterSetup(EnumSet<RTKernel.RTServiceSetupFlag> setupFlags, RTGroup group) {
		uiServiceIDL = RTIDLCreator.createIDLWithString(RTDummyServiceIDL.dummyServiceIDLString);
		// Calls made through this handle reach RTUIServiceInterface, which runs showWebView on the
		// main thread.
		mMainHandle = new RTHandle(new RTUIServiceInterface(this, uiServiceIDL),
				RTNativeKernelContext.getNativeKernelContext().getContextID());
    }

}
