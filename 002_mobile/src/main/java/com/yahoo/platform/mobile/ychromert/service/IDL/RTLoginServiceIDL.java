/*
 * Holds the JSON interface description of a login service, sLogin, as a single string constant.
 * Its descriptions lay out a flow. A caller first registers a UI watcher with
 * watchNativeYahooLogin or watchWebLogin, and may track progress with watchSession, before calling
 * start. The watcher's requireUserNameAndPassword or requireUserNameAndToken callback is answered
 * by setUserNameAndPassword or setUserNameAndToken, and loggingIn, loggedIn or cancel then report
 * progress and outcome. logout ends the session. The cancel method is described as valid only in
 * acquiringPassword, acquiringToken or acquiringCookies, which are names of watchSession
 * callbacks.
 */
package com.yahoo.platform.mobile.ychromert.service.IDL;

/**
 * A holder with only the static description field; no instance is needed. The order of calls the
 * descriptions ask for, watcher before start, is not enforced by this class. Method entries use
 * the same args and callbacks layout as the other service descriptions in this package. Here,
 * though, each callbacks object carries only an optional group, without the empty required group
 * the logging description spells out.
 */
public class
RTLoginServiceIDL
{
    /**
     * Blank lines between method entries are only source layout; the literals around them still
     * concatenate into one string. Every watcher callback sets cancel to false. The success and
     * failure callbacks of setUserNameAndPassword, setUserNameAndToken and logout set it to true.
     * start's success callback has no options object, and the cancel method carries options
     * directly instead of callbacks. start requires one string arg named type. Every failure
     * shares one shape: a required integer code plus optional domain, message and detail. In
     * watchSession, user is optional for loggedOut and acquiringToken, absent for
     * acquiringPassword, and required for acquiringCookies, refreshingCookies and loggedIn.
     */
    public static String loginServiceIDLString =
    "{ " +
    "    \"interfaces\": { " +
    "        \"sLogin\": { " +

    "            \"version\": \"1.0\", " +

    "            \"watchNativeYahooLogin\": { " +
    "                \"description\": \"Call this method to setup a watcher that can display the login UI when asked for\", " +
    "                \"args\": { " +
    "                    \"required\": {}, " +
    "                    \"optional\": {} " +
    "                }, " +
    "                \"callbacks\": { " +
    "                    \"optional\": { " +
    "                        \"requireUserNameAndPassword\": { " +
    "                            \"description\": \"The watcher should display UI to enter username/password\", " +
    "                            \"args\": { " +
    "                                \"required\": {}, " +
    "                                \"optional\": {} " +
    "                            }, "+
    "                            \"options\": { " +
    "                                \"cancel\": false " +
    "                            } "+
    "                        }, " +
    "                        \"loggingIn\": { " +
    "                            \"description\": \"Inform the watcher that login has begun. The UI could use this to show some activity indicator\", " +
    "                            \"args\": { " +
    "                                \"required\": { " +
    "                                    \"user\": { " +
    "                                        \"description\": \"The id of the user who is logging in\", " +
    "                                        \"type\": \"string\" " +
    "                                    } " +
    "                                }, " +
    "                                \"optional\": {} " +
    "                            }, " +
    "                            \"options\": { " +
    "                                \"cancel\": false " +
    "                            } " +
    "                        }, " +
    "                        \"loggedIn\": { " +
    "                            \"description\": \"Informs the watcher that login is complete. The UI could be dismissed at this point if appropriate\", " +
    "                            \"args\": { " +
    "                                \"required\": { " +
    "                                    \"user\": { " +
    "                                        \"description\": \"The id of the user who is logged in\", " +
    "                                        \"type\": \"string\" " +
    "                                    } " +
    "                                }, " +
    "                                \"optional\": {} " +
    "                            }, "+
    "                            \"options\": { " +
    "                                \"cancel\": false " +
    "                            } "+
    "                        }, " +
    "                        \"cancel\": { " +
    "                            \"description\": \"Informs the watcher that login was cancelled. The UI could be dismissed at this point if appropriate\", " +
    "                            \"args\": { " +
    "                                \"required\": {}, " +
    "                                \"optional\": {} " +
    "                            }, " +
    "                            \"options\": { " +
    "                                \"cancel\": false " +
    "                            } "+
    "                        } " +
    "                    } " +
    "                } " +
    "            }, " +


    "            \"watchWebLogin\": { " +
    "                \"description\": \"Call this method to setup a watcher that can display the Yahoo! Mobile Login page\", " +
    "                \"args\": { " +
    "                    \"required\": {}, " +
    "                    \"optional\": {} " +
    "                }, " +
    "                \"callbacks\": { " +
    "                    \"optional\": { " +
    "                        \"requireUserNameAndToken\": { " +
    "                            \"description\": \"Display the webpage at URL. Extract the token from the response and invoke setUserNameAndToken\", " +
    "                            \"args\": { " +
    "                                \"required\": { " +
    "                                    \"url\": { " +
    "                                        \"description\": \"The URL to mobile login website with the right src set. The watcher is supposed to display this URL, allow the user to enter username/password and then invoke the service back with the token\", " +
    "                                        \"type\": \"string\" " +
    "                                    } "+
    "                                }, " +
    "                                \"optional\": {} " +
    "                            }, " +
    "                            \"options\": { " +
    "                                \"cancel\": false " +
    "                            } "+
    "                        }, " +
    "                        \"loggingIn\": { " +
    "                            \"args\": { " +
    "                                \"required\": { " +
    "                                    \"user\": { " +
    "                                        \"description\": \"The id of the user who is logging in\", " +
    "                                        \"type\": \"string\" " +
    "                                    } " +
    "                                }, " +
    "                                \"optional\": {} " +
    "                            }, " +
    "                            \"options\": { " +
    "                                \"cancel\": false " +
    "                            } "+
    "                        }, " +
    "                        \"loggedIn\": { " +
    "                            \"description\": \"Informs the watcher that login is complete. The UI could be dismissed at this point if appropriate\", " +
    "                            \"args\": { " +
    "                                \"required\": { " +
    "                                    \"user\": { " +
    "                                        \"description\": \"The id of the user who is logged in\", " +
    "                                        \"type\": \"string\" " +
    "                                    } " +
    "                                }, " +
    "                                \"optional\": {} " +
    "                            }, "+
    "                            \"options\": { " +
    "                                \"cancel\": false " +
    "                            } "+
    "                        }, " +
    "                        \"cancel\": { " +
    "                            \"description\": \"Informs the watcher that login was cancelled. The UI could be dismissed at this point if appropriate\", " +
    "                            \"args\": { " +
    "                                \"required\": {}, " +
    "                                \"optional\": {} " +
    "                            }, "+
    "                            \"options\": { " +
    "                                \"cancel\": false " +
    "                            } "+
    "                        } " +
    "                    } " +
    "                } " +
    "            }, " +



    "            \"watchSession\": { " +
    "                \"description\": \"Call this method to setup a watcher that can track a login session\", " +
    "                \"args\": { " +
    "                    \"required\": {}, " +
    "                    \"optional\": {} " +
    "                }, " +
    "                \"callbacks\": { " +
    "                    \"optional\": { " +
    "                        \"loggedOut\": { " +
    "                            \"args\": { " +
    "                                \"required\": {}, " +
    "                                \"optional\": { " +
    "                                    \"user\": { " +
    "                                        \"type\": \"string\" " +
    "                                    } " +
    "                                } " +
    "                            }, " +
    "                            \"options\": { " +
    "                                \"cancel\": false " +
    "                            } "+
    "                        }, " +
    "                        \"acquiringPassword\": { " +
    "                            \"args\": { " +
    "                                \"required\": {}, " +
    "                                \"optional\": {} " +
    "                            }, " +
    "                            \"options\": { " +
    "                                \"cancel\": false " +
    "                            } "+
    "                        }, " +
    "                        \"acquiringToken\": { " +
    "                            \"args\": { " +
    "                                \"required\": {}, " +
    "                                \"optional\": { " +
    "                                    \"user\": { " +
    "                                        \"type\" : \"string\" " +
    "                                    } " +
    "                                } " +
    "                            }, " +
    "                            \"options\": { " +
    "                                \"cancel\": false " +
    "                            } "+
    "                        }, " +
    "                        \"acquiringCookies\": { " +
    "                            \"args\": { " +
    "                                \"required\": { " +
    "                                    \"user\": { " +
    "                                        \"type\": \"string\" " +
    "                                    } " +
    "                                }, " +
    "                                \"optional\": {} " +
    "                            }, " +
    "                            \"options\": { " +
    "                                \"cancel\": false " +
    "                            } "+
    "                        }, " +
    "                        \"refreshingCookies\": { " +
    "                            \"args\": { " +
    "                                \"required\": { " +
    "                                    \"user\": { " +
    "                                        \"type\": \"string\" " +
    "                                    } " +
    "                                }, " +
    "                                \"optional\": {} " +
    "                            }, " +
    "                            \"options\": { " +
    "                                \"cancel\": false " +
    "                            } "+
    "                        }, " +
    "                        \"loggedIn\": { " +
    "                            \"args\": { " +
    "                                \"required\": { " +
    "                                    \"user\": { " +
    "                                        \"type\": \"string\" " +
    "                                    } " +
    "                                }, " +
    "                                \"optional\": {} " +
    "                            }, " +
    "                            \"options\": { " +
    "                                \"cancel\": false " +
    "                            } "+
    "                        } " +
    "                    } " +
    "                } " +
    "            }, " +






    "            \"start\": { " +
    "                \"description\": \"Call this method to begin the process of login. Have to setup a UI watcher before invoking this method\", " +
    "                \"args\": { " +
    "                    \"required\": { " +
    "                        \"type\": { " +
    "                            \"type\": \"string\" " +
    "                        } " +
    "                    }, " +
    "                    \"optional\": {} " +
    "                }, " +
    "                \"callbacks\": { " +
    "                    \"optional\": { " +
    "                        \"success\": { " +
    "                            \"args\": { " +
    "                                \"required\": {}, " +
    "                                \"optional\": {} " +
    "                            } "+
    "                        } " +
    "                    } " +
    "                } " +
    "            }, " +

    "            \"setUserNameAndPassword\": { " +
    "                \"description\": \"login to yahoo and obtain cookies given username and password. This should be invoked as a response to requireUserNameAndPassword\", " +
    "                \"args\": { " +
    "                    \"required\": { " +
    "                        \"user\": { " +
    "                            \"description\": \"A valid user ID\", " +
    "                            \"type\": \"string\" " +
    "                        }, " +
    "                        \"password\": { " +
    "                            \"description\": \"Password in clear text for the user specified in the request\", " +
    "                            \"type\": \"string\" " +
    "                        } " +
    "                    }, " +
    "                    \"optional\": {} " +
    "                }, " +
    "                \"callbacks\": { " +
    "                    \"optional\": { " +
    "                        \"success\": { " +
    "                            \"args\": { " +
    "                                \"required\": {}, " +
    "                                \"optional\": {} " +
    "                            }, " +
    "                            \"options\": { " +
    "                                \"cancel\": true " +
    "                            } " +
    "                        }, " +
    "                        \"failure\": { " +
    "                            \"args\": { " +
    "                                \"required\": { " +
    "                                    \"code\": { " +
    "                                        \"type\": \"integer\" " +
    "                                    } " +
    "                                }, " +
    "                                \"optional\": { " +
    "                                    \"domain\": { " +
    "                                        \"type\": \"string\" " +
    "                                    }, " +
    "                                    \"message\": { " +
    "                                        \"type\": \"string\" " +
    "                                    }, " +
    "                                    \"detail\": { " +
    "                                        \"type\": \"dictionary\" " +
    "                                    } " +
    "                                } " +
    "                            }, " +
    "                            \"options\": { " +
    "                                \"cancel\": true " +
    "                            } "+
    "                        } " +
    "                    } " +
    "                } " +
    "            }, " +

    "            \"setUserNameAndToken\": { " +
    "                \"description\": \"login to yahoo and obtain cookies given username and token. This should be invoked as a response to requireUserNameAndToken. The token could be obtained by user entering Yahoo/OpenID credentials\", " +
    "                \"args\": { " +
    "                    \"required\": { " +
    "                        \"user\": { " +
    "                            \"description\": \"A valid user ID\", " +
    "                            \"type\": \"string\" " +
    "                        }, " +
    "                        \"token\": { " +
    "                            \"description\": \"The token issued by Yahoo Mobile Login servers in exchange for user credentials\", " +
    "                            \"type\": \"string\" " +
    "                        } " +
    "                    }, " +
    "                    \"optional\": {} " +
    "                }, " +
    "                \"callbacks\": { " +
    "                    \"optional\": { " +
    "                        \"success\": { " +
    "                            \"args\": { " +
    "                                \"required\": {}, " +
    "                                \"optional\": {} " +
    "                            }, " +
    "                            \"options\": { " +
    "                                \"cancel\": true " +
    "                            } " +
    "                        }, " +
    "                        \"failure\": { " +
    "                            \"args\": { " +
    "                                \"required\": { " +
    "                                    \"code\": { " +
    "                                        \"type\": \"integer\" " +
    "                                    } " +
    "                                }, " +
    "                                \"optional\": { " +
    "                                    \"domain\": { " +
    "                                        \"type\": \"string\" " +
    "                                    }, " +
    "                                    \"message\": { " +
    "                                        \"type\": \"string\" " +
    "                                    }, " +
    "                                    \"detail\": { " +
    "                                        \"type\": \"dictionary\" " +
    "                                    } " +
    "                                } " +
    "                            }, " +
    "                            \"options\": { " +
    "                                \"cancel\": true " +
    "                            } "+
    "                        } " +
    "                    } " +
    "                } " +
    "            }, " +




    "            \"logout\": { " +
    "                \"description\": \"Logout the currently logged in user\", " +
    "                \"args\": { " +
    "                    \"required\": {}, " +
    "                    \"optional\": {} " +
    "                }, " +
    "                \"callbacks\": { " +
    "                    \"optional\": { " +
    "                        \"success\": { " +
    "                            \"description\": \"This is invoked in the logout succeeds\", " +
    "                            \"args\": { " +
    "                                \"required\": {}, " +
    "                                \"optional\": {} " +
    "                            }, " +
    "                            \"options\": { " +
    "                                \"cancel\": true " +
    "                            } "+
    "                        }, " +
    "                        \"failure\": { " +
    "                            \"args\": { " +
    "                                \"required\": { " +
    "                                    \"code\": { " +
    "                                        \"type\": \"integer\" " +
    "                                    } " +
    "                                }, " +
    "                                \"optional\": { " +
    "                                    \"domain\": { " +
    "                                        \"type\": \"string\" " +
    "                                    }, " +
    "                                    \"message\": { " +
    "                                        \"type\": \"string\" " +
    "                                    }, " +
    "                                    \"detail\": { " +
    "                                        \"type\": \"dictionary\" " +
    "                                    } " +
    "                                } " +
    "                            }, " +
    "                            \"options\": { " +
    "                                \"cancel\": true " +
    "                            } "+
    "                        } " +
    "                    } " +
    "                } " +
    "            }, " +

    "            \"cancel\": { " +
    "                \"description\": \"Cancel the login process. This can be called only in states acquiringPassword, acquiringToken, acquiringCookies\", " +
    "                \"args\": { " +
    "                    \"required\": {}, " +
    "                    \"optional\": {} " +
    "                }, " +
    "                \"options\": { " +
    "                    \"cancel\": false " +
    "                } "+
    "            } " +
    "        } " +
    "    } " +
    "} ";
}
