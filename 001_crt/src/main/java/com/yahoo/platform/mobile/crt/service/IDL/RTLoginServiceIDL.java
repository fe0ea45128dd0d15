/*
 * Defines, as one JSON text, the call contract of the sLogin interface at version 1.0: the methods
 * it accepts, the named arguments each one takes, and the callbacks it may fire with their own
 * arguments. Three watch methods set up listeners for the native credential prompt, the web login
 * page and the session state. In these, every callback except failure is marked cancel false, and
 * failure is described as ending the watch. The one-shot methods start, beginLogin, the two
 * credential setters, logout and cancel reply through success or failure, both marked cancel true.
 * Per the descriptions, start runs at launch and beginLogin begins a login.
 */
package com.yahoo.platform.mobile.crt.service.IDL;

/**
 * Has no methods or instance state, so readers use the static field directly. The cancel method is
 * described as allowed only in acquiringPassword, acquiringToken and acquiringCookies.
 * watchSession reports these same names as callbacks, so a session watcher learns when cancel
 * applies. The web flow differs from the native one: its watcher gets requireUserNameAndToken with
 * a url string, and the app answers with setUserNameAndToken carrying a token instead of a
 * password.
 */
public class RTLoginServiceIDL {
    /**
     * Each method entry holds an optional description and args split into required and optional
     * maps, each mapping an argument name to a type (string, integer, boolean or dictionary).
     * Callbacks are keyed the same way, and each callback names its args and an options.cancel
     * flag. For example, setUserNameAndPassword requires user and password strings and takes an
     * optional saveCredentials boolean described as defaulting to true. It answers with an
     * argument-free success, or a failure carrying a required integer code and optional domain,
     * message and detail. The pieces concatenate into one JSON text, so a new member needs its
     * separating comma inside the literals.
     */
    public static String loginServiceIDLString = "{" +
    "    \"interfaces\": {" +
    "        \"sLogin\": {" +
    "            \"version\": \"1.0\"," +
    "            \"watchNativeYahooLogin\": {" +
    "                \"description\": \"Call this method to setup a watcher that can display the login UI when asked for\"," +
    "                \"args\": {" +
    "                    \"required\": {" +
    "                    }," +
    "                    \"optional\": {" +
    "                    }" +
    "                }," +
    "                \"callbacks\": {" +
    "                    \"optional\": {" +
    "                        \"requireUserNameAndPassword\": {" +

    "                            \"description\": \"The watcher should display UI to enter username/password\"," +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                }," +
    "                                \"optional\": {" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                                \"cancel\": false" +
    "                            }" +
    "                        }," +
    "                        \"loggingIn\": {" +
    "                            \"description\": \"Inform the watcher that login has begun. The UI could use this to show some activity indicator\"," +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                    \"user\": {" +
    "                                        \"description\": \"The id of the user who is logging in\"," +
    "                                        \"type\": \"string\"" +
    "                                    }" +
    "                                }," +
    "                                \"optional\": {" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                                \"cancel\": false" +
    "                            }" +
    "                        }," +
    "                        \"authError\": {" +
    "                            \"description\": \"Informs the watcher that login failed as credentials were not valid\"," +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                    \"code\": {" +
    "                                        \"description\": \"The error code\"," +
    "                                        \"type\": \"integer\"" +
    "                                    }" +
    "                                }," +
    "                                \"optional\": {" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                                \"cancel\": false" +
    "                            }" +
    "                        }," +
    "                        \"loggedIn\": {" +
    "                            \"description\": \"Informs the watcher that login is complete. The UI could be dismissed at this point if appropriate\"," +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                    \"user\": {" +
    "                                        \"description\": \"The id of the user who is logged in\"," +
    "                                        \"type\": \"string\"" +
    "                                    }" +
    "                                }," +
    "                                \"optional\": {" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                                \"cancel\": false" +
    "                            }" +
    "                        }," +
    "                        \"cancel\": {" +
    "                            \"description\": \"Informs the watcher that login was cancelled. The UI could be dismissed at this point if appropriate\"," +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                }," +
    "                                \"optional\": {" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                                \"cancel\": false" +
    "                            }" +
    "                        }," +
    "                        \"failure\": {" +
    "                            \"description\": \"Invoked when the watch call is invalid. Note that this cancels the watch\"," +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                    \"code\": {" +
    "                                        \"type\": \"integer\"" +
    "                                    }" +
    "                                }," +
    "                                \"optional\": {" +
    "                                    \"domain\": {" +
    "                                        \"type\": \"string\"" +
    "                                    }," +
    "                                    \"message\": {" +
    "                                        \"type\": \"string\"" +
    "                                    }," +
    "                                    \"detail\": {" +
    "                                        \"type\": \"dictionary\"" +
    "                                    }" +
    "                                }" +

    "                            }," +
    "                            \"options\": {" +
    "                                \"cancel\": true" +
    "                            }" +
    "                        }" +
    "                    }" +
    "                }" +
    "            }," +
    "            \"watchWebLogin\": {" +
    "                \"description\": \"Call this method to setup a watcher that can display the Yahoo! Mobile Login page\"," +
    "                \"args\": {" +
    "                    \"required\": {" +

    "                    }," +
    "                    \"optional\": {" +
    "                    }" +
    "                }," +
    "                \"callbacks\": {" +
    "                    \"optional\": {" +
    "                        \"requireUserNameAndToken\": {" +
    "                            \"description\": \"Display the webpage at URL. Extract the token from the response and invoke setUserNameAndToken\"," +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                    \"url\": {" +
    "                                        \"description\": \"The URL to mobile login website with the right src set. The watcher is supposed to display this URL, allow the user to enter username/password and then invoke the service back with the token\"," +
    "                                        \"type\": \"string\"" +
    "                                    }" +
    "                                }," +
    "                                \"optional\": {" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                                \"cancel\": false" +
    "                            }" +
    "                        }," +
    "                        \"loggingIn\": {" +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                    \"user\": {" +
    "                                        \"description\": \"The id of the user who is logging in\"," +
    "                                        \"type\": \"string\"" +
    "                                    }" +
    "                                }," +
    "                                \"optional\": {" +
    "                                }" +
    "                            }," +

    "                            \"options\": {" +
    "                                \"cancel\": false" +
    "                            }" +
    "                        }," +
    "                       \"authError\": {" +
    "                            \"description\": \"Informs the watcher that login failed as credentials were not valid\"," +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                    \"code\": {" +
    "                                        \"description\": \"The error code\"," +
    "                                        \"type\": \"integer\"" +
    "                                    }" +
    "                                }," +
    "                                \"optional\": {" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                                \"cancel\": false" +
    "                            }" +
    "                        }," +
    "                        \"failure\": {" +
    "                            \"description\": \"Invoked when the watch call is invalid. Note that this cancels the watch\"," +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                    \"code\": {" +
    "                                        \"type\": \"integer\"" +
    "                                    }" +
    "                                }," +
    "                                \"optional\": {" +
    "                                    \"domain\": {" +
    "                                        \"type\": \"string\"" +
    "                                    }," +
    "                                    \"message\": {" +
    "                                        \"type\": \"string\"" +
    "                                    }," +
    "                                    \"detail\": {" +
    "                                        \"type\": \"dictionary\"" +
    "                                    }" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                                \"cancel\": true" +
    "                            }" +
    "                        }" +
    "                    }" +
    "                }" +
    "            }," +
    "            \"watchSession\": {" +
    "                \"description\": \"Call this method to setup a watcher that can track a login session\"," +
    "                \"args\": {" +
    "                    \"required\": {" +
    "                    }," +
    "                    \"optional\": {" +
    "                    }" +
    "                }," +
    "                \"callbacks\": {" +
    "                    \"optional\": {" +
    "                        \"idle\": {" +
    "                            \"description\": \"Informs the watcher that the login service is in the idle state. Invoke 'start' at this point\"," +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                }," +
    "                                \"optional\": {" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                                \"cancel\": false" +
    "                            }" +
    "                        }," +
    "                        \"loggedOut\": {" +
    "                            \"description\": \"Invoked after 'logout' or after 'start' and service does not have cached credentials\"," +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                }," +
    "                                \"optional\": {" +
    "                                    \"user\": {" +
    "                                       \"type\": \"string\"" +
    "                                    }" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                                \"cancel\": false" +
    "                            }" +
    "                        }," +
    "                        \"acquiringPassword\": {" +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                }," +
    "                                \"optional\": {" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                                \"cancel\": false" +
    "                            }" +
    "                        }," +
    "                        \"authError\": {" +
    "                            \"description\": \"Informs the watcher that login failed as credentials were not valid\"," +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                    \"code\": {" +
    "                                        \"description\": \"The error code\"," +
    "                                        \"type\": \"integer\"" +
    "                                    }" +
    "                                }," +
    "                                \"optional\": {" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                                \"cancel\": false" +
    "                            }" +
    "                        }," +
    "                        \"acquiringToken\": {" +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                }," +
    "                                \"optional\": {" +
    "                                   \"user\": {" +
    "                                      \"type\" : \"string\"" +
    "                                   }" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                                \"cancel\": false" +
    "                            }" +
    "                        }," +
    "                        \"acquiringCookies\": {" +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                    \"user\": {" +
    "                                        \"type\": \"string\"" +
    "                                    }" +
    "                                }," +
    "                                \"optional\": {" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                                \"cancel\": false" +
    "                            }" +
    "                        }," +
    "                        \"refreshingCookies\": {" +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                    \"user\": {" +
    "                                        \"type\": \"string\"" +
    "                                    }" +
    "                                }," +
    "                                \"optional\": {" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                                \"cancel\": false" +
    "                            }" +
    "                        }," +
    "                        \"loggedIn\": {" +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                    \"user\": {" +
    "                                        \"type\": \"string\"" +
    "                                    }" +
    "                                }," +
    "                                \"optional\": {" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                               \"cancel\": false" +
    "                            }" +
    "                        }," +
    "                        \"cookiesExpired\": {" +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                }," +
    "                                \"optional\": {" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                               \"cancel\": false" +
    "                            }" +
    "                        }," +
    "                        \"defendedCookies\": {" +
    "                            \"description\": \"Informs the watcher that login service prevented cookie from being removed from the cookie jar. This can happen if the user navigates to a page on Y! network that has a Sign-Out link. The watcher may want to trap this and display some UI to check if the user really meant to Sign Out of Y!\"," +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                }," +
    "                                \"optional\": {" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                               \"cancel\": false" +
    "                            }" +
    "                        }" +
    "                    }" +
    "                }" +
    "            }," +
    "            \"start\": {" +
    "                \"description\": \"This should be invoked at app launch. This will inform the session watchers whether the app is in logged-in/logged-out state. Based on the response, the app could invoke beginLogin to initiate a new login\"," +
    "                \"args\": {" +
    "                    \"required\": {" +
    "                    }," +
    "                    \"optional\": {" +
    "                    }" +
    "                }," +
    "                \"callbacks\": {" +
    "                    \"optional\": {" +
    "                        \"success\": {" +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                }," +
    "                                \"optional\": {" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                               \"cancel\": true" +
    "                            }" +
    "                        }," +
    "                        \"failure\": {" +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                    \"code\": {" +
    "                                        \"type\": \"integer\"" +
    "                                    }" +
    "                                }," +
    "                                \"optional\": {" +
    "                                    \"domain\": {" +
    "                                        \"type\": \"string\"" +
    "                                    }," +
    "                                    \"message\": {" +
    "                                        \"type\": \"string\"" +
    "                                    }," +
    "                                    \"detail\": {" +
    "                                        \"type\": \"dictionary\"" +
    "                                    }" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                               \"cancel\": true" +
    "                            }" +
    "                        }" +
    "                    }" +
    "                }" +
    "            }," +
    "            \"beginLogin\": {" +
    "                \"description\": \"Invoke this method to start the login process\"," +
    "                \"args\": {" +
    "                    \"required\": {" +
    "                        \"type\": {" +
    "                            \"type\": \"string\"" +
    "                        }" +
    "                    }," +
    "                    \"optional\": {" +
    "                    }" +
    "                }," +
    "                \"callbacks\": {" +
    "                    \"optional\": {" +
    "                        \"success\": {" +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                }," +
    "                                \"optional\": {" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                               \"cancel\": true" +
    "                            }" +
    "                        }," +
    "                        \"failure\": {" +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                    \"code\": {" +
    "                                        \"type\": \"integer\"" +
    "                                    }" +
    "                                }," +
    "                                \"optional\": {" +
    "                                    \"domain\": {" +
    "                                        \"type\": \"string\"" +
    "                                    }," +
    "                                    \"message\": {" +
    "                                        \"type\": \"string\"" +
    "                                    }," +
    "                                    \"detail\": {" +
    "                                        \"type\": \"dictionary\"" +
    "                                    }" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                               \"cancel\": true" +
    "                            }" +
    "                        }" +
    "                    }" +
    "                }" +
    "            }," +
    "            \"setUserNameAndPassword\": {" +
    "                \"description\": \"login to yahoo and obtain cookies given username and password. This should be invoked as a response to requireUserNameAndPassword\"," +
    "                \"args\": {" +
    "                    \"required\": {" +
    "                        \"user\": {" +
    "                            \"description\": \"A valid user ID\"," +
    "                            \"type\": \"string\"" +
    "                        }," +
    "                        \"password\": {" +
    "                            \"description\": \"Password in clear text for the user specified in the request\"," +
    "                            \"type\": \"string\"" +
    "                        }" +
    "                    }," +
    "					\"optional\": { " +
    "						\"saveCredentials\": { " +
    "                            \"description\": \"for the 'remember me' option, default is true if not set\", " +
    "                            \"type\": \"boolean\" " +
    "                        } " +
    "					}" +
    "                }," +
    "                \"callbacks\": {" +
    "                    \"optional\": {" +
    "                        \"success\": {" +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                }," +
    "                                \"optional\": {" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                               \"cancel\": true" +
    "                            }" +
    "                        }," +
    "                        \"failure\": {" +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                    \"code\": {" +
    "                                        \"type\": \"integer\"" +
    "                                    }" +
    "                                }," +
    "                                \"optional\": {" +
    "                                    \"domain\": {" +
    "                                        \"type\": \"string\"" +
    "                                    }," +
    "                                    \"message\": {" +
    "                                        \"type\": \"string\"" +
    "                                    }," +
    "                                    \"detail\": {" +
    "                                        \"type\": \"dictionary\"" +
    "                                    }" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                               \"cancel\": true" +
    "                            }" +
    "                        }" +
    "                    }" +
    "                }" +
    "            }," +
    "            \"setUserNameAndToken\": {" +
    "                \"description\": \"login to yahoo and obtain cookies given username and token. This should be invoked as a response to requireUserNameAndToken. The token could be obtained by user entering Yahoo/OpenID credentials\"," +
    "                \"args\": {" +
    "                    \"required\": {" +
    "                        \"user\": {" +
    "                            \"description\": \"A valid user ID\"," +
    "                            \"type\": \"string\"" +
    "                        }," +
    "                        \"token\": {" +
    "                            \"description\": \"The token issued by Yahoo Mobile Login servers in exchange for user credentials\"," +
    "                            \"type\": \"string\"" +
    "                        }" +
    "                    }," +
    "                    \"optional\": {" +
    "                    }" +
    "                }," +
    "                \"callbacks\": {" +
    "                    \"optional\": {" +
    "                        \"success\": {" +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                }," +
    "                                \"optional\": {" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                               \"cancel\": true" +
    "                            }" +
    "                        }," +
    "                        \"failure\": {" +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                    \"code\": {" +
    "                                        \"type\": \"integer\"" +
    "                                    }" +
    "                                }," +
    "                                \"optional\": {" +
    "                                    \"domain\": {" +
    "                                        \"type\": \"string\"" +
    "                                    }," +
    "                                    \"message\": {" +
    "                                        \"type\": \"string\"" +
    "                                    }," +
    "                                    \"detail\": {" +
    "                                        \"type\": \"dictionary\"" +
    "                                    }" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                               \"cancel\": true" +
    "                            }" +
    "                        }" +
    "                    }" +
    "                }" +
    "            }," +
    "            \"logout\": {" +
    "                \"description\": \"Logout the currently logged in user\"," +
    "                \"args\": {" +
    "                    \"required\": {" +
    "                    }," +
    "                    \"optional\": {" +
    "                    }" +
    "                }," +
    "                \"callbacks\": {" +
    "                    \"optional\": {" +
    "                       \"success\": {" +
    "                            \"description\": \"This is invoked in the logout succeeds\"," +
    "                            \"args\": {" +
    "                               \"required\": {" +
    "                               }," +
    "                               \"optional\": {" +
    "                               }" +
    "                            }," +
    "                            \"options\": {" +
    "                               \"cancel\": true" +
    "                            }" +
    "                        }," +
    "                        \"failure\": {" +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                    \"code\": {" +
    "                                        \"type\": \"integer\"" +
    "                                    }" +
    "                                }," +
    "                                \"optional\": {" +
    "                                    \"domain\": {" +
    "                                        \"type\": \"string\"" +
    "                                    }," +
    "                                    \"message\": {" +
    "                                        \"type\": \"string\"" +
    "                                    }," +
    "                                    \"detail\": {" +
    "                                        \"type\": \"dictionary\"" +
    "                                    }" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                               \"cancel\": true" +
    "                            }" +
    "                        }" +
    "                    }" +
    "                }" +
    "            }," +
    "            \"cancel\": {" +
    "                \"description\": \"Cancel the login process. This can be called only in states acquiringPassword, acquiringToken, acquiringCookies\"," +
    "                \"args\": {" +
    "                    \"required\": {" +
    "                    }," +
    "                    \"optional\": {" +
    "                    }" +
    "                }," +
    "                \"callbacks\": {" +
    "                    \"required\": {" +
    "                    }," +
    "                    \"optional\": {" +
    "                       \"success\": {" +
    "                            \"description\": \"This is invoked in the cancel succeeds\"," +
    "                            \"args\": {" +
    "                               \"required\": {" +
    "                               }," +
    "                               \"optional\": {" +
    "                               }" +
    "                            }," +
    "                            \"options\": {" +
    "                               \"cancel\": true" +
    "                            }" +
    "                        }," +
    "                        \"failure\": {" +
    "                            \"args\": {" +
    "                                \"required\": {" +
    "                                    \"code\": {" +
    "                                        \"type\": \"integer\"" +
    "                                    }" +
    "                                }," +
    "                                \"optional\": {" +
    "                                    \"domain\": {" +
    "                                        \"type\": \"string\"" +
    "                                    }," +
    "                                    \"message\": {" +
    "                                        \"type\": \"string\"" +
    "                                    }," +
    "                                    \"detail\": {" +
    "                                        \"type\": \"dictionary\"" +
    "                                    }" +
    "                                }" +
    "                            }," +
    "                            \"options\": {" +
    "                               \"cancel\": true" +
    "                            }" +
    "                        }" +
    "                    }" +
    "                }" +
    "            }" +
    "        }" +
    "    }" +
    "}";
}
