/*
 * Runs one camera or gallery request at a time for a caller. setCameraOption resets and reads the
 * options, and launch starts either the camera capture activity or a gallery chooser.
 * onActivityResult then hands the returned intent to cameraResult or photoResult on a background
 * task. Source and destination types travel inside the request code, so the result handlers decode
 * them from it rather than from the option fields. Images may be scaled and re-encoded into a new
 * MediaStore row, then reported to mCall's callback as a URI string, or as an RTError on failure.
 */
package com.yahoo.platform.mobile.crt.service.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import com.yahoo.platform.mobile.crt.RTError;
import com.yahoo.platform.mobile.crt.RTGroup;
import com.yahoo.platform.mobile.crt.app.RTActivity;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTKernel;
import com.yahoo.platform.mobile.crt.service.IDL.RTCameraServiceIDL;
import com.yahoo.platform.mobile.crt.service.RTService;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.HashMap;

import org.json.JSONObject;

public class RTCameraService extends RTService {

	/**
	 * Handle under which the service and its errors are registered; createInterfaces also maps it
	 * to RTCameraInterface.
	 */
	public static final String HANDLE_CAMERA = "sCamera";
	private RTActivity mContext = null;
	/**
	 * Call whose callback receives every success or failure of a request; it is not assigned in
	 * this class, and while it is null results are dropped.
	 */
	public RTCall mCall = null;

	// Error codes
	public static final int INTERNAL_ERROR = -1;
	public static final int USER_CANCELLED = 0;
	public static final int INVALID_SOURCE = 1;
	public static final int INVALID_DEVICE = 2;
	public static final int INVALID_DESTINATION = 3;
	public static final int INVALID_MEDIA_TYPE = 4;
	public static final int FAILED_TO_SAVE_IMAGE = 5;
	public static final int BUSY = 6;
	public static final int CAMERA_NOT_IN_USE = 7;
	public static final int PHOTO_PICKER_NOT_IN_USE = 8;
	public static final int NO_SDCARD = 9;

	/**
	 * Messages in the same order as the codes USER_CANCELLED (0) through NO_SDCARD (9);
	 * INTERNAL_ERROR has no entry.
	 */
	private static final String[] ERROR_MESSAGES = {
		"The user cancelled the request.",
		"The requested camera/image source is either invalid or not present",
		"The requested camera device is not present",
		"The requested destinationType device is invalid or unsupported",
		"The requested image media type is not available",
		"Failed to save picked image",
		"The camera or photo picker is already in use",
		"The camera is not in use so could not be canceled",
		"The photo picker is not in use so could not be canceled",
		"Unable to find SD Card."
	};

	// Source type
	public static final int CAMERA_EDIT = 3;		/* camera, allows editing image type */
	public static final int SAVED_PHOTO_ALBUM = 2;  /* Choose image from picture library (same as PHOTOLIBRARY for Android) */
	public static final int CAMERA = 1;			 /* Take picture from camera */
	public static final int PHOTO_LIBRARY = 0;	  /* Choose image from picture library (same as SAVEDPHOTOALBUM for Android) */

	// Return type
	public static final int DESTINATIONTYPE_BASE64 = 0;		  /* Return base64 encoded string */
	public static final int DESTINATIONTYPE_URL = 1;			  /* Return file uri (content://media/external/images/media/2 for Android) */

	// Encoding type
	public static final int EncodingType_JPEG = 0;			   /* Return JPEG encoded image */
	public static final int EncodingType_PNG = 1;				/* Return PNG encoded image */

	// Type of pictures
	public static final int MEDIA_PICTURE = 0;					/* Allow selection of still pictures only. DEFAULT. Will return format specified via DestinationType */
	public static final int MEDIA_VIDEO = 1;					 /* Allow selection of video only */
	public static final int MEDIA_ALL = 2;						/* Allow selection from all media types */

	// Options
	public int mQuality = 50;					   /* Quality of saved image */
	public int mSourceType = CAMERA;				/* Source of the image */
	public int mDestType = DESTINATIONTYPE_URL;			/* Return base64 or filename */
	public int mEncodingType = EncodingType_JPEG;		  /* Encoding type of result */
	public int mCameraType = CAMERA_TYPE_REAR;

	// specifies just the pictures, or videos, or both
	public int mMediaType = MEDIA_PICTURE;
	public boolean mAllowEdit = false;			/* Allow simple editing of image before selection */
	public int mWidth = 0;
	public int mHeight = 0;
	public Rect mPointToRect = null;

	private static final String GET_PICTURE = "Get Picture";
	private static final String GET_VIDEO = "Get Video";
	private static final String GET_All = "Get All";

	private static final String OPTION_ARGS_QUALITY = "quality";
	private static final String OPTION_ARGS_SOURCETYPE = "sourceType";
	private static final String OPTION_ARGS_CAMERATYPE = "cameraType";
	private static final String OPTION_ARGS_DESTINATIONTYPE = "destinationType";
	private static final String OPTION_ARGS_ALLOWEDIT = "allowEdit";
	private static final String OPTION_ARGS_ENCODINGTYPE = "encodingType";
	private static final String OPTION_ARGS_TARGETWIDTH = "targetWidth";
	private static final String OPTION_ARGS_TARGETHEIGHT = "targetHeight";
	private static final String OPTION_ARGS_MEDIATYPE = "mediaType";
	private static final String OPTION_ARGS_POINTTORECT = "pointToRect";

	private static final int CAMERA_TYPE_REAR = 0;

	/**
	 * True from launch until a result, a failure report or a cancel clears it; both cancel methods
	 * test it through getRunning.
	 */
	private boolean bRunning = false;

	public synchronized boolean getRunning() {
		return this.bRunning;
	}

	/**
	 * Resets every option to its default first, so a key missing from args never keeps a value
	 * from an earlier request; a null args leaves all defaults.
	 */
	public void setCameraOption(JSONObject args) {
		mQuality = 50;
		mSourceType = CAMERA;
		mCameraType = CAMERA_TYPE_REAR;
		mDestType = DESTINATIONTYPE_URL;
		mAllowEdit = false;
		mEncodingType = EncodingType_JPEG;
		mWidth = 0;
		mHeight = 0;
		mMediaType = MEDIA_PICTURE;
		mPointToRect = null;
		if (args == null) { return; }
		if (args.has(OPTION_ARGS_QUALITY)) {
			mQuality = args.optInt(OPTION_ARGS_QUALITY);
		}
		// Clamps quality to the 0..100 range that Bitmap.compress accepts, so 150 becomes 100 and
		// -5 becomes 0.
		if (mQuality < 0) { mQuality = 0; }
		if (mQuality > 100) { mQuality = 100; }
		if (args.has(OPTION_ARGS_SOURCETYPE)) {
			mSourceType = args.optInt(OPTION_ARGS_SOURCETYPE);
		}
		if (args.has(OPTION_ARGS_CAMERATYPE)) {
			mCameraType = args.optInt(OPTION_ARGS_CAMERATYPE);
		}
		if (args.has(OPTION_ARGS_DESTINATIONTYPE)) {
			mDestType = args.optInt(OPTION_ARGS_DESTINATIONTYPE);
		}
		if (args.has(OPTION_ARGS_ALLOWEDIT)) {
			mAllowEdit = args.optBoolean(OPTION_ARGS_ALLOWEDIT);
		}
		if (args.has(OPTION_ARGS_ENCODINGTYPE)) {
			mEncodingType = args.optInt(OPTION_ARGS_ENCODINGTYPE);
		}
		if (args.has(OPTION_ARGS_TARGETWIDTH)) {
			mWidth = args.optInt(OPTION_ARGS_TARGETWIDTH);
		}
		if (args.has(OPTION_ARGS_TARGETHEIGHT)) {
			mHeight = args.optInt(OPTION_ARGS_TARGETHEIGHT);
		}
		if (args.has(OPTION_ARGS_MEDIATYPE)) {
			mMediaType = args.optInt(OPTION_ARGS_MEDIATYPE);
		}
		// The rect arrives as origin plus size and is stored as edges: x=10, y=20, w=30, h=40
		// gives left 10, top 20, right 40, bottom 60.
		if (args.has(OPTION_ARGS_POINTTORECT)) {
			JSONObject rect = args.optJSONObject(OPTION_ARGS_POINTTORECT);
			int x = rect.optInt("x");
			int y = rect.optInt("y");
			int w = rect.optInt("w");
			int h = rect.optInt("h");
			mPointToRect = new Rect(x, y, x + w, y + h);
		}
		// editing is always disabled, regardless of the requested option
		mAllowEdit = false;
	}

	/**
	 * Row that launch inserts for the camera to write into; cameraResult reads the captured photo
	 * back from it.
	 */
	private Uri imageUri;
	/**
	 * Request code of the activity last started, -1 before any launch; the cancel methods finish
	 * the activity by this code.
	 */
	private int mRequestCode = -1;

	public RTCameraService () {
		super(HANDLE_CAMERA, RTCameraServiceIDL.cameraServiceIDLString);
	}

	@Override
	protected void enterSetup(EnumSet<RTKernel.RTServiceSetupFlag> flags, RTGroup group) {
	}

	/**
	 * Wraps the string as {"result": js} in a success result, and clears bRunning whether or not
	 * onComplete throws.
	 */
	private void callback(String js) {
		if (mCall == null || mCall.mCallback == null) {
			return;
		}
		try {
			RTCallResult ret = new RTCallResult();
			JSONObject v = new JSONObject();
			v.put("result", js);
			ret.mResultValue = v;
			ret.mResultName = "success";
			mCall.mCallback.onComplete(ret);
			bRunning = false;
		} catch (Exception e) {
			bRunning = false;
		}
	}

	private void cameraResult(int requestCode, int resultCode, Intent intent) {
		// The low four bits of the request code carry destType + 1, so code 34 gives 34 % 16 - 1 =
		// 1, DESTINATIONTYPE_URL.
		int destType = (requestCode % 16) - 1;
		mAllowEdit = false;
		if (resultCode == Activity.RESULT_OK) {
			Bitmap bitmap = null;
			try {
				try {
					// The camera normally writes to imageUri; if that row has no file, the image
					// is read from the URI the camera returned in the intent.
					bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), imageUri);
				} catch (java.io.FileNotFoundException e) {
					Uri uri = intent.getData();
					android.content.ContentResolver resolver = mContext.getContentResolver();
					bitmap = BitmapFactory.decodeStream(resolver.openInputStream(uri));
				}
				bitmap = scaleBitmap(bitmap);
				// Base64 output is not produced, so this destination always fails with
				// INVALID_DESTINATION.
				if (destType == RTCameraService.DESTINATIONTYPE_BASE64) {
					callbackfail(INVALID_DESTINATION, null);
				} else if (destType == RTCameraService.DESTINATIONTYPE_URL) {
					// The scaled image goes into a new MediaStore row, external first and internal
					// if the provider refuses, compressed with mEncodingType and mQuality; the
					// caller gets the new row's URI.
					ContentValues values = new ContentValues();
					values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					Uri uri = null;
					try {
						uri = mContext.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					} catch (UnsupportedOperationException ex) {
						try {
							uri = mContext.getContentResolver().insert(android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
						} catch (UnsupportedOperationException eex) {
							// When neither store accepts the row, the service detaches from the
							// activity and returns here; onActivityResult still clears bRunning
							// afterwards.
							mContext.mCameraService = null;
							return;
						}
					}
					OutputStream os = mContext.getContentResolver().openOutputStream(uri);
					if (mEncodingType == EncodingType_PNG) {
						bitmap.compress(Bitmap.CompressFormat.PNG, mQuality, os);
					} else {
						bitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, os);
					}
					os.close();
					callback(uri.toString());
				}
				// Frees the scaled bitmap's pixels at once, so the bitmap must not be used after
				// this.
				bitmap.recycle();
				bitmap = null;
				System.gc();
			} catch (IOException ex) {
				callbackfail(INVALID_SOURCE, null);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			callbackfail(USER_CANCELLED, null);
		}
	}

	/**
	 * Reports resultCode as a failure RTError when a callback is set, and clears bRunning either
	 * way so a later request or cancel sees the service idle.
	 */
	private void callbackfail(int resultCode, JSONObject errorDetail) {
		if (mCall != null && mCall.mCallback != null) {
			RTError error = getCameraError(resultCode, null);
			RTCallResult result = new RTCallResult();
			result.mResultName = "failure";
			result.mResultValue = error.createErrorJSONObject();
			mCall.mCallback.onComplete(result);
		}
		bRunning = false;
	}

	private void photoResult(int requestCode, int resultCode, Intent intent) {
		// Both types come from the request code: 18 gives srcType 18 / 16 - 1 = 0 (PHOTO_LIBRARY)
		// and destType 18 % 16 - 1 = 1 (URL).
		int srcType = (requestCode / 16) - 1;
		int destType = (requestCode % 16) - 1;
		if (resultCode == Activity.RESULT_OK) {
			Uri uri = null;
			if (srcType == CAMERA_EDIT) {
				// CAMERA_EDIT results carry the image as a bitmap in the "data" extra rather than
				// as a URI, so for a URL destination it is scaled and saved to a new MediaStore
				// row.
				Bitmap bitmap = intent.getParcelableExtra("data");
				if (destType != DESTINATIONTYPE_BASE64) {
					try {
						bitmap = scaleBitmap(bitmap);
						ContentValues values = new ContentValues();
						values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
						Uri insertedUri = null;
						try {
							insertedUri = mContext.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						} catch (UnsupportedOperationException ex) {
							try {
								insertedUri = mContext.getContentResolver().insert(android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
							} catch (UnsupportedOperationException eex) {
								mContext.mCameraService = null;
								bRunning = false;
								callbackfail(NO_SDCARD, null);
								return;
							}
						}
						OutputStream os = mContext.getContentResolver().openOutputStream(insertedUri);
						if (mEncodingType == EncodingType_PNG) {
							bitmap.compress(Bitmap.CompressFormat.PNG, mQuality, os);
						} else {
							bitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, os);
						}
						os.close();
						callback(insertedUri.toString());
						System.gc();
					} catch (Exception e) {
						callbackfail(INVALID_MEDIA_TYPE, null);
					}
				} else {
					callbackfail(INVALID_DESTINATION, null);
				}
				// Whatever the outcome, this path detaches from the activity before returning.
				mContext.mCameraService = null;
				return;
			} else {
				uri = intent.getData();
				android.content.ContentResolver resolver = mContext.getContentResolver();
				// For video or mixed media the picked URI is returned unchanged unless its path
				// contains "video", which fails with INVALID_MEDIA_TYPE.
				if (mMediaType != MEDIA_PICTURE) {
					String mimeType = uri.getPath();
					if (mimeType != null && mimeType.contains("video")) {
						callbackfail(INVALID_MEDIA_TYPE, null);
					} else {
						callback(uri.toString());
					}
				} else {
					if (destType == DESTINATIONTYPE_BASE64) {
						callbackfail(INVALID_DESTINATION, null);
					} else if (destType == DESTINATIONTYPE_URL) {
						// Picked images are re-encoded only when both target sides are positive;
						// otherwise the gallery's own URI is returned, without scaling, quality or
						// encoding applied.
						if (mHeight > 0 && mWidth > 0) {
							try {
								Bitmap bitmap = BitmapFactory.decodeStream(resolver.openInputStream(uri));
								bitmap = scaleBitmap(bitmap);
								ContentValues values = new ContentValues();
								values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
								Uri insertedUri = null;
								try {
									insertedUri = mContext.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
								} catch (UnsupportedOperationException ex) {
									try {
										insertedUri = mContext.getContentResolver().insert(android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
									} catch (UnsupportedOperationException eex) {
										mContext.mCameraService = null;
										return;
									}
								}
								OutputStream os = mContext.getContentResolver().openOutputStream(insertedUri);
								if (mEncodingType == EncodingType_PNG) {
									bitmap.compress(Bitmap.CompressFormat.PNG, mQuality, os);
								} else {
									bitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, os);
								}
								os.close();
								callback(insertedUri.toString());
								System.gc();
							} catch (Exception e) {
								callbackfail(INVALID_MEDIA_TYPE, null);
							}
						} else {
							callback(uri.toString());
						}
					}
				}
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			callbackfail(USER_CANCELLED, null);
		}
	}

	/**
	 * Copies the result into finals for the task and processes it through asyncExecute; bRunning
	 * is cleared after either handler, and codes with other source types are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		final int c = requestCode;
		final int r = resultCode;
		final Intent i = intent;
		this.asyncExecute(new RTTask(this, c) {
			@Override
			public void run() {
				int srcType = (c / 16) - 1;
				if (CAMERA == srcType) {
					cameraResult(c, r, i);
				} else if (srcType == SAVED_PHOTO_ALBUM || srcType == PHOTO_LIBRARY || CAMERA_EDIT == srcType) {
					photoResult(c, r, i);
				}
				bRunning = false;
			}
		});
	}

	/**
	 * Accepts only the two gallery sources; CAMERA_EDIT or any other value fails with
	 * INVALID_SOURCE, and video-only requests fail before any chooser opens.
	 */
	private void ShowPicture(int srcType, int returnType) {
		Intent intent = new Intent();
		String title = GET_PICTURE;
		if (srcType == PHOTO_LIBRARY || srcType == SAVED_PHOTO_ALBUM) {
			if (mMediaType == MEDIA_PICTURE) {
				intent.setType("image/*");
			} else if (mMediaType == MEDIA_VIDEO) {
				intent.setType("video/*");
				title = GET_VIDEO;
				callbackfail(INVALID_MEDIA_TYPE, null);
				return;
			} else if (mMediaType == MEDIA_ALL) {
				intent.setType("*/*");
				title = GET_All;
			} else {
				callbackfail(INVALID_MEDIA_TYPE, null);
				bRunning = false;
				return;
			}
		} else {
			callbackfail(INVALID_SOURCE, null);
			return;
		}
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Packs both types into one code, 16 per source: PHOTO_LIBRARY with URL gives (0 + 1) * 16
		// + 1 + 1 = 18, which photoResult decodes back.
		mRequestCode = (srcType + 1) * 16 + returnType + 1;
		mContext.startActivityForResult(Intent.createChooser(intent, new String(title)), mRequestCode);
	}

	/**
	 * A null reference returns before bRunning is set. Registers this service on the activity as
	 * mCameraService, then starts the camera for CAMERA and the gallery chooser for every other
	 * source.
	 */
	public void launch(WeakReference<RTActivity> at) {
		if (at == null) {
			return;
		}
		bRunning = true;
		mContext = at.get();
		mContext.mCameraService = this;
		int srcType = this.mSourceType;
		int returnType = this.mDestType;
		android.net.Uri image_uri = null;
		if (srcType == CAMERA) {
			if (image_uri == null) {
				try {
					String fileName = "last_camera_photo.jpg";
					android.content.ContentValues values = new android.content.ContentValues();
					values.put(android.provider.MediaStore.Images.Media.TITLE, fileName);
					values.put(android.provider.MediaStore.Images.Media.DESCRIPTION, "Camera Image");
					// The capture target is a new MediaStore row; if external storage rejects it,
					// the request fails with NO_SDCARD before any activity starts.
					image_uri = mContext.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				} catch (java.lang.UnsupportedOperationException e) {
					callbackfail(NO_SDCARD, null);
					return;
				}
			}
			android.content.Intent intent = new android.content.Intent("android.media.action.IMAGE_CAPTURE");
			if (image_uri != null) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, image_uri);
				intent.putExtra("android.intent.extra.videoQuality", 1);
				imageUri = image_uri;
			}
			intent.putExtra("scale", true);
			// 32 equals (CAMERA + 1) * 16, the same packing as ShowPicture, so a URL destination
			// gives 34 and decodes to srcType CAMERA.
			mRequestCode = 32 + returnType + 1;
			mContext.startActivityForResult(intent, mRequestCode);
		} else {
			this.ShowPicture(srcType, returnType);
			return;
		}
	}

	/**
	 * Keeps the aspect ratio using integer division. With one positive side the other is derived:
	 * 4000x3000 with width 800 gives height 800 * 3000 / 4000 = 600. With both, the image fits
	 * inside the box, so 800x800 gives 800x600. With neither, the same bitmap is returned.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap) {
		int newWidth = mWidth;
		int newHeight = mHeight;
		Integer origWidth = bitmap.getWidth();
		Integer origHeight = bitmap.getHeight();
		if (newWidth <= 0 && newHeight <= 0) {
			return bitmap;
		} else if (newWidth > 0 && newHeight <= 0) {
			newHeight = (newWidth * origHeight) / origWidth;
		} else if (newWidth <= 0 && newHeight > 0) {
			newWidth = (newHeight * origWidth) / origHeight;
		} else {
			double newRatio = (double) newWidth / newHeight;
			double origRatio = (double) origWidth / origHeight;
			// A wider image keeps the target width and shrinks the height, a narrower one keeps
			// the height, and equal ratios use the box as given.
			if (origRatio > newRatio) {
				newHeight = (newWidth * origHeight) / origWidth;
			} else if (origRatio < newRatio) {
				newWidth = (newHeight * origWidth) / origHeight;
			}
		}
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}

	public RTError getCameraError(int errorCode, JSONObject errorDetail) {
		return new RTError(HANDLE_CAMERA, errorCode, ERROR_MESSAGES, errorDetail);
	}

	/**
	 * If a request is running, finishes the activity started with mRequestCode and reports
	 * success; otherwise reports CAMERA_NOT_IN_USE. The result goes only to the given call, not to
	 * mCall.
	 */
	public void cancelCamera(RTCall call) {
		RTCallResult r = new RTCallResult();
		if (this.getRunning()) {
			mContext.finishActivity(this.mRequestCode);
			bRunning = false;
			r.mResultName = "success";
		} else {
			r.mResultName = "failure";
			r.mResultValue = getCameraError(CAMERA_NOT_IN_USE, null).createErrorJSONObject();
		}
		if (call != null && call.mCallback != null) {
			call.mCallback.onComplete(r);
		}
	}

	/**
	 * Same flow as cancelCamera with PHOTO_PICKER_NOT_IN_USE; both cancel methods finish whatever
	 * activity mRequestCode names, camera or picker.
	 */
	public void cancelPhotoPicker(RTCall call) {
		RTCallResult r = new RTCallResult();
		if (this.getRunning()) {
			mContext.finishActivity(this.mRequestCode);
			r.mResultName = "success";
			bRunning = false;
		} else {
			r.mResultName = "failure";
			r.mResultValue = getCameraError(PHOTO_PICKER_NOT_IN_USE, null).createErrorJSONObject();
		}
		if (call != null && call.mCallback != null) {
			call.mCallback.onComplete(r);
		}
	}

	@Override
	public HashMap<String, RTServiceInterface> createInterfaces() {
		HashMap<String, RTServiceInterface> map = new HashMap<String, RTServiceInterface>();
		// Both interfaces share this one service instance, so they act on the same running request
		// and state.
		map.put(RTCameraService.HANDLE_CAMERA, new RTCameraInterface(this, this.mDomain));
		map.put("sCameraTest", new RTCameraTestInterface(this, this.mDomain));
		return map;
	}
}
