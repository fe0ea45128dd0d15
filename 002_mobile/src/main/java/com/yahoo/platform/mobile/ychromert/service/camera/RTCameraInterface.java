/*
 * Lets script callers use the camera service. The constructor hands the service, its IDL and its
 * domain to the base interface. launch forwards each call to the shared RTCameraService after a
 * busy check.
 */
package com.yahoo.platform.mobile.ychromert.service.camera;

import com.yahoo.platform.mobile.ychromert.RTDomain;
import com.yahoo.platform.mobile.ychromert.app.RTActivity;
import com.yahoo.platform.mobile.ychromert.kernel.RTCall;
import com.yahoo.platform.mobile.ychromert.kernel.RTCallResult;
import com.yahoo.platform.mobile.ychromert.service.RTServiceInterface;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class RTCameraInterface extends RTServiceInterface
{

	public RTCameraInterface(RTCameraService instance, JSONObject jso, RTDomain domain)
	{
		super(instance, jso,domain);

		mService = instance;

	}

	public void launch(RTCall call_ins, JSONObject option)
	{

		if (null == call_ins
			|| null == call_ins.mCallback)
		{
			return;
		}

		// a camera or picker request is already in progress
		if (mService.getRunning())
		{
			// Busy case: completes at once with a fresh RTCallResult whose fields are not set
			// here, so the request already running keeps its call and options.
			RTCallResult callResult = new RTCallResult();

			call_ins.mCallback.onComplete(callResult);

			return;
		}

		mService.mCall = call_ins;

		// Options must be stored before launch, because the service's launch reads mSourceType and
		// mDestType to choose between the camera and the picker.
		mService.setCameraOption(option);

		WeakReference<RTActivity> at = call_ins.mActivity;

		mService.launch(at);
	}

	private RTCameraService mService = null;

}
