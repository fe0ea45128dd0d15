/*
 * Base for runtime objects: each has a domain fixed at construction and sends tasks through one
 * shared static dispatcher tagged with that domain, group helpers route tasks via RTGroup, and
 * verifyDomain compares the dispatcher's current domain with this one.
 */
package com.yahoo.platform.mobile.crt;

import com.yahoo.platform.mobile.crt.dispatch.RTDispatcher;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.kernel.RTIEnvironment;

public class RTObject {

	protected static final RTDispatcher sDispatcher = new RTDispatcher();
	
	/**
	 * Set by init, which RTApplication.onCreate calls before building the kernel.
	 */
	protected static RTIEnvironment sEnvironment;  
	
	protected final RTDomain mDomain;
	
	
	public RTObject() {
		this(null);
	}
	
	public RTObject(RTDomain domain) {
		if(domain == null){
			// Passing this during construction means the resolver sees the object before any
			// subclass fields are set.
			mDomain = RTDomainManager.getDomanName(this);
		} else {
			mDomain = domain;
		}
	}
	
	public RTDomain getDomain(){
		return mDomain;
	}
	
	
	public void asyncExecute(RTTask task){
		if(task != null){
			sDispatcher.dispatch(mDomain, task);
		}
	}
	
	public void asyncExecuteDelay(RTTask task, long delayMillis){
		if(task != null){
			sDispatcher.dispatchDelayed(mDomain, task, delayMillis);
		}
	}
	
	public void removeAsyncTask(RTTask task){
		if(task != null){
			sDispatcher.removeTask(mDomain, task);
		}
	}
	
	public void GroupDispatch(RTGroup group, RTTask task){
		if(group != null && task != null) {
			group.dispatch(mDomain, task);
		}
	}
	
	public void GroupRegisterNotify(RTGroup group, RTTask task){
		if(group != null && task != null) {
			task.mDomain = mDomain;
			group.registerNotify(task);
		}
	}
	
	public static void init(RTIEnvironment environment){
		sEnvironment = environment;
	}
	
	
	public boolean verifyDomain(){
		RTDomain curDomain = RTDispatcher.getDomain();
		if(curDomain == null){
			return false;
		}
		return curDomain.equals(mDomain);
	}
}
