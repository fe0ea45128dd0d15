package com.yahoo.platform.mobile.crt.context;

import com.yahoo.platform.mobile.crt.RTFinal;
import com.yahoo.platform.mobile.crt.RTObject;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

/**
 * A set of APIs to provide a context for native kernel. A context is a wrap to connect
 * to and filter calls to the kernel and service. It also provides a key layer to
 * reload explicitly after "surrender" workflow.
 */

public abstract class RTContext extends RTObject
{
private static final String TAG = "RTContext";
/**
 * The table has 64 symbols, so nextInt(ID_LEN) picks each character uniformly from the whole
 * table.
 */
private final static char[] ID_TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._".toCharArray();
private final static int ID_LEN = 64;

private static Random mReconnRandom = new SecureRandom();

protected HashMap<String, RTContext> mChildren;
@RTFinal
protected String mContextID;
@RTFinal
protected RTContext mParent;

public RTContext( RTContext parent )
{
	mParent = parent;
	mChildren = new HashMap<String, RTContext>();
	// The ID must exist before registering, because the parent keys its children by it.
	mContextID = generateContextID();
	
	// Registration is asynchronous, so a message routed right after construction may not find this
	// child yet.
	if ( parent != null )
		parent.addChildContext( this );
}
// when it comes to the asynchronous process, it's possible the src and dest ID array is 
// created on the run loop and reference are kept here. there is no new copy of the array
// for each node. Thus, the array elements must be removed but not copies. 
public void postMessage( List<String> src, List<String> dest, JSONObject req )
{
	android.util.Log.d(TAG, "postMessage() : msg = " + req.toString() );
	asyncExecute(new RTTask( this, src, dest, req )
	{
		private List<String> mSrc;
		private List<String> mDest;
		private JSONObject mReq;
		
		@Override
		protected void initParams( Object... param )
		{
			mSrc = (List<String>) param[0] ;
			mDest = (List<String>) param[1];
			mReq = (JSONObject) param[2];
		}
		@Override
	     public void run()
	     {
				RTContext context = (RTContext) mTarget.get();
				if (context != null) 
				{
					android.util.Log.d("RTContext Task", "context.class = " + context.getClass().toString());
					context.sendMessage( mSrc, mDest, mReq );
				}
	     }
		  
	});
}
/**
 * A single matching ID is delivered here. A longer list walks down by dest[1]; otherwise the
 * message climbs up. Example: dest ["", "A", "W"] at the root goes to A as ["A", "W"], then to W
 * as ["W"], and is delivered there.
 */
protected void sendMessage( List<String> src, List<String> dest, JSONObject msg )
{
	if ( isDestination( dest ) )
		bridgeMessage( src, dest, msg );
	else
	{
		// src[0] is equal to getContextID()
		if ( dest != null && dest.isEmpty() == false && (dest.size() != 1 || dest.get(0).isEmpty() == false)
				|| mParent == null )
		{
			// A single ID that does not match this context cannot be routed.
			if ( dest.size() > 1 )
			{
				RTContext child = getChild( dest.get(1) );
				if ( child != null )
				{
					// This changes the caller's list, so the next context sees its own ID first.
					dest.remove(0);
					child.sendMessage( src, dest, msg );
				}
				else
					android.util.Log.e(TAG, "sendMessage() : not a valid destination context id, msg = " + msg);
			}
			else
				android.util.Log.e(TAG, "sendMessage() : not a valid destination context id fomrat, id = " + dest + ". msg = " + msg);
		}
		else
		{
			// src[0] must be this context or a direct child; otherwise the message is dropped.
			RTContext child = getChild( src.get(0) );
			if ( child != null )
			{
				// Prepending builds the path, so at the root src runs from the root ID down to the
				// sender.
				src.add(0, mContextID);
				mParent.sendMessage( src, dest, msg );
			}
			else
				android.util.Log.e( TAG, "sendMessage() :  get a invalid source request : " + msg );
		}
	}
}
protected void bridgeMessage( List<String> src, List<String> dest, JSONObject msg )
{
	android.util.Log.e( TAG, "subclass should implement it's own method!!!" );
}
/**
 * Returns at once and adds the child later. On a duplicate ID, the first child stays.
 */
public RTContext addChildContext( RTContext child )
{
	asyncExecute(new RTTask( this, child )
	{
		private RTContext child;
		
		@Override
		protected void initParams( Object... para )
		{
			child = (RTContext)para[0];
		}
		@Override
	     public void run()
	     {
			String id = child.getContextID();
			if (!mChildren.containsKey(id)) 
			{  
				mChildren.put(id, child);
			} 
	     }
	});
	return child;
}
// it's conditional that if the parent still exists
public void removeFromParentContext()
{	
	mParent.removeChildContext( mContextID );
}
public void removeChildContext( String id )
{
	asyncExecute(new RTTask( this, id )
	{
		private String id;
		
		@Override
		protected void initParams( Object... para )
		{
			id = (String)para[0];
		}
		@Override
	     public void run()
	     {
			// A null id removes every child recursively and drops their kernel handles; a given id
			// removes only that subtree.
			if ( id == null )
			{
				Iterator<Map.Entry<String, RTContext>> iter = mChildren.entrySet().iterator();
				while (iter.hasNext()) 
				{
					Map.Entry<String, RTContext> entry = iter.next();
					RTContext context = entry.getValue();
					context.removeChildContext( id );	
					sEnvironment.getKernel().removeContextHandles(context.getContextID());
				}
				mChildren.clear();
			}
			else
			{
		    	RTContext child = mChildren.remove( id );
		    	if ( child != null )
		    	{
		    		child.removeChildContext( null );
		    		sEnvironment.getKernel().removeContextHandles(child.getContextID());
		    	}
			}
	     }
	  });
}
public String getContextID()
{
	return mContextID;
}

/**
 * reload innerly the context and its children.
 * @param ignoreContextIds context ids passed down to the children
 */
protected void reloadInternal( Set<String> ignoreContextIds )
{
    Iterator<Map.Entry<String, RTContext>> iter = mChildren.entrySet().iterator();
	while (iter.hasNext()) 
	{
		Map.Entry<String, RTContext> entry = iter.next();
		RTContext context = entry.getValue();
		context.reloadInternal(ignoreContextIds);
	}
}
	
/**
 * A context matches its own ID, so src[0] may name this context itself.
 */
protected RTContext getChild( String id )
{
	if ( id == null )
		return null;
	
	if ( mContextID.equals(id) )
		return this;
	
	return mChildren.get( id );
}
protected boolean isDestination( List<String> dest )
{
	if ( dest != null && dest.size() == 1 )
	{
		return mContextID.equals( dest.get(0) );
	}
	return false;
}
private static String generateContextID()
{
	StringBuilder idBuf = new StringBuilder( 24 );
	
	for(int i = 0; i < 24; i++)
		idBuf.append( ID_TABLE[mReconnRandom.nextInt(ID_LEN)] );
	
	String id =  idBuf.toString();
	
	return id;
}
}
