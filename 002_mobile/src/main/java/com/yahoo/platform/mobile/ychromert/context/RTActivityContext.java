/*
 * Ties an activity to a context that is created as a child of the shared native kernel context.
 */
package com.yahoo.platform.mobile.ychromert.context;

import com.yahoo.platform.mobile.ychromert.app.RTActivity;

public final class RTActivityContext extends RTContext {
	private RTActivity mActivity;

	public RTActivityContext(RTActivity activity) {
		super(RTNativeKernelContext.getNativeKernelContext());
		mActivity = activity;
	}

	public RTActivity getActitity() {
		return mActivity;
	}
}
