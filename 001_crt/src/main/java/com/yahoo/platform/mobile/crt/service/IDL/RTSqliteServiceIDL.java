/*
 * Holds the SQLite service's interface description as one JSON text in a single string field. The
 * JSON defines a static sSQLite interface for listing and deleting databases, plus the handle
 * types tDatabase, tTransaction and tResultSet. The handles chain through ids returned in success
 * callbacks: tDatabase.createHandle yields a connectionId that tTransaction and tResultSet both
 * require, and tTransaction yields a transactionId that tResultSet may optionally take. Each
 * method entry declares its required and optional args and callbacks, with types and constraints.
 */
package com.yahoo.platform.mobile.crt.service.IDL;

/**
 * Defines the IDL for the SqliteService
 */
public class RTSqliteServiceIDL
{
	/**
	 * Edits must keep the joined pieces valid JSON: the whitespace padding inside the literals
	 * does not matter, but every key needs its comma and every brace and bracket must close. Every
	 * failure callback has the same shape: a required integer code and an optional domain, detail
	 * and message. A constraint is either "notnil" or a range object, such as min 0 for skip count
	 * and column indexes, or min 1 and max 5 for the type from getColumnType. Only tResultSet.next
	 * lists its callbacks as required, and upgrade is the only callback with cancel false.
	 */
	public static String sqliteServiceIDLString = "{ " + 
	"	\"interfaces\": { " + 
	"		\"sSQLite\": { " + 
	"			\"version\": \"1.0\", " + 
	"			\"description\": \"Static interface for database management functions.\", " + 
	"			\"listDatabases\": { " + 
	"				\"description\": \"List all databases in the current domain\", " + 
	"				\"args\": { " + 
	"					\"required\": {}, " + 
	"					\"optional\": {} " + 
	"				}, " + 
	"				\"callbacks\": { " + 
	"					\"required\": {}, " + 
	"					\"optional\": { " + 
	"						\"success\": { " + 
	"							\"description\": \"This function is called with a list of all databases for the specified domain\", " + 
	"							\"args\": { " + 
	"								\"optional\":{ " + 
	"									\"databases\": { " +
	"									                            \"type\": \"array\"" + 
	"									}, " + 
	"									\"locations\": { " +
	"									                            \"type\": \"array\"" + 
	"									} " + 
	"								} " + 
	"							} " + 
	"						}, " + 
	"						\"failure\": { " + 
	"							\"description\": \"This function is called on failure\", " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"code\": { " + 
	"										\"type\": \"integer\" " + 
	"									} " + 
	"								}, " + 
	"								\"optional\": { " + 
	"									\"domain\": { " + 
	"										\"type\": \"string\" " + 
	"									}, " + 
	"									\"detail\": { " + 
	"										\"type\": \"dictionary\" " + 
	"									}, " + 
	"									\"message\": { " + 
	"										\"type\": \"string\" " + 
	"									} " + 
	"								} " + 
	"							} " + 
	"						} " + 
	"					} " + 
	"				} " + 
	"			}, " + 
	"			\"deleteDatabases\": { " + 
	"				\"description\": \"Delete the specified databases in the current domain\", " + 
	"				\"args\": { " + 
	"					\"required\": { " + 
	"						\"databases\": { " + 
	"							\"type\": \"array\" " + 
	"						} " + 
	"					}, " + 
	"					\"optional\": { " + 
	"						\"locations\": { " + 
	"							\"type\": \"array\" " + 
	"						} " + 
	"					} " + 
	"				}, " + 
	"				\"callbacks\": { " + 
	"					\"required\": {}, " + 
	"					\"optional\": { " + 
	"						\"success\": { " + 
	"							\"description\": \"This function is called on success\" " + 
	"						}, " + 
	"						\"failure\": { " + 
	"							\"description\": \"This function is called on failure\", " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"code\": { " + 
	"										\"type\": \"integer\" " + 
	"									} " + 
	"								}, " + 
	"								\"optional\": { " + 
	"									\"domain\": { " + 
	"										\"type\": \"string\" " + 
	"									}, " + 
	"									\"detail\": { " + 
	"										\"type\": \"dictionary\" " + 
	"									}, " + 
	"									\"message\": { " + 
	"										\"type\": \"string\" " + 
	"									} " + 
	"								} " + 
	"							} " + 
	"						} " + 
	"					} " + 
	"				} " + 
	"			} " + 
	"		}, " + 
	"		\"tDatabase\": { " + 
	"			\"version\": \"1.0\", " + 
	"			\"description\": \"Creates a new database connection. The tDatabase interface takes the following in its constructor args - database handle, name, version, display name, success callback, upgrade  callback, and failure callback.\", " + 
	"			\"createHandle\": { " + 
	"				\"description\": \"Called when a new database connection handle is being created\", " + 
	"				\"args\": { " + 
	"					\"required\": { " + 
	"						\"name\": { " + 
	"							\"type\": \"string\", " + 
	"							\"constraints\": [ " + 
	"	                                                                \"notnil\"" + 
	"	                                                                ]" + 
	"						}, " + 
	"						\"version\": { " + 
	"							\"type\": \"integer\" " + 
	"						} " + 
	"					}, " + 
	"					\"optional\": { " + 
	"						\"displayName\": { " + 
	"								\"type\": \"string\", " + 
	"								\"constraints\": [ " + 
	"" +                            "                            \"notnil\"" + 
	"" +                            "                            ]" + 
	"						}, " + 
	"						\"location\": { " + 
	"								\"description\": \"indicate the location of database file. 'SDCard' indicate SD card, otherwise means in flash\", " + 
	"								\"type\": \"string\", " + 
	"								\"constraints\": [ " + 
	"" +                            "                            \"notnil\"" + 
	"" +                            "                            ]" + 
	" 						} " + 
	"					} " + 
	"				}, " + 
	"				\"callbacks\": { " + 
	"					\"required\": {}, " + 
	"					\"optional\": { " + 
	"						\"success\": { " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"connectionId\": { " + 
	"										\"type\": \"string\" " + 
	"									} " + 
	"								} " + 
	"							}, " + 
	"							\"options\": { " + 
	"								\"cancel\": true " + 
	"							} " + 
	"						}, " + 
	"						\"upgrade\": { " + 
	"                            			\"description\": \"Called when the version passed in does not match the version of the database on disk - When a user gets this callback he should create a new tTransaction object with the connectionId returned here and a 'type' argument set to 'upgrade'. The SQLiteService will then bind the internal upgrade transaction to the one the user created. The user can then execute queries against that transaction to upgrade the database. NOTE: It is the user's responsiblity to call commit or rollback to end the transaction once complete. All connections against that database will be suspended till the commit/rollback is invoked on the upgrade transaction.\", " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"connectionId\": { " + 
	"										\"type\": \"string\" " + 
	"									} " + 
	"								} " + 
	"							}, " + 
	"							\"options\": { " + 
	"								\"cancel\": false " + 
	"							} " + 
	"						}, " + 
	"						\"failure\": { " + 
	"							\"description\": \"This function is called on failure\", " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"code\": { " + 
	"										\"type\": \"integer\" " + 
	"									} " + 
	"								}, " + 
	"								\"optional\": { " + 
	"									\"domain\": { " + 
	"										\"type\": \"string\" " + 
	"									}, " + 
	"									\"detail\": { " + 
	"										\"type\": \"dictionary\" " + 
	"									}, " + 
	"									\"message\": { " + 
	"										\"type\": \"string\" " + 
	"									} " + 
	"								} " + 
	"							}, " + 
	"							\"options\": { " + 
	"								\"cancel\": true " + 
	"							} " + 
	"						} " + 
	"					} " + 
	"				} " + 
	"			}, " + 
	"			\"executeQuery\": { " + 
	"				\"description\": \"Executes a SQL query on the database connection. These queries are autocommitted to the DB and return the full result set (for a SELECT)\", " + 
	"				\"args\": { " + 
	"					\"required\": { " + 
	"						\"query\": { " + 
	"							\"type\": \"string\", " + 
	"							\"constraints\": [ " + 
	"" +                            "                            \"notnil\"" + 
	"" +                            "                            ]" + 
	"						} " + 
	"					}, " + 
	"					\"optional\": { " + 
	"						\"parameters\": { " + 
	"										\"type\": \"array\" " + 
	"						} " + 
	"					} " + 
	"				}, " + 
	"				\"callbacks\": { " + 
	"					\"required\": {}, " + 
	"					\"optional\": { " + 
	"						\"success\": { " + 
	"							\"description\": \"This function is called on success\", " + 
	"							\"args\": { " + 
	"								\"required\": {}, " + 
	"								\"optional\": { " + 
	"									\"result\": { " + 
	"										\"type\": \"array\" " + 
	"									}, " + 
	"									\"insertedRowId\": { " + 
	"										\"type\": \"integer\" " + 
	"									}, " + 
	"									\"rowsAffected\": { " + 
	"										\"type\": \"integer\" " + 
	"									}, " + 
	"									\"done\": { " + 
	"										\"type\": \"boolean\" " + 
	"									} " + 
	"								} " + 
	"							} " + 
    "						}, " + 
	"						\"failure\": { " + 
	"							\"description\": \"This function is called on failure\", " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"code\": { " + 
	"										\"type\": \"integer\" " + 
	"									} " + 
	"								}, " + 
	"								\"optional\": { " + 
	"									\"domain\": { " + 
	"										\"type\": \"string\" " + 
	"									}, " + 
	"									\"detail\": { " + 
	"										\"type\": \"dictionary\" " + 
	"									}, " + 
	"									\"message\": { " + 
	"										\"type\": \"string\" " + 
	"									} " + 
	"								} " + 
	"							} " + 
	"						} " + 
	"					} " + 
	"				} " + 
	"			} " + 
	"		}, " + 
	"		\"tTransaction\": { " + 
	"			\"version\": \"1.0\", " + 
	"			\"description\": \"The tTransaction interface takes the following in its constructor args - database handle, transaction handle, success callback, and failure callback.\", " + 
	"			\"createHandle\": { " + 
	"				\"description\": \"Called when a new transaction handle is being created\", " + 
	"				\"args\": { " + 
	"					\"required\": { " + 
	"						\"connectionId\": { " + 
	"							\"type\": \"string\", " + 
	"							\"constraints\": [ " + 
	"" +                            "                            \"notnil\"" + 
	"" +                            "                            ]" + 
	"							} " + 
	"					}, " + 
	"					\"optional\": { " + 
	"						\"type\": { " + 
	"										\"description\": \"This argument is required only when attaching to an upgrade transaction - the only value this argument currently supports is 'upgrade'. Specifying any other value will simply be ignored. Additionally, you should only set type=upgrade from inside the database upgrade callback. Setting type=upgrade anywhere outside the database upgrade callback will result in an error.\", " + 
	"										\"type\": \"string\", " + 
	"												\"constraints\": [ " + 
	"	" +                                                                                   "                                            \"notnil\"" + 
	"	" +                                                                                   "                                            ]" + 
	"							} " + 
	"						} " + 
	"					}, " + 
	"				\"callbacks\": { " + 
	"					\"required\": {}, " + 
	"					\"optional\": { " + 
	"						\"success\": { " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"transactionId\": { " + 
	"										\"type\": \"string\" " + 
	"									} " + 
	"								} " + 
	"							}, " + 
	"							\"options\": { " + 
	"								\"cancel\": true " + 
	"							} " + 
	"						}, " + 
	"						\"failure\": { " + 
	"							\"description\": \"This function is called on failure\", " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"code\": { " + 
	"										\"type\": \"integer\" " + 
	"									} " + 
	"								}, " + 
	"								\"optional\": { " + 
	"									\"domain\": { " + 
	"										\"type\": \"string\" " + 
	"									}, " + 
	"									\"detail\": { " + 
	"										\"type\": \"dictionary\" " + 
	"									}, " + 
	"									\"message\": { " + 
	"										\"type\": \"string\" " + 
	"									} " + 
	"								} " + 
	"							}, " + 
	"							\"options\": { " + 
	"								\"cancel\": true " + 
	"							} " + 
	"						} " + 
	"					} " + 
	"				} " + 
	"			}, " + 
	"			\"commit\": { " + 
	"				\"description\": \"Commits the current transaction.\", " + 
	"				\"args\": {}, " + 
	"				\"callbacks\": { " + 
	"					\"required\": {}, " + 
	"					\"optional\": { " + 
	"						\"success\": { " + 
	"							\"description\": \"This function is called on success\" " + 
	"						}, " + 
	"						\"failure\": { " + 
	"							\"description\": \"This function is called on failure\", " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"code\": { " + 
	"										\"type\": \"integer\" " + 
	"									} " + 
	"								}, " + 
	"								\"optional\": { " + 
	"									\"domain\": { " + 
	"										\"type\": \"string\" " + 
	"									}, " + 
	"									\"detail\": { " + 
	"										\"type\": \"dictionary\" " + 
	"									}, " + 
	"									\"message\": { " + 
	"										\"type\": \"string\" " + 
	"									} " + 
	"								} " + 
	"							} " + 
	"						} " + 
	"					} " + 
	"				} " + 
	"			}, " + 
	"			\"rollback\": { " + 
	"				\"description\": \"Rolls back the current transaction.\", " + 
	"				\"args\": {}, " + 
	"				\"callbacks\": { " + 
	"					\"required\": {}, " + 
	"					\"optional\": { " + 
	"						\"success\": { " + 
	"							\"description\": \"This function is called on success\" " + 
	"						}, " + 
	"						\"failure\": { " + 
	"							\"description\": \"This function is called on failure\", " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"code\": { " + 
	"										\"type\": \"integer\" " + 
	"									} " + 
	"								}, " + 
	"								\"optional\": { " + 
	"									\"domain\": { " + 
	"										\"type\": \"string\" " + 
	"									}, " + 
	"									\"detail\": { " + 
	"										\"type\": \"dictionary\" " + 
	"									}, " + 
	"									\"message\": { " + 
	"										\"type\": \"string\" " + 
	"									} " + 
	"								} " + 
	"							} " + 
	"						} " + 
	"					} " + 
	"				} " + 
	"			}, " + 
	"			\"executeQuery\": { " + 
	"				\"description\": \"Executes a SQL query on the current transaction.\", " + 
	"				\"args\": { " + 
	"					\"required\": { " + 
	"						\"query\": { " + 
	"							\"type\": \"string\", " + 
	"							\"constraints\": [ " + 
	"" +                            "                            \"notnil\"" + 
	"" +                            "                            ]" + 
	"						} " + 
	"					}, " + 
	"					\"optional\": { " + 
	"						\"parameters\": { " + 
	"										\"type\": \"array\" " + 
	"						} " + 
	"					} " + 
	"				}, " + 
	"				\"callbacks\": { " + 
	"					\"required\": {}, " + 
	"					\"optional\": { " + 
	"						\"success\": { " + 
	"							\"description\": \"This function is called on success\", " + 
	"							\"args\": { " + 
	"								\"required\": {}, " + 
	"								\"optional\": { " + 
	"									\"result\": { " + 
	"										\"type\": \"array\" " + 
	"									}, " + 
	"									\"insertedRowId\": { " + 
	"										\"type\": \"integer\" " + 
	"									}, " + 
	"									\"rowsAffected\": { " + 
	"										\"type\": \"integer\" " + 
	"									}, " + 
	"									\"done\": { " + 
	"										\"type\": \"boolean\" " + 
	"									} " + 
	"								} " + 
	"							} " + 
	"						}, " + 
	"						\"failure\": { " + 
	"							\"description\": \"This function is called on failure\", " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"code\": { " + 
	"										\"type\": \"integer\" " + 
	"									} " + 
	"								}, " + 
	"								\"optional\": { " + 
	"									\"domain\": { " + 
	"										\"type\": \"string\" " + 
	"									}, " + 
	"									\"detail\": { " + 
	"										\"type\": \"dictionary\" " + 
	"									}, " + 
	"									\"message\": { " + 
	"										\"type\": \"string\" " + 
	"									} " + 
	"								} " + 
	"							} " + 
	"						} " + 
	"					} " + 
	"				} " + 
	"			} " + 
	"		}, " + 
	"		\"tResultSet\": { " + 
	"			\"version\": \"1.0\", " + 
	"			\"description\": \"The tResultSet interface takes the following in its constructor args - transaction handle, success callback, and failure callback.\", " + 
	"			\"createHandle\": { " + 
	"				\"description\": \"Called when a new tResultSet handle is being created\", " + 
	"				\"args\": { " + 
	"					\"required\": { " + 
	"						\"connectionId\": { " + 
	"							\"type\": \"string\", " + 
	"							\"constraints\": [ " + 
	"" +                            "                            \"notnil\"" + 
	"" +                            "                            ]" + 
	"							}, " + 
	"						\"query\": { " + 
	"										\"type\": \"string\", " + 
	"							\"constraints\": [ " + 
	"" +                            "                            \"notnil\"" + 
	"" +                            "                            ]" + 
	"							} " + 
	"					}, " + 
	"					\"optional\": { " + 
	"						\"transactionId\": { " + 
	"										\"type\": \"string\", " + 
	"							\"constraints\": [ " + 
	"" +                            "                            \"notnil\"" + 
	"" +                            "                            ]" + 
	"							}, " + 
	"						\"parameters\": { " + 
	"	 									\"type\": \"array\" " + 
	"						} " + 
    "	 								} " + 
	"				}, " + 
	"				\"callbacks\": { " + 
	"					\"required\": {}, " + 
	"					\"optional\": { " + 
	"						\"success\": { " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"resultSetId\": { " + 
	"										\"type\": \"string\" " + 
	"									} " + 
	"								} " + 
	"							}, " + 
	"							\"options\": { " + 
	"								\"cancel\": true " + 
	"							} " + 
	"						}, " + 
	"						\"failure\": { " + 
	"							\"description\": \"This function is called on failure\", " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"code\": { " + 
	"										\"type\": \"integer\" " + 
	"									} " + 
	"								}, " + 
	"								\"optional\": { " + 
	"									\"domain\": { " + 
	"										\"type\": \"string\" " + 
	"									}, " + 
	"									\"detail\": { " + 
	"										\"type\": \"dictionary\" " + 
	"									}, " + 
	"									\"message\": { " + 
	"										\"type\": \"string\" " + 
	"									} " + 
	"								} " + 
	"							}, " + 
	"							\"options\": { " + 
	"								\"cancel\": true " + 
	"							} " + 
	"						} " + 
	"					} " + 
	"				} " + 
	"			}, " + 
	"			\"next\": { " + 
	"				\"description\": \"This function is called to obtain the next result set and increment the record cursor for the SELECT SQL query. It is not to be used for INSERT, DELETE, UPDATE queries, the operation will fail with error if it is used for the latter.\", " + 
	"				\"args\": { " + 
	"					\"required\": {}, " + 
	"										\"optional\": { " + 
	"						\"count\": { " + 
	"							\"type\": \"integer\" " + 
	"						} " + 
	"					} " + 
	"				}, " + 
	"				\"callbacks\": { " + 
	"					\"required\": { " + 
	"						\"success\": { " + 
	"							\"description\": \"This function is called on successfully obtaining the next row. 'item' is a single row returned and 'done' will be true if there are no more rows to return in the result set.\", " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"done\": { " + 
	"										\"type\": \"boolean\" " + 
	"									}, " + 
	"									\"result\": { " + 
	"										\"type\": \"array\" " + 
	"									} 										" + 
	"								}, " + 
	"								\"optional\": {} " + 
	"							} " + 
	"						}, " + 
	"						\"failure\": { " + 
	"							\"description\": \"This function is called on failure\", " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"code\": { " + 
	"										\"type\": \"integer\" " + 
	"									} " + 
	"								}, " + 
	"								\"optional\": { " + 
	"									\"domain\": { " + 
	"										\"type\": \"string\" " + 
	"									}, " + 
	"									\"detail\": { " + 
	"										\"type\": \"dictionary\" " + 
	"									}, " + 
	"									\"message\": { " + 
	"										\"type\": \"string\" " + 
	"									} " + 
	"								} " + 
	"							} " + 
	"						} " + 
	"					} " + 
	"				} " + 
	"			}, " + 
	"			\"skip\": { " + 
	"				\"description\": \"Skip 'count' number of rows in the result set. This method does not return any rows, but simply skips the requested number of rows. If 'count' is greater than the number of rows in the result set, then it skips to the last row in the result set.\", " + 
	"				\"args\": { " + 
	"					\"required\": { " + 
	"						\"count\": { " + 
	"							\"type\": \"integer\", " + 
	"							\"constraints\": [ " + 
	"" +                            "                                            {" + 
	"							\"range\": {" +
	"							            \"min\": 0" +
	"							            }" +
	"							            }" +
	"							            ]" + 
	"						} " + 
	"					} " + 
	"				}, " + 
	"				\"callbacks\": { " + 
	"					\"required\": {}, " + 
	"					\"optional\": { " + 
	"						\"success\": { " + 
	"							\"description\": \"This function is called after successfully skipping 'count' number of rows. 'done' will be true if we are at the last row in the result set.\", " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"done\": { " + 
	"										\"type\": \"boolean\" " + 
	"									} " + 
    "								}, " + 
	"								\"optional\": {} " + 
	"															} " + 
	"						}, " + 
	"						\"failure\": { " + 
	"							\"description\": \"This function is called on failure\", " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"code\": { " + 
	"										\"type\": \"integer\" " + 
	"									} " + 
	"								}, " + 
	"								\"optional\": { " + 
	"									\"domain\": { " + 
	"										\"type\": \"string\" " + 
	"									}, " + 
	"									\"detail\": { " + 
	"										\"type\": \"dictionary\" " + 
	"									}, " + 
	"									\"message\": { " + 
	"										\"type\": \"string\" " + 
	"									} " + 
	"								} " + 
	"							} " + 
	"						} " + 
	"					} " + 
	"				} " + 
	"			}, " + 
	"					\"getColumnCount\": { " + 
	"				\"description\": \"Returns the number of columns in the result set.\", " + 
	"				\"args\": {}, " + 
	"				\"callbacks\": { " + 
	"					\"required\": {}, " + 
	"					\"optional\": { " + 
	"						\"success\": { " + 
	"							\"description\": \"This function is called with the number of columns in the result set.\", " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"count\": { " + 
	"										\"type\": \"integer\", " + 
	"										\"constraints\": [ " + 
	"                                                        	{                                                        " + 
	"                                                            \"range\": {                                                            " + 
	"                                                                \"min\": 0                                                            " + 
	"                                                            }" +
	"                                                            }                                                            " + 
	"                                                            ]                                                            " + 
	"									} " + 
	"								} " + 
	"							} " + 
	"						}, " + 
	"						\"failure\": { " + 
	"							\"description\": \"This function is called on failure\", " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"code\": { " + 
	"										\"type\": \"integer\" " + 
	"									} " + 
	"								}, " + 
	"								\"optional\": { " + 
	"									\"domain\": { " + 
	"										\"type\": \"string\" " + 
	"									}, " + 
	"									\"detail\": { " + 
	"										\"type\": \"dictionary\" " + 
	"									}, " + 
	"									\"message\": { " + 
	"										\"type\": \"string\" " + 
	"									} " + 
	"								} " + 
	"							} " + 
	"						} " + 
	"					} " + 
	"				} " + 
	"			}, " + 
	"			\"getColumnType\": { " + 
	"				\"description\": \"Returns the data type of the column at the specified index. If the index is less than 0 or greater than the number of columns in the result set an error is returned via the failure callback.\", " + 
	"				\"args\": { " + 
	"					\"required\": { " + 
	"						\"index\": { " + 
	"							\"type\": \"integer\", " + 
	"							\"constraints\": [ " + 
	"" +                            "                                            {" + 
	"							\"range\": {" +
	"							            \"min\": 0" + 
	"							            }" + 
	"							            }" + 
	"                                                         ]" + 
	"						} " + 
	"					}, " + 
	"					\"optional\": {} " + 
	"				}, " + 
	"				\"callbacks\": { " + 
	"					\"required\": {}, " + 
	"					\"optional\": { " + 
	"						\"success\": { " + 
	"							\"description\": \"This function is called with the data type of the column at the specified index. Valid data types are - 1=SQLITE_INTEGER, 2=SQLITE_FLOAT, 3=SQLITE3_TEXT, 4=SQLITE_BLOB, 5=SQLITE_NULL.\", " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"type\": { " + 
	"										\"type\": \"integer\", " + 
	"										\"constraints\": [ " + 
	"                                                        	{ " + 
	"                                                            \"range\": { " + 
	"                                                            \"min\": 1, " + 
	"                                                            \"max\": 5 " + 
	"                                                            } " + 
	"                                                            } " + 
	"                                                         ] " + 
	"									} " + 
	"								} " + 
	"							} " + 
	"						}, " + 
	"						\"failure\": {                             " + 
	"							\"description\": \"This function is called on failure\",  " +
	"							\"args\": {  " + 
	"								\"required\": {  " + 
	"									\"code\": {  " + 
	"										\"type\": \"integer\"  " + 
	"									}  " + 
	"								},                                 " + 
	"								\"optional\": {  " + 
	"									\"domain\": {  " + 
	"										\"type\": \"string\"  " + 
	"									},  " + 
	"									\"detail\": {  " + 
	"										\"type\": \"dictionary\"  " + 
	"									},  " + 
	"									\"message\": {  " + 
	"										\"type\": \"string\"  " + 
	"									}  " + 
	"								}  " + 
	"							}                             " + 
	"						}                         " + 
	"					}                     " + 
	"				}             " + 
	"			}, " + 
	"			\"getColumnAsDouble\": { " + 
	"				\"description\": \"Returns the value of the column at the specified index as a double. If the index is less than 0 or greater than the number of columns in the result set an error is returned via the failure callback.\", " + 
	"				\"args\": { " + 
	"					\"required\": { " + 
	"						\"index\": { " + 
	"							\"type\": \"integer\", " + 
	"							\"constraints\": [ " + 
	"" +                            "                                            {" + 
	"							\"range\": {" +
	"							            \"min\": 0" + 
	"							            }" + 
	"							            }" + 
	"							            ]" + 
	"						} " + 
	"					}, " + 
	"					\"optional\": {} " + 
	"				}, " + 
	"				\"callbacks\": { " + 
	"					\"required\": {}, " + 
	"					\"optional\": { " + 
	"						\"success\": { " + 
	"							\"description\": \"This function is called with the value of the column at the specified index as a double.\", " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"value\": { " + 
	"										\"type\": \"double\" " + 
	"									} " + 
	"								} " + 
	"							} " + 
	"						}, " + 
	"						\"failure\": { " + 
	"							\"description\": \"This function is called on failure\", " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"code\": { " + 
	"										\"type\": \"integer\" " + 
	"									} " + 
	"								}, " + 
	"								\"optional\": { " + 
	"									\"domain\": { " + 
	"										\"type\": \"string\" " + 
	"									}, " + 
	"									\"detail\": { " + 
	"										\"type\": \"dictionary\" " + 
	"									}, " + 
	"									\"message\": { " + 
	"										\"type\": \"string\" " + 
	"									} " + 
	"								} " + 
	"							} " + 
	"						} " + 
	"					} " + 
	"				} " + 
	"			}, " + 
	"			\"getColumnAsInteger\": { " + 
	"				\"description\": \"Returns the value of the column at the specified index as an integer. If the index is less than 0 or greater than the number of columns in the result set an error is returned via the failure callback.\", " + 
	"				\"args\": { " + 
	"					\"required\": { " + 
	"						\"index\": { " + 
	"							\"type\": \"integer\", " + 
	"							\"constraints\": [ " + 
	"" +                            "                                            {" + 
	"							\"range\": {" +
	"							            \"min\": 0" +
	"							            }" +
	"							            }" +
	"							            ]" + 
	"						} " + 
	"					}, " + 
	"					\"optional\": {} " + 
	"				}, " + 
	"				\"callbacks\": { " + 
	"					\"required\": {}, " + 
	"					\"optional\": { " + 
	"						\"success\": { " + 
	"							\"description\": \"This function is called with the value of the column at the specified index as an integer.\", " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"value\": { " + 
	"										\"type\": \"integer\" " + 
	"									} " + 
	"								} " + 
	"							} " + 
	"						}, " + 
	"						\"failure\": { " + 
	"							\"description\": \"This function is called on failure\", " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"code\": { " + 
	"										\"type\": \"integer\" " + 
	"									} " + 
	"								}, " + 
	"								\"optional\": { " + 
	"									\"domain\": { " + 
	"										\"type\": \"string\" " + 
	"									}, " + 
	"									\"detail\": { " + 
	"										\"type\": \"dictionary\" " + 
	"									}, " + 
	"									\"message\": { " + 
	"										\"type\": \"string\" " + 
    "									} " + 
	"								} " + 
	"							} " + 
	"						} " + 
	"					} " + 
	"				} " + 
	"			}, " + 
	"			\"getColumnAsText\": { " + 
	"				\"description\": \"Returns the value of the column at the specified index as a string. If the index is less than 0 or greater than the number of columns in the result set an error is returned via the failure callback.\", " + 
	"				\"args\": { " + 
	"					\"required\": { " + 
	"						\"index\": { " + 
	"							\"type\": \"integer\", " + 
	"							\"constraints\": [ " + 
	"" +                            "                                            {" + 
	"							\"range\": {" +
	"							            \"min\": 0" +
	"							            }" +
	"							            }" +
	"							            ]" + 
	"						} " + 
	"					}, " + 
	"					\"optional\": {} " + 
	"				}, " + 
	"				\"callbacks\": { " + 
	"					\"required\": {}, " + 
	"					\"optional\": { " + 
	"						\"success\": { " + 
	"							\"description\": \"This function is called with the value of the column at the specified index as a string.\", " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"value\": { " + 
	"										\"type\": \"string\" " + 
	"									} " + 
	"								} " + 
	"							} " + 
	"						}, " + 
	"						\"failure\": { " + 
	"							\"description\": \"This function is called on failure\", " + 
	"							\"args\": { " + 
	"								\"required\": { " + 
	"									\"code\": { " + 
    "										\"type\": \"integer\" " + 
	"									} " + 
	"								}, " + 
	"								\"optional\": { " + 
	"									\"domain\": { " + 
	"										\"type\": \"string\" " + 
	"									}, " + 
	"									\"detail\": { " + 
	"										\"type\": \"dictionary\" " + 
	"									}, " + 
	"									\"message\": { " + 
	"										\"type\": \"string\" " + 
	"									} " + 
	"								} " + 
	"							} " + 
	"						} " + 
	"					} " + 
	"				} " + 
	"			} " + 
	"		} " + 
	"	} " + 
	"} ";
	
}
