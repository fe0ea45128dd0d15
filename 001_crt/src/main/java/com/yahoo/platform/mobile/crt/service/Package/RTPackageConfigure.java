/*
 * Reads package-service configuration from a key-value store and resolves per-environment values
 * by walking an ordered chain of environment names. The chain is built from the test environment,
 * the app override object and the configured environment, ends in "prod", and is rebuilt whenever
 * the test environment changes. Only envConfigValueForKey uses the chain; the other getters read
 * the store directly, and setAppDatabaseCreated writes the flag and synchronizes the store.
 */
package com.yahoo.platform.mobile.crt.service.Package;

import com.yahoo.platform.mobile.crt.RTObject;
import com.yahoo.platform.mobile.crt.keyvalue.RTIKeyValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class RTPackageConfigure extends RTObject {

    public static final String PROD = "prod";

    public static final String DEV = "dev";

    public static final String BOOT = "boot";

    public static final String QA = "qa";

    public static final String STAGE = "stage";

    public static final String OVERRIDE = "override";

    // Key
    public static final String APPLICATION_SNAPSHOT_NAME = "application_snapshot_name";

    public static final String APPLICATION_SNAPSHOT_TAG = "application_snapshot_tag";

    public static final String APPLICATION_LOCAL_VERSION = "application_local_version";

    public static final String DESCRIPTION = "description";

    public static final String SPACKAGE = "sPackage";

    public static final String QUERY_REQUEST = "query_request";

    public static final String FAST_UPDATE_REQUEST = "fast_update_request";

    public static final String UPDATE_REQUEST = "update_request";

    public static final String RESOLVE_REQUEST = "resolve_request";

    public static final String INITIAL_QUERY_WAIT_SECONDS = "initialQueryWaitSeconds";

    public static final String UPDATE_QUERY_INTERVAL_SECONDS = "updateQueryIntervalSeconds";

    public static final String APP_DATABASE_CREATED = "app_database_created";

    public static final String PACKAGE_STORAGE_SERVER = "package_storage_server";

    private String mCfgEnvironment;

    private String mTestEnvironment;

    private RTIKeyValue mKeyValueStore;

    private JSONObject mCfgOverride;

    /**
     * Lookup order for envConfigValueForKey, highest priority first.
     */
    private List<String> mEnvironmentChain;

    public RTPackageConfigure(String environment, RTIKeyValue keyValue, JSONObject appOverride) {
        mCfgEnvironment = environment;
        mCfgOverride = appOverride;
        updateEnvironmentChain();
        mKeyValueStore = keyValue;
    }
    
    /**
     * The order is the test environment, then "override" if an override object exists, then the
     * configured environment if it is non-empty, then "prod". For example, test "qa", an override
     * object and environment "dev" give [qa, override, dev, prod].
     */
    private void updateEnvironmentChain() {
        mEnvironmentChain = new ArrayList<String>();
        if(mTestEnvironment != null && !mEnvironmentChain.contains(mTestEnvironment)) {
            mEnvironmentChain.add(mTestEnvironment);
        }
        if(mCfgOverride != null && !mEnvironmentChain.contains(OVERRIDE)) {
            mEnvironmentChain.add(OVERRIDE);
        }
        if(mCfgEnvironment != null && !mCfgEnvironment.isEmpty() && !mEnvironmentChain.contains(mCfgEnvironment)) {
            mEnvironmentChain.add(mCfgEnvironment);
        }
        mEnvironmentChain.add(PROD);
    }

    /**
     * Sets only the store; the environment chain, override object and environments stay null.
     */
    public RTPackageConfigure(RTIKeyValue keyValue) {
        mKeyValueStore = keyValue;
    }

    /**
     * The store's JSON object for the key maps environment names to values, and the first
     * environment in the chain with an entry wins. At the "override" step the key is looked up in
     * the app override object first. For example, chain [override, dev, prod], an override without
     * the key, and store {"dev":5,"prod":10} return 5. Returns null if nothing matches.
     */
    public Object envConfigValueForKey(String key) {
        JSONObject envForKey = mKeyValueStore.getJSONObject(key);

        Iterator<String> iterator = mEnvironmentChain.iterator();
        while (iterator.hasNext()) {
            String env = iterator.next();

            if(env.equals(OVERRIDE) && mCfgOverride.has(key)) return mCfgOverride.opt(key);
            if (envForKey.has(env)) return envForKey.opt(env);
        }

        return null;
    }

    public String configValueForKey(String key) {
        return mKeyValueStore.getString(key);
    }
    
    public JSONObject configValueForPackage() {
        return mKeyValueStore.getJSONObject(SPACKAGE);
    }
    
    public boolean getAppDatabaseCreated() {
        return mKeyValueStore.getBoolean(APP_DATABASE_CREATED);
    }
    
    public void setAppDatabaseCreated(boolean value) {
        mKeyValueStore.put(APP_DATABASE_CREATED, value);
        mKeyValueStore.synchronize();
    }

    /**
     * Passing null drops the test environment from the chain; the new chain applies from the next
     * envConfigValueForKey call.
     */
    public void changeTestEnvironment(String env) {
        mTestEnvironment = env;
        updateEnvironmentChain();
    }

    public String getTestEnvironment() {
        return mTestEnvironment;
    }

}
