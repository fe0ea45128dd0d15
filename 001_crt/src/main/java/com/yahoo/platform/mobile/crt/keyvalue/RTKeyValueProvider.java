/*
 * Gives per-namespace settings where user changes sit on top of read-only defaults. init stores
 * two process-wide persistence backends and must run before getKeyValue is first called. Each
 * provider lazily builds one view, which loads both JSON objects on first access. Reads check the
 * custom object before the default one. Writes change only the custom object in memory, and
 * synchronize writes it back through the custom backend.
 */
package com.yahoo.platform.mobile.crt.keyvalue;

import com.yahoo.platform.mobile.crt.RTObject;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RTKeyValueProvider extends RTObject {

	private static RTIKeyValuePersistence sDefaultPersistence;
	private static RTIKeyValuePersistence sCustomPersistence;

	public static void init(RTIKeyValuePersistence defaultCfgPersistence, RTIKeyValuePersistence customCfgPersistence) {
		sDefaultPersistence = defaultCfgPersistence;
		sCustomPersistence = customCfgPersistence;
	}

	private String mNamespace;

	public RTKeyValueProvider(String namespace) {
		mNamespace = namespace;
	}

	private KeyValueImp mKeyValue;

	public RTIKeyValue getKeyValue() {
		// The view is built once per provider and keeps whichever backends init had set at that
		// moment.
		if (mKeyValue == null) {
			mKeyValue = new KeyValueImp(mNamespace, sDefaultPersistence, sCustomPersistence);
		}

		return mKeyValue;
	}

	/**
	 * Being synchronized on the provider makes saves and deletes issued through it run one at a
	 * time.
	 */
	private synchronized boolean saveCustomKeyValue(JSONObject value, String namespace) {
		return sCustomPersistence.putKeyValue(namespace, value);
	}

	private synchronized void resetCustomKeyValue(String namespace) {
		sCustomPersistence.removeKeyValue(namespace);
	}

	private class KeyValueImp implements RTIKeyValue {
		private String mNamespace;

		private RTIKeyValuePersistence mDefaultPersistence;
		private RTIKeyValuePersistence mCustomPersistence;

		private JSONObject mDefault;
		private JSONObject mCustom;

		public KeyValueImp(String namespace, RTIKeyValuePersistence defaultCfg, RTIKeyValuePersistence customCfg) {
			mNamespace = namespace;
			mDefaultPersistence = defaultCfg;
			mCustomPersistence = customCfg;
		}

		private void init() {
			// Loading happens once, decided by mDefault; missing or unreadable data becomes an
			// empty object, so later lookups never meet a null object.
			if (mDefault == null) {
				mDefault = mDefaultPersistence.getKeyValue(mNamespace);
				mCustom = mCustomPersistence.getKeyValue(mNamespace);

				if (mDefault == null) {
					mDefault = new JSONObject();
				}

				if (mCustom == null) {
					mCustom = new JSONObject();
				}
			}
		}

		@Override
		public void put(String key, Object value) {
			init();
			Object oldValue = mDefault.opt(key);
			// Setting a key back to its default value drops the override, so only differences from
			// the defaults are kept; e.g. with default 5, put(key, 5) removes the custom entry.
			if ((oldValue != null) && (oldValue.equals(value))) {
				// for default init config value
				mCustom.remove(key);
			} else {
				JSONHelper.writeJONObject(mCustom, key, value);
			}
		}

		@Override
		public Object get(String key) {
			init();
			Object ret = null;
			ret = mCustom.opt(key);
			if (ret == null) {
				ret = mDefault.opt(key);
			}

			return ret;
		}

		@Override
		public int getInt(String key) {
			int ret = 0;
			init();
			try {
				// getInt throws when the key is missing or not numeric; the default is then used,
				// and it gives 0 if that key is missing as well.
				ret = mCustom.getInt(key);
			} catch (JSONException e) {
				ret = mDefault.optInt(key);
			}

			return ret;
		}

		@Override
		public String getString(String key) {
			init();
			String ret = null;
			// has() decides which object answers; the result is null only when neither object
			// holds the key.
			if(mCustom.has(key)) {
				ret = mCustom.optString(key);
			} else if(mDefault.has(key)) {
				ret = mDefault.optString(key);
			}

			return ret;
		}

		@Override
		public boolean getBoolean(String key) {
			boolean ret = false;
			init();
			try {
				ret = mCustom.getBoolean(key);
			} catch (JSONException e) {
				ret = mDefault.optBoolean(key);
			}

			return ret;
		}

		@Override
		public JSONObject getJSONObject(String key) {
			init();
			JSONObject ret = null;
			if ((ret = mCustom.optJSONObject(key)) == null) {
				ret = mDefault.optJSONObject(key);
			}

			return ret;
		}

		@Override
		public void remove(String key) {
			init();
			mCustom.remove(key);
		}

		@Override
		public boolean synchronize() {
			// mCustom is null only before the first load, when there is nothing to save.
			if (mCustom != null) {
				return saveCustomKeyValue(mCustom, mNamespace);
			}
			return true;
		}

		@Override
		public void reset() {
			// Clears the in-memory overrides and deletes the stored file; the defaults stay
			// loaded.
			mCustom = null;
			mCustom = new JSONObject();
			resetCustomKeyValue(mNamespace);
		}
	}
}
