package com.yahoo.platform.mobile.ychromert.service.Package;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.yahoo.platform.mobile.ychromert.RTGroup;
import com.yahoo.platform.mobile.ychromert.context.RTWebViewContext;
import com.yahoo.platform.mobile.ychromert.kernel.RTHandle;
import com.yahoo.platform.mobile.ychromert.kernel.RTKernel;
import com.yahoo.platform.mobile.ychromert.service.RTService;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.HashMap;

public class RTPackageService extends RTService {

	
	// URL prefix of requests served from the packaged assets.
	private static final String YCHROME_SERVERURL = "ychromert://yahoo.com/";
	/**
	 * Offset where the relative path begins; every startsWith offset and substring in getRespone
	 * counts from it.
	 */
	private static final int YCHROME_SERVERURL_LEN = YCHROME_SERVERURL.length();
	
	public static final String HANDLE_PACKAGE = "sPackage";
	/**
	 * Keys are lowercase extensions without the dot, and HashMap lookup is case-sensitive, so
	 * "PNG" finds no type.
	 */
	private static HashMap<String, String> sMimeType = new HashMap<String, String>(); 
	
	static {
		sMimeType.put("html",  "text/html");
		sMimeType.put("htm",   "text/html");
		sMimeType.put("css",   "text/css");
		sMimeType.put("gif",   "image/gif");
		sMimeType.put("png",   "image/x-png");
		sMimeType.put("gif",   "image/gif");
		sMimeType.put("tiff",  "image/tiff");
		sMimeType.put("tif",   "image/tiff");
		sMimeType.put("rgb",   "image/rgb");
		sMimeType.put("jpe",   "image/jpeg");
		sMimeType.put("jpg",   "image/jpeg");
		sMimeType.put("jpeg",  "image/jpeg");
		sMimeType.put("au",    "audio/basic");
		sMimeType.put("snd",   "audio/basic");
		sMimeType.put("aif",   "audio/x-aiff");
		sMimeType.put("aiff",  "audio/x-aiff");
		sMimeType.put("aifc",  "audio/x-aiff");
		sMimeType.put("wav",   "audio/x-wav");
		sMimeType.put("mpa",   "audio/x-mpeg");
		sMimeType.put("abs",   "audio/x-mpeg");
		sMimeType.put("mp2",   "audio/x-mpeg");
		sMimeType.put("mp3",   "audio/x-mpeg");
		sMimeType.put("mpega", "audio/x-mpeg");
		sMimeType.put("mp2a",  "audio/x-mpeg-2");
		sMimeType.put("mpa2",  "audio/x-mpeg-2");
		sMimeType.put("mmid",  "audio/x-midi");
		sMimeType.put("mpeg",  "video/mpeg");
		sMimeType.put("mpg",   "video/mpeg");
		sMimeType.put("mpe",   "video/mpeg");
		sMimeType.put("mpv2",  "video/mpeg-2");
		sMimeType.put("mp2v",  "video/mpeg-2");
		sMimeType.put("qt",    "video/quicktime");
		sMimeType.put("mov",   "video/quicktime");
		sMimeType.put("avi",   "video/x-msvideo");
		sMimeType.put("js",   "text/javascript");
	}
	
    public RTPackageService() {
    }
    
    public WebResourceResponse getRespone(RTWebViewContext rtContext, WebView webView, String url) {
    	if (!url.startsWith(YCHROME_SERVERURL)) {
            return null;
        }
    	
    	if (url.startsWith("yahoo.ychromert.cache/", YCHROME_SERVERURL_LEN)) {
    		// This is for caching URL
            return null;
        }
    	
    	if (url.startsWith("yahoo.ychromert.cmd", YCHROME_SERVERURL_LEN)) {
    		// This is for command channel.
    		return null;
    	}
    	
    	if (url.startsWith("yahoo.ychromert.data", YCHROME_SERVERURL_LEN)) {
            return null;
        }
    	
    	int index = url.indexOf('?', YCHROME_SERVERURL_LEN);
    	String reqStr;
    	
    	if (index > 0)
    		reqStr = url.substring(YCHROME_SERVERURL_LEN, index); 
    	else 
    		reqStr = url.substring(YCHROME_SERVERURL_LEN);
    	
    	return handlePackageRequest(rtContext, reqStr);    	
    }
    
    private String getContentType(String url) {
    	// Takes the text after the last dot, so "app/index.html" yields "html" and then
    	// "text/html". A name with no dot, or an extension not in the table, yields null.
    	int index = url.lastIndexOf('.');
    	if (index > -1) {
    		String ext = url.substring(index + 1);
    		return sMimeType.get(ext);
    	}
    	
    	return null;
    }
    
	private WebResourceResponse handlePackageRequest(RTWebViewContext rtContext, String url) {	
		if (!isWithinPackageFolder(url)) {
			return null;
		}
		String pathPrefix = "packages/";
		String path = pathPrefix + url;

		try {
			// Example: "app/index.html" opens asset "packages/app/index.html". If the asset cannot
			// be opened, the IOException is printed and null is returned.
			InputStream inputStream = sEnvironment.getApplication().getAssets().open(path);
    		return new WebResourceResponse(getContentType(url), null, inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
			
		return null;
	}
	
	private static boolean isWithinPackageFolder(String url) {
		// The regex splits on forward slash or backslash, so both "a/../b" and "a\..\b" produce a
		// ".." segment and are refused. Names such as "..x" still pass.
		for (String segment : url.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public String getID() {
		return HANDLE_PACKAGE;
	}

	@Override
	public RTHandle getMainInterfaceHandle() {
		// No script interface is exposed; this service only answers URL lookups.
		return null;
	}

	@Override
	protected void enterSetup(EnumSet<RTKernel.RTServiceSetupFlag> runningFlags, RTGroup group) {

	}
}
