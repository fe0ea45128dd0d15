package com.yahoo.platform.mobile.crt.service;

import com.yahoo.platform.mobile.crt.RTError;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RTIDLValidator validates a RTCall against the given IDL of the corresponding service interface.
 */
public class RTIDLValidator {

    private static final String CALLBACK = "callback";
    private static final String EXPECTED_TYPE = "expectedType";
    private static final String ARG = "arg";
    private static final String METHOD = "method";
    private static final String TYPE = "type";
    private static final String OPTIONAL = "optional";
    private static final String REQUIRED = "required";
    private static final String ARGS = "args";
    private static final String CALLBACKS = "callbacks";

    /* Valid types for IDL */
    private static final String[] sValidArgTypes = { "string", "integer", "double", "boolean", "array", "dictionary" };

    /* IDLValidator error codes defined here */
    private static final int ERROR_CODE_TYPE_MISMATCH = 1;
    private static final int ERROR_CODE_UNKNOWN_ARG = 3;
    private static final int ERROR_CODE_MISSING_ARG = 4;
    private static final int ERROR_CODE_UNKNOWN_CALLBACK = 5;
    private static final int ERROR_CODE_MISSING_REQUIRED_CALLBACK = 6;
    private static final int ERROR_CODE_UNKNOWN_METHOD = 7;
    private static final int ERROR_CODE_UNEXPECTED_CALLBACK = 8;

    // The built-in IDL shared by "createHandle" and "destroyHandle" methods
    private static JSONObject sCreateDestroyHandleIDL;

    static {
        try {
            JSONObject createHandleIDL = new JSONObject();
            JSONObject argsIDL = new JSONObject("{\"required\":{},\"optional\":{}}");
            JSONObject callbacksIDL = new JSONObject();
            JSONObject successCallbackIDL = new JSONObject("{\"args\":{\"required\":{}},\"options\":{\"cancel\":true}}");
            JSONObject failureCallbackIDL = new JSONObject(
                    "{\"args\":{\"required\":{\"code\":{\"type\":\"integer\"}}, \"optional\":{\"domain\":{\"type\":\"string\"},\"detail\":{\"type\":\"dictionary\"},\"message\":{\"type\":\"string\"}}},\"options\":{\"cancel\":true}}");
            JSONObject optionalCallbackIDL = new JSONObject();
            JSONHelper.writeJONObject(optionalCallbackIDL, "success", successCallbackIDL);
            JSONHelper.writeJONObject(optionalCallbackIDL, "failure", failureCallbackIDL);
            JSONHelper.writeJONObject(callbacksIDL, REQUIRED, new JSONObject());
            JSONHelper.writeJONObject(callbacksIDL, OPTIONAL, optionalCallbackIDL);
            JSONHelper.writeJONObject(createHandleIDL, ARGS, argsIDL);
            JSONHelper.writeJONObject(createHandleIDL, CALLBACKS, callbacksIDL);

            sCreateDestroyHandleIDL = createHandleIDL;
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private static final String[] ERROR_MESSAGES = new String[] { "No error",
            "Type of argument does not match IDL definition", "Unknown type used in IDL",
            "Argument is not defined in optional or required args for method or callback",
            "Missing a required argument",
            "Callback not defined in optional or required callbacks for this method",
            "Missing one (or more) of the required callbacks", "Method not defined in IDL for interface",
            "A callback that is not in optional or required was invoked. IDL and interface implementation not in sync. This is a bug",
            "A callback was invoked with arguments not defined in required or optional args for callback. This is a bug", };

    /**
     * Generate RTError for given error code and optional detail as json
     * Note: json may be null to indicate optional detail is not present
     * */
    private RTError getIDLValidatorError(int errorCode, JSONObject detailJSON) {
        // ERROR_MESSAGES is indexed by error code, so entry 3 is the unknown-argument text and
        // code 2 has a message but no constant here; a new code needs its message at the same
        // index.
        return new RTError("IDLValidator", errorCode, ERROR_MESSAGES, detailJSON);
    }

    /**
     * Validate a call against the IDL for the service interface.
     * @return RTErrorResult if there are problems in IDL validation or null if passing.
     */
    public RTCallResult validateCall(RTCall call, JSONObject idl) {

        if (idl == null) {
            return null;
        }

        // A null idl skips validation entirely, so a service without IDL accepts any call;
        // otherwise the method name is the key into the interface IDL.
        JSONObject methodIDL = idl.optJSONObject(call.mMethod);

        // Check and handle for built-in methods first
        if (methodIDL == null) {
            // createHandle and destroyHandle use the built-in IDL
            if (call.mMethod != null
                    && (call.mMethod.equals(RTService.METHOD_SERVICE_CREATE_HANDLE) 
                    		|| call.mMethod.equals(RTService.METHOD_SERVICE_DESTROY_HANDLE))) {
                // The built-in IDL is used only when the interface IDL does not define
                // createHandle or destroyHandle itself; an interface entry takes precedence.
                methodIDL = sCreateDestroyHandleIDL;
            } else {
                // Any other method absent from the IDL fails here before arguments or callbacks
                // are looked at.
                JSONObject errorDetailJSON = new JSONObject();
                JSONHelper.writeJONObject(errorDetailJSON, METHOD, call.mMethod);
                RTError error = getIDLValidatorError(ERROR_CODE_UNKNOWN_METHOD, errorDetailJSON);
                RTCallResult errorResult = new RTCallResult();
                errorResult.mResultName = "failure";
                errorResult.mResultValue = error.createErrorJSONObject();
                return errorResult;
            }
        }

        RTCallResult resultFromValiation = validateWithIDLForMethod(call, methodIDL);
        return resultFromValiation;
    }

    /**
     * Validate call arguments and callbacks against the given IDL for that method.
     */
    private RTCallResult validateWithIDLForMethod(RTCall call, JSONObject methodIDL) {
        JSONObject callArgs = call.mParameters;
        RTCallResult ret = null;

        // For createHandle and destroyHandle the arguments sit nested under "a"; a missing "a"
        // gives null, which the argument check treats as no arguments.
        if (call.mMethod.equals(RTService.METHOD_SERVICE_CREATE_HANDLE)) {
            callArgs = callArgs.optJSONObject("a");
        } else if (call.mMethod.equals(RTService.METHOD_SERVICE_DESTROY_HANDLE)) {
            callArgs = callArgs.optJSONObject("a");
        }
        // No need to validate the args for createHandle and destroyHandle
        // since it's customized which can conflict with IDL
        if (methodIDL != sCreateDestroyHandleIDL) {
            ret = validateArgs(callArgs, methodIDL.optJSONObject(ARGS));
        }

        // validate callbacks once the args passed
        if (ret == null) {
            // Callbacks are checked only after arguments pass, so a call reports at most one
            // error, the argument one first.
            ret = validateCallbacksName(call.mCallbackJsonArray, methodIDL.optJSONObject(CALLBACKS));
        } else {
            return ret;
        }
        return ret;
    }

    /**
     * Validate call argument values against the given IDL.
     * @return RTCallResult if there are problems in IDL validation, null if passing.
     */
    private RTCallResult validateArgs(JSONObject callArgs, JSONObject idlArgs) {
        RTError error = validateArgsError(callArgs, idlArgs);
        if (error != null) {
            RTCallResult errorResult = new RTCallResult();
            errorResult.mResultName = "failure";
            errorResult.mResultValue = error.createErrorJSONObject();
            return errorResult;
        }
        return null;
    }

    /**
     * Validate call argument values against the given IDL.
     * @return RTError if there are problems in IDL validation or null if passing.
     */
    private RTError validateArgsError(JSONObject callArgs, JSONObject idlArgs) {
        // With no args section in the IDL, any non-null argument object fails, even an empty one;
        // only a null callArgs passes.
        if (idlArgs == null) {
            // empty args
            if (callArgs == null) {
                return null;
            } else {
                // invalid args
                RTError error = getIDLValidatorError(ERROR_CODE_UNKNOWN_ARG, null);
                return error;
            }
        }

        JSONObject requiredArgs = idlArgs.optJSONObject(REQUIRED);
        JSONObject optionalArgs = idlArgs.optJSONObject(OPTIONAL);

        int nRequiredArgsFound = 0;
        // A null or empty argument object passes only when the IDL requires nothing; otherwise the
        // detail lists every required name.
        if (callArgs == null || callArgs.length() == 0) {
            if (requiredArgs == null || requiredArgs.length() == 0) {
                return null;
            } else {
                JSONObject errorDetail = new JSONObject();
                JSONHelper.writeJONObject(errorDetail, ARGS, requiredArgs.names());
                RTError error = getIDLValidatorError(ERROR_CODE_MISSING_ARG, errorDetail);
                return error;

            }
        }

        Iterator<String> callkeys = callArgs.keys();

        while (callkeys.hasNext()) {
            JSONObject args = null;
            String callKeyString = callkeys.next();
            if (requiredArgs != null) {
                args = requiredArgs.optJSONObject(callKeyString);
            }

            // An empty definition object in required does not count as found and falls through to
            // optional, so a required arg declared as {} can never be satisfied.
            if (args != null && args.length() != 0) {
                nRequiredArgsFound++;
            } else {
                if (optionalArgs != null) {
                    args = optionalArgs.optJSONObject(callKeyString);
                }
            }

            // The first argument absent from both required and optional stops validation with an
            // unknown-argument error; later keys are not checked.
            if (args == null) {
                JSONObject errorDetail = new JSONObject();
                JSONHelper.writeJONObject(errorDetail, ARG, callKeyString);
                RTError error = getIDLValidatorError(ERROR_CODE_UNKNOWN_ARG, errorDetail);
                return error;
            }

            // optString returns "" for a missing type, which matches no known type and so accepts
            // any value.
            Boolean isValidType = validateArgType(callArgs.opt(callKeyString), args.optString(TYPE));
            if (!isValidType) {
                JSONObject errorDetail = new JSONObject();
                JSONHelper.writeJONObject(errorDetail, ARG, callKeyString);
                JSONHelper.writeJONObject(errorDetail, EXPECTED_TYPE, args.optString(TYPE));
                RTError error = getIDLValidatorError(ERROR_CODE_TYPE_MISMATCH, errorDetail);
                return error;
            }
        }

        if (requiredArgs == null) {
            return null;
        }

        // Counting works because JSON object keys are unique, so each required name is counted at
        // most once.
        if (nRequiredArgsFound != requiredArgs.length()) {
            JSONObject errorDetail = new JSONObject();
            JSONHelper.writeJONObject(errorDetail, ARGS, findMissingArgs(callArgs.names(), requiredArgs));
            RTError error = getIDLValidatorError(ERROR_CODE_MISSING_ARG, errorDetail);
            return error;
        }

        return null;
    }

    /**
     * Validate callbacks in call against the given IDL's callbacks section
     * @param callbackjsonArray The callback names of the call
     * @param idlCallbacks      The callbacks section of the method IDL
     */
    private RTCallResult validateCallbacksName(JSONArray callbackjsonArray, JSONObject idlCallbacks) {
        if (idlCallbacks == null) {
            // If idlCallback is null, then return errors unless the
            // callbackjsonArray is really null
            if (callbackjsonArray == null) {
                return null;
            } else {
                // call has callback, but idlCallback doesn't expect any
                RTError error = getIDLValidatorError(ERROR_CODE_UNKNOWN_CALLBACK, null);
                RTCallResult errorResult = new RTCallResult();
                errorResult.mResultName = "failure";
                errorResult.mResultValue = error.createErrorJSONObject();
                return errorResult;
            }
        }

        JSONObject requiredCallbacks = idlCallbacks.optJSONObject(REQUIRED);
        JSONObject optionalCallbacks = idlCallbacks.optJSONObject(OPTIONAL);

        int nRequiredCallbacksFound = 0;

        // If either the callbackjsonArray is null or empty, we check for
        // requiredCallbacks to be null or empty
        if (callbackjsonArray == null || callbackjsonArray.length() == 0) {
            // This is ok if both requiredCallbacks is null or empty
            if (requiredCallbacks == null || requiredCallbacks.length() == 0) {
                return null;
            } else {
                JSONObject errorDetail = new JSONObject();
                JSONHelper.writeJONObject(errorDetail, ARGS, requiredCallbacks.names());
                RTError error = getIDLValidatorError(ERROR_CODE_MISSING_REQUIRED_CALLBACK, errorDetail);
                RTCallResult errorResult = new RTCallResult();
                errorResult.mResultName = "failure";
                errorResult.mResultValue = error.createErrorJSONObject();
                return errorResult;

            }
        }

        // If either the individual element in callbackjsonArray are not Strings
        // or not valid callback names we return error
        for (int i = 0; i < callbackjsonArray.length(); i++) {
            JSONObject callbacks = null;
            Object callbackobj = null;
            callbackobj = callbackjsonArray.opt(i);
            // Callback entries must be names; any non-string entry fails as a string type
            // mismatch.
            if (!(callbackobj instanceof String)) {
                JSONObject errorDetail = new JSONObject();
                JSONHelper.writeJONObject(errorDetail, ARG, callbackobj);
                JSONHelper.writeJONObject(errorDetail, EXPECTED_TYPE, sValidArgTypes[0]);
                RTError error = getIDLValidatorError(ERROR_CODE_TYPE_MISMATCH, errorDetail);
                RTCallResult errorResult = new RTCallResult();
                errorResult.mResultName = "failure";
                errorResult.mResultValue = error.createErrorJSONObject();
                return errorResult;
            }

            if (requiredCallbacks != null) {
                callbacks = requiredCallbacks.optJSONObject((String) callbackobj);
            }

            if (callbacks != null) {
                // Unlike args, a required callback counts even with an empty definition, since
                // only null is checked here; a name listed twice is counted twice and can mask a
                // missing one.
                nRequiredCallbacksFound++;
            } else {
                if (optionalCallbacks != null) {
                    callbacks = optionalCallbacks.optJSONObject((String) callbackobj);
                }
            }
            if (callbacks == null) {
                JSONObject errorDetail = new JSONObject();
                JSONHelper.writeJONObject(errorDetail, CALLBACK, callbackobj);
                RTError error = getIDLValidatorError(ERROR_CODE_UNKNOWN_CALLBACK, errorDetail);
                RTCallResult errorResult = new RTCallResult();
                errorResult.mResultName = "failure";
                errorResult.mResultValue = error.createErrorJSONObject();
                return errorResult;
            }
        }

        if (requiredCallbacks == null) {
            return null;
        }

        if (nRequiredCallbacksFound != requiredCallbacks.length()) {
            JSONObject errorDetail = new JSONObject();
            // Missing required callbacks go under the "callback" key, while the empty-array case
            // above reports them under "args".
            JSONHelper.writeJONObject(errorDetail, CALLBACK, findMissingArgs(callbackjsonArray, requiredCallbacks));
            RTError error = getIDLValidatorError(ERROR_CODE_MISSING_REQUIRED_CALLBACK, errorDetail);
            RTCallResult errorResult = new RTCallResult();
            errorResult.mResultName = "failure";
            errorResult.mResultValue = error.createErrorJSONObject();
            return errorResult;
        }

        return null;
    }

    /**
     * @param value : Value to be tested
     * @param idlType : Type as it is declared in IDL
     * @return true if valid, false otherwise
     */
    private Boolean validateArgType(Object value, String idlType) {

        // Types not in sValidArgTypes fall through every branch and are accepted.
        if (idlType.equals(sValidArgTypes[0])) {
            if (!(value instanceof String)) {
                return false;
            }
        } else if (idlType.equals(sValidArgTypes[1])) {
            // Integer accepts Integer, Short and Long but not BigInteger; double accepts only
            // Float and Double, so a whole number sent for a double field fails.
            if (!(value instanceof Integer) && !(value instanceof Short) && !(value instanceof Long)) {
                return false;
            }
        } else if (idlType.equals(sValidArgTypes[2])) {
            if (!(value instanceof Float) && !(value instanceof Double)) {
                return false;
            }
        } else if (idlType.equals(sValidArgTypes[3])) {
            if (!(value instanceof Boolean)) {
                return false;
            }
        } else if (idlType.equals(sValidArgTypes[4])) {
            if (!(value instanceof JSONArray)) {
                return false;
            }

        } else if (idlType.equals(sValidArgTypes[5])) {
            if (!(value instanceof JSONObject)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Validate callback invocation.
     * @param call Original call which registered the callback
     * @return RTCallResult if there are problems in IDL validation, null if passing.
     */
    public RTCallResult validateCallback(String callback, JSONObject callbackArgs, RTCall call, JSONObject idl) {

        if (idl == null) {
            return null;
        }

        JSONObject methodIDL = idl.optJSONObject(call.mMethod);

        // Check and handle for built-in methods first
        if (methodIDL == null) {
            // createHandle and destroyHandle use the built-in IDL
            if (call.mMethod != null
                    && (call.mMethod.equals(RTService.METHOD_SERVICE_CREATE_HANDLE) 
                    		|| call.mMethod.equals(RTService.METHOD_SERVICE_DESTROY_HANDLE))) {
                methodIDL = sCreateDestroyHandleIDL;
            } else {
                JSONObject errorDetailJSON = new JSONObject();
                JSONHelper.writeJONObject(errorDetailJSON, METHOD, call.mMethod);
                RTError error = getIDLValidatorError(ERROR_CODE_UNKNOWN_METHOD, errorDetailJSON);
                RTCallResult errorResult = new RTCallResult();
                errorResult.mResultName = "failure";
                errorResult.mResultValue = error.createErrorJSONObject();
                return errorResult;
            }
        }

        boolean bUnexpectedCallback = true;
        RTCallResult result = null;

        // A method IDL without a callbacks section expects no callback.
        JSONObject idlCallbacks = methodIDL.optJSONObject(CALLBACKS);
        JSONObject callbacks = idlCallbacks != null ? idlCallbacks.optJSONObject(REQUIRED) : null;
        if (callbacks != null && callbacks.has(callback)) {
            bUnexpectedCallback = false;
            result = validateCallbackArgs(callback, callbackArgs, callbacks);
        } else {
            callbacks = idlCallbacks != null ? idlCallbacks.optJSONObject(OPTIONAL) : null;
            if (callbacks != null && callbacks.has(callback)) {
                bUnexpectedCallback = false;
                result = validateCallbackArgs(callback, callbackArgs, callbacks);
            }
        }

        // if bUnexpectedCallback is not true (expected callback), we return
        // result
        if (!bUnexpectedCallback) {
            // Code 3 is ERROR_CODE_UNKNOWN_ARG; createHandle and destroyHandle callbacks with
            // extra args pass, while missing or mistyped args still fail.
            if (result != null && methodIDL == sCreateDestroyHandleIDL) {
                // createHandle/destroyHandle callbacks may carry custom args,
                // so an unknown-argument error is ignored for them
                int errorCode = result.mResultValue.optInt("code");
                if (errorCode == ERROR_CODE_UNKNOWN_ARG)
                    return null;
            }

            return result;
        }

        // if bUnexpectedCallback remains true, we return that result
        JSONObject errorDetail = new JSONObject();
        JSONHelper.writeJONObject(errorDetail, METHOD, call.mMethod);
        JSONHelper.writeJONObject(errorDetail, CALLBACK, callback);
        RTError error = getIDLValidatorError(ERROR_CODE_UNEXPECTED_CALLBACK, errorDetail);
        RTCallResult errorResult = new RTCallResult();
        errorResult.mResultName = "failure";
        errorResult.mResultValue = error.createErrorJSONObject();
        return errorResult;
    }

    private RTCallResult validateCallbackArgs(String callback, JSONObject args, JSONObject callbackIDL) {
        JSONObject callbackMethodIDL = callbackIDL.optJSONObject(callback);
        // Called only after has(callback) succeeded, but if that entry is not an object,
        // callbackMethodIDL is null and this throws.
        JSONObject idlArgs = callbackMethodIDL.optJSONObject(ARGS);
        return validateArgs(args, idlArgs);
    }

    /**
     * Assuming required args is a super set of callArgs, this function returns
     * the difference
     * @param callArgs
     * @param requiredArgs
     * @return JSONArray containing names of all the missing args
     */
    private JSONArray findMissingArgs(JSONArray callArgs, JSONObject requiredArgs) {
        // Starts from every required name and strikes those present in the call; names in the call
        // that are not required are ignored. For example, required {a,b,c} with call [a,c] gives
        // [b].
        JSONObject missingArgs = new JSONObject();
        Iterator<String> iterator = requiredArgs.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONHelper.writeJONObject(missingArgs, key, requiredArgs.optString(key));
        }

        for (int i = 0; i < callArgs.length(); i++) {
            String callArg = callArgs.optString(i);
            if (requiredArgs.has(callArg)) {
                missingArgs.remove(callArg);
            }
        }

        // names() returns null when nothing is missing, which would put no array in the error
        // detail.
        return missingArgs.names();
    }

}
