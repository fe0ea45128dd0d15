package com.yahoo.platform.mobile.crt.service.Package;

import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.yahoo.platform.mobile.crt.RTAtomic;
import com.yahoo.platform.mobile.crt.RTGroup;
import com.yahoo.platform.mobile.crt.context.RTWebViewContext;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTKernel;
import com.yahoo.platform.mobile.crt.keyvalue.RTIKeyValue;
import com.yahoo.platform.mobile.crt.service.IDL.RTPackageServiceIDL;
import com.yahoo.platform.mobile.crt.service.RTService;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class RTPackageService extends RTService {

	private static final String TAG = "RTPackageService";

	public final static String HANDLE_PACKAGE = "sPackage";
	public final static String HANDLE_PACKAGE_TEST = "sPackageTest";

	private final static String COCKTAILSRT_SERVERURL = "crt://yahoo.com/";
	public final static String YCHROME_LIB = "yahoo.ychrome.lib";
	public final static String CRT_LIB = "yahoo.crt.lib";

	/**
	 * Length of the URL prefix (16 characters), used as the start offset for every later test and
	 * substring of a request URL.
	 */
	private final static int COCKTAILSRT_SERVERURL_LEN = COCKTAILSRT_SERVERURL
			.length();

	/**
	 * Maps a file extension, without its dot and case-sensitive, to the content type returned with
	 * a served file; getContentType yields null for any extension not listed here.
	 */
	private static HashMap<String, String> sMimeType = new HashMap<String, String>();
	static {
		sMimeType.put("html", "text/html");
		sMimeType.put("htm", "text/html");
		sMimeType.put("css", "text/css");
		sMimeType.put("gif", "image/gif");
		sMimeType.put("png", "image/x-png");

		sMimeType.put("gif", "image/gif");
		sMimeType.put("tiff", "image/tiff");
		sMimeType.put("tif", "image/tiff");
		sMimeType.put("rgb", "image/rgb");
		sMimeType.put("jpe", "image/jpeg");
		sMimeType.put("jpg", "image/jpeg");
		sMimeType.put("jpeg", "image/jpeg");

		sMimeType.put("au", "audio/basic");
		sMimeType.put("snd", "audio/basic");
		sMimeType.put("aif", "audio/x-aiff");
		sMimeType.put("aiff", "audio/x-aiff");
		sMimeType.put("aifc", "audio/x-aiff");
		sMimeType.put("wav", "audio/x-wav");
		sMimeType.put("mpa", "audio/x-mpeg");
		sMimeType.put("abs", "audio/x-mpeg");
		sMimeType.put("mp2", "audio/x-mpeg");
		sMimeType.put("mp3", "audio/x-mpeg");
		sMimeType.put("mpega", "audio/x-mpeg");
		sMimeType.put("mp2a", "audio/x-mpeg-2");
		sMimeType.put("mpa2", "audio/x-mpeg-2");
		sMimeType.put("mmid", "audio/x-midi");

		sMimeType.put("mpeg", "video/mpeg");
		sMimeType.put("mpg", "video/mpeg");
		sMimeType.put("mpe", "video/mpeg");
		sMimeType.put("mpv2", "video/mpeg-2");
		sMimeType.put("mp2v", "video/mpeg-2");
		sMimeType.put("qt", "video/quicktime");
		sMimeType.put("mov", "video/quicktime");
		sMimeType.put("avi", "video/x-msvideo");

		sMimeType.put("js", "text/javascript");
		sMimeType.put("json", "text/json");
	}

	private final String SNAPSHOT_CONFIGURE_FILE_NAME = "app_config";
	private final String PACKAGES_CONFIGURE_FILE_NAME = "com.yahoo.sPackage";

	private PackageFileUtil mFileUtil;
	private RTPackageServiceInterface mMainInterface;

	RTPackageConfigure mSnapshotConfigure;
	RTPackageConfigure mPackagesConfigure;
	@RTAtomic
	String mSnapshotName;
	String mSnapshotTag;
	String mLocalVersion;
	RTPackageDataModel mDatabaseModel;
	/**
	 * Starts true in the constructor. While true, package files come from the "packages/" assets,
	 * and queryPackages, subscribePackage, unsubscribePackage and getStateWatcherStatus answer
	 * with ERROR_LOCAL_MODE without consulting mDatabaseModel.
	 */
	@RTAtomic
	boolean mSafeMode;

	/**
	 * Package name to PackageInfo; setPackagesInfo swaps the whole map, and volatile makes a
	 * request thread see either the old or the new map reference.
	 */
	@RTAtomic
	private volatile Map<String, PackageInfo> mPackageInfos = new HashMap<String, PackageInfo>();

	/**
	 * One instance per state, all created in the constructor; mState holds one of them, and
	 * changeToState compares states by identity.
	 */
	RTPackageServiceStateLaunch mStateLaunch;
	RTPackageServiceStateLocal mStateLocal;
	RTPackageServiceStateIdle mStateIdle;
	RTPackageServiceStateQueryUpdate mStateQueryUpdate;
	RTPackageServiceStateStarted mStateStarted;
	RTPackageServiceStateUpdating mStateUpdating;
	RTPackageServiceStateApplyPending mStateApplyPending;
	RTPackageServiceStateCompleted mStateCompleted;
	RTPackageServiceStateFailed mStateFailed;

	RTPackageServiceState mState;
	/**
	 * Setup group given to enterSetup; checkSetup leaves it once and clears it, so reaching the
	 * idle state a second time does nothing more.
	 */
	RTGroup mSetupGroup;

	private static final String CFG_ENVIRONMENT = "environment";

	public RTPackageService() {
		super(HANDLE_PACKAGE, RTPackageServiceIDL.packageServiceIDLString);

		mFileUtil = new PackageFileUtil(sEnvironment.getApplication()
				.getFilesDir(), sEnvironment.getApplication().getAssets());
		mStateLaunch = new RTPackageServiceStateLaunch(this, "launch");
		mStateLocal = new RTPackageServiceStateLocal(this, "local");
		mStateIdle = new RTPackageServiceStateIdle(this, "idle");
		mStateQueryUpdate = new RTPackageServiceStateQueryUpdate(this, "query");
		mStateStarted = new RTPackageServiceStateStarted(this, "started");
		mStateUpdating = new RTPackageServiceStateUpdating(this, "updating");
		mStateApplyPending = new RTPackageServiceStateApplyPending(this,
				"apply");
		mStateCompleted = new RTPackageServiceStateCompleted(this, "completed");
		mStateFailed = new RTPackageServiceStateFailed(this, "failed");
		// Every state object exists before mState is set, since changeToState calls onLeave on the
		// current state.
		mState = mStateLaunch;
		mSafeMode = true;
		// createInterfaces replaces this instance with a new one, so state pushes go to the
		// interface created last.
		mMainInterface = new RTPackageServiceInterface(this, mDomain);
	}

	void checkSetup() {
		if (mSetupGroup != null) {
			mSetupGroup.leave();
			mSetupGroup = null;
		}
	}

	/**
	 * Switching to the state that is already current returns early, so onLeave and onEnter never
	 * run for a self-transition. Otherwise the old state sees the target in onLeave before mState
	 * moves, and the new state sees the previous one in onEnter after it. Reaching idle then
	 * releases the setup group, and watchers receive the new state's status.
	 */
	void changeToState(RTPackageServiceState targetState) {
		if (targetState == mState)
			return;
		Log.d(TAG, "change state from " + mState.getStateName() + " to "
				+ targetState.getStateName());
		RTPackageServiceState previousState = mState;
		mState.onLeave(targetState);
		mState = targetState;
		mState.onEnter(previousState);
		if (targetState == mStateIdle)
			checkSetup();
		updateStateWatchers();
	}

	/**
	 * Serves package content for crt:// URLs, except cache, cmd and data requests.
	 * 
	 * @return response or null
	 */
	public WebResourceResponse getRespone(RTWebViewContext rtContext,
			WebView view, String url) {
		WebResourceResponse rsp = null;
		Log.d(TAG, "URL REQ: " + url);
		if (url.startsWith(COCKTAILSRT_SERVERURL)) {
			if (!(url.startsWith("yahoo.ychromert.cache/",
					COCKTAILSRT_SERVERURL_LEN)
					|| url.startsWith("yahoo.ychromert.cmd",
							COCKTAILSRT_SERVERURL_LEN) || url
						.startsWith("yahoo.ychromert.data",
								COCKTAILSRT_SERVERURL_LEN))) {
				String path = null;
				int index = url.indexOf('?', COCKTAILSRT_SERVERURL_LEN);
				if (index > 0)
					path = url.substring(COCKTAILSRT_SERVERURL_LEN, index);
				else
					path = url.substring(COCKTAILSRT_SERVERURL_LEN);
				rsp = handlePackageRequest(rtContext, path);
			}
		}
		return rsp;
	}

	@Override
	public List<String> getMandatoryServices() {
		List<String> mandatoryServices = new ArrayList<String>();
		mandatoryServices.add("sConnectionMonitor");
		mandatoryServices.add("sSQLite");
		return mandatoryServices;
	}

	/**
	 * get Content Type by File Extension
	 * 
	 * @param url
	 * @return mime-type
	 */
	private String getContentType(String url) {
		// Uses the last dot anywhere in the path, so "app/index.html" gives "html" and
		// "text/html", while "app.v1/readme" gives "v1/readme" and null.
		int index = url.lastIndexOf('.');
		if (index > -1)
			return sMimeType.get(url.substring(index + 1));
		return null;
	}

	private boolean isCRTLib(String path) {
		return path.startsWith(CRT_LIB) || path.startsWith(YCHROME_LIB);
	}

	private boolean isSafeMode() {
		return mSafeMode;
	}

	private boolean hasParentSegment(String path) {
		// Splits on both '/' and '\'; "app/../x" yields the segment ".." and returns true, while
		// "a..b/x" does not because only whole segments are compared.
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment))
				return true;
		}
		return false;
	}

	private WebResourceResponse handlePackageRequest(RTWebViewContext rtContext,
			String path) {
		// A path with a ".." segment gets null before any asset or disk file is opened.
		if (hasParentSegment(path)) {
			Log.d(TAG, "openData() - rejected path : " + path);
			return null;
		}
		InputStream inputStream;
		try {
			if (isCRTLib(path)) {
				// library requests are always served from the bundled yahoo.crt.lib assets
				String assetPath = path.replaceFirst(YCHROME_LIB, CRT_LIB);
				Log.d(TAG, "openData() - assets : " + assetPath);
				inputStream = sEnvironment.getApplication().getAssets()
						.open(assetPath);
			} else if (isSafeMode()) {
				String assetPath = "packages/" + path;
				Log.d(TAG, "openData() - assets : " + assetPath);
				inputStream = sEnvironment.getApplication().getAssets()
						.open(assetPath);
			} else {
				inputStream = openData(path);
			}
			// The content type comes from the request path's extension and may be null; the
			// encoding is left null.
			return new WebResourceResponse(getContentType(path), null,
					inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private InputStream openData(String path) {
		// A non-empty path that yields no package name is read straight from the assets.
		String pkgName = mFileUtil.getPackageNameFromPath(path);
		if (null == pkgName && path.length() > 0)
			return mFileUtil.openAssetFile(path);

		// A known package with a non-empty local folder is read from disk at that folder plus the
		// path inside the package, and one without a local folder is read from the assets under
		// the request path. An unknown package, or an empty path, gives null.
		PackageInfo pkgInfo = mPackageInfos.get(pkgName);
		if (null != pkgInfo) {
			String local = pkgInfo.mPackageLocal;
			String localPath = local
					+ mFileUtil.getSubPathInPackage(path, pkgName);
			if (null != local && !local.isEmpty()) {
				Log.d(TAG, "openData() - file : " + localPath);
				return mFileUtil.openDiskFile(localPath);
			} else {
				Log.d(TAG, "openData() - assets : " + path);
				return mFileUtil.openAssetFile(path);
			}
		}
		return null;
	}

	/**
	 * Loads the snapshot and package configuration and starts the launch state
	 * 
	 * @param flags
	 * @param group
	 */
	@Override
	protected void enterSetup(EnumSet<RTKernel.RTServiceSetupFlag> flags,
			RTGroup group) {
		// Kept so that checkSetup can leave the group when the service reaches idle.
		mSetupGroup = group;
		/*
		 * Load snapshot config
		 */
		RTIKeyValue snapshotKeyValue = sEnvironment.getKernel()
				.getKeyValue(this, SNAPSHOT_CONFIGURE_FILE_NAME)
				.getKeyValue();
		mSnapshotConfigure = new RTPackageConfigure(snapshotKeyValue);
		mSnapshotName = mSnapshotConfigure
				.configValueForKey("application_snapshot_name");
		mSnapshotTag = mSnapshotConfigure
				.configValueForKey("application_snapshot_tag");
		mLocalVersion = mSnapshotConfigure
				.configValueForKey("application_local_version");

		/*
		 * Load package config
		 */
		if (null != mSnapshotName) {
			RTIKeyValue configureKeyValue = sEnvironment.getKernel()
					.getKeyValue(this, PACKAGES_CONFIGURE_FILE_NAME)
					.getKeyValue();
			JSONObject cfgOverride = mSnapshotConfigure.configValueForPackage();
			// The environment name comes from the snapshot's package override, if there is one,
			// and is passed into the package configuration together with that override.
			String env = (cfgOverride != null) ? cfgOverride
					.optString(CFG_ENVIRONMENT) : null;
			mPackagesConfigure = new RTPackageConfigure(env,
					configureKeyValue, cfgOverride);
			mDatabaseModel = new RTPackageDataModel(mDomain, this,
					mSnapshotName, mSnapshotTag);
			// Entered before the launch state starts, and left only by checkSetup once the service
			// reaches idle, so setup stays pending until then.
			group.enter();
			// The launch state is told whether this is the kernel's first-time setup.
			mStateLaunch.init(flags
					.contains(RTKernel.RTServiceSetupFlag.kRTServiceSetupFlagFirstTime));
		} else
			changeToState(mStateLocal);
	}

	@Override
	public HashMap<String, RTServiceInterface> createInterfaces() {
		// Registers two interfaces, sPackage for clients and sPackageTest for tests.
		HashMap<String, RTServiceInterface> map = new HashMap<String, RTServiceInterface>();
		mMainInterface = new RTPackageServiceInterface(this, mDomain);
		map.put(HANDLE_PACKAGE, mMainInterface);
		RTPackageServiceTestInterface testInterface = new RTPackageServiceTestInterface(
				this, mDomain);
		map.put(HANDLE_PACKAGE_TEST, testInterface);
		return map;
	}

	public void setPackagesInfo(Map<String, PackageInfo> pkgInfo) {
		mPackageInfos = pkgInfo;
	}

	public Map<String, PackageInfo> getPackageInfo() {
		return mPackageInfos;
	}

	public void queryPackages(JSONObject params, RTCall call) {
		// mDatabaseModel and mPackagesConfigure are created in enterSetup only when a snapshot
		// name exists; these calls reach the model only outside safe mode.
		if (isSafeMode())
			call.mCallback.onComplete(RTPackageServiceResult
					.composeErrorResponse(RTPackageServiceResult.ERROR_LOCAL_MODE));
		else
			mDatabaseModel.queryPackagesWithFilter(params, call.mCallback);
	}

	public void subscribePackage(String pkgName, RTCall call) {
		if (isSafeMode())
			call.mCallback.onComplete(RTPackageServiceResult
					.composeErrorResponse(RTPackageServiceResult.ERROR_LOCAL_MODE));
		else
			mDatabaseModel.subscribePackageWithName(pkgName, call.mCallback);
	}

	public void unsubscribePackage(String pkgName, RTCall call) {
		if (isSafeMode())
			call.mCallback.onComplete(RTPackageServiceResult
					.composeErrorResponse(RTPackageServiceResult.ERROR_LOCAL_MODE));
		else
			mDatabaseModel.unsubscribePackageWithName(pkgName, call.mCallback);
	}

	/**
	 * The call stays registered as a blocker after its callback reports success at once. It is
	 * removed only through unblockUpdates, which the interface runs when this call is cancelled.
	 */
	public void blockUpdates(RTCall call) {
		mStateUpdating.addUpdateBlocker(call);
		call.mCallback.onComplete(RTPackageServiceResult
				.composeSuccessResult(new JSONObject()));
	}

	public void unblockUpdates(RTCall call) {
		mStateUpdating.removeUpdateBlocker(call);
	}

	/**
	 * Same pattern for apply blockers: answered at once, released through unblockApplyUpdates on
	 * cancel.
	 */
	public void blockApplyUpdates(RTCall call) {
		mStateApplyPending.addApplyUpdatesBlocker(call);
		call.mCallback.onComplete(RTPackageServiceResult
				.composeSuccessResult(new JSONObject()));
	}

	public void unblockApplyUpdates(RTCall call) {
		mStateApplyPending.removeApplyUpdatesBlocker(call);
	}

	/**
	 * Same pattern for ignoring the reload after updates are applied.
	 */
	public void ignoreApplyUpdatesReload(RTCall call) {
		mStateCompleted.addIgnoreApplyUpdateReload(call);
		call.mCallback.onComplete(RTPackageServiceResult
				.composeSuccessResult(new JSONObject()));
	}

	public void unignoreApplyUpdatesReload(RTCall call) {
		mStateCompleted.removeIgnoreApplyUpdateReload(call);
	}

	public void updateStateWatchers() {
		updateStateWatchers(mState.getWatchStatus());
	}

	/**
	 * Pushes {"state":"error","error":errors} to the watchers in place of the state's own status.
	 */
	public void reportUpdateErrors(JSONArray errors) {
		JSONObject json = JSONHelper.writeJONObject(null, "state", "error");
		JSONHelper.writeJONObject(json, "error", errors);
		updateStateWatchers(json);
		Log.d(TAG, json.toString());
	}

	public void updateStateWatchers(JSONObject status) {
		RTCallResult result = RTPackageServiceResult.composeSuccessResult(status);
		mMainInterface.updateStateWatchers(result);
	}

	/**
	 * Gives watchers their first answer: a failure with ERROR_LOCAL_MODE in safe mode, otherwise
	 * the current state's status as a success.
	 */
	public RTCallResult getStateWatcherStatus(){
		RTCallResult result = null;
		if(isSafeMode()){
			result = RTPackageServiceResult.composeErrorResponse(RTPackageServiceResult.ERROR_LOCAL_MODE);
		}else{
			JSONObject status = mState.getWatchStatus();
			result = RTPackageServiceResult.composeSuccessResult(status);
		}
		return result;
	}

	public void reloadAllWebViewsExcept(Set<String> ignoreWebViewsExcept) {
		sEnvironment.getKernel().reloadAllWebViewsExcept(ignoreWebViewsExcept);
	}

	public File getTempFileDir() {
		return sEnvironment.getApplication().getFilesDir();
	}

	public void changeTestEnvironment(String env) {
		mPackagesConfigure.changeTestEnvironment(env);
	}

	public String getTestEnvironment() {
		return mPackagesConfigure.getTestEnvironment();
	}

}
