/*
 * Gives each namespace a two-layer view: defaults and overrides, each loaded from a persistence
 * set through the static init. Reads check overrides first and fall back to defaults, while writes
 * keep only values that differ from the default. synchronize saves the overrides, and reset clears
 * them in memory and in storage. init must run before getKeyValue, because the view captures the
 * persistence objects when it is built.
 */
package com.yahoo.platform.mobile.ychromert.keyvalue;

import android.util.Log;

import com.yahoo.platform.mobile.ychromert.RTObject;

import org.json.JSONException;
import org.json.JSONObject;

public class RTKeyValueProvider extends RTObject {
    private static final String TAG = "RTKeyValueProvider";
    
    private static RTIKeyValuePersistence sDefaultPersistence;
    private static RTIKeyValuePersistence sCustomPersistence;
    
    public static void init (RTIKeyValuePersistence defaultCfgPersistence, RTIKeyValuePersistence customCfgPersistence) {
        sDefaultPersistence = defaultCfgPersistence;
        sCustomPersistence  = customCfgPersistence;
    }
    
    private String mNamespace;
    private KeyValueImp mKeyValue;
    
    public RTKeyValueProvider(final String namespace){
        mNamespace  = namespace;
    }
    
    /**
     * Builds the view on the first call and reuses it afterwards, so a later init does not change
     * an existing view.
     */
    public RTIKeyValue getKeyValue(){
        if ( mKeyValue == null ){
            mKeyValue = new KeyValueImp(mNamespace, sDefaultPersistence, sCustomPersistence);
        }
        
        return mKeyValue;
    }

    /**
     * Writes through the static custom persistence, not the one the view captured.
     */
    private synchronized boolean saveCustomKeyValue(final JSONObject json, final String szNamespace){
        return sCustomPersistence.putKeyValue(szNamespace, json);
    }
    
    private synchronized void resetCustomKeyValue(final String szNamespace) {
        sCustomPersistence.removeKeyValue(szNamespace);
    }
    
    private class KeyValueImp implements RTIKeyValue {
        private String mNamespace;
        
        private RTIKeyValuePersistence mDefaultPersistence;
        private RTIKeyValuePersistence mCustomPersistence;
        
        private JSONObject mDefault;
        private JSONObject mCustom;
        
        public KeyValueImp(
            final String namespace, 
            final RTIKeyValuePersistence defaultCfg, 
            final RTIKeyValuePersistence customCfg
        ){
            mNamespace = namespace;
            mDefaultPersistence = defaultCfg;
            mCustomPersistence  = customCfg;
        }
    
        /**
         * Loads both layers together on first use, with a null mDefault marking the unloaded
         * state. A missing or unreadable namespace becomes an empty object.
         */
        private void init(){
            if (mDefault == null){
                mDefault = mDefaultPersistence.getKeyValue(mNamespace);
                mCustom = mCustomPersistence.getKeyValue(mNamespace);
                
                if(mDefault == null)
                    mDefault = new JSONObject();
                
                if(mCustom == null)
                    mCustom  = new JSONObject();      
            }
        }
    
        public void put(final String key, final Object value){
            try {
                init();
                
                // A value equal to the default drops the override. With default timeout 30,
                // put("timeout", 30) removes it and put("timeout", 45) stores 45. equals is
                // type-sensitive, so a Long 30 is stored against an Integer 30.
                Object o = mDefault.opt(key);
                if( o != null && o.equals(value))
                    mCustom.remove(key);
                else
                    mCustom.put(key, value);
            } catch ( JSONException e ) {
                Log.e(TAG, "put() : key = " + key + ", value = " + value);
            }
        }
    
        public Object get(final String key){
            init();
            
            Object ret = null;
            ret = mCustom.opt(key);
            
            if(ret == null)
                ret = mDefault.opt(key);
            
            return ret;
        }
        
        public int getInt(final String key){
            int ret = 0;
            init();
            
            try {
                // getInt throws when the key is absent or not numeric. The default layer then
                // answers, and optInt gives 0 if the key is missing there too.
                ret = mCustom.getInt(key);
            } catch (JSONException e) {
                ret = mDefault.optInt(key);
            }
    
            return ret;
        }
        
        public String getString(final String key){
            String ret = null;
            init();
            
            // The null fallback detects an absent override, and the default layer's optString
            // returns "" when the key is missing, so the result is never null.
            ret = mCustom.optString(key, null);
            if(ret == null)
                ret = mDefault.optString(key);
    
            return ret;
        }
    
        public boolean getBoolean(final String key){
            boolean ret = false;
            init();   
            
            try {
                ret = mCustom.getBoolean(key);
            } catch (JSONException e) {
                // Same fallback as getInt: false when neither layer holds a usable value.
                ret = mDefault.optBoolean(key);
            }
            return ret;
        }
    
        public void remove(final String key){
            init();
            // Only the override is removed, so any default for the key shows again.
            mCustom.remove(key);
        }
        
        public boolean synchronize(){
            // mCustom is null only before the first load, so nothing is saved and true is
            // reported.
            if( mCustom != null )
                return saveCustomKeyValue(mCustom, mNamespace);
            else
                return true;
        }
    
        public void reset() {
            // mDefault is left alone. If it was never loaded, the next init reloads both layers
            // and finds the custom namespace already removed.
            mCustom = null;
            mCustom = new JSONObject();
            resetCustomKeyValue(mNamespace);
        }    
    }
}
