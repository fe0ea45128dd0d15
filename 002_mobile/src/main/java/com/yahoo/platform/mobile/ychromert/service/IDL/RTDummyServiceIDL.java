/*
 * Declares, in one JSON text held in a static string, two small interfaces that exercise the call
 * machinery. The first is sDummy, version 1.0.0, and the second is tCounter, version 1.0. sDummy
 * offers add, which returns a sum, and delay, which replies after a wait so that a pending call
 * can be canceled. tCounter offers increment. The text follows the same interfaces, calls, args,
 * callbacks and options layout as the other IDL strings in this package, and the class holds it
 * without parsing it.
 */
package com.yahoo.platform.mobile.ychromert.service.IDL;

/**
 * @exclude
 */
public class RTDummyServiceIDL {
	/**
	 * add requires integers a and b, and its success reply carries r. By its description, a=2 and
	 * b=3 should reply r=5. delay requires time in milliseconds; its success callback is listed as
	 * required with no arguments, and its failure callback is optional. increment requires a, and
	 * it lists both its success callback (reply value c) and its failure callback as required. The
	 * failure callbacks of add and delay require only code, while increment's failure also
	 * requires message. Every callback in this text sets cancel to true.
	 */
	public static String dummyServiceIDLString = 
			"{ " +
			"	\"interfaces\": { " +
			"		\"sDummy\": { " +
			"			\"version\": \"1.0.0\", " +
			"			\"add\": { " +
			"                \"description\": \"Add a + b integers and reply with result.\", " +
			"				\"args\": { " +
			"					\"required\": { " +
			"						\"a\": { " +
			"							\"type\": \"integer\" " +
			"						}, " +
			"						\"b\": { " +
			"							\"type\": \"integer\" " +
			"						} " +
			"					}, " +
			"					\"optional\": {                          " +
			"					} " +
			"				}, " +
			"				\"callbacks\": {                     \"required\" : {}, " +
			"					\"optional\": { " +
			"						\"success\": { " +
			"							\"description\": \"This function is called on success\", " +
			"							\"args\": { " +
			"								\"required\": { " +
			"									\"r\": { " +
			"										\"type\": \"integer\" " +
			"									} " +
			"								}, " +
			"								\"optional\": {                                      " +
			"								} " +
			"							}, " +
			"                            \"options\" : { " +
			"                                \"cancel\" : true " +
			"                            } " +
			"						}, " +
			"						\"failure\": { " +
			"							\"description\": \"This function is called on failure\", " +
			"							\"args\": { " +
			"								\"required\": { " +
			"									\"code\": { " +
			"										\"type\": \"integer\" " +
			"									} " +
			"								}, " +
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
			"							}, " +
			"                            \"options\" : { " +
			"                                \"cancel\" : true " +
			"                            } " +
			"						} " +
			"					} " +
			"				} " +
			"			}, " +
			" 			\"delay\": { " +
			"                \"description\": \"Reply with success after a time. This will allow the call to be canceled in order to test call cancelation.\", " +
			"				\"args\": { " +
			"					\"required\": { " +
			"						\"time\": { " +
			"                            \"description\": \"Time in milliseconds to delay before replying success.\", " +
			"							\"type\": \"integer\" " +
			"						} " +
			"					}, " +
			"					\"optional\": {} " +
			"				}, " +
			"				\"callbacks\": {                     \"required\" : { " +
			" 						\"success\": { " +
			"							\"description\": \"This function is called on success (after delay(time) milliseconds).\", " +
			"							\"args\": { " +
			"								\"required\": {}, " +
			"								\"optional\": {} " +
			"							}, " +
			"                            \"options\" : { " +
			"                                \"cancel\" : true " +
			"                            } " +
			"						} " +
			"                    }, " +
			"					\"optional\": { " +
			"						\"failure\": { " +
			"							\"description\": \"This function is called on failure\", " +
			"							\"args\": { " +
			"								\"required\": { " +
			"									\"code\": { " +
			"										\"type\": \"integer\" " +
			"									} " +
			"								}, " +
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
			"							}, " +
			"                            \"options\" : { " +
			"                                \"cancel\" : true " +
			"                            } " +
			"						} " +
			"					} " +
			"				} " +
			"            } " +
			"		}, " +
			"		\"tCounter\": { " +
			"			\"version\": \"1.0\", " +
			"			\"increment\": { " +
			"				\"args\": { " +
			"					\"required\": { " +
			"						\"a\": { " +
			"							\"type\": \"integer\" " +
			"						} " +
			"					}, " +
			"					\"optional\": {                          " +
			"					} " +
			"				}, " +
			"				\"callbacks\": { " +
			"					\"required\": { " +
			"						\"success\": { " +
			"							\"description\": \"This function is called on success\", " +
			"							\"args\": { " +
			"								\"required\": { " +
			"									\"c\": { " +
			"										\"type\": \"integer\" " +
			"									} " +
			"								}, " +
			"								\"optional\": {                                      " +
			"								} " +
			"							}, " +
			"                            \"options\" : { " +
			"                                \"cancel\" : true " +
			"                            } " +
			"						}, " +
			"						\"failure\": { " +
			"							\"description\": \"This function is called on failure\", " +
			"							\"args\": { " +
			"								\"required\": { " +
			"									\"code\": { " +
			"										\"type\": \"integer\" " +
			"									}, " +
			"									\"message\": { " +
			"										\"type\": \"string\" " +
			"									} " +
			"								}, " +
			"                                \"optional\": { " +
			"                                    \"domain\": { " +
			"                                        \"type\": \"string\" " +
			"                                    }, " +
			"                                    \"detail\": { " +
			"                                        \"type\": \"dictionary\" " +
			"                                    } " +
			"                                } " +
			"							}, " +
			"                            \"options\" : { " +
			"                                \"cancel\" : true " +
			"                            } " +
			"						} " +
			"					}, " +
			"					\"optional\": { " +
			"					} " +
			"				} " +
			"			} " +
			"		} " +
			"	} " +
			"} ";
}
