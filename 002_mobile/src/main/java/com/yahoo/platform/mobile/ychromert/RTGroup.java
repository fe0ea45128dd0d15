package com.yahoo.platform.mobile.ychromert;

import android.util.Log;

import com.yahoo.platform.mobile.ychromert.dispatch.RTDispatcher;
import com.yahoo.platform.mobile.ychromert.dispatch.RTTask;

import java.util.ArrayList;

/**
 * RTGroup is a kind of class used to synchronize some tasks
 * 
 * The state of the group is tracked using enter() and leave(). The count starts at 0.
 * Once the count drops back to 0, all registered notify tasks are dispatched.
 */
public class RTGroup extends RTObject{
	private int mGroupCount;
	private ArrayList<RTTask> mNotifyTasks;
	
	private static final String TAG = "RTGroup";
	
	public RTGroup() {
	    super();
		this.mGroupCount = 0;
		this.mNotifyTasks = new ArrayList<RTTask>();
		
	}
	/**
     * Registers a task to be performed when a group of objects completes execution of all specified tasks.
     * 
     * @param notifyTask
     *            a task to be executed upon the completion of a group of tasks
     */
	
	public void registerNotify(RTTask notifyTask){
		// The list update is queued behind any enter or leave already queued on this group's
		// domain. If the count is already 0, the task is dispatched at once.
		AsyncExecute(new RTTask(this, notifyTask){
            private RTTask mTask;
            @Override
            protected void initParams(Object... para){
            	this.mTask = (RTTask)para[0];
            }

			@Override
			public void run() {
				mNotifyTasks.add(mTask);
				dispatchNotify();
			}
			
		});
		
	}
	/**
     * Track the task has finished executing
     * 
     */
	public void leave(){
		AsyncExecute(new RTTask(this){

			@Override
			public void run() {
				// A leave without a matching enter drives the count below zero. checkCount logs
				// this, resets the count to 0 and skips notification.
				mGroupCount--;
				if(checkCount()){
					dispatchNotify();
				}
			}
			
		});
	}
	/**
     * Track that a task has entered the group
     * 
     */
	public void enter(){
		AsyncExecute(new RTTask(this){

			@Override
			public void run() {
				mGroupCount++;
			}
			
		});
	}
	
	private void dispatchNotify(){
		if(mGroupCount == 0 && mNotifyTasks.size() != 0){
			for(RTTask task : mNotifyTasks){
				// Each notify task runs on the domain stored in it, which GroupRegisterNotify sets
				// to the caller's domain, not on the group's domain.
				RTDispatcher.dispatch(task.mDomain, task);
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
	
	/**
	 * Tags the task with this group so its completion can be counted, and queues the count
	 * increase before handing the task to the dispatcher.
	 */
	public void dispatch(RTDomain domain, RTTask task){
		task.mGroup = this;
		enter();
		RTDispatcher.dispatch(domain, task);
	}
}
