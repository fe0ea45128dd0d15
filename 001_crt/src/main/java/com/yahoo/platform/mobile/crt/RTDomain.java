/*
 * Names an execution domain and holds per-domain data; equality and hashing use only the name, so
 * separately built domains with one name match each other.
 */
package com.yahoo.platform.mobile.crt;

import java.util.WeakHashMap;

public class RTDomain {

	protected String mName;
	/**
	 * Keys are held weakly, so an entry drops once nothing else references its key.
	 */
	private WeakHashMap<Object, Object> mData;
	
	public RTDomain(String name){
		mName = name;
		mData = new WeakHashMap<Object, Object>();
	}
	
	@Override
	public String toString(){
		return "RTDomain@" + mName;
	}
	
	@Override
	public boolean equals(Object anObject) {
        if (this == anObject) {
            return true;
        }
        if (anObject instanceof RTDomain) {
        	return this.mName.equals(((RTDomain)anObject).mName);
        } else {
        	return false;
        }
	}
	
	@Override
    public int hashCode() {
        return mName.hashCode();
    }
	
	public Object getData(Object key){
		return mData.get(key);
	}
	
	public void setData(Object key, Object value){
		mData.put(key, value);
	}
}
