/*
 * Counts outstanding tasks and fires registered notify tasks once the count is back at zero; every
 * change to the count or notify list is queued as a task on the group's own domain through the
 * dispatcher instead of being guarded by locks.
 */
package com.yahoo.platform.mobile.crt;

import android.util.Log;

import com.yahoo.platform.mobile.crt.dispatch.RTTask;

import java.util.ArrayList;

public class RTGroup extends RTObject{
	
	private static final String TAG = "RTGroup";
	private int mGroupCount;
	private ArrayList<RTTask> mNotifyTasks;
	
	public RTGroup(){
		mGroupCount = 0;
		mNotifyTasks = new ArrayList<RTTask>();
	}
	
	
	public void registerNotify(RTTask notifyTask){
		asyncExecute(new RTTask(this, notifyTask){

			private RTTask mTask;
			
			@Override
			protected void initParams(Object... para) {
				mTask = (RTTask)para[0];				
			}

			@Override
			public void run() {
				mNotifyTasks.add(mTask);
				dispatchNotify();
			}
		});
	}

	public void leave() {
		asyncExecute(new RTTask(this){

			@Override
			public void run() {
				mGroupCount--;
				// A negative count is logged and reset to zero, and notify is skipped on that
				// pass.
				if(checkCount()){
					dispatchNotify();
				}
			}
			
		});
	}

	public void enter() {
		asyncExecute(new RTTask(this){
			@Override
			public void run() {
				mGroupCount++;
			}
		});
	}
	
	
	private void dispatchNotify(){
		if(mGroupCount == 0 && mNotifyTasks.size() != 0){
			for(RTTask task : mNotifyTasks){
				// Each notify task goes to the domain stored on it, which GroupRegisterNotify sets
				// to the caller's domain.
				sDispatcher.dispatch(task.mDomain, task);
				task = null;
			}
			
			mNotifyTasks.clear();
		}
	}
	
	
	private boolean checkCount(){
		if(mGroupCount < 0){
			Log.e(TAG, "Error, Now GroupCount is: " + mGroupCount + ". less than zero.");
			mGroupCount = 0;
			return false;
		}
		return true;
	}

	
	public void dispatch(RTDomain domain, RTTask task) {
		task.mGroup = this;
		this.enter();
		sDispatcher.dispatch(domain, task);
	}
	
}
