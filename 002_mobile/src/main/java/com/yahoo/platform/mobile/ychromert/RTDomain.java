/*
 * Names a dispatch domain by a string; two domains are equal and hash alike whenever their names
 * match, so separate instances with one name count as one domain.
 */
package com.yahoo.platform.mobile.ychromert;

public class RTDomain {
    protected String mName = null;
    public RTDomain(String name) {
        super();
        this.mName = name;
    }
    
    public String toString() {
        return "RTDomain@" + mName;
    }
    public boolean equals(Object anObject) {
        if (this == anObject) {
            return true;
        }
        if (anObject instanceof RTDomain) {
            // mName must be non-null, or this and hashCode throw NullPointerException.
            return mName.equals(((RTDomain) anObject).mName);
        }
        return false;
    }
    public int hashCode() {
        return mName.hashCode();
    }
    
}
