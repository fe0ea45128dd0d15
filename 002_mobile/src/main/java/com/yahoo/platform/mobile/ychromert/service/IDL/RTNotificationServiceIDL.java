/*
 * Holds the JSON interface description of a notification service as one string constant, with two
 * interfaces. sNotification offers alert, a dialog with one button, and confirm, a dialog with a
 * list of button labels. Each reports the chosen button through a success callback, or a display
 * problem through failure. sNotificationTest treats open alerts and confirms as a stack. stackInfo
 * returns them with the top one last, and dismiss closes one by the id stackInfo reports, or the
 * top one when no id is given.
 */
package com.yahoo.platform.mobile.ychromert.service.IDL;

/**
 * Only a holder for the static field below; nothing is instantiated and the text is read as it
 * stands. Both interfaces here carry version "1.0.0", a three-part form, while the logging and
 * login descriptions in this package use "1.0". Range bounds here are bare numbers rather than the
 * quoted strings the logging description uses.
 */
public class
RTNotificationServiceIDL
{
    /**
     * buttonIndex shows how the ranges apply. For alert it is limited to -1..0, where 0 means the
     * button was pressed and -1 that the dialog closed without a choice. For confirm only min -1
     * is set. Its description makes the value the 0-based index of the chosen label, so with three
     * buttonLabels it is 0, 1 or 2, or -1 when closed. buttonLabel and buttonLabels are required,
     * and title is optional. stackInfo puts success under required callbacks, and an empty stack
     * still gives success with an empty array. dismiss reports an empty stack or an unknown id
     * through failure.
     */
    public static String notificationServiceIDLString =
    "{ " +
    "    \"interfaces\": { " +
    "        \"sNotification\": { " +
    "            \"version\": \"1.0.0\", " +

    "            \"alert\": { " +
    "                \"description\": \"Show an alert with a single button to dismiss it.\", " +
    "                \"args\": { " +
    "                    \"required\": { " +
    "                        \"message\": { " +
    "                            \"description\": \"The message to display for the alert.\", " +
    "                            \"type\": \"string\" " +
    "                        }, " +
    "                        \"buttonLabel\": { " +
    "                            \"description\": \"The label to use for the button. Must be provided.\", " +
    "                            \"type\": \"string\" " +
    "                        } " +
    "                    }, " +
    "                    \"optional\": { " +
    "                        \"title\": { " +
    "                            \"description\": \"The title to use for the alert.\", " +
    "                            \"type\": \"string\" " +
    "                        } " +
    "                    } " +
    "                }, " +
    "                 " +
    "                \"callbacks\": { " +
    "                    \"optional\": { " +
    "                        \"success\": { " +
    "                            \"description\": \"Called when the alert was successfully displayed and dismissed by the user or closed.\", " +
    "                            \"args\": { " +
    "                                \"required\": { " +
    "                                    \"buttonIndex\": { " +
    "                                        \"description\": \"0 if dismissed by the user, -1 if closed without button selection.\", " +
    "                                        \"type\": \"integer\", " +
    "                                        \"constraints\": [ { \"range\" : { \"min\": -1, \"max\": 0 } } ] " +
    "                                    } " +
    "                                }, " +
    "                                \"optional\": {} " +
    "                            }, " +
    "                            \"options\" : { " +
    "                                \"cancel\" : true " +
    "                            } " +
    "                        }, " +
    "                        \"failure\": { " +
    "                            \"description\": \"Called when the alert was not successfully displayed.\", " +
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
    "             " +
    "            \"confirm\": { " +
    "                \"description\": \"Show a confirmation dialog with choice buttons.\", " +
    "                \"args\": { " +
    "                    \"required\": { " +
    "                        \"message\": { " +
    "                            \"description\": \"The message to display for the confirmation dialog.\", " +
    "                            \"type\": \"string\" " +
    "                        }, " +
    "                        \"buttonLabels\": { " +
    "                            \"description\": \"An array of the string labels to use for the buttons. Must be provided.\", " +
    "                            \"type\": \"array\" " +
    "                        } " +
    "                    }, " +
    "                    \"optional\": { " +
    "                        \"title\": { " +
    "                            \"description\": \"The title to use for the confirmation dialog.\", " +
    "                            \"type\": \"string\" " +
    "                        } " +
    "                    } " +
    "                }, " +
    "                 " +
    "                \"callbacks\": { " +
    "                    \"optional\": { " +
    "                        \"success\": { " +
    "                            \"description\": \"Called when the confirmation dialog was displayed and a button was selected by the user or alert was closed.\", " +
    "                            \"args\": { " +
    "                                \"required\": { " +
    "                                    \"buttonIndex\": { " +
    "                                        \"description\": \"The 0-based index of the button that was selected by the user. -1 is closed without button selection.\", " +
    "                                        \"type\": \"integer\", " +
    "                                        \"constraints\": [ { \"range\" : { \"min\": -1 } } ] " +
    "                                    } " +
    "                                }, " +
    "                                \"optional\": {} " +
    "                            }, " +
    "                            \"options\" : { " +
    "                                \"cancel\" : true " +
    "                            } " +
    "                        }, " +
    "                        \"failure\": { " +
    "                            \"description\": \"Called when the confirmation dialog was not successfully displayed.\", " +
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
    "            } " +
    "        }, " +
    "         " +
    "        \"sNotificationTest\": { " +
    "            \"version\": \"1.0.0\", " +
    "             " +
    "            \"stackInfo\": { " +
    "                \"description\": \"Return an array of all of the stacked alerts and confirms, the last is the top of the stack.\", " +
    "                \"args\": { " +
    "                    \"required\": {}, " +
    "                    \"optional\": {} " +
    "                }, " +
    "                 " +
    "                \"callbacks\": { " +
    "                    \"required\": { " +
    "                        \"success\": { " +
    "                            \"description\": \"Called to reply with info (array of id, title, message, buttonLabels)\", " +
    "                            \"args\": { " +
    "                                \"required\": { " +
    "                                    \"stack\": { " +
    "                                        \"type\": \"array\" " +
    "                                    } " +
    "                                }, " +
    "                                \"optional\": {} " +
    "                            }, " +
    "                            \"options\" : { " +
    "                                \"cancel\" : true " +
    "                            } " +
    "                        } " +
    "                                            " +
    "                    }, " +
    "                    \"optional\": { " +
    "                        \"failure\": { " +
    "                            \"description\": \"Called when there was an error processing the request. An empty stack will return success with an empty array.\", " +
    "                            \"args\": { " +
    "                                \"required\": { " +
    "                                    \"code\": { " +
    "                                        \"type\": \"integer\" " +
    "                                    } " +
    "                                }, " +
    "                                \"optional\": { " +
    "                                    \"domain\": { \"type\": \"string\" }, " +
    "                                    \"detail\": { \"type\": \"dictionary\" }, " +
    "                                    \"message\": { \"type\": \"string\" } " +
    "                                } " +
    "                            }, " +
    "                            \"options\" : { " +
    "                                \"cancel\" : true " +
    "                            } " +
    "                        } " +
    "                    } " +
    "                } " +
    "            }, " +
    "             " +
    "            \"dismiss\": { " +
    "                \"description\": \"Dismiss an alert or confirm by ID or the top-most one.\", " +
    "                \"args\": { " +
    "                    \"required\": { " +
    "                    }, " +
    "                    \"optional\": { " +
    "                        \"id\": { " +
    "                            \"description\": \"The ID of the alert to dismiss retrieved by the stackInfo call. If missing the top-most alert or confirm is dismissed.\", " +
    "                            \"type\": \"integer\" " +
    "                        } " +
    "                    } " +
    "                }, " +
    "                 " +
    "                \"callbacks\": { " +
    "                    \"optional\": { " +
    "                        \"success\": { " +
    "                            \"description\": \"Returns info of the dismissed alert (array of id, title, message, buttonLabels)\", " +
    "                            \"args\": { " +
    "                                \"required\": { " +
    "                                    \"info\": { " +
    "                                        \"type\": \"dictionary\" " +
    "                                    } " +
    "                                }, " +
    "                                \"optional\": {} " +
    "                            }, " +
    "                            \"options\" : { " +
    "                                \"cancel\" : true " +
    "                            } " +
    "                        }, " +
    "                        \"failure\": { " +
    "                            \"description\": \"Called when there was an error processing the request such as no such ID or empty alert stack.\", " +
    "                            \"args\": { " +
    "                                \"required\": { " +
    "                                    \"code\": { " +
    "                                        \"type\": \"integer\" " +
    "                                    } " +
    "                                }, " +
    "                                \"optional\": { " +
    "                                    \"domain\": { \"type\": \"string\" }, " +
    "                                    \"detail\": { \"type\": \"dictionary\" }, " +
    "                                    \"message\": { \"type\": \"string\" } " +
    "                                } " +
    "                            }, " +
    "                            \"options\" : { " +
    "                                \"cancel\" : true " +
    "                            } " +
    "                        } " +
    "                    } " +
    "                } " +
    "            } " +
    "        } " +
    "    } " +
    "} ";
}
