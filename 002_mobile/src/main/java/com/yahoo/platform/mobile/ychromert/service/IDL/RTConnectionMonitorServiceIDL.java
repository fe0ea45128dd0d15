/*
 * Declares the contract of a connection-monitor service named sConnectionMonitor, version 1.0, as
 * JSON text held in one static string. The contract has two calls: getConnection reports the
 * current connection type, and watchConnection reports the type on any change. Neither call takes
 * arguments, and both calls have only optional success and failure callbacks. The text follows the
 * same interfaces, calls, args, callbacks and options layout as the other IDL strings in this
 * package, and nothing in the class reads or validates it.
 */
package com.yahoo.platform.mobile.ychromert.service.IDL;

/**
 * @exclude
 */
public class RTConnectionMonitorServiceIDL {
	/**
	 * The single required success value, type, is an integer whose meaning comes from the list in
	 * its own description. For example, a reported type of 2 means WIFI and 6 means NONE. Its
	 * range constraint writes min and max as the JSON strings "0" and "6" rather than as numbers,
	 * so code reading the bounds sees string values here. Failure requires both code and message,
	 * while domain and detail stay optional. This differs from the compass contract, where message
	 * is optional. The cancel option is true for getConnection and false for watchConnection.
	 */
	public static String connectionMonitorServiceIDLString = 
			"{ " +
			"    \"interfaces\" : { " +
			"        \"sConnectionMonitor\" : { " +
			"            \"version\": \"1.0\", " +
			"            \"getConnection\" : { " +
			"                \"args\" : { " +
			"                    \"required\": {}, " +
			"                    \"optional\": {} " +
			"                }, " +
			"                \"callbacks\" : { " +
			"                    \"required\" : {}, " +
			"                    \"optional\" : { " +
			"                        \"success\" : { " +
			"                            \"description\" : \"This function is called on success\", " +
			"                            \"args\" : { " +
			"                                \"required\" : { " +
			"                                    \"type\" : { " +
			"                                        \"description\": \"The values for type can be one of the following - UNKNOWN=0,ETHERNET=1,WIFI=2,CELL_2G=3,CELL_3G=4,CELL_4G=5,NONE=6\", " +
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
			"                                    }, " +
			"                                    \"message\" : { " +
			"                                        \"type\" : \"string\" " +
			"                                    } " +
			"                                }, " +
			"                                \"optional\": { " +
			"                                    \"domain\": { " +
			"                                        \"type\": \"string\" " +
			"                                    }, " +
			"                                    \"detail\": { " +
			"                                        \"type\": \"dictionary\" " +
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
			"            \"watchConnection\" : { " +
			"                \"args\" : { " +
			"                    \"required\": {}, " +
			"                    \"optional\": {} " +
			"                }, " +
			"                \"callbacks\" : { " +
			"                    \"required\" : {}, " +
			"                    \"optional\" : { " +
			"                        \"success\" : { " +
			"                            \"description\" : \"This function is called on any change in connection\", " +
			"                            \"args\" : { " +
			"                                \"required\" : { " +
			"                                    \"type\" : { " +
			"                                        \"description\": \"The values for type can be one of the following - UNKNOWN=0,ETHERNET=1,WIFI=2,CELL_2G=3,CELL_3G=4,CELL_4G=5,NONE=6\", " +
			"                                        \"type\" : \"integer\", " +
			"                                        \"constraints\" : [{ \"range\" : { \"min\" : \"0\", \"max\" : \"6\" } }] " +
			"                                    } " +
			"                                } " +
			"                            }, " +
			"                            \"options\" : { " +
			"                                \"cancel\" : false " +
			"                            } " +
			"                        }, " +
			"                        \"failure\" : { " +
			"                            \"description\" : \"This function is called on failiure to fetch connection change information\", " +
			"                            \"args\" : { " +
			"                                \"required\" : { " +
			"                                    \"code\" : { " +
			"                                        \"type\" : \"integer\" " +
			"                                    }, " +
			"                                    \"message\" : { " +
			"                                        \"type\" : \"string\" " +
			"                                    } " +
			"                                }, " +
			"                                \"optional\": { " +
			"                                    \"domain\": { " +
			"                                        \"type\": \"string\" " +
			"                                    }, " +
			"                                    \"detail\": { " +
			"                                        \"type\": \"dictionary\" " +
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
