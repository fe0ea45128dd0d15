/*
 * Declares the compass service's interface as one JSON document held in a string. The "sCompass"
 * interface, version 1.0, offers getHeading for a single reading and watchHeading for continuous
 * heading changes; neither takes arguments. The two methods declare the same success and failure
 * argument sets and differ only in descriptions and the "cancel" option. The layout matches the
 * accelerometer definition, except that there is no "capabilities" block.
 */
package com.yahoo.platform.mobile.crt.service.IDL;

/**
 * Carries only the static definition string; there is nothing to construct or call.
 */
public class RTCompassServiceIDL {
	/**
	 * Each success callback requires four values. magneticHeading is a double limited to 0 through
	 * 359.99. trueHeading is a double with only a maximum of 359.99; it has no minimum because a
	 * negative value signals that the true heading is unknown. headingAccuracy is an unconstrained
	 * double, and timestamp is an integer in milliseconds. Each failure callback requires an
	 * integer code and may carry a domain, a detail dictionary and a message. getHeading's
	 * callbacks set "cancel" to true and watchHeading's set it to false. Empty "required" and
	 * "optional" objects are written out explicitly rather than left out.
	 */
	public static String compassServiceIDLString	= "{ "+
	"    \"interfaces\" : { "+
	"        \"sCompass\" : { "+
	"            \"version\": \"1.0\", "+
	"            \"getHeading\" : { "+
	"                \"args\" : { "+
	"                    \"required\" : { "+
	"                    }, "+
	"                    \"optional\": { "+
	"                    } "+
	"                }, "+
	"                \"callbacks\" : { "+
	"                    \"required\" : { "+
	"                    }, "+
	"                    \"optional\" : { "+
	"                        \"success\" : { "+
	"                            \"description\" : \"This function is called on success\", "+
	"                            \"args\" : { "+
	"                                \"required\" : { "+
	"                                    \"magneticHeading\" : { "+
	"                                        \"description\" : \"The heading in degrees from 0 - 359.99 at a single moment in time.\", "+
	"                                        \"type\" : \"double\", "+
	"                                        \"constraints\" : [ { \"range\" : { \"min\" : 0, \"max\" : 359.99 } } ] "+
	"                                    }, "+
	"                                    \"trueHeading\" : { "+
	"                                        \"description\" : \"The heading relative to the geographic North Pole in degrees 0 - 359.99 at a single moment in time. A negative value indicates that the true heading could not be determined.\", "+
	"                                        \"type\" : \"double\", "+
	"                                        \"constraints\" : [ { \"range\" : {\"max\" : 359.99 } } ] "+
	"                                    }, "+
	"                                    \"headingAccuracy\" : { "+
	"                                        \"description\" : \"The deviation in degrees between the reported heading and the true heading.\", "+
	"                                        \"type\" : \"double\" "+
	"                                    }, "+
	"                                    \"timestamp\" : { "+
	"                                        \"description\" : \"The time at which this heading was determined in millisecond.\", "+
	"                                        \"type\" : \"integer\" "+
	"                                    } "+
	"                                }, "+
	"                                \"optional\" : { "+
	"                                } "+
	"                            }, "+
	"                            \"options\" : { "+
	"                                \"cancel\" : true "+
	"                            } "+
	"                        }, "+
	"                        \"failure\" : { "+
	"                            \"description\" : \"This function is called on failiure\", "+
	"                            \"args\" : { "+
	"                                \"required\" : { "+
	"                                    \"code\" : { "+
	"                                        \"type\" : \"integer\" "+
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
	"                            \"options\" : { "+
	"                                \"cancel\" : true "+
	"                            } "+
	"                        } "+
	"                    } "+
	"                } "+
	"            }, "+
	"            \"watchHeading\" : { "+
	"                \"args\" : { "+
	"                    \"required\" : { "+
	"                    }, "+
	"                    \"optional\": { "+
	"                    } "+
	"                }, "+
	"                \"callbacks\" : { "+
	"                    \"required\" : { "+
	"                    }, "+
	"                    \"optional\" : { "+
	"                        \"success\" : { "+
	"                            \"description\" : \"This function is called when there's a change in heading data\", "+
	"                            \"args\" : { "+
	"                                \"required\" : { "+
	"                                    \"magneticHeading\" : { "+
	"                                        \"description\" : \"The heading in degrees from 0 - 359.99 at a single moment in time.\", "+
	"                                        \"type\" : \"double\", "+
	"                                        \"constraints\" : [ { \"range\" : { \"min\" : 0, \"max\" : 359.99 } } ] "+
	"                                    }, "+
	"                                    \"trueHeading\" : { "+
	"                                        \"description\" : \"The heading relative to the geographic North Pole in degrees 0 - 359.99 at a single moment in time. A negative value indicates that the true heading could not be determined.\", "+
	"                                        \"type\" : \"double\", "+
	"                                        \"constraints\" : [ { \"range\" : {\"max\" : 359.99 } } ] "+
	"                                    }, "+
	"                                    \"headingAccuracy\" : { "+
	"                                        \"description\" : \"The deviation in degrees between the reported heading and the true heading.\", "+
	"                                        \"type\" : \"double\" "+
	"                                    }, "+
	"                                    \"timestamp\" : { "+
	"                                        \"description\" : \"The time at which this heading was determined in millisecond.\", "+
	"                                        \"type\" : \"integer\" "+
	"                                    } "+
	"                                }, "+
	"                                \"optional\" : { "+
	"                                } "+
	"                            }, "+
	"                            \"options\" : { "+
	"                                \"cancel\" : false "+
	"                            } "+
	"                        }, "+
	"                        \"failure\" : { "+
	"                            \"description\" : \"This function is called when we can't retrieve changed heading information.\", "+
	"                            \"args\" : { "+
	"                                \"required\" : { "+
	"                                    \"code\" : { "+
	"                                        \"type\" : \"integer\" "+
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
	"                            \"options\" : { "+
	"                                \"cancel\" : false "+
	"                            } "+
	"                        } "+
	"                                            } "+
	"                } "+
	"            } "+
	"        } "+
	"    } "+
	"} "+
	"";
}
