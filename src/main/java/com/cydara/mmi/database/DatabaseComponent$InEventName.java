package com.cydara.mmi.database;

/**
 * Inbound event names; values must match incoming names exactly, since lookup goes through
 * valueOf.
 */
enum DatabaseComponent$InEventName{
	processRequest,
	processBatchRequest,
	connect,
	disconnect,
	setQueryXML,
	execute,
	executeQueries,
	checkDBExist,
	NONE;
	
	public static DatabaseComponent$InEventName get(String name){
		DatabaseComponent$InEventName event;
		try{
			// Unknown names map to NONE; a null name also lands here, because valueOf throws on
			// null.
			event = valueOf(name);
		}catch(Exception ex){
			event = NONE;
		}
		return event;
	}
}
