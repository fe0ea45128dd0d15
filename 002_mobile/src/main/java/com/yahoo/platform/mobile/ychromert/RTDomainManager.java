/*
 * Chooses the domain for an RTObject built without one, in a fixed order: the object's own domain,
 * then a shared domain for every RTContext, then a per-class table entry, else a new domain named
 * by the object's toString.
 */
package com.yahoo.platform.mobile.ychromert;

import com.yahoo.platform.mobile.ychromert.context.RTContext;
import com.yahoo.platform.mobile.ychromert.service.logging.RTLoggingService;
import com.yahoo.platform.mobile.ychromert.service.logging.RTLoggingServiceInterface;

import java.util.HashMap;

public class RTDomainManager {
    private static RTDomain sContextDomain = new RTDomain("com.yahoo.platform.mobile.ychromert.context");
    private static RTDomain sLoggingServiceDomain = new RTDomain("com.yahoo.platform.mobile.ychromert.loggingService");

    /**
     * Keys are exact classes, and the lookup uses getClass, so a subclass of a listed class does
     * not match.
     */
    private static HashMap<Class, RTDomain> sStaticDomainMap = null;

    static {
        if (null == sStaticDomainMap) {
            sStaticDomainMap = new HashMap<Class, RTDomain>();
            sStaticDomainMap.put(RTLoggingService.class, sLoggingServiceDomain);
            sStaticDomainMap.put(RTLoggingServiceInterface.class, sLoggingServiceDomain);
        }
    }

    public static RTDomain getDomanName(RTObject obj) {
        // Called from the RTObject constructor before its final mDomain is assigned, so this is
        // null there.
        RTDomain ret = obj.getDomain();
        if (null != ret) {
            return ret;
        }
        if (obj instanceof RTContext) {
            ret = sContextDomain;
            return ret;
        }
        ret = sStaticDomainMap.get(obj.getClass());
        
        if (null != ret) {
            return ret;
        }
        
        // A new instance on each call, but equality is by name, so objects with the same toString
        // share a domain.
        ret = new RTDomain(obj.toString());
        return ret;
    }    
}
