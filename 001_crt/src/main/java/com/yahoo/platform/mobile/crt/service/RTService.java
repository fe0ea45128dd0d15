package com.yahoo.platform.mobile.crt.service;

import com.yahoo.platform.mobile.crt.RTFinal;
import com.yahoo.platform.mobile.crt.RTGroup;
import com.yahoo.platform.mobile.crt.RTObject;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.kernel.RTEvent;
import com.yahoo.platform.mobile.crt.kernel.RTHandle;
import com.yahoo.platform.mobile.crt.kernel.RTKernel;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The RTService is a container for one or more asynchronous interface oriented Services.<br>
 * Subclasses create their interfaces in createInterfaces() and are set up via setUp(...),
 * which asynchronously enters enterSetup(...) on the given group.<br>
 * Handles to an interface are created via RTService.createHandle(...).
 */
public abstract class RTService extends RTObject {
	
    /**
     * Method name to get the context Id of the service.
     **/
    public static final String METHOD_CONTEXT_GetContextID = "getContextId";

    /**
     * Static method constants that define the service interface methods
     */

    public static final String METHOD_CHECK_AVAILABLE_SERVICES  = "checkAvailableServices";
    public static final String METHOD_SERVICE_CANCEL_METHOD     = "cancelMethod";
    public static final String METHOD_SERVICE_CREATE_HANDLE     = "createHandle";
    public static final String METHOD_SERVICE_DESTROY_HANDLE     = "destroyHandle";
    
    public ArrayList <String> mMandatoryServices = new ArrayList <String> ();
    public ArrayList <String> mOptionServices = new ArrayList <String> ();
    
    @RTFinal private JSONObject mIDL;
    @RTFinal private String mID;
    @RTFinal protected HashMap <String, RTServiceInterface> mInterfaces = new HashMap <String, RTServiceInterface> ();


    
    /**	  
     * Constructs the service with a given id and IDL.
     *  
     * @param id	   The textual identifier for the service
     * @param idl	   A JSON format string of the service's IDL.
     	  */
    public RTService (String id, String idl) {
    	mID = id;
    	// The IDL is parsed once at construction; if it yields null, getIDL returns null for every
    	// interface and validation is skipped.
    	mIDL = RTIDLCreator.createIDLWithString(idl);
    }



    /**	
     * Returns the service's textual identifier.	
 	*/
    public String getID(){
    	return mID;
    }

   /**	
     * Returns the IDL for a given interface of this service.	
     *  
     * @param interfaceName	   The name of the specific interface for which the IDL is requested.	
 	 */
    public JSONObject getIDL(String interfaceName){
        if (mIDL != null) {
            JSONObject interfaces = mIDL.optJSONObject("interfaces");
            if (interfaces != null) {
            	return interfaces.optJSONObject(interfaceName);
            }
        }
    	return null;
    }
 
    
    /**	
     * Method to get the required services.
     *  
     *  @return The list of mandatory services if any
     */
    public List <String> getMandatoryServices(){
    	return mMandatoryServices;
    }

    /**	
     * Method to get the optional services.
     *  
     *  @return The list of option services if any
      	 */
    public List <String> getOptionServices(){
        return mOptionServices;
    }
    
    /**	
     * Override to handle asynchronously defined events.	
     *  
     * @param event	   The payload for the event.	
 	 */
    public void onEvent (RTEvent event){
    	
    }

    /**	
     * Sets up the service.	
     *  
     * @param options	   The options that specify setup parameters
     * @param group     The RTGroup used by this service to handle events
 	 */
    public final void setUp (final EnumSet <RTKernel.RTServiceSetupFlag> options, final RTGroup group){
        // Interfaces are built synchronously before setup is dispatched, so createHandle can find
        // them while enterSetup is still pending on the group.
        mInterfaces = createInterfaces();

        // The options and group are passed through the task's parameters and recovered in
        // initParams in the same order, index 0 then 1.
        GroupDispatch(group, new RTTask(this, options, group) {
            private EnumSet <RTKernel.RTServiceSetupFlag> mFlags;
            private RTGroup mGroup;

            protected void initParams(Object...para){
                mFlags = (EnumSet <RTKernel.RTServiceSetupFlag>)para[0];
                mGroup = (RTGroup)para[1];
            }

            public void run(){
                enterSetup(mFlags, mGroup);
            }
        });
    }

    /**	
     * Core method asynchronously invoked by AsyncRuntime to hook the implementation into the Service.	
     *  
     * @param flags	   The flags containing set up information.	
     * @param group    The RTGroup used by this service to handle events.
	 */
    protected abstract void enterSetup(EnumSet <RTKernel.RTServiceSetupFlag> flags, RTGroup group);

    /**	
     * Attaches a new handle based on a given interface and context.
     *
     * @param interfaceName    The name of the interface to be attached to.
     * @param contextID        The id of the object to which the interface is attached.
     * @param args             Optional args specifying additional parameters
	 */
    public RTHandle createHandle(String interfaceName, String contextID, JSONObject args) {
        RTServiceInterface interfaceWrapper = null;
        if (mInterfaces != null) {
            interfaceWrapper = mInterfaces.get(interfaceName);
        }

        if (interfaceWrapper != null) {
            // Interfaces whose name starts with "s" get an empty context ID whatever the caller
            // passed, so all their handles share one context.
            if (interfaceName.startsWith("s")) {
                contextID = "";
            }
            return new RTServiceHandle(interfaceWrapper, contextID);
        }

        // An unknown interface name, or a set of interfaces not yet created, gives null instead of
        // a handle.
        return null;
    }
    
    /**	
     * Handler that creates the service interfaces upon set up should avoid async calls and return immediately.	 
 	 */
    public abstract HashMap <String, RTServiceInterface> createInterfaces();

}
