/*
 * Defines an abstract base service that keeps its interfaces in a map keyed by string id, plus
 * lists of mandatory and optional service names. setUp first merges whatever createInterfaces
 * returns into that map, then hands a task to GroupDispatch whose run calls the subclass's
 * enterSetup with the same flags and group. Subclasses supply getID, getMainInterfaceHandle and
 * enterSetup.
 */
package com.yahoo.platform.mobile.ychromert.service;

import com.yahoo.platform.mobile.ychromert.RTFinal;
import com.yahoo.platform.mobile.ychromert.RTGroup;
import com.yahoo.platform.mobile.ychromert.RTObject;
import com.yahoo.platform.mobile.ychromert.dispatch.RTTask;
import com.yahoo.platform.mobile.ychromert.kernel.RTEvent;
import com.yahoo.platform.mobile.ychromert.kernel.RTHandle;
import com.yahoo.platform.mobile.ychromert.kernel.RTKernel;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

public abstract class RTService extends RTObject{
	public static final String METHOD_CONTEXT_GetContextID = "getContextId";
	public static final String METHOD_SERVICE_CANCEL_METHOD = "cancelMethod";
	public static final String METHOD_SERVICE_CREATE_HANDLE = "createHandle";
	public static final String METHOD_SERVICE_DESTROY_HANDLE = "destroyHandle";
	
	public ArrayList<String> mMandatoryServices=new ArrayList<String>();
	public ArrayList<String> mOptionServices=new ArrayList<String>();
	
	public List<String> getMandatoryServices(){
		return mMandatoryServices;
	}
	public List<String> getOptionServices(){
		return mOptionServices;
	}
	public abstract String getID();
	
	/**
	 * Filled by setUp and addInterface, read by getInterface.
	 */
	@RTFinal private HashMap<String, RTServiceInterface> mInterfaces = new HashMap<String, RTServiceInterface>();
	
	/**
	 * Returning null here means setUp adds no interfaces unless a subclass overrides this.
	 */
	public HashMap<String, RTServiceInterface> createInterfaces() {
		return null;
	}
	
	public abstract RTHandle getMainInterfaceHandle();
	
	public void onEvent(RTEvent event) {}
	
	public final void setUp(final EnumSet<RTKernel.RTServiceSetupFlag> flags, RTGroup group) {

		HashMap<String, RTServiceInterface> interfaces = createInterfaces();
		if (interfaces != null) {
			// putAll replaces any existing entry that has the same key.
			mInterfaces.putAll(interfaces);
		}
		
		// enterSetup is not called directly; it runs inside this task, after the interfaces above
		// are merged.
		GroupDispatch(group, new RTTask(this, flags, group) {
			private EnumSet<RTKernel.RTServiceSetupFlag> mFlags;
			private RTGroup mGroup;
			
			@Override
			protected void initParams(Object... para) {
				// The casts assume para[0] is the flag set and para[1] the group, the order passed
				// to the RTTask constructor.
				mFlags = (EnumSet<RTKernel.RTServiceSetupFlag>) para[0];
				mGroup = (RTGroup) para[1];
			}

			@Override
			public void run() {
				RTService.this.enterSetup(mFlags, mGroup);
			}
		});
	}

	protected abstract void enterSetup(EnumSet<RTKernel.RTServiceSetupFlag> flags, RTGroup group);

	public void addInterface(RTServiceInterface rtInterface) {
		// The key is always getID(), so each call replaces the entry stored by the previous one.
		mInterfaces.put(getID(), rtInterface);
	}
	
	public RTServiceInterface getInterface(String id) {
		return mInterfaces.get(id);
	}
}
