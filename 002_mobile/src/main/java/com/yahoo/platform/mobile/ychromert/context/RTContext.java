package com.yahoo.platform.mobile.ychromert.context;

import android.util.Log;

import com.yahoo.platform.mobile.ychromert.RTFinal;
import com.yahoo.platform.mobile.ychromert.RTObject;
import com.yahoo.platform.mobile.ychromert.dispatch.RTTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public abstract class RTContext extends RTObject {
	/**
	 * 64 characters, so each id character is one of 64 values.
	 */
	private static final char[] ID_TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._".toCharArray();
	private static final int ID_LEN = ID_TABLE.length;
	private static final String TAG = "RTContext";
	
	/**
	 * Seeded from the clock; shared by every id generated in the process.
	 */
	private static Random mReconnRandom = new Random(System.currentTimeMillis());

	@RTFinal protected String mContextID = null;
	@RTFinal protected RTContext mParent;
	
	protected HashMap<String, RTContext> mChildren;

	
	/**
	 * The child is registered with the parent through an async task, so the parent's map may not
	 * hold it yet when the constructor returns.
	 */
	public RTContext(RTContext parent) {
		mParent = parent;
		mChildren = new HashMap<String, RTContext>();
		mContextID = RTContext.generateContextID();
		
		if(parent != null)
			parent.addChildContext(this);
	}
	
	// Always call this function to send message
	public void postMessage(final List<String> src, final List<String> dest, final JSONObject req) {
		Log.d(TAG, "postMessage() : msg = " + req.toString());
		
		// Routing runs later on the task thread; the task holds the context through a reference
		// that may be cleared, in which case the message is dropped.
		RTContext.this.AsyncExecute(new RTTask(this, src, dest, req) {
			private List<String> mSrc;
			private List<String> mDest;
			private JSONObject mReq;
			
			/**
			 * @param param - 0: List<String> src
			 *                1: List<String> dest
			 *                2: JSONObject req
			 */
			@Override
			protected void initParams(Object... param) {
				mSrc = (List<String>)param[0];
				mDest = (List<String>)param[1];
				mReq = (JSONObject)param[2];
			}
			
			@Override
			public void run() {
				RTContext context = (RTContext)mTarget.get();
				
				if(context != null) {
					Log.d("RTContext Task", "context.class = " + context.getClass().toString());
					context.sendMessage(mSrc, mDest, mReq);
				}
			}
		});
	}
	
	// Only call this function when you are in the RTContext TaskRunner thread
	protected void sendMessage(List<String> src, List<String> dest, JSONObject msg) {
		// A message addressed to this context is handed to the subclass bridge instead of being
		// routed further.
		if(isDestination(dest)) {
			bridgeMessage(src, dest, msg);
			return;
		}
		
		// A non-empty address, or any address at the root, is routed downward; only an empty
		// address ("" alone or no ids) from a non-root context goes up toward the kernel.
		if((dest != null && !dest.isEmpty() && (dest.size() != 1 || !dest.get(0).isEmpty())) || mParent == null) {
			// The address must start with this context's id followed by the next hop, for example
			// [this, child, grandchild].
			if(dest.size() > 1) {
				RTContext child = this.getChild(dest.get(1));

				if(child != null) {
					// Drops this context's id so the child sees itself at the head of the list;
					// this mutates the caller's list.
					dest.remove(0);
				
					child.sendMessage(src, dest, msg);
				}
				else {
					Log.e(TAG, "sendMessage() : not a valid destination context id, msg = " + msg);
				}
			}
			else {
				Log.e(TAG, "sendMessage() : not a valid destination context id fomrat, id = " + dest + ". msg = " + msg);
			}
			
			return;
		}
		
		// The message is addressed to the kernel: prepend this context id to the source address
		// and forward it to the parent.
		RTContext child = this.getChild(src.get(0));

		if(child != null) {
			// The source address grows by one id per hop, so the reply can retrace the path
			// downward.
			src.add(0, this.mContextID);
			mParent.sendMessage(src, dest, msg);
		}
		else {
			Log.e(TAG, "sendMessage() :  get a invalid source request : " + msg);
		}
	}
	
	// Only should get called at RTContext TaskRunner thread
	protected void bridgeMessage(List<String> src, List<String> dest, JSONObject msg) {
		Log.e(TAG, "subclass should implement it's own method!!!");
	}
	
	// Registers the child asynchronously on the RTContext TaskRunner thread
	public RTContext addChildContext(RTContext child) {
		// The map is only touched on the task thread, so adding a child goes through a task; a
		// duplicate id keeps the first child.
		RTContext.this.AsyncExecute(new RTTask(this, child) {
			private RTContext child;
			
			@Override
			protected void initParams(Object ... para) {
				child = (RTContext)para[0];
			}
			
			@Override
			public void run() {
				String id = child.getContextID();
				if(!mChildren.containsKey(id)) {
					mChildren.put(id, child);
				}
			}
		});
		
		return child;
	}
	
	// Only should get called at RTContext TaskRunner thread
	public void removeFromParentContext() {
		this.mParent.removeChildContext(this.mContextID);
	}
	
	// Only should get called at RTContext TaskRunner thread
	// This function will recursively release all the context resources
	public void removeChildContext(String id) {
		// A null id clears every child recursively; a non-null id removes just that child and its
		// subtree. Kernel calls tied to each removed context are released too.
		RTContext.this.AsyncExecute(new RTTask(this, id) {
			private String id;
			
			@Override
			protected void initParams(Object ... para) {
				id = (String)para[0];
			}
			
			@Override
			public void run() {	
				if(id == null) {
					Iterator<Map.Entry<String, RTContext>> iter = mChildren.entrySet().iterator();
					
					while(iter.hasNext()) {
						Map.Entry<String, RTContext> entry = iter.next();
						RTContext context = entry.getValue();
						
						context.removeChildContext(id);
						sEnvironment.getKernel().removeContextRelateCalls(context.getContextID());
					}
					
					mChildren.clear();
				}
				else {
					RTContext child = mChildren.remove(id);
					
					if(child != null) {
						child.removeChildContext(null);// null removes all of the child's own children
						sEnvironment.getKernel().removeContextRelateCalls(child.getContextID());
					}
				}
			}
		});
	}
	
	public String getContextID() {
		return this.mContextID;
	}
	
	// Only should get called at RTContext TaskRunner thread
	protected RTContext getChild(String id) {
		// A context's own id resolves to itself, so source checks accept messages it sent itself.
		if(id == null) {
			return null;
		}
		else if(this.mContextID.equals(id)) {
			return this;
		}
		
		return this.mChildren.get(id);
	}
	
	protected boolean isDestination(List<String> dest) {
		if(dest != null && dest.size() == 1) {
			return this.mContextID.equals(dest.get(0));
		}
		
		return false;
	}
	
	private static String generateContextID() {
		// Ids are 24 characters from the 64-character table; uniqueness is not checked against
		// existing contexts.
		StringBuilder idBuf = new StringBuilder(6 * 4);
		
		for(int i = 0; i < 6 * 4; ++i) {
			idBuf.append(RTContext.ID_TABLE[mReconnRandom.nextInt(ID_LEN)]);
		}
		
		String id = idBuf.toString();
		
		return id;
	}
}
