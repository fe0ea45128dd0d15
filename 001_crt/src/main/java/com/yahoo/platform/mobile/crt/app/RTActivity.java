/*
 * Activity that owns an RTActivityContext from onCreate to onDestroy, builds RTWebView instances
 * bound to itself, and reports lifecycle to the application: resume marks an abnormal quit, pause
 * marks a normal quit.
 */
package com.yahoo.platform.mobile.crt.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.yahoo.platform.mobile.crt.context.RTActivityContext;
import com.yahoo.platform.mobile.crt.service.camera.RTCameraService;

public class RTActivity extends Activity {
	
	private RTActivityContext mActivityContext;
	/**
	 * While non-null, every activity result is passed to it before the superclass handler.
	 */
	public RTCameraService mCameraService = null;
	
	public RTActivityContext getContext (){		
		return mActivityContext;
	}
	
	public RTWebView createRTWebView(ViewGroup ly, ViewGroup.LayoutParams lyParam, String waitingUrl){
		RTWebView webView = new RTWebView(this, ly, lyParam, waitingUrl);
		return webView;
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate; getContext returns null before this runs.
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
    	((RTApplication)(getApplication())).setAppAbnormalQuit();    	
        super.onResume();
    }
    
    @Override
    protected void onPause() {
    	((RTApplication)(getApplication())).setAppNormalQuit();
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	mActivityContext.removeFromParentContext();     	
        super.onDestroy();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mCameraService != null) {
			mCameraService.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
