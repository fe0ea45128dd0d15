/*
 * Activity's context, made a child of the shared native kernel context and holding the activity
 * for later lookup.
 */
package com.yahoo.platform.mobile.crt.context;

import com.yahoo.platform.mobile.crt.app.RTActivity;

public final class RTActivityContext extends RTContext
{
private RTActivity mActivity;

public RTActivityContext( RTActivity activity )
{
	super( RTNativeKernelContext.getNativeKernelContext() ); 
	mActivity = activity;
}
public RTActivity getActitity()
{
	return mActivity;
}
}
