/*
 * Holds, as one concatenated string, a JSON interface description for a camera service. It
 * declares sCamera version 1.0.0 with a launch call, and sCameraTest version 1.0.0 with
 * cancelCamera and cancelPhotoPicker calls. launch takes only optional arguments, most of them
 * integers bounded by a range constraint, while the two cancel calls take none. Every call
 * declares optional success and failure callbacks with cancel set to true. launch's success
 * returns a required string result, and each failure requires an integer code and a string
 * message.
 */
package com.yahoo.platform.mobile.ychromert.service.IDL;

/**
 * Has no constructor or methods of its own; its only member is the string below, read through the
 * class as RTCameraServiceIDL.cameraServiceIDLString.
 */
public class RTCameraServiceIDL {

    /**
     * The launch arguments carry their limits as range constraints: quality runs 0 to 100 with 50
     * as the stated default, and sourceType runs 0 to 2. cameraType, destinationType and
     * encodingType are each 0 or 1. mediaType runs 0 to 2 and is described as applying only with
     * sourceType 0 or 2. targetWidth and targetHeight have a minimum of 4 and no maximum.
     * allowEdit is a boolean, and pointToRect is a dictionary whose x, y, w and h members are
     * described but not constrained. When RTServiceInterface receives this as its idl, init takes
     * the interfaces entry keyed by owner.getID(), and invokeCall checks each call against it
     * through RTIDLValidator.
     */
    public static String cameraServiceIDLString =
        "{ " +
          "\"interfaces\": { " +
            "\"sCamera\": { " +
                "\"version\": \"1.0.0\", " +
                "\"launch\": { " +
                  "\"description\": \"Launch the camera / photopicker on device in order to get a picture.\", " +
                  "\"args\": { " +
                    "\"required\": {}, " +
                    "\"optional\": { " +
                        "\"quality\": { " +
                            "\"description\": \"Quality of the saved image. Default 50.\", " +
                            "\"type\": \"integer\", " +
                            "\"constraints\": [ {\"range\": { \"min\": 0, \"max\": 100 }} ] " +
                        "}, " +
                        "\"sourceType\": { " +
                            "\"description:\": \"Where to get the picture from: 0 = photo library, 1 = camera (default), 2 = saved photo album\", " +
                            "\"type\": \"integer\", " +
                            "\"constraints\": [ {\"range\": { \"min\": 0, \"max\": 2 }} ] " +
                        "}, " +
                        "\"cameraType\": { " +
                            "\"description\": \"Camera type to choose: 0 = rear facing (default), 1 = front facing\", " +
                            "\"type\": \"integer\", " +
                            "\"constraints\": [ {\"range\": { \"min\": 0, \"max\": 1 }} ] " +
                        "}, " +
                        "\"destinationType\": { " +
                            "\"description\": \"What you get returned as the data for the picture: 0 = base64 string (unsupported), 1 = URL to temp-file (default)\", " +
                            "\"type\": \"integer\", " +
                            "\"constraints\": [ {\"range\": { \"min\": 0, \"max\": 1 }} ] " +
                        "}, " +
                        "\"allowEdit\": { " +
                            "\"description\": \"Whether to allow simple editing of the photo (like cropping / scaling). Defaults to false.\", " +
                            "\"type\": \"boolean\" " +
                        "}, " +
                        "\"encodingType\": { " +
                            "\"description\": \"Choose the encoding type of the image: 0 = JPEG, 1 = PNG. Default is image base type or JPEG for camera sourceType or unsupported image types.\", " +
                            "\"type\": \"integer\", " +
                            "\"constraints\": [ {\"range\": { \"min\": 0, \"max\": 1 }} ] " +
                        "}, " +
                        "\"targetWidth\": { " +
                            "\"description\": \"Desired width in pixels of the resulting image. Default is image or camera size. Aspect ratio is maintained.\", " +
                            "\"type\": \"integer\", " +
                            "\"constraints\": [ {\"range\": { \"min\": 4 }} ] " +
                        "}, " +
                        "\"targetHeight\": { " +
                            "\"description\": \"Desired height in pixels of the resulting image. Default is image or camera size. Aspect ratio is maintained.\", " +
                            "\"type\": \"integer\", " +
                            "\"constraints\": [ {\"range\": { \"min\": 4 }} ] " +
                        "}, " +
                        "\"mediaType\": { " +
                            "\"description\": \"Type of media to select picture from: 0 = picture only, 1 = video only, 2 = all. Valid only with sourceType = 0 (photo library), or 2 (saved photo album)\", " +
                            "\"type\": \"integer\", " +
                            "\"constraints\": [ {\"range\": { \"min\": 0, \"max\": 2 }} ] " +
                        "}," +
                        "\"pointToRect\": {" +
                            "\"description\": \"The rectangle expressed as (left, top, width, height) {x:, y:, w:, h:} enclosing the UI element that is causing the camera / photo picker to show up. This will be used to position the picker. This will ignored on devices where the picker occupies the full screen\"," +
                            "\"type\": \"dictionary\"" +
                        "}" +
                    "} " +
                  "}, " +
                  "\"callbacks\": { " +
                    "\"optional\": { " +
                        "\"success\": { " +
                            "\"description\": \"Called when a picture was successfully obtained OR was cancelled by the user.\", " +
                            "\"args\": { " +
                                "\"required\": { " +
                                    "\"result\": { " +
                                        "\"description\": \"Either base64 encoded string for the image or an URL to file for the image.\", " +
                                        "\"type\": \"string\" " +
                                    "} " +
                                "}, " +
                                "\"optional\": {" +
                                "} " +
                            "}," +
                            "\"options\" : {" +
                                "\"cancel\" : true" +
                            "} " +
                        "}, " +
                        "\"failure\": { " +
                            "\"description\": \"Called when a picture was not obtained.\", " +
                            "\"args\": { " +
                                "\"required\": { " +
                                    "\"code\": { " +
                                        "\"type\": \"integer\" " +
                                    "}, " +
                                    "\"message\": { " +
                                        "\"type\": \"string\" " +
                                    "} " +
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
                                "} " +
                            "}," +
                            "\"options\" : {" +
                                "\"cancel\" : true" +
                            "} " +
                        "} " +
                    "} " +
                "} " +
            "} " +
        "},              " +
        "\"sCameraTest\": { " +
            "\"version\": \"1.0.0\", " +
            "\"cancelCamera\": { " +
                "\"description\": \"Cancel the camera which should have been opened via the launch function.\", " +
                "\"args\": { " +
                    "\"required\": {}, " +
                    "\"optional\": {}" +
                "}, " +
                "\"callbacks\": { " +
                    "\"optional\": { " +
                        "\"success\": { " +
                            "\"description\": \"Called when the camera was successfully canceled.\", " +
                            "\"args\": { " +
                                "\"required\": {}, " +
                                "\"optional\": {}" +
                            "}," +
                            "\"options\" : {" +
                                "\"cancel\" : true" +
                            "} " +
                        "}, " +
                        "\"failure\": { " +
                            "\"description\": \"Called when there was an error such as the camera was not being used.\", " +
                            "\"args\": { " +
                                "\"required\": { " +
                                    "\"code\": { " +
                                        "\"type\": \"integer\" " +
                                    "}, " +
                                    "\"message\": { " +
                                        "\"type\": \"string\" " +
                                    "} " +
                                "},"+
                                "\"optional\" : {" +
                                    "\"domain\": {" +
                                        "\"type\" : \"string\"" +
                                    "},"+
                                    "\"detail\": {" +
                                        "\"type\" : \"dictionary\"" +
                                    "}"+
                                "} " +
                            "}," +
                            "\"options\" : {" +
                                "\"cancel\" : true" +
                            "} " +
                        "} " +
                    "} " +
                "} " +
            "}, " +
            "\"cancelPhotoPicker\": { " +
                "\"description\": \"Cancel the photo picker which should have been opened via the launch function.\", " +
                "\"args\": { " +
                    "\"required\": {}, " +
                    "\"optional\": {}" +
                "}, " +
                "\"callbacks\": { " +
                    "\"optional\": { " +
                        "\"success\": { " +
                            "\"description\": \"Called when the photo picker was successfully canceled.\", " +
                            "\"args\": { " +
                                "\"required\": {}, " +
                                "\"optional\": {}" +
                            "}," +
                            "\"options\" : {" +
                                "\"cancel\" : true" +
                            "} " +
                        "}, " +
                        "\"failure\": { " +
                            "\"description\": \"Called when there was an error such as the photo picker was not being used.\", " +
                            "\"args\": { " +
                                "\"required\": { " +
                                    "\"code\": { " +
                                        "\"type\": \"integer\" " +
                                    "}, " +
                                    "\"message\": { " +
                                        "\"type\": \"string\" " +
                                    "} " +
                                "}," +
                                "\"optional\": {" +
                                    "\"domain\" : {" +
                                        "\"type\": \"string\"" +
                                    "},"+
                                    "\"detail\" : {" +
                                        "\"type\" : \"dictionary\"" +
                                    "}" +
                                "}" +
                            "}," +
                            "\"options\" : {" +
                                "\"cancel\" : true" +
                            "} " +
                        "} " +
                    "} " +
                "} " +
            "} " +
        "} " +
    "} " +
 "} ";
}
