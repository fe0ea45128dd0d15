/*
 * Holds, as one Java string, a JSON description of a single interface, "sTest" at version "1.0.0",
 * with two methods. enableTest requires an array of service string IDs, and enabledServices takes
 * no arguments. Each method lists its arguments under required and optional keys and its callbacks
 * under callbacks.optional. There, success and failure each declare their own arguments and an
 * options.cancel flag. Nothing in this file parses or reads the string; it exists only as a public
 * static field.
 */
package com.yahoo.platform.mobile.crt.service.IDL;

/**
 * The class declares no methods or constructor, so it serves only as a holder for the static
 * string. The implicit public no-argument constructor still allows instances.
 */
public class RTTestServiceIDL {
    /**
     * The tabs and spaces between fragments fall outside JSON tokens and add nothing to the parsed
     * value; only the quoted keys and values count. Both failure callbacks share one shape: a
     * required integer code plus an optional string domain, dictionary detail and string message.
     * The cancel flags differ. enableTest's success has cancel false, while its failure and both
     * enabledServices callbacks have cancel true, so editing one callback's options leaves the
     * others unchanged. An empty required or optional object is written either as {} or split
     * across fragments; both forms give an empty object.
     */
    public static String testServiceIDLString =
        "{" +
        " \t\"interfaces\": {" +
        " \t\t\"sTest\": {" +
        " \t\t\t\"version\": \"1.0.0\"," +
        " \t\t\t\"enableTest\": {" +
        " \t\t\t\t\"description\": \"Enable tests for given args (for this context). Use cancelMethod to disable these services again.\"," +
        " \t\t\t\t\"args\": {" +
        " \t\t\t\t\t\"required\": {" +
        " \t\t\t\t\t\t\"services\": {" +
        " \t\t\t\t\t\t\t\"description\": \"An array of services (string IDs) to enable the test APIs for in this context.\"," +
        " \t\t\t\t\t\t\t\"type\": \"array\"" +
        " \t\t\t\t\t\t}" +
        " \t\t\t\t\t}," +
        " \t\t\t\t\t\"optional\": {" +
        " \t\t\t\t\t}" +
        " \t\t\t\t}," +
        " \t\t\t\t" +
        " \t\t\t\t\"callbacks\": {" +
        " \t\t\t\t\t\"optional\": {" +
        " \t\t\t\t\t\t\"success\": {" +
        " \t\t\t\t\t\t\t\"description\": \"Called when enableTest completes and all services to be enabled are present.\"," +
        " \t\t\t\t\t\t\t\"args\": {" +
        " \t\t\t\t\t\t\t\t\"required\": {" +
        " \t\t\t\t\t\t\t\t\t\"services\": {" +
        " \t\t\t\t\t\t\t\t\t\t\"description\": \"An array of the services (string IDs) that were enabled or were already enabled.\"," +
        " \t\t\t\t\t\t\t\t\t\t\"type\": \"array\"" +
        " \t\t\t\t\t\t\t\t\t}" +
        " \t\t\t\t\t\t\t\t}," +
        " \t\t\t\t\t\t\t\t\"optional\": {" +
        " \t\t\t\t\t\t\t\t}" +
        " \t\t\t\t\t\t\t}," +
        "                             \"options\" : {" +
        "                                 \"cancel\" : false" +
        "                             }" +
        " \t\t\t\t\t\t}," +
        " \t\t\t\t\t\t\"failure\": {" +
        " \t\t\t\t\t\t\t\"description\": \"Called if enableTest fails (non-string service ID) or no servies were enabled.\"," +
        " \t\t\t\t\t\t\t\"args\": {" +
        " \t\t\t\t\t\t\t\t\"required\": {" +
        " \t\t\t\t\t\t\t\t\t\"code\": {" +
        " \t\t\t\t\t\t\t\t\t\t\"type\": \"integer\"" +
        " \t\t\t\t\t\t\t\t\t}" +
        " \t\t\t\t\t\t\t\t}," +
        "                                 \"optional\": {" +
        "                                     \"domain\": {" +
        "                                         \"type\": \"string\"" +
        "                                     }," +
        "                                     \"detail\": {" +
        "                                         \"type\": \"dictionary\"" +
        "                                     }," +
        "                                     \"message\" : {" +
        "                                         \"type\" : \"string\"" +
        "                                     }" +
        "                                 }" +
        " \t\t\t\t\t\t\t}," +
        "                             \"options\" : {" +
        "                                 \"cancel\" : true" +
        "                             }" +
        " \t\t\t\t\t\t}" +
        " \t\t\t\t\t}" +
        " \t\t\t\t}" +
        " \t\t\t}," +
        " \t\t\t\t\t\t" +
        " \t\t\t\"enabledServices\": {" +
        " \t\t\t\t\"description\": \"Return the services that have their test API enabled (for this context).\"," +
        " \t\t\t\t\"args\": {" +
        " \t\t\t\t\t\"required\": {}," +
        " \t\t\t\t\t\"optional\": {}" +
        " \t\t\t\t}," +
        " \t\t\t\t" +
        " \t\t\t\t\"callbacks\": {" +
        " \t\t\t\t\t\"optional\": {" +
        " \t\t\t\t\t\t\"success\": {" +
        " \t\t\t\t\t\t\t\"description\": \"Called when enabledServices completes and returns service IDs of all enabled services.\"," +
        " \t\t\t\t\t\t\t\"args\": {" +
        " \t\t\t\t\t\t\t\t\"required\": {" +
        " \t\t\t\t\t\t\t\t\t\"services\": {" +
        " \t\t\t\t\t\t\t\t\t\t\"description\": \"An array of the services (string IDs) whose test API is enabled.\"," +
        " \t\t\t\t\t\t\t\t\t\t\"type\": \"array\"" +
        " \t\t\t\t\t\t\t\t\t}" +
        " \t\t\t\t\t\t\t\t}," +
        " \t\t\t\t\t\t\t\t\"optional\": {" +
        " \t\t\t\t\t\t\t\t}" +
        " \t\t\t\t\t\t\t}," +
        "                             \"options\" : {" +
        "                                 \"cancel\" : true" +
        "                             }" +
        " \t\t\t\t\t\t}," +
        " \t\t\t\t\t\t\"failure\": {" +
        " \t\t\t\t\t\t\t\"description\": \"Called if enabledServices failed.\"," +
        " \t\t\t\t\t\t\t\"args\": {" +
        " \t\t\t\t\t\t\t\t\"required\": {" +
        " \t\t\t\t\t\t\t\t\t\"code\": {" +
        " \t\t\t\t\t\t\t\t\t\t\"type\": \"integer\"" +
        " \t\t\t\t\t\t\t\t\t}" +
        " \t\t\t\t\t\t\t\t}," +
        "                                 \"optional\": {" +
        "                                     \"domain\": {" +
        "                                         \"type\": \"string\"" +
        "                                     }," +
        "                                     \"detail\": {" +
        "                                         \"type\": \"dictionary\"" +
        "                                     }," +
        "                                     \"message\" : {" +
        "                                         \"type\" : \"string\"" +
        "                                     }" +
        "                                 }" +
        " \t\t\t\t\t\t\t}," +
        "                             \"options\" : {" +
        "                                 \"cancel\" : true" +
        "                             }" +
        " \t\t\t\t\t\t}" +
        " \t\t\t\t\t}" +
        " \t\t\t\t}" +
        " \t\t\t}" +
        " \t\t}" +
        " \t}" +
        " }" +
        " ";
}
