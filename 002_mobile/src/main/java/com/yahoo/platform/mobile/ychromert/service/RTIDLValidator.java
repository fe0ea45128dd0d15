package com.yahoo.platform.mobile.ychromert.service;

import android.util.Log;

import com.yahoo.platform.mobile.ychromert.RTError;
import com.yahoo.platform.mobile.ychromert.kernel.RTCall;
import com.yahoo.platform.mobile.ychromert.kernel.RTCallResult;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class helps validating a 'call' by comparing it with the corresponding IDL. It can validate both arguments for the 'call' as well as 
 * validate the arguments passed to a callback.
 */
public class RTIDLValidator {

	//Keys in IDL for JSON parsing
	private static final String CALLBACK = "callback";
	/**
	 * These strings are both IDL keys and the key names used in the error detail objects.
	 */
	private static final String EXPECTED_TYPE = "expectedType";
	private static final String ARG = "arg";
	private static final String METHOD = "method";
	private static final String TYPE = "type";
	private static final String OPTIONAL = "optional";
	private static final String REQUIRED = "required";
	private static final String ARGS = "args";
	private static final String CALLBACKS = "callbacks";
	
	//Example of the JSON format for the 'call' arguments
//	{
//		"device_id": {
//			"type": "string"
//		},
//		"longitude": {
//			"type": "double"
//		},
//		"latitude": {
//			"type": "double"
//		}
//	}
	
	
	//An array of valid types that the JSON IDL definition can have 
	private static final String[] sValidArgTypes = {
		"string", "integer", "double", "boolean", "array", "dictionary"
	};
	
	//Possible Error Codes returned by this class
	private static final int ERROR_CODE_TYPE_MISMATCH = 1;
	/**
	 * Each code is also the index of its text in ERROR_MESSAGES, so codes and message order must
	 * change together.
	 */
	private static final int ERROR_CODE_UNKNOWN_ARG = 3;
	private static final int ERROR_CODE_MISSING_ARG = 4;
	private static final int ERROR_CODE_UNKNOWN_CALLBACK = 5;
	private static final int ERROR_CODE_MISSING_REQUIRED_CALLBACK = 6;
	private static final int ERROR_CODE_UNKNOWN_METHOD = 7;
	private static final int ERROR_CODE_UNEXPECTED_CALLBACK = 8;
	
	
	//Error Messages corresponding to the defined Error Codes
	private static final String[] ERROR_MESSAGES = {
		"No error",
		"Type of argument does not match IDL definition",
		"Unknown type used in IDL",
		"Argument is not defined in optional or required args for method or callback",
		"Missing a required argument",
		"Callback not defined in optional or required callbacks for this method",
		"Missing one (or more) of the required callbacks",
		"Method not defined in IDL for interface",
		"A callback that is not in optional or required was invoked. IDL and interface implementation not in sync. This is a bug",
		"A callback was invoked with arguments not defined in required or optional args for callback. This is a bug",
	};
	
	/**
	 * Returns an RTError instance with the proper error, given the error code. It uses the error messages defined in this class as 'messages'.
	 * 
	 * @param errorCode An integer error code corresponding to an error 
	 * @param errorDetail Details of the error encountered. Contains the arguments by which IDL validation failed.
	 */
	private RTError getIDLValidatorError(int errorCode, JSONObject errorDetail) {
		// RTError receives the whole message table along with the code, so ERROR_MESSAGES must
		// keep one entry per code at that code's position.
		return new RTError("IDLValidator", errorCode, ERROR_MESSAGES, errorDetail);
	}
	
	public RTIDLValidator() {
		//Empty
	}
	
	/**
	 * Validates the arguments of the call with the corresponding IDL definition.
	 * 
	 * @param call The RTCall 'call' being validated
	 * @param idl The entire IDL of the interface for this RTService
	 * @return if validation fails, an RTCallResult is returned containing IDL validation error, or else null is returned
	 */
	public RTCallResult validateCall(RTCall call, JSONObject idl) {
		// A missing IDL means no validation at all: every call passes.
		if (idl == null) {
			return null;
		}
		
		/*
		 * IDL Format: method, callbacks, args are the top keys of the IDL, and "required", "optional" are other keys to distinguish
		 * the args and callbacks as optional or required parameters
		 * 
		 * "twitter.compose": {
		 * 					"args": {
		 *					 		"required": {
		 *									"tweetMessage": {
		 *										"type": "string"
		 *									}
		 *							},
		 *							"optional": {
		 * 									"longitude": {
		 * 										"type": "double"
		 * 									}
		 * 							}
		 *			},
		 *			"callbacks": {
		 * 					"required": {
		 * 						"onSuccess": {
		 *							 "callbackType": "oneshot",
		 *							 "args": {
		 *						 				"required": {
		 *											"responseCode": {
		 *												"type": "integer"
		 *											}
		 *						 			}
		 *							  }
		 *						}
		 *					}
		 *			}
		 * }
		 * 
		 */
		JSONObject idlForMethod = idl.optJSONObject(call.mMethod);
		
		//Case where the method being invoked using the 'call' is not defined in the IDL.
		if (idlForMethod == null) {
			JSONObject errorArgs = new JSONObject();
			try {
				errorArgs.put(METHOD, call.mMethod);
			} catch (JSONException ex) {
				Log.e("RTIDLValidator", "validateCall() : exception - " + ex);
			}
			RTError error = getIDLValidatorError(ERROR_CODE_UNKNOWN_METHOD, errorArgs);
			RTCallResult result = new RTCallResult();
			result.mResultName = "failure";
			result.mResultValue = error.createErrorJSONObject();
			return result;
		}
		
		// The method name is the top-level key of the IDL, so a method is known only if its key
		// maps to a JSON object.
		return validateWithIDLForMethod(call, idlForMethod);
	}
	
	/**
	 * validates arguments and callbacks of the 'call' with the corresponding IDL definition.
	 * 
	 * @param call The RTCall 'call' being validated
	 * @param idlForMethod The IDL definition of the method whose 'call' is being validated
	 */
	private RTCallResult validateWithIDLForMethod(RTCall call, JSONObject idlForMethod) {
		// Arguments are checked before callbacks, and the first failure is returned. A call with
		// both kinds of fault reports only the argument error.
		RTCallResult argResult = validateArgs(call.mParameters, idlForMethod.optJSONObject(ARGS));
		if (argResult == null) {
			RTCallResult callbackNameResult = validateCallbacksName(call.mCallbackJsonArray, idlForMethod.optJSONObject(CALLBACKS));
			if (callbackNameResult == null) {
				return null;
			} else {
				return callbackNameResult;
			}
		} else {
			return argResult;
		}
	}
	
	/**
	 * Validates the arguments of the method being invoked with the IDL definition for the arguments of that method
	 * 
	 * @param callArgs The args for the 'call' i.e. call.mParameters
	 * @param idlArgs The IDL definition for the arguments of the method being invoked
	 * @return if validation fails, an RTCallResult is returned containing IDL validation error, or else null is returned
	 */
	private RTCallResult validateArgs(JSONObject callArgs, JSONObject idlArgs) {
		
		//Check the presence of this method invocation with the interface definition
		int nRequiredArgsFound = 0;
		// Either section may be absent; a null section is treated like an empty one.
		JSONObject requiredArgs = idlArgs != null ? idlArgs.optJSONObject(REQUIRED) : null; //Check for existence of required parameters in the IDL
		JSONObject optionalArgs = idlArgs != null ? idlArgs.optJSONObject(OPTIONAL) : null; //Check for existence of optional parameters in the IDL
		// With no call arguments, the call fails only if the IDL lists at least one required
		// argument. The error detail lists all of the required names.
		if (callArgs == null || callArgs.length() == 0) {
			
			//Case where the 'call' has no arguments
			if (requiredArgs == null || requiredArgs.length() == 0) {
				//Correct definition of this call as per the IDL
				return null;
			}
			
			JSONObject errorArgs = new JSONObject();
			try {
				errorArgs.put(ARGS, requiredArgs.names());
			} catch (JSONException ex) {
				Log.e("RTIDLValidator", "validateArgs() : exception - " + ex);
			}
			RTError error = getIDLValidatorError(ERROR_CODE_MISSING_ARG, errorArgs);
			RTCallResult result = new RTCallResult();
			result.mResultName = "failure";
			result.mResultValue = error.createErrorJSONObject();
			return result;
		}
	
		//For each argument in the call json array, check for correct definition in the IDL
		for (Iterator<String> iterator = callArgs.keys(); iterator.hasNext(); ) {
			JSONObject idlArgDef = null;
			String nextArgKey = iterator.next();
			
			//Check the required parameters field first.
			idlArgDef = requiredArgs != null ? requiredArgs.optJSONObject(nextArgKey) : null;
			// An empty definition object such as {} is not accepted as a required match. The name
			// then falls through to the optional lookup.
			if (idlArgDef != null && idlArgDef.length() != 0) {
				++nRequiredArgsFound;
			} else {
				//Check the optional parameters field.
				if (optionalArgs != null && optionalArgs.length() != 0) {
					idlArgDef = optionalArgs.optJSONObject(nextArgKey);
				}
			}
			
			//Error case: where argument not present in IDL.
			if (idlArgDef == null) {
				JSONObject errorArgs = new JSONObject();
				try {
					errorArgs.put(ARG, nextArgKey);
				} catch (JSONException ex) {
					Log.e("RTIDLValidator", "validateArgs() : exception - " + ex);
				}
				RTError error = getIDLValidatorError(ERROR_CODE_UNKNOWN_ARG, errorArgs);
				RTCallResult result = new RTCallResult();
				result.mResultName = "failure";
				result.mResultValue = error.createErrorJSONObject();
				return result;
			}
			
			//Error case: argument type in 'call' doesn't match corresponding type in the IDL
			if (validateArgType(callArgs.opt(nextArgKey), idlArgDef.optString(TYPE)) == false) {
				JSONObject errorArgs = new JSONObject();
				try {
					errorArgs.put(ARG, nextArgKey);
					errorArgs.put(EXPECTED_TYPE, idlArgDef.optString(TYPE));
				} catch (JSONException ex) {
					Log.e("RTIDLValidator", "validateArgs() : exception - " + ex);
				}
				RTError error = getIDLValidatorError(ERROR_CODE_TYPE_MISMATCH, errorArgs);
				RTCallResult result = new RTCallResult();
				result.mResultName = "failure";
				result.mResultValue = error.createErrorJSONObject();
				return result;
			}
		}
	
		// Each call key is unique, so each required name is counted at most once. A count below
		// the section size means some required argument was omitted. Example: required {a,b}, call
		// {a} gives 1 of 2 and fails with missing [b].
		if (requiredArgs != null && nRequiredArgsFound != requiredArgs.length()) {
			JSONObject errorArgs = new JSONObject();
			try {
				errorArgs.put(ARGS, findMissingArgs(callArgs.names(), requiredArgs));
			} catch (JSONException ex) {
				Log.e("RTIDLValidator", "validateArgs() : exception - " + ex);
			}
			RTError error = getIDLValidatorError(ERROR_CODE_MISSING_ARG, errorArgs);
			RTCallResult result = new RTCallResult();
			result.mResultName = "failure";
			result.mResultValue = error.createErrorJSONObject();
			return result;
		}
	
		//IF we reach this point, the arguments have been proper as defined in the IDL.
		return null;
	}
	
	/**
	 * Checks if each callback name in the 'call' is defined in the IDL under the 'callbacks' key. 
	 * 
	 * @param callbackjsonArray Names of the callbacks in the 'call'
	 * @param idlCallbacks IDL definition for the 'callbacks' for this method 
	 * @return if validation fails, an RTCallResult is returned containing IDL validation error, or else null is returned
	 */
	private RTCallResult validateCallbacksName(JSONArray callbackjsonArray, JSONObject idlCallbacks) {
		
		//Check the presence of this method invocation with the interface definition
		int nRequiredCallbacksFound = 0;
		JSONObject requiredCallbacks = idlCallbacks != null ? idlCallbacks.optJSONObject(REQUIRED) : null;
		JSONObject optionalCallbacks = idlCallbacks != null ? idlCallbacks.optJSONObject(OPTIONAL) : null;
		// A call with no callbacks fails only if the IDL lists required callbacks.
		if (callbackjsonArray == null || callbackjsonArray.length() == 0) {
			//Case where the 'call' has no callback at all
			if (requiredCallbacks == null || requiredCallbacks.length() == 0) {
				//Correct definition of this call as per the IDL
				return null;
			}
			
			JSONObject errorArgs = new JSONObject();
			try {
				errorArgs.put(ARGS, requiredCallbacks.names());
			} catch (JSONException ex) {
				Log.e("RTIDLValidator", "validateCallbacksName() : exception - " + ex);
			}
			RTError error = getIDLValidatorError(ERROR_CODE_MISSING_REQUIRED_CALLBACK, errorArgs);
			RTCallResult result = new RTCallResult();
			result.mResultName = "failure";
			result.mResultValue = error.createErrorJSONObject();
			return result;
		}
	
		//For each callbackname in the callback json array, check for correct definition in IDL
		for (int i=0; i < callbackjsonArray.length(); ++i) {
			JSONObject idlCallbackDef = null;
			Object callbackobj = null;
			callbackobj = callbackjsonArray.opt(i);
			// Callback entries must be callback names. Any other JSON value fails with a type
			// mismatch whose expected type is "string".
			if (!(callbackobj instanceof String)) {
				JSONObject errorArgs = new JSONObject();
				try {
					errorArgs.put(ARG, callbackobj);
					errorArgs.put(EXPECTED_TYPE, sValidArgTypes[0]); //Expected argument for callback is a String
				} catch (JSONException ex) {
					Log.e("RTIDLValidator", "validateCallbacksName() : exception - " + ex);
				}
				RTError error = getIDLValidatorError(ERROR_CODE_TYPE_MISMATCH, errorArgs);
				RTCallResult result = new RTCallResult();
				result.mResultName = "failure";
				result.mResultValue = error.createErrorJSONObject();
				return result;
			}
			
			if (requiredCallbacks != null) {
				idlCallbackDef =  requiredCallbacks.optJSONObject((String) callbackobj);
			}
			
			// Unlike argument lookup, any JSON object here counts as a required match, including
			// an empty one.
			if (idlCallbackDef != null) {
				++nRequiredCallbacksFound;
			} else if (optionalCallbacks != null) {
				idlCallbackDef = optionalCallbacks.optJSONObject((String) callbackobj);
			}
			
			if (idlCallbackDef == null) {
				JSONObject errorArgs = new JSONObject();
				try {
					errorArgs.put(CALLBACK, callbackobj);
				} catch (JSONException ex) {
					Log.e("RTIDLValidator", "validateCallbacksName() : exception - " + ex);
				}
				RTError error = getIDLValidatorError(ERROR_CODE_UNKNOWN_CALLBACK, errorArgs);
				RTCallResult result = new RTCallResult();
				result.mResultName = "failure";
				result.mResultValue = error.createErrorJSONObject();
				return result;
			}
		}
		
		// requiredCallbacks may be null if there are only optional callbacks
		if (requiredCallbacks != null) {
			// Duplicate names in the callback array are each counted. The comparison with the
			// section size depends on the array not repeating a required name.
			if (nRequiredCallbacksFound != requiredCallbacks.length()) {
				JSONObject errorArgs = new JSONObject();
				try {
					errorArgs.put(CALLBACK, findMissingArgs(callbackjsonArray, requiredCallbacks));
				} catch (JSONException ex) {
					Log.e("RTIDLValidator", "validateCallbacksName() : exception - " + ex);
				}
				RTError error = getIDLValidatorError(ERROR_CODE_MISSING_REQUIRED_CALLBACK, errorArgs);
				RTCallResult result = new RTCallResult();
				result.mResultName = "failure";
				result.mResultValue = error.createErrorJSONObject();
				return result;
			}
		}
		
		//If we reach this point, the callbacks have been properly defined in the IDL
		return null;
	}
	
	/**
	 * Validates that the type of value is same as the one in the IDL definition
	 * 
	 * @param value Value of the argument passed in the 'call'
	 * @param idlType The type name given in the IDL definition for this argument
	 * @return false if the value does not match the IDL type, else true
	 */
	private Boolean validateArgType(Object value, String idlType) {
		// Type names outside sValidArgTypes match nothing here, so every value passes for them.
		if (idlType.equals(sValidArgTypes[0])) { //String type
			if (!(value instanceof String)) { 
				return false;
			}
		} else if (idlType.equals(sValidArgTypes[1])) { //Integer type
			// org.json may hold whole numbers as Integer, Long or Short, so all three count as
			// "integer". Whole numbers written without a decimal point fail "double".
			if (!(value instanceof Integer)
					&& !(value instanceof Short)
					&& !(value instanceof Long)) {
				return false;
			}
		} else if (idlType.equals(sValidArgTypes[2])) { //Float Type
			if (!(value instanceof Float) && !(value instanceof Double)) {
				return false;
			}
		} else if (idlType.equals(sValidArgTypes[3])) { //Boolean Type
			if (!(value instanceof Boolean)) {
				return false;
			}
		} else if (idlType.equals(sValidArgTypes[4])) { //JSON Array Type
			if (!(value instanceof JSONArray)) {
				return false;
			}
		} else if (idlType.equals(sValidArgTypes[5])) { //JSON Object Type
			if (!(value instanceof JSONObject)) {
				return false;
			}
		}
		
		return true;
	}

	
	/**
	 * Validates the arguments of the callback invocation with the corresponding IDL definition
	 * 
	 * @param callbackName Name of the callback being invoked
	 * @param args Arguments corresponding to the callback being invoked
	 * @param call The RTCall 'call' whose callback is being invoked
	 * @param idl The entire IDL of the interface for this RTService
	 * @return if validation fails, an RTCallResult is returned containing IDL validation error, or else null is returned
	 */
	public RTCallResult validateCallback(String callbackName, JSONObject args, RTCall call, JSONObject idl) {
		// As with validateCall, a null IDL skips validation.
		if (idl == null) {
			return null;
		}

		//For any callbackName, find the callback definition in the IDL
		JSONObject idlForMethod = idl.optJSONObject(call.mMethod);
		if (idlForMethod == null) {
			JSONObject errorArgs = new JSONObject();
			try {
				errorArgs.put(METHOD, call.mMethod);
			} catch (JSONException ex) {
				Log.e("RTIDLValidator", "validateCallback() : exception - " + ex);
			}
			RTError error = getIDLValidatorError(ERROR_CODE_UNKNOWN_METHOD, errorArgs);
			RTCallResult result = new RTCallResult();
			result.mResultName = "failure";
			result.mResultValue = error.createErrorJSONObject();
			return result;
		}
		
		// A callback found in the required section is checked against that definition.
		// Otherwise the optional section is searched.
		JSONObject idlCallbacks = idlForMethod.optJSONObject(CALLBACKS);
		JSONObject callbacks = idlCallbacks != null ? idlCallbacks.optJSONObject(REQUIRED) : null;
		if (callbacks != null && callbacks.optJSONObject(callbackName) != null) {
			return validateCallbackArgs(callbackName, args, callbacks);
		}

		// The optional section is used when the callback is not a required one.
		callbacks = idlCallbacks != null ? idlCallbacks.optJSONObject(OPTIONAL) : null;
		if (callbacks != null && callbacks.length() > 0) {
			return validateCallbackArgs(callbackName, args, callbacks);
		}

		//Get here if the method defines no matching required or optional callback
		JSONObject errorArgs = new JSONObject();
		try {
			errorArgs.put(METHOD, call.mMethod);
			errorArgs.put(CALLBACK, callbackName);
		} catch (JSONException ex) {
			Log.e("RTIDLValidator", "validateCallback() : exception - " + ex);
		}
		RTError error = getIDLValidatorError(ERROR_CODE_UNEXPECTED_CALLBACK, errorArgs);
		RTCallResult result = new RTCallResult();
		result.mResultName = "failure";
		result.mResultValue = error.createErrorJSONObject();
		return result;
	}

	/**
	 * Validates the arguments of the callback invocation with the corresponding IDL definition
	 * 
	 * @param callbackName
	 *            Name of the callback being invoked
	 * @param args
	 *            Arguments corresponding to the callback being invoked
	 * @param callbackIDL
	 *            The IDL definitions of the callbacks among which the invoked callback is looked up
	 * @return if validation fails, an RTCallResult is returned containing IDL validation error, or else null is returned
	 */
	private RTCallResult validateCallbackArgs(String callbackName, JSONObject args, JSONObject callbackIDL) {
		// A callback name that is not in the chosen section is reported as unknown.
		JSONObject callbackMethodIDL = callbackIDL.optJSONObject(callbackName);
		if (callbackMethodIDL == null) {
			JSONObject errorArgs = new JSONObject();
			try {
				errorArgs.put(CALLBACK, callbackName);
			} catch (JSONException ex) {
				Log.e("RTIDLValidator", "validateCallbackArgs() : exception - " + ex);
			}
			RTError error = getIDLValidatorError(ERROR_CODE_UNKNOWN_CALLBACK, errorArgs);
			RTCallResult result = new RTCallResult();
			result.mResultName = "failure";
			result.mResultValue = error.createErrorJSONObject();
			return result;
		}
		
		JSONObject idlArgs = callbackMethodIDL.optJSONObject(ARGS);
		// Callback arguments follow the same required/optional rules as call arguments.
		return validateArgs(args, idlArgs);
	}
	

	
	// Returns the names of the required entries that are not present in callArgs
	private JSONArray findMissingArgs(JSONArray callArgs, JSONObject requiredArgs) {
		// The result starts as a copy of every required name. The names the call supplied are then
		// removed from it.
		JSONObject missingArgs = new JSONObject();
		
		for (Iterator<String> iterator = requiredArgs.keys(); iterator.hasNext();) {
			String value = iterator.next();
			try {
				// getString on a nested definition object returns its JSON text. The value is
				// never read; only the keys matter.
				missingArgs.put(value, requiredArgs.getString(value));
			} catch (JSONException ex) {
				Log.e("RTIDLValidator", "findMissingArgs() : exception - " + ex);
			}
		}
		
		// optString yields "" for non-string entries, so those entries remove nothing.
		for (int i=0; i < callArgs.length(); ++i) {
			String callArg = callArgs.optString(i);
			if (requiredArgs.has(callArg)) {
				missingArgs.remove(callArg);
			}
		}
		
		// Example: required {a,b,c} and call names [a] give [b,c]. JSONObject.names returns null
		// when nothing is missing.
		return missingArgs.names();
	}
}
