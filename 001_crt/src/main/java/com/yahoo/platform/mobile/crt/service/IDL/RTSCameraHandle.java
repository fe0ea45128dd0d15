/*
 * Declares the single launch call of the native service with id "sCamera" and builds handles for
 * it. The spec string is parsed once, at class load, into a map shared by all handles.
 * createHandle passes it with the INTERFACE class and ids to RTNativeHandleHelper and casts the
 * result.
 */
package com.yahoo.platform.mobile.crt.service.IDL;

import com.yahoo.platform.mobile.crt.kernel.RTICallback;
import com.yahoo.platform.mobile.crt.kernel.RTKernel;
import com.yahoo.platform.mobile.crt.kernel.RTNativeHandle;
import com.yahoo.platform.mobile.crt.kernel.RTNativeHandleHelper;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RTSCameraHandle {
    public interface INTERFACE extends RTNativeHandle {
        /**
         * The twelve parameters mix Number, a primitive boolean (allowEdit), a Map (pointToRect)
         * and the two callbacks.
         */
        String launch(Number quality, Number sourceType, Number cameraType, Number destinationType, boolean allowEdit, Number encodingType, Number targetWidth, Number targetHeight, Number mediaType, Map<?, ?> pointToRect, RTICallback success, RTICallback failure);
    }

    /**
     * Lists the same twelve parameter names in the same order as the launch signature, so adding
     * or reordering one means changing both.
     */
    private final static String mMethods = "launch:quality,sourceType,cameraType,destinationType,allowEdit,encodingType,targetWidth,targetHeight,mediaType,pointToRect,success,failure";
    private final static String SERVICE_ID = "sCamera";
    private final static String INTERFACE_NAME = "sCamera";

    private static final Map <String, List<String>> mMapMethods = RTNativeHandleHelper.parseMethodParameters(mMethods);

    /**
     * The cast to INTERFACE fails with ClassCastException if the helper's result does not
     * implement it.
     */
    public static INTERFACE createHandle(RTKernel kernel, JSONObject arguments, JSONArray returnCallbacks, JSONObject options, RTICallback callback) {
        return (INTERFACE) RTNativeHandleHelper.createHandle(kernel, RTSCameraHandle.INTERFACE.class, mMapMethods, RTSCameraHandle.SERVICE_ID, RTSCameraHandle.INTERFACE_NAME, arguments, returnCallbacks, options, callback);
    }
}
