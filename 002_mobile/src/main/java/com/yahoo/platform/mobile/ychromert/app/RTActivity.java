/*
 * Activity base that owns an RTActivityContext, created in onCreate and detached from its parent
 * in onDestroy. It also reports visibility to RTApplication: resume marks the app as quitting
 * abnormally and pause as quitting normally, so the flag stays abnormal while the activity is in
 * front. Activity results go to the camera service when one is set, and it builds RTWebViews bound
 * to itself.
 */
package com.yahoo.platform.mobile.ychromert.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.yahoo.platform.mobile.ychromert.context.RTActivityContext;
import com.yahoo.platform.mobile.ychromert.service.camera.RTCameraService;

public class RTActivity extends Activity {

    private RTActivityContext mActivityContext;
    /*system services*/
    public RTCameraService mCameraService        = null;
    
	
    public RTActivityContext getContext(){
		return mActivityContext;
	}
    /**
     * The view is built with this activity and added under the given parent with the given layout
     * parameters.
     */
    public RTWebView createRTWebView(ViewGroup ly, ViewGroup.LayoutParams lyParam){       
        RTWebView webView = new RTWebView(this, ly, lyParam);
        return webView;
    }
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mActivityContext = new RTActivityContext(this);
       
    }

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
    protected void onResume() {
        ((RTApplication)getApplication()).setAppAbnormalQuit();
        super.onResume();
    }
    
	@Override
    protected void onPause() {
        ((RTApplication)getApplication()).setAppNormalQuit();
        super.onPause();
    }
    
	@Override
    protected void onStop(){
		super.onStop();
	}
    
	@Override
    protected void onDestroy() {
        // Depends on onCreate having set mActivityContext.
        mActivityContext.removeFromParentContext();
        super.onDestroy();
    }
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // mCameraService is public and stays null unless code outside this class sets it.
        if (mCameraService != null) {
            mCameraService.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
