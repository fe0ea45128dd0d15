/*
 * Holds, as one concatenated string, a JSON interface description for an accelerometer service
 * named sAccelerometer at version 1.0, with two calls: getAcceleration for a single reading and
 * watchAcceleration for ongoing change reports. Neither call takes arguments, and each declares
 * optional success and failure callbacks. Success requires x, y and z doubles plus an integer
 * timestamp in milliseconds; failure requires an integer code and may add domain, detail and
 * message. The two calls differ only in their descriptions and in each callback's cancel option,
 * which is true for getAcceleration and false for watchAcceleration.
 */
package com.yahoo.platform.mobile.ychromert.service.IDL;

/**
 * Implement IDL for accelerometer service
 *
 */
public class RTAccelerometerServiceIDL {

    /**
     * If this text is parsed into a JSONObject and given to RTServiceInterface as its idl, init
     * finds the interfaces object, registers the interface with its owner, and keeps the entry
     * whose key equals owner.getID(). The owning service's ID must therefore be exactly
     * sAccelerometer, or optJSONObject leaves mIdl null. invokeCall passes that entry to
     * RTIDLValidator.validateCall for every call. When the validator returns a result, the call is
     * not run, and that result goes to the call's callback if it has one. The success and failure
     * payloads are written out separately for both calls, so a change to one must be repeated in
     * the other.
     */
    public static String accelerometerServiceIDLString =
            "{" +
                        "\"interfaces\": {" +
                        "\"sAccelerometer\": {" +
                            "\"version\": \"1.0\"," +
                            "\"getAcceleration\": {" +
                                "\"description\": \"(static)Use this function to get one time accleration update\"," +
                                "\"args\": {" +
                                    "\"required\": {}," +
                                    "\"optional\": {}" +
                                "}," +
                                "\"callbacks\": {" +
                                    "\"required\": {}," +
                                    "\"optional\": {" +
                                        "\"success\": {" +
                                            "\"description\": \"This function is called on success\"," +
                                            "\"args\": {" +
                                                "\"required\": {" +
                                                    "\"x\": {" +
                                                         "\"description\": \"X-Axis (unbounded)\"," +
                                                        "\"type\": \"double\"" +
                                                    "}," +
                                                    "\"y\": {" +
                                                        "\"description\": \"Y-Axis (unbounded)\"," +
                                                        "\"type\": \"double\"" +
                                                    "}," +
                                                    "\"z\": {" +
                                                        "\"description\": \"Z-Axis (unbounded)\"," +
                                                        "\"type\": \"double\"" +
                                                    "}," +
                                                    "\"timestamp\": {" +
                                                        "\"description\": \"timestamp (ms)\"," +
                                                        "\"type\": \"integer\"" +
                                                    "}" +
                                                "}," +
                                                "\"optional\": {}" +
                                            "}," +
                                            "\"options\": {" +
                                               "\"cancel\": true" +
                                            "}" +
                                        "}," +
                                        "\"failure\": {" +
                                            "\"description\": \"This function is called on failure\"," +
                                            "\"args\": {" +
                                                "\"required\": {" +
                                                    "\"code\": {" +
                                                        "\"type\": \"integer\"" +
                                                    "}" +
                                                "}," +
                                                "\"optional\": {" +
                                                  "\"domain\": {" +
                                                      "\"type\": \"string\"" +
                                                  "}," +
                                                  "\"detail\": {" +
                                                      "\"type\": \"dictionary\"" +
                                                  "}," +
                                                  "\"message\" : {" +
                                                      "\"type\" : \"string\"" +
                                                  "}" +
                                              "}" +
                                            "}," +
                                            "\"options\": {" +
                                                "\"cancel\": true" +
                                            "}" +
                                        "}" +
                                    "}" +
                                "}" +
                            "}," +
                            "\"watchAcceleration\": {" +
                                "\"description\": \"The function to watch changes in acceleration\"," +
                                "\"args\": {" +
                                    "\"required\": {}," +
                                    "\"optional\": {}" +
                                "}," +
                                "\"callbacks\": {" +
                                    "\"required\": {}," +
                                    "\"optional\": {" +
                                        "\"success\": {" +
                                            "\"description\": \"The function is called on any change in acceleration\"," +
                                            "\"args\": {" +
                                                "\"required\": {" +
                                                    "\"x\": {" +
                                                         "\"description\": \"X-Axis (unbounded)\"," +
                                                        "\"type\": \"double\"" +
                                                    "}," +
                                                    "\"y\": {" +
                                                        "\"description\": \"Y-Axis (unbounded)\"," +
                                                        "\"type\": \"double\"" +
                                                    "}," +
                                                    "\"z\": {" +
                                                        "\"description\": \"Z-Axis (unbounded)\"," +
                                                        "\"type\": \"double\"" +
                                                    "}," +
                                                    "\"timestamp\": {" +
                                                        "\"description\": \"timestamp (ms)\"," +
                                                        "\"type\": \"integer\"" +
                                                    "}" +
                                                "}," +
                                                "\"optional\": {}" +
                                            "}," +
                                            "\"options\": {" +
                                                "\"cancel\": false" +
                                            "}" +
                                        "}," +
                                        "\"failure\": {" +
                                            "\"description\": \"This function is called on failure to report changes in acceleration\"," +
                                            "\"args\": {" +
                                                "\"required\": {" +
                                                    "\"code\": {" +
                                                        "\"type\": \"integer\"" +
                                                    "}" +
                                                "}," +
                                                "\"optional\": {" +
                                                  "\"domain\": {" +
                                                      "\"type\": \"string\"" +
                                                  "}," +
                                                  "\"detail\": {" +
                                                      "\"type\": \"dictionary\"" +
                                                  "}," +
                                                  "\"message\" : {" +
                                                      "\"type\" : \"string\"" +
                                                  "}" +
                                              "}" +
                                            "}," +
                                            "\"options\": {" +
                                                "\"cancel\": false" +
                                            "}" +
                                        "}" +
                                    "}" +
                                "}" +
                            "}" +
                        "}" +
                    "}" +
                "}";
}
