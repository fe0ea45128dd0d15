/*
 * Declares the accelerometer service's interface as one JSON document held in a string, for the
 * framework to read at run time. The "sAccelerometer" interface, version 1.0, offers
 * getAcceleration for a single reading and watchAcceleration for continuous updates; neither takes
 * arguments. Both declare optional success and failure callbacks with the same argument sets. A
 * trailing "capabilities" block lists the keys the service may report about itself.
 */
package com.yahoo.platform.mobile.crt.service.IDL;

/**
 * Holds no behaviour of its own; its only member is the static definition string below, read
 * directly through the class.
 */
public class RTAccelerometerServiceIDL {
	/**
	 * Built from literal fragments that each end in a space, so the joined text keeps its tokens
	 * apart. The compiler folds the literals into a single constant. Both success callbacks
	 * require x, y and z as doubles marked unbounded, plus an integer timestamp in milliseconds.
	 * Both failure callbacks require an integer code and may add a domain string, a detail
	 * dictionary and a message string. The one-shot method's callbacks set "cancel" to true and
	 * the watch method's set it to false. Under "capabilities", "hardware" is a required boolean,
	 * while "active" (boolean) and "frequency" (double) are optional.
	 */
	public static String accelerometerServiceIDLString	= "{ "+
	"    \"interfaces\": { "+
	"        \"sAccelerometer\": { "+
	"            \"version\": \"1.0\", "+
	"            \"getAcceleration\": { "+
	"                \"description\": \"(static)Use this function to get one time accleration update\", "+
	"                \"args\": { "+
	"                    \"required\": {}, "+
	"                    \"optional\": {} "+
	"                }, "+
	"                \"callbacks\": { "+
	"                    \"required\": {}, "+
	"                    \"optional\": { "+
	"                        \"success\": { "+
	"                            \"description\": \"This function is called on success\", "+
	"                            \"args\": { "+
	"                                \"required\": { "+
	"                                    \"x\": { "+
	"                                        \"description\": \"X-Axis (unbounded)\", "+
	"                                        \"type\": \"double\" "+
	"                                    }, "+
	"                                    \"y\": { "+
	"                                        \"description\": \"Y-Axis (unbounded)\", "+
	"                                        \"type\": \"double\" "+
	"                                    }, "+
	"                                    \"z\": { "+
	"                                        \"description\": \"Z-Axis (unbounded)\", "+
	"                                        \"type\": \"double\" "+
	"                                    }, "+
	"                                    \"timestamp\": { "+
	"                                        \"description\": \"timestamp (ms)\", "+
	"                                        \"type\": \"integer\" "+
	"                                    } "+
	"                                }, "+
	"                                \"optional\": {} "+
	"                            }, "+
	"                            \"options\": { "+
	"                                \"cancel\": true "+
	"                            } "+
	"                        }, "+
	"                        \"failure\": { "+
	"                            \"description\": \"This function is called on failure\", "+
	"                            \"args\": { "+
	"                                \"required\": { "+
	"                                    \"code\": { "+
	"                                        \"type\": \"integer\" "+
	"                                    } "+
	"                                }, "+
	"                                \"optional\": { "+
	"                                    \"domain\": { "+
	"                                        \"type\": \"string\" "+
	"                                    }, "+
	"                                    \"detail\": { "+
	"                                        \"type\": \"dictionary\" "+
	"                                    }, "+
	"                                    \"message\" : { "+
	"                                        \"type\" : \"string\" "+
	"                                    } "+
	"                                } "+
	"                            }, "+
	"                            \"options\": { "+
	"                                \"cancel\": true "+
	"                            } "+
	"                        } "+
	"                    } "+
	"                } "+
	"            }, "+
	"            \"watchAcceleration\": { "+
	"                \"description\": \"The function to watch changes in acceleration\", "+
	"                \"args\": { "+
	"                    \"required\": {}, "+
	"                    \"optional\": {} "+
	"                }, "+
	"                \"callbacks\": { "+
	"                    \"required\": {}, "+
	"                    \"optional\": { "+
	"                        \"success\": { "+
	"                            \"description\": \"The function is called on any change in acceleration\", "+
	"                            \"args\": { "+
	"                                \"required\": { "+
	"                                    \"x\": { "+
	"                                        \"description\": \"X-Axis (unbounded)\", "+
	"                                        \"type\": \"double\" "+
	"                                    }, "+
	"                                    \"y\": { "+
	"                                        \"description\": \"Y-Axis (unbounded)\", "+
	"                                        \"type\": \"double\" "+
	"                                    }, "+
	"                                    \"z\": { "+
	"                                        \"description\": \"Z-Axis (unbounded)\", "+
	"                                        \"type\": \"double\" "+
	"                                    }, "+
	"                                    \"timestamp\": { "+
	"                                        \"description\": \"timestamp (ms)\", "+
	"                                        \"type\": \"integer\" "+
	"                                    } "+
	"                                }, "+
	"                                \"optional\": {} "+
	"                            }, "+
	"                            \"options\": { "+
	"                                \"cancel\": false "+
	"                            } "+
	"                        }, "+
	"                        \"failure\": { "+
	"                            \"description\": \"This function is called on failure to report changes in acceleration\", "+
	"                            \"args\": { "+
	"                                \"required\": { "+
	"                                    \"code\": { "+
	"                                        \"type\": \"integer\" "+
	"                                    } "+
	"                                }, "+
	"                                \"optional\": { "+
	"                                    \"domain\": { "+
	"                                        \"type\": \"string\" "+
	"                                    }, "+
	"                                    \"detail\": { "+
	"                                        \"type\": \"dictionary\" "+
	"                                    }, "+
	"                                    \"message\" : { "+
	"                                        \"type\" : \"string\" "+
	"                                    } "+
	"                                } "+
	"                            }, "+
	"                            \"options\": { "+
	"                                \"cancel\": false "+
	"                            } "+
	"                        } "+
	"                    } "+
	"                } "+
	"            } "+
	"        } "+
	"    }, "+
	"	\"capabilities\": { "+
	"		\"keys\": { "+
	"			\"required\": { "+
	"				\"hardware\": { "+
	"					\"type\": \"boolean\" "+
	"				} "+
	"			}, "+
	"			\"optional\": { "+
	"				\"active\": { "+
	"					\"type\": \"boolean\" "+
	"				}, "+
	"				\"frequency\": { "+
	"					\"type\": \"double\" "+
	"				} "+
	"			} "+
	"		} "+
	"	} "+
	"} "+
	"";
}
