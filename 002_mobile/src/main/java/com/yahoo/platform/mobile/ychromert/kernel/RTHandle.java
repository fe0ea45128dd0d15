/*
 * Binds a service interface to one context id and tracks the calls issued through it. invokeCall
 * records a call in mOutstandingCalls before handing it to the interface. cancelCall drops the
 * call from the list at once but defers the interface's cancel to a task run through AsyncExecute.
 */
package com.yahoo.platform.mobile.ychromert.kernel;

import com.yahoo.platform.mobile.ychromert.dispatch.RTTask;
import com.yahoo.platform.mobile.ychromert.service.RTIDLValidator;
import com.yahoo.platform.mobile.ychromert.service.RTServiceInterface;

import java.util.ArrayList;

import org.json.JSONObject;

public class RTHandle {

	private RTServiceInterface mInterface;
	private String			   mContextID;
	public ArrayList<RTCall>  mOutstandingCalls;
	
	public RTHandle(RTServiceInterface rtInterface, String contextID){
		mInterface = rtInterface;
		mContextID = contextID;
		mOutstandingCalls = new ArrayList<RTCall>();
	}
	
	public void invokeCall(RTCall rtCall){
		mOutstandingCalls.add(rtCall);
		mInterface.invokeCall(rtCall);
	}

	
	public void cancelCall(final RTCall rtCall){
		// RTCall does not override equals, so only this same instance is removed. An unknown call
		// leaves the list unchanged.
		mOutstandingCalls.remove(rtCall);
		mInterface.AsyncExecute(new RTTask(mInterface) {
			
			@Override
			public void run() {
				RTHandle.this.mInterface.cancelCall(rtCall);
			}
		});
	}
	
	public String getContextID(){
		return mContextID;
	}
	
	public RTServiceInterface getInterface(){
		return mInterface;
	}
	
	public JSONObject getIDL(){
		return mInterface.getIDL();
	}
	
	public RTIDLValidator getValidator(){
		return mInterface.getValidator();
	}

}
