/*
 * Holds, as one JSON text in a string constant, the interface description of a logging service. It
 * declares two interfaces. sLogging has log, severityForComponent and setSeverityForComponent, and
 * tComponent has a log that takes only severity and message. Each method entry lists required and
 * optional args, each with a type and optional constraints, plus required and optional callbacks
 * whose own args and cancel option follow the same shape. The class has no methods, so a reader of
 * loggingServiceIDLString gets the whole description as a single string.
 */
package com.yahoo.platform.mobile.ychromert.service.IDL;

/**
 * Only a holder for the static field below: it has no methods or instance state, so nothing needs
 * creating or initializing before the field is read. Changing the interface means editing the JSON
 * text itself. Keys such as interfaces, version, args, required, optional, callbacks and options
 * should stay spelled as they are, because the login and notification descriptions in this package
 * use the same layout.
 */
public class
RTLoggingServiceIDL
{
    /**
     * Adjacent string literals joined with + fold into one compile-time string, and each fragment
     * ends in a space so tokens do not run together once joined. Component and message are strings
     * marked notnil. Severity carries a range whose min and max are written as the quoted strings
     * "0" and "6", which gives seven levels: 3 is inside, 7 is outside. The success callbacks of
     * severityForComponent and setSeverityForComponent return a severity with the same range.
     * Failure returns a required integer code with optional domain, detail and message. The field
     * is public and not final, so other code can replace the text.
     */
    public static String loggingServiceIDLString =
    "{ " +
    "    \"interfaces\" : { " +
    "        \"sLogging\" : { " +
    "            \"version\": \"1.0\", " +
    "            \"log\" : { " +
    "                \"args\" : { " +
    "                    \"required\": { " +
    "                        \"component\" : { " +
    "                            \"type\" : \"string\", " +
    "                            \"constraints\" : [ \"notnil\" ] " +
    "                        }, " +
    "                        \"severity\" : { " +
    "                            \"type\" : \"integer\", " +
    "                             \"constraints\" : [{ \"range\" : { \"min\" : \"0\", \"max\" : \"6\" } }] " +
    "                        }, " +
    "                        \"message\" : { " +
    "                            \"type\" : \"string\", " +
    "                            \"constraints\" : [ \"notnil\" ] " +
    "                        } " +
    "                    }, " +
    "                    \"optional\" : {} " +
    "                }, " +
    "                \"callbacks\" : { " +
    "                    \"required\" : {}, " +
    "                    \"optional\" : {} " +
    "                } " +
    "            }, " +
    "            \"severityForComponent\" : { " +
    "                \"args\" : { " +
    "                    \"required\": { " +
    "                        \"component\" : { " +
    "                            \"type\" : \"string\", " +
    "                            \"constraints\" : [ \"notnil\" ] " +
    "                        } " +
    "                    }, " +
    "                    \"optional\" : {} " +
    "                }, " +
    "                \"callbacks\" : { " +
    "                    \"required\" : {}, " +
    "                    \"optional\" : { " +
    "                        \"success\" : { " +
    "                            \"description\" : \"This function is called on success\", " +
    "                            \"args\" : { " +
    "                                \"required\" : { " +
    "                                    \"severity\" : { " +
    "                                        \"type\" : \"integer\", " +
    "                                        \"constraints\" : [{ \"range\" : { \"min\" : \"0\", \"max\" : \"6\" } }] " +
    "                                    } " +
    "                                } " +
    "                            }, " +
    "                            \"options\" : { " +
    "                                \"cancel\" : true " +
    "                            } " +
    "                        }, " +
    "                        \"failure\" : { " +
    "                            \"description\" : \"This function is called on failiure\", " +
    "                            \"args\" : { " +
    "                                \"required\" : { " +
    "                                    \"code\" : { " +
    "                                        \"type\" : \"integer\" " +
    "                                    } " +
    "                                }, " +
    "                                \"optional\": { " +
    "                                    \"domain\": { " +
    "                                        \"type\": \"string\" " +
    "                                    }, " +
    "                                    \"detail\": { " +
    "                                        \"type\": \"dictionary\" " +
    "                                    }, " +
    "                                    \"message\" : { " +
    "                                        \"type\" : \"string\" " +
    "                                    } " +
    "                                } " +
    "                            }, " +
    "                            \"options\" : { " +
    "                                \"cancel\" : true " +
    "                            } " +
    "                        } " +
    "                    } " +
    "                } " +
    "            }, " +
    "            \"setSeverityForComponent\" : { " +
    "                \"args\" : { " +
    "                    \"required\": { " +
    "                        \"component\" : { " +
    "                            \"type\" : \"string\", " +
    "                            \"constraints\" : [ \"notnil\" ] " +
    "                        }, " +
    "                        \"severity\" : { " +
    "                            \"type\" : \"integer\", " +
    "                             \"constraints\" : [{ \"range\" : { \"min\" : \"0\", \"max\" : \"6\" } }] " +
    "                        } " +
    "                    }, " +
    "                    \"optional\" : {} " +
    "                }, " +
    "                \"callbacks\" : { " +
    "                    \"required\" : {}, " +
    "                    \"optional\" : { " +
    "                        \"success\" : { " +
    "                            \"description\" : \"This function is called on success\", " +
    "                            \"args\" : { " +
    "                                \"required\" : { " +
    "                                    \"severity\" : { " +
    "                                        \"type\" : \"integer\", " +
    "                                        \"constraints\" : [{ \"range\" : { \"min\" : \"0\", \"max\" : \"6\" } }] " +
    "                                    } " +
    "                                } " +
    "                            }, " +
    "                            \"options\" : { " +
    "                                \"cancel\" : true " +
    "                            } " +
    "                        }, " +
    "                        \"failure\" : { " +
    "                            \"description\" : \"This function is called on failiure\", " +
    "                            \"args\" : { " +
    "                                \"required\" : { " +
    "                                    \"code\" : { " +
    "                                        \"type\" : \"integer\" " +
    "                                    } " +
    "                                }, " +
    "                                \"optional\": { " +
    "                                    \"domain\": { " +
    "                                        \"type\": \"string\" " +
    "                                    }, " +
    "                                    \"detail\": { " +
    "                                        \"type\": \"dictionary\" " +
    "                                    }, " +
    "                                    \"message\" : { " +
    "                                        \"type\" : \"string\" " +
    "                                    } " +
    "                                } " +
    "                            }, " +
    "                            \"options\" : { " +
    "                                    \"cancel\" : true " +
    "                            } " +
    "                        } " +
    "                    } " +
    "                } " +
    "            } " +
    "        }, " +
    "" +
    "        \"tComponent\" : { " +
    "            \"version\": \"1.0\", " +
    "            \"log\" : { " +
    "                \"description\" : \"Use this function to log against your custom component.\", " +
    "                \"args\" : { " +
    "                    \"required\": { " +
    "                        \"severity\" : { " +
    "                            \"type\" : \"integer\", " +
    "                             \"constraints\" : [{ \"range\" : { \"min\" : \"0\", \"max\" : \"6\" } }] " +
    "                        }, " +
    "                                                \"message\" : { " +
    "                            \"type\" : \"string\", " +
    "                            \"constraints\" : [ \"notnil\" ] " +
    "                        } " +
    "                    }, " +
    "                    \"optional\" : {} " +
    "                }, " +
    "                \"callbacks\" : { " +
    "                    \"required\" : {}, " +
    "                    \"optional\" : {} " +
    "                } " +
    "            } " +
    "        } " +
    "    } " +
    "} ";
}
