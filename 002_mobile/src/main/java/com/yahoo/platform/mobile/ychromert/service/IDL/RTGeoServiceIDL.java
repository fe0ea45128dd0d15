/*
 * Declares the contract of a location service named sGeo, version 1.0, as JSON text held in one
 * static string. The contract has two calls: getLocation gives a one-time position, and
 * watchLocation sends updates as the position changes. Both calls take the same three optional
 * arguments and report the same eight required success values. Both calls also have optional
 * success and failure callbacks. The text follows the interfaces, calls, args, callbacks and
 * options layout shared by the other IDL strings here, and the class does not parse it.
 */
package com.yahoo.platform.mobile.ychromert.service.IDL;

/**
 * @exclude
 */
public class RTGeoServiceIDL {
	/**
	 * enableHighAccuracy is boolean but constrained as a 0 to 1 range. maximumAge has minimum 0,
	 * and timeout is an integer with no bound; by the descriptions they default to 0 and infinite.
	 * accuracy, altitudeAccuracy, heading and speed all have minimum -1, so -1 can flag an invalid
	 * value, as their descriptions state. altitude has no bound, because negative values mean
	 * below sea level. timestamp is milliseconds with a fixed lower bound. Failure requires only
	 * code. The cancel option is true for getLocation and false for watchLocation. The duplicated
	 * blocks must be edited together to keep both calls consistent.
	 */
	public static String geoServiceIDLString = 
			"{ " +
			"    \"interfaces\" : { " +
			"        \"sGeo\" : { " +
			"            \"version\" : \"1.0\", " +
			" " +
			"            \"getLocation\" : { " +
			"                \"args\" : { " +
			"                    \"required\" : {  " +
			"                    }, " +
			"                    \"optional\": { " +
			"                        \"enableHighAccuracy\" : { " +
			"                            \"description\" : \"Whether to get high accuracy location update or not. Default is no.\", " +
			"                            \"type\" : \"boolean\", " +
			"                            \"constraints\" : [ { \"range\" : { \"min\" : 0, \"max\" : 1 } } ] " +
			"                        }, " +
			"						\"maximumAge\" : { " +
			"							\"description\" : \"Location update cannot be older than the specified age expressed in number of millisec. Default is 0\", " +
			"                            \"type\" : \"integer\",  " +
			"                            \"constraints\" : [ { \"range\" : { \"min\" : 0 } } ] " +
			"                        }, " +
			"                        \"timeout\" : { " +
			"                            \"description\" : \"Maximum time to wait for a location update expressed in number of millisec. Default is infinite\", " +
			"                            \"type\" : \"integer\" " +
			"                        } " +
			"                    } " +
			"                }, " +
			"                \"callbacks\" : { " +
			"                    \"required\" : {  " +
			"                    }, " +
			"                    \"optional\" : { " +
			"                        \"success\" : { " +
			"                            \"description\" : \"This function is called to send one time location notification\", " +
			"                            \"args\" : { " +
			"                                \"required\" : { " +
			"                                    \"latitude\" : { " +
			"                                        \"description\" : \"The geographic coordinate of the location measured in degrees.\", " +
			"                                        \"type\" : \"double\" " +
			"                                    }, " +
			"                                    \"longitude\" : { " +
			"                                        \"description\" : \"The geographic coordinate of the location measured in degrees.\", " +
			"                                        \"type\" : \"double\" " +
			"                                    }, " +
			"                                    \"altitude\" : { " +
			"                                        \"description\" : \"The altitude of the location measured in meters. Negative values indicate the location is below sea level.\", " +
			"                                        \"type\" : \"double\" " +
			"                                    }, " +
			"                                    \"accuracy\" : { " +
			"                                        \"description\" : \"The radius of uncertainty for the location measured in meters. Negative values indicate the accuracy is invalid.\", " +
			"                                        \"type\" : \"double\", " +
			"                                        \"constraints\" : [ { \"range\" : { \"min\" : -1 } } ] " +
			"                                    }, " +
			"                                    \"altitudeAccuracy\" : { " +
			"                                        \"description\" : \"The accuracy of the altitude value measured in meters. Negative values indicate the accuracy is invalid.\", " +
			"                                        \"type\" : \"double\", " +
			"                                        \"constraints\" : [ { \"range\" : { \"min\" : -1 } } ] " +
			"                                    }, " +
			"                                    \"heading\" : { " +
			"                                        \"description\" : \"The direction in which the device is traveling measured in degrees starting at due north and continuing clockwise around the compass. Negative values indicate the direction is invalid.\", " +
			"                                        \"type\" : \"double\", " +
			"                                        \"constraints\" : [ { \"range\" : { \"min\" : -1 } } ] " +
			"                                    }, " +
			"                                    \"speed\" : { " +
			"                                        \"description\" : \"The instantaneous speed of the device measured in meter/sec. Negative values indicate the speed is invalid.\", " +
			"                                        \"type\" : \"double\", " +
			"                                        \"constraints\" : [ { \"range\" : { \"min\" : -1 } } ] " +
			"                                    }, " +
			"                                    \"timestamp\" : { " +
			"                                        \"description\" : \"The time in which the location was acquired measured in number of millisec since Jan 1 1970 00:00:00 UTC\", " +
			"                                        \"type\" : \"integer\", " +
			"                                        \"constraints\" : [ { \"range\" : { \"min\" : 978307200000 } } ] " +
			"                                    } " +
			"                                }, " +
			"                                \"optional\" : {  " +
			"                                } " +
			"                            }, " +
			"                            \"options\" : { " +
			"                                \"cancel\" : true " +
			"                            } " +
			"                        }, " +
			"                        \"failure\" : { " +
			"                            \"description\" : \"This function is called on failure to get location update event\", " +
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
			" " +
			"            \"watchLocation\" : { " +
			"                \"description\" : \"Use this function to get continuous location change updates.\", " +
			"                \"args\" : { " +
			"                    \"required\" : {   " +
			"                    }, " +
			"                    \"optional\": { " +
			"                        \"enableHighAccuracy\" : { " +
			"                            \"description\" : \"Whether to get high accuracy location update or not. Default is no.\", " +
			"                            \"type\" : \"boolean\", " +
			"                            \"constraints\" : [ { \"range\" : { \"min\" : 0, \"max\" : 1 } } ] " +
			"                        }, " +
			"						\"maximumAge\" : { " +
			"							\"description\" : \"Location update cannot be older than the specified age expressed in number of millisec. Default is 0\", " +
			"                            \"type\" : \"integer\",  " +
			"                            \"constraints\" : [ { \"range\" : { \"min\" : 0 } } ] " +
			"                        }, " +
			"                        \"timeout\" : { " +
			"                            \"description\" : \"Maximum time to wait for a location update expressed in number of millisec. Default is infinite\", " +
			"                            \"type\" : \"integer\" " +
			"                        } " +
			"                    } " +
			"                }, " +
			"                \"callbacks\" : { " +
			"                    \"required\" : {  " +
			"                    }, " +
			"                    \"optional\" : { " +
			"                        \"success\" : { " +
			"                            \"description\" : \"This function is called to send location change notification\", " +
			"                            \"args\" : { " +
			"                                \"required\" : { " +
			"                                    \"latitude\" : { " +
			"                                        \"description\" : \"The geographic coordinate of the location measured in degrees.\", " +
			"                                        \"type\" : \"double\" " +
			"                                    }, " +
			"                                    \"longitude\" : { " +
			"                                        \"description\" : \"The geographic coordinate of the location measured in degrees.\", " +
			"                                        \"type\" : \"double\" " +
			"                                    }, " +
			"                                    \"altitude\" : { " +
			"                                        \"description\" : \"The altitude of the location measured in meters. Negative values indicate the location is below sea level.\", " +
			"                                        \"type\" : \"double\" " +
			"                                    }, " +
			"                                    \"accuracy\" : { " +
			"                                        \"description\" : \"The radius of uncertainty for the location measured in meters. Negative values indicate the accuracy is invalid.\", " +
			"                                        \"type\" : \"double\", " +
			"                                        \"constraints\" : [ { \"range\" : { \"min\" : -1 } } ] " +
			"                                    }, " +
			"                                    \"altitudeAccuracy\" : { " +
			"                                        \"description\" : \"The accuracy of the altitude value measured in meters. Negative values indicate the accuracy is invalid.\", " +
			"                                        \"type\" : \"double\", " +
			"                                        \"constraints\" : [ { \"range\" : { \"min\" : -1 } } ] " +
			"                                    }, " +
			"                                    \"heading\" : { " +
			"                                        \"description\" : \"The direction in which the device is traveling measured in degrees starting at due north and continuing clockwise around the compass. Negative values indicate the direction is invalid.\", " +
			"                                        \"type\" : \"double\", " +
			"                                        \"constraints\" : [ { \"range\" : { \"min\" : -1 } } ] " +
			"                                    }, " +
			"                                    \"speed\" : { " +
			"                                        \"description\" : \"The instantaneous speed of the device measured in meter/sec. Negative values indicate the speed is invalid.\", " +
			"                                        \"type\" : \"double\", " +
			"                                        \"constraints\" : [ { \"range\" : { \"min\" : -1 } } ] " +
			"                                    }, " +
			"                                    \"timestamp\" : { " +
			"                                        \"description\" : \"The time in which the location was acquired measured in number of millisec since Jan 1 1970 00:00:00 UTC\", " +
			"                                        \"type\" : \"integer\", " +
			"                                        \"constraints\" : [ { \"range\" : { \"min\" : 978307200000 } } ] " +
			"                                    } " +
			"                                }, " +
			"                                \"optional\" : {  " +
			"                                } " +
			"                            }, " +
			"                            \"options\" : { " +
			"                                \"cancel\" : false " +
			"                            } " +
			"                        }, " +
			"                        \"failure\" : { " +
			"                            \"description\" : \"This function is called on failure to get location change event\", " +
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
			"                                \"cancel\" : false " +
			"                            } " +
			"                        } " +
			"                    } " +
			"                } " +
			"            } " +
			"        } " +
			"    } " +
			"} ";
}
