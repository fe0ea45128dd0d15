/*
 * Builds the RTCallResult values the package service returns: "success" with or without a value, a
 * bare "failure", or a "failure" carrying an error code and this service's handle. For example,
 * composeErrorResponse(ERROR_LOCAL_MODE) yields "failure" with {"code":0,"domain":"sPackage"}.
 */
package com.yahoo.platform.mobile.crt.service.Package;

import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import org.json.JSONObject;

public class RTPackageServiceResult {
	public final static String PACKAGES = "packages";
	/**
	 * Equals the handle "sPackage"; every error response carries it as its domain.
	 */
	protected final static String THISDOMAIN = RTPackageService.HANDLE_PACKAGE;
	protected final static String CODE = "code";
	protected final static String DOMAIN = "domain";

	/**
	 * Codes placed in the "code" field by composeErrorResponse; the service sends ERROR_LOCAL_MODE
	 * while in safe mode.
	 */
	public final static int ERROR_EXTERNAL = -1;
	public final static int ERROR_LOCAL_MODE = 0;
	public final static int ERROR_BAD_JSON_REPLY = 1;
	public final static int ERROR_BAD_JSON_ERRORS_SECTION = 2;
	public final static int ERROR_BAD_JSON_REPLY_SECTION = 3;
	public final static int ERROR_FAILED_DATABASE_OPERATION = 4;
	public final static int ERROR_FAILED_BEGIN_TRANSACTION = 5;
	public final static int ERROR_FAILED_COMMIT_TRANSACTION = 6;
	public final static int ERROR_FAILED_GENERATE_LOCAL_PACKAGE_FOLDER = 7;
	public final static int ERROR_FATAL_ERROR_FROM_PACKAGE_SERVER = 8;
	public final static int ERROR_UNEXPECTED_UPDATE_COMMAND = 9;

	public final static int ERROR_TEST_CONFIG_ENV_OVERRIDDEN = 10;

	public static RTCallResult composeSuccessResult() {
		RTCallResult ret = new RTCallResult();
		ret.mResultName = "success";
		return ret;
	}

	public static RTCallResult composeFailureResult() {
		RTCallResult ret = new RTCallResult();
		ret.mResultName = "failure";
		return ret;
	}

	public static RTCallResult composeSuccessResult(JSONObject value) {
		RTCallResult ret = new RTCallResult();
		ret.mResultName = "success";
		ret.mResultValue = value;
		return ret;
	}

	public static RTCallResult composeErrorResponse(int code) {
		RTCallResult ret = new RTCallResult();
		// Starts from null, and the object returned by the first write is passed into the second,
		// so both keys end up in one object.
		JSONObject o = null;
		o = JSONHelper.writeJONObject(o, CODE, code);
		o = JSONHelper.writeJONObject(o, DOMAIN, RTPackageServiceResult.THISDOMAIN);
		ret.mResultName = "failure";
		ret.mResultValue = o;
		return ret;
	}
}
