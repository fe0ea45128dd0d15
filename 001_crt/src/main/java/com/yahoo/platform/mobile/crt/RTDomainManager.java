/*
 * Resolves an RTObject's domain by trying, in order, its own domain, a shared context domain for
 * RTContext objects, a class table for the logging service types, then a new domain named by its
 * toString.
 */
package com.yahoo.platform.mobile.crt;

import com.yahoo.platform.mobile.crt.context.RTContext;
import com.yahoo.platform.mobile.crt.service.logging.RTLoggingService;
import com.yahoo.platform.mobile.crt.service.logging.RTLoggingServiceInterface;

import java.util.HashMap;

public class RTDomainManager {
	private static RTDomain sContextDomain = new RTDomain("com.yahoo.platform.mobile.crt.context");
	private static RTDomain sLoggingServiceDomain = new RTDomain("com.yahoo.platform.mobile.crt.loggingService");
	
	private static HashMap<Class, RTDomain> sStaticDomainMap;
	
	static{
		if(sStaticDomainMap == null){
			sStaticDomainMap = new HashMap<Class, RTDomain>();
			sStaticDomainMap.put(RTLoggingService.class, sLoggingServiceDomain);
			sStaticDomainMap.put(RTLoggingServiceInterface.class, sLoggingServiceDomain);
		}
	}
	
	
	public static RTDomain getDomanName(RTObject obj){
		RTDomain result;
		
		// Null when called from the RTObject constructor, since the domain field is not yet
		// assigned there.
		result = obj.getDomain();
		if(result != null){
			return result;
		}
		
		if(obj instanceof RTContext){
			return sContextDomain;
		}
		
		// Exact runtime class only; subclasses get no entry.
		result = sStaticDomainMap.get(obj.getClass());
		if(result != null){
			return result;
		}
		
		result = new RTDomain(obj.toString());

		return result;
	}
}
