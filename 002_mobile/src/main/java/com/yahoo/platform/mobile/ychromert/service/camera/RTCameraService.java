/*
 * Runs one camera capture or gallery pick at a time for a script call and answers with a content
 * URI or an error. RTCameraInterface stores the call in mCall, passes the script options to
 * setCameraOption, then calls launch. launch marks the service busy and starts the camera or a
 * chooser activity, using a request code that packs the source and destination types. The result
 * comes back through onActivityResult, which on a background task sends camera results to
 * cameraResult and picker or crop results to photoResult. These may rescale the image with
 * scaleBitmap, save a copy through MediaStore, and finish through callback or callbackfail, which
 * answer mCall and clear the busy flag.
 */
package com.yahoo.platform.mobile.ychromert.service.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import com.yahoo.platform.mobile.ychromert.RTError;
import com.yahoo.platform.mobile.ychromert.RTFinal;
import com.yahoo.platform.mobile.ychromert.RTGroup;
import com.yahoo.platform.mobile.ychromert.app.RTActivity;
import com.yahoo.platform.mobile.ychromert.context.RTNativeKernelContext;
import com.yahoo.platform.mobile.ychromert.dispatch.RTTask;
import com.yahoo.platform.mobile.ychromert.kernel.RTCall;
import com.yahoo.platform.mobile.ychromert.kernel.RTCallResult;
import com.yahoo.platform.mobile.ychromert.kernel.RTHandle;
import com.yahoo.platform.mobile.ychromert.kernel.RTKernel;
import com.yahoo.platform.mobile.ychromert.service.IDL.RTCameraServiceIDL;
import com.yahoo.platform.mobile.ychromert.service.RTIDLCreator;
import com.yahoo.platform.mobile.ychromert.service.RTService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.EnumSet;

import org.json.JSONObject;

public class RTCameraService extends RTService
{

	/**
	 * Service ID returned by getID and passed into every RTError built by getCameraError.
	 */
	public static final String        HANDLE_CAMERA                  = "sCamera";

	/**
	 * Created once in enterSetup and returned by getMainInterfaceHandle; it is null until setup
	 * runs.
	 */
	@RTFinal
	private RTHandle                  mMainHandle                    = null;

	/**
	 * Activity captured in launch and used for content resolver access and for starting
	 * activities, so launch must run before any result handler.
	 */
	private RTActivity                mContext                       = null;

	/**
	 * Pending script call, written by RTCameraInterface.launch before launch runs; callback and
	 * callbackfail answer through its mCallback and skip it if either is null.
	 */
	public RTCall                        mCall                          = null;

	// error codes

	public static final int           INTERNAL_ERROR                 = -1;
	public static final int           USER_CANCELLED                 = 0;
	public static final int           INVALID_SOURCE                 = 1;
	public static final int           INVALID_DEVICE                 = 2;
	public static final int           INVALID_DESTINATION            = 3;
	public static final int           INVALID_MEDIA_TYPE             = 4;
	public static final int           FAILED_TO_SAVE_IMAGE           = 5;
	public static final int           BUSY                           = 6;
	public static final int           CAMERA_NOT_IN_USE              = 7;
	public static final int           PHOTO_PICKER_NOT_IN_USE        = 8;
	public static final int           NO_SDCARD                      = 9;

	/**
	 * Listed in the same order as codes 0 to 9 above: entry 0 for USER_CANCELLED through entry 9
	 * for NO_SDCARD. INTERNAL_ERROR (-1) has no entry.
	 */
	private static final String [] ERROR_MESSAGES = 
	{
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

	// define source type
	public static final int           CAMERA_EDIT                    = 3;
	/**
	 * Source types are packed into the request code as (sourceType + 1) * 16; CAMERA_EDIT is used
	 * for the crop request sent from cameraResult.
	 */
	public static final int           SAVED_PHOTO_ALBUM              = 2;
	public static final int           CAMERA                         = 1;
	public static final int           PHOTO_LIBRARY                  = 0;

	// define Destination Type
	public static final int           DESTINATIONTYPE_BASE64         = 0;
	/**
	 * The destination lands in the low part of the request code as destType + 1. Only
	 * DESTINATIONTYPE_URL leads to a saved result; BASE64 is answered with INVALID_DESTINATION.
	 */
	public static final int           DESTINATIONTYPE_URL            = 1;

	// define encoding type
	public static final int           EncodingType_JPEG              = 0;
	/**
	 * Any value other than EncodingType_PNG makes the save paths compress as JPEG.
	 */
	public static final int           EncodingType_PNG               = 1;

	// define media media type
	public static final int           MEDIA_PICTURE                  = 0;
	/**
	 * Non-picture media from the picker is returned as the raw URI; MEDIA_VIDEO is rejected by
	 * ShowPicture before any chooser opens.
	 */
	public static final int           MEDIA_VIDEO                    = 1;
	public static final int           MEDIA_ALL                      = 2;

	// Request code of startActivityForResult 
	// the m_requestCode = (SrouceType + 1)*16 + returnType + 1
	// when the result returned, caculate the sourceType and returnType with the requestCode

	private static final String       GET_PICTURE                    = "Get Picture";
	/**
	 * Chooser titles, picked in ShowPicture by media type.
	 */
	private static final String       GET_VIDEO                      = "Get Video";
	private static final String       GET_All                        = "Get All";

	// OPTION ARGS
	// 
	private static final String       OPTION_ARGS_QUALITY            = "quality";

	/**
	 * Keys read from the script options in setCameraOption; an absent key leaves the default.
	 */
	private static final String       OPTION_ARGS_SOURCETYPE         = "sourceType";
	private static final String       OPTION_ARGS_CAMERATYPE         = "cameraType";

	private static final String       OPTION_ARGS_DESTINATIONTYPE    = "destinationType";

	private static final String       OPTION_ARGS_ALLOWEDIT          = "allowEdit";

	private static final String       OPTION_ARGS_ENCODINGTYPE       = "encodeType";

	private static final String       OPTION_ARGS_TARGETWIDTH        = "targetWidth";
	private static final String       OPTION_ARGS_TARGETHEIGHT       = "targetHeight";

	private static final String       OPTION_ARGS_MEDIATYPE          = "mediaType";

	private static final String       OPTION_ARGS_POINTTORECT        = "pointToRect";

	private static final int          CAMERA_TYPE_REAR               = 0;
	private static final int          CAMERA_TYPE_FRONT              = 1;

	/**
	 * Per-request settings, reset to these defaults at the start of each setCameraOption call and
	 * then overridden from the options; a width or height of 0 means no target size.
	 */
	public int                        mQuality                       = 50;
	public int                        mSourceType                    = CAMERA;
	public int                        mDestType                      = DESTINATIONTYPE_URL;
	public int                        mEncodingType                  = EncodingType_JPEG;
	public int                        mCameraType                    = CAMERA_TYPE_REAR;
	public int                        mMediaType                     = MEDIA_PICTURE;
	public boolean                    mAllowEdit                     = false;
	public int                        mWidth                         = 0;
	public int                        mHeight                        = 0;

	public Rect                       mPointToRect                   = null;
	/**
	 * True from the start of launch until a result or failure is reported;
	 * RTCameraInterface.launch refuses new requests while it is set.
	 */
	private boolean                   bRunning                       = false;

	synchronized public boolean getRunning()
	{
		return bRunning;
	}

	// function: setCameraOption(JSONObject )
	// This function is to prase the camera option from script to native code
	//
	// 
	public void setCameraOption(JSONObject option)
	{
		// Reset first so options from a previous request never carry over; a null option leaves
		// all the defaults.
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
		
		if (option == null)
		{
			return;
		}

		if (option.has(OPTION_ARGS_QUALITY))
		{
			// has() ensures the key exists, but optInt still yields 0 if the value cannot be read
			// as a number.
			mQuality = option.optInt(OPTION_ARGS_QUALITY);
		}

		if (option.has(OPTION_ARGS_SOURCETYPE))
		{
			mSourceType = option.optInt(OPTION_ARGS_SOURCETYPE);
		}

		if (option.has(OPTION_ARGS_CAMERATYPE))
		{
			mCameraType = option.optInt(OPTION_ARGS_CAMERATYPE);
		}

		if (option.has(OPTION_ARGS_DESTINATIONTYPE))
		{
			mDestType = option.optInt(OPTION_ARGS_DESTINATIONTYPE);
		}

		if (option.has(OPTION_ARGS_ALLOWEDIT))
		{
			mAllowEdit = option.optBoolean(OPTION_ARGS_ALLOWEDIT);
		}

		if (option.has(OPTION_ARGS_ENCODINGTYPE))
		{
			mEncodingType = option.optInt(OPTION_ARGS_ENCODINGTYPE);
		}

		if (option.has(OPTION_ARGS_TARGETWIDTH))
		{
			mWidth = option.optInt(OPTION_ARGS_TARGETWIDTH);
		}

		if (option.has(OPTION_ARGS_TARGETHEIGHT))
		{
			mHeight = option.optInt(OPTION_ARGS_TARGETHEIGHT);
		}

		if (option.has(OPTION_ARGS_MEDIATYPE))
		{
			mMediaType = option.optInt(OPTION_ARGS_MEDIATYPE);
		}

		if (option.has(OPTION_ARGS_POINTTORECT))
		{
			// The rect arrives as an origin plus a size and is stored as edges: {x:10, y:20,
			// w:100, h:50} becomes Rect(10, 20, 110, 70).
			JSONObject pointrect = option.optJSONObject(OPTION_ARGS_POINTTORECT);

			int x = pointrect.optInt("x");
			int y = pointrect.optInt("y");
			int w = pointrect.optInt("w");
			int h = pointrect.optInt("h");
			mPointToRect = new Rect(x, y, w + x, h + y);
		}

		// have not support edit feature
		mAllowEdit = false;
	}

	@Override
	public String getID()
	{

		return HANDLE_CAMERA;
	}

	@Override
	public RTHandle getMainInterfaceHandle()
	{
		return mMainHandle;
	}

	// function: enterSetup
	// This function is callback from framework to setup interface for a service
	//
	// 
	@Override
	protected void enterSetup(EnumSet<RTKernel.RTServiceSetupFlag> flags, RTGroup grp)
	{

		// Builds the interface from the camera IDL string and wraps it in a handle bound to the
		// native kernel context's ID; later setup calls keep the existing handle.
		if (null == mMainHandle)
		{

			JSONObject idl = RTIDLCreator
				.createIDLWithString(RTCameraServiceIDL.cameraServiceIDLString);

			RTCameraInterface impl_instance = new RTCameraInterface(this, idl, mDomain);

			mMainHandle = new RTHandle(impl_instance, RTNativeKernelContext
				.getNativeKernelContext().getContextID());
		}
	}

	/**
	 * Target URI created in launch for the camera to write into; cameraResult reads the photo from
	 * it, and the crop intent uses it as input.
	 */
	private Uri imageUri;
	private int numPics = 0;

	/**
	 * Reports success as a result named "success" whose value is {"result": result_js}. The busy
	 * flag is cleared after the callback returns, or if building the result or the callback
	 * throws. With no pending call it returns without touching the flag.
	 */
	private void callback(String result_js)
	{
		if (null == mCall
			|| null == mCall.mCallback)
		{
			return;
		}

		try
		{
			RTCallResult ret = new RTCallResult();

			JSONObject js = new JSONObject();
			js.put("result", result_js);

			ret.mResultValue = js;
			ret.mResultName = "success";

			mCall.mCallback.onComplete(ret);
			bRunning = false;

		}
		catch (Exception e)
		{
			bRunning = false;
		}

	}

	// function: cameraResult( requestionCode, resultCode, result)
	// This function handles camera result
	//
	// 
	private void cameraResult(int requestCode, int resultCode, Intent result)
	{
		Bitmap bp = null;

		// The low part of the request code holds destType + 1. Code 34 (camera, URL) gives 34 % 16
		// - 1 = 1, which is DESTINATIONTYPE_URL.
		int destType = (requestCode % 16) - 1;

		// dont support edit feature
		mAllowEdit = false;

		if (resultCode == Activity.RESULT_OK)
		{
			try
			{

				if (mAllowEdit)
				{

					// Create an Intent to call the cropping app
					Intent intent = new Intent("com.android.camera.action.CROP");

					// Indicate input image uri and type
					intent.setDataAndType(imageUri, "image/*");

					// Set crop properties
					intent.putExtra("return-data", true);
					intent.putExtra("noFaceDetection", false);

					// Start the activity with need of returning a result once it's call/ended
					// The activity returning the result is supposed to be a cropping app
					this.mSourceType = CAMERA_EDIT;
					// Request code for the crop step is (3 + 1) * 16 + destType + 1, e.g. 66 for a
					// URL destination. onActivityResult decodes it as CAMERA_EDIT and sends it to
					// photoResult.
					this.mContext.startActivityForResult(intent, ((this.mSourceType + 1) * 16)
						+ this.mDestType + 1);
					return;
				}

				// not allowEdit

				try
				{
					// Reads the full-size photo the camera wrote to imageUri; if that file is
					// missing, the catch decodes the image the returned intent points to instead.
					bp = MediaStore.Images.Media.getBitmap(this.mContext.getContentResolver(),
						imageUri);
				}
				catch (FileNotFoundException exp)
				{

					// fall back to decoding the image returned with the intent
					Uri imagedata = result.getData();
					ContentResolver cr = this.mContext.getContentResolver();
					InputStream inputStream = cr.openInputStream(imagedata);
					bp = BitmapFactory.decodeStream(inputStream);
				}

				// Rescales to the target width and height if either is set.
				bp = scaleBitmap(bp);

				// default is DESTINATIONTYPE_URL
				if (destType == DESTINATIONTYPE_BASE64)
				{
					// do not support base64 so call back for fail
					callbackfail(INVALID_DESTINATION, null);

				}
				else
					if (destType == DESTINATIONTYPE_URL)
					{
						String finalLocation = null;
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

						Uri uriP = null;

						try
						{
							// Creates a new gallery entry for the output, trying external storage
							// first and internal storage if external is unsupported. If both
							// throw, the service is detached from the activity and nothing is sent
							// from here, though onActivityResult still clears the busy flag.
							uriP = this.mContext.getContentResolver().insert(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						catch (UnsupportedOperationException e)
						{
							try
							{
								uriP = this.mContext.getContentResolver().insert(
									MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
							}
							catch (UnsupportedOperationException ex)
							{
								this.mContext.mCameraService = null;
								return;
							}
						}

						OutputStream outStream = this.mContext.getContentResolver()
							.openOutputStream(uriP);

						// mQuality (default 50) is the compression quality; PNG is lossless, so
						// the value does not change its output.
						int quality = mQuality;

						if (this.mEncodingType == EncodingType_PNG)
						{
							bp.compress(Bitmap.CompressFormat.PNG, quality, outStream);
						}
						else
						{
							bp.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
						}

						outStream.close();

						finalLocation = uriP.toString();

						// Answers the script with the new entry's URI, not the camera's original
						// file.
						callback(finalLocation);

					}

				// Frees the bitmap's pixel memory at once; this is reached after both destination
				// branches.
				bp.recycle();
				bp = null;

				System.gc();

			}
			catch (IOException e)
			{
				// Any I/O failure while reading, opening the output or writing is reported as
				// INVALID_SOURCE.
				callbackfail(INVALID_SOURCE, null);
			}
		}
		else
			if (resultCode == Activity.RESULT_CANCELED)
			{
				// Result codes other than OK and CANCELED send nothing from here; onActivityResult
				// still clears the busy flag.
				callbackfail(USER_CANCELLED, null);
			}
	}

	/**
	 * Reports a failure named "failure" whose value is the RTError JSON for the given code; the
	 * data argument is not passed on. The busy flag is cleared even when there is no pending call.
	 */
	private void callbackfail(int message, JSONObject data)
	{
		if (null != mCall
			&& null != mCall.mCallback)
		{
			RTError error = getCameraError(message, null);

			RTCallResult callResult = new RTCallResult();
			callResult.mResultName = "failure";
			callResult.mResultValue = error.createErrorJSONObject();

			mCall.mCallback.onComplete(callResult);
		}

		bRunning = false;
	}

	// handles results from the photo picker and the cropping app
	private void photoResult(int requestcode, int resultCode, Intent result)
	{
		Bitmap bp = null;

		// Decodes both halves of the request code. 66 gives source 66 / 16 - 1 = 3 (CAMERA_EDIT)
		// and destination 66 % 16 - 1 = 1 (URL); 18 gives picker source 0 with URL.
		int sourceType = (requestcode / 16) - 1;
		int destType = (requestcode % 16) - 1;

		if (resultCode == Activity.RESULT_OK)
		{
			Uri uri = null;
			ContentResolver resolver = this.mContext.getContentResolver();
			// If you ask for video or all media type you will automatically get back a file URI
			// and there will be no attempt to resize any returned data

			if (sourceType == CAMERA_EDIT)
			{
				// The crop step returns its image inline as the "data" extra rather than by URI.
				bp = (Bitmap) result.getParcelableExtra("data");

				String finalLocation = null;

				if (destType == DESTINATIONTYPE_BASE64)
				{
					callbackfail(INVALID_DESTINATION, null);
				}
				else
					{
						try
						{
							
							// resize
							bp = scaleBitmap(bp);
						
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
							Uri uriP = null;
							
							try
							{
								uriP = this.mContext.getContentResolver().insert(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							}
							catch (UnsupportedOperationException e)
							{
								try
								{
									uriP = this.mContext.getContentResolver().insert(
										MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
								}
								catch (UnsupportedOperationException ex)
								{
									// Unlike the other save paths, this storage failure is also
									// reported to the script, as NO_SDCARD.
									this.mContext.mCameraService = null;
									bRunning = false;
									callbackfail(NO_SDCARD, null);
									return;
								}
							}

							OutputStream outStream = this.mContext.getContentResolver()
								.openOutputStream(uriP);

							if (mEncodingType == EncodingType_PNG)
							{
								bp.compress(Bitmap.CompressFormat.PNG, mQuality, outStream);
							}
							else
							{
								bp.compress(Bitmap.CompressFormat.JPEG, mQuality, outStream);
							}

							outStream.close();

							finalLocation = uriP.toString();

							callback(finalLocation);

							System.gc();
						}
						catch (Exception e)
						{
							// Any exception while scaling, saving or compressing is reported as
							// INVALID_MEDIA_TYPE.
							callbackfail(INVALID_MEDIA_TYPE, null);
						}

					}

				// After a crop result the service is detached from the activity and the method
				// returns, whichever destination branch ran.
				this.mContext.mCameraService = null;
				return;
			}

			uri = result.getData();
			resolver = this.mContext.getContentResolver();

			// Video or all-media picks are returned as the picked URI with no resizing or copying.
			if (this.mMediaType != MEDIA_PICTURE)
			{
				callback(uri.toString());
			}
			else
			{
				// Get the Image Bitmap, scale it and potentially save it to a local file
				// destination can be DATA URL(base64) or File Uri
				if (destType == DESTINATIONTYPE_BASE64)
				{
					callbackfail(INVALID_DESTINATION, null);
				}
				else
					if (destType == DESTINATIONTYPE_URL)
					{
						// Unless both a target width and a target height are set, the picked
						// image's own URI is returned and nothing is copied.
						if (this.mHeight <= 0
							|| this.mWidth <= 0)
						{
							callback(uri.toString());
						}
						else
						{

							try
							{
								// Decodes the picked image, rescales it and saves the copy as a
								// new gallery entry, then returns that entry's URI.
								bp = BitmapFactory.decodeStream(resolver.openInputStream(uri));
								bp = scaleBitmap(bp);

								String finalLocation = null;
								ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
								Uri uriP = null;

								try
								{
									uriP = this.mContext.getContentResolver().insert(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
								}
								catch (UnsupportedOperationException e)
								{
									try
									{
										uriP = this.mContext.getContentResolver().insert(
											MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
									}
									catch (UnsupportedOperationException ex)
									{
										// As in cameraResult, nothing is sent on this storage
										// failure; onActivityResult clears the busy flag.
										this.mContext.mCameraService = null;
										return;
									}
								}

								OutputStream outStream = this.mContext.getContentResolver()
									.openOutputStream(uriP);
								
								if (mEncodingType == EncodingType_PNG)
								{
									bp.compress(Bitmap.CompressFormat.PNG, mQuality, outStream);
								}
								else
								{
									bp.compress(Bitmap.CompressFormat.JPEG, mQuality, outStream);
								}

								outStream.close();

								finalLocation = uriP.toString();

								callback(finalLocation);

								System.gc();

							}
							catch (Exception e)
							{
								callbackfail(INVALID_MEDIA_TYPE, null);
							}

						}
					}
			}
		}
		else
			if (resultCode == Activity.RESULT_CANCELED)
			{
				callbackfail(USER_CANCELLED, null);
			}
	}

	/**
	 * Entry point for activity results; the work runs through AsyncExecute on an RTTask. The
	 * source type comes from the request code's high part: 1 goes to cameraResult, 0, 2 and 3 go
	 * to photoResult, and any other value is ignored. The busy flag is cleared after the handler
	 * returns in every case.
	 */
	public void onActivityResult(final int reqCode, final int resCode, final Intent data)
	{
		AsyncExecute(new RTTask(this, reqCode)
			{
				@Override
				public void run()
				{
					int srcType = (reqCode / 16) - 1;

					if (CAMERA == srcType)
					{
						cameraResult(reqCode, resCode, data);
					}
					else
						if (srcType == PHOTO_LIBRARY
							|| srcType == SAVED_PHOTO_ALBUM
							|| CAMERA_EDIT == srcType)
						{
							photoResult(reqCode, resCode, data);
						}

					bRunning = false;
				}
			});
	}

	// function: ShowPicture(int srcType, int destType)
	// This function show the picture where user are allowed to choose
	//
	// 
	private void ShowPicture(int srcType, int destType)
	{
		Intent i = new Intent();
		String title = GET_PICTURE;

		// Only PHOTO_LIBRARY and SAVED_PHOTO_ALBUM open the picker; other sources fail with
		// INVALID_SOURCE and no activity starts.
		if (PHOTO_LIBRARY != srcType
			&& SAVED_PHOTO_ALBUM != srcType)
		{
			callbackfail(INVALID_SOURCE, null);
		}
		else
		{
			if (this.mMediaType == MEDIA_PICTURE)
			{
				i.setType("image/*");

			}
			else
				if (this.mMediaType == MEDIA_VIDEO)
				{
					// A video request fails with INVALID_MEDIA_TYPE before the chooser opens, so
					// the type and title set here go unused.
					i.setType("video/*");
					title = GET_VIDEO;
					callbackfail(INVALID_MEDIA_TYPE, null);
					return;
				}
				else
					if (this.mMediaType == MEDIA_ALL)
					{
						// MEDIA_ALL still filters to images; only the title differs.
						i.setType("image/*");
						title = GET_All;
					}
					else
					{
						callbackfail(INVALID_MEDIA_TYPE, null);
						return;
					}

			i.setAction(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);

			// The request code packs both types: PHOTO_LIBRARY (0) with URL (1) gives (0 + 1) * 16
			// + 1 + 1 = 18.
			this.mContext.startActivityForResult(Intent.createChooser(i, new String(title)),
				((srcType + 1) * 16) + destType + 1);
		}
	}

	// function: launch (WeakReference<RTActivity> at)
	// This function starts camera/photo book
	//
	// 
	public void launch(WeakReference<RTActivity> at)
	{
		// Marked busy first, so a second request arriving during setup is already refused.
		bRunning = true;

		if (null == at)
		{
			return;
		}
		mContext = at.get();
		// Registers this service on the activity; the result paths clear this link on storage
		// failures.
		mContext.mCameraService = this;

		int srcType = this.mSourceType;
		int destType = this.mDestType;

		Uri image_uri = null;

		// Every source other than CAMERA goes to ShowPicture, which rejects unsupported ones
		// itself.
		if (srcType != CAMERA)
		{
			ShowPicture(srcType, destType);

		}
		else
			// CAMERA
		{
			if (image_uri == null)
			{
				try
				{
					String fileName = "last_camera_photo.jpg";

					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, fileName);
					values.put(MediaStore.Images.Media.DESCRIPTION, "Camera Image");

					// A gallery row is created up front so the camera app writes the full-size
					// photo to a known URI; an UnsupportedOperationException here ends the request
					// with NO_SDCARD.
					image_uri = mContext.getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

				}
				catch (UnsupportedOperationException e)
				{
					callbackfail(NO_SDCARD, null);
					return;
				}

			}

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			if (image_uri != null)
			{
				intent.putExtra(MediaStore.EXTRA_OUTPUT, image_uri);
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				// Saved for cameraResult, which reads the captured photo from this URI.
				this.imageUri = image_uri;
			}

			intent.putExtra("scale", true);

			// Camera request code is (1 + 1) * 16 + destType + 1, so 34 for a URL destination.
			this.mContext.startActivityForResult(intent, ((CAMERA + 1) * 16) + destType + 1);
		}
	}

	// function: scaleBitmap(Bitmap bp)
	// This function is to scale the bitmap according to the setting value
	//
	// 
	private Bitmap scaleBitmap(Bitmap bp)
	{
		int newWidth = this.mWidth;
		int newHeight = this.mHeight;
		Integer origWidth = bp.getWidth();
		Integer origHeight = bp.getHeight();

		// Returns the input unchanged when neither target is set. Integer division truncates: for
		// a 4000x3000 image, a width of 800 alone gives a height of 800 * 3000 / 4000 = 600.
		if (newWidth <= 0
			&& newHeight <= 0)
		{
			return bp;
		}

		if (newWidth > 0
			&& newHeight <= 0)
		{
			// If only the width has been specified, then scale the height to
			// match the aspect ratio of the original image
			newHeight = (newWidth * origHeight) / origWidth;

		}
		else
			if (newWidth <= 0
				&& newHeight > 0)
			{
				// If only the height has been specified, then scale the width to match the aspect
				// ratio of the original image
				newWidth = (newHeight * origWidth) / origHeight;

			}
			else
			{

				// With both targets set, the image fits inside the box and keeps its aspect ratio.
				// Fitting 4000x3000 into 800x800 gives origRatio 1.33 > 1.0, so the width stays
				// 800 and the height becomes 600; equal ratios keep both targets.
				double newRatio = newWidth / (double) newHeight;
				double origRatio = origWidth / (double) origHeight;

				if (origRatio > newRatio)
				{
					// If the ratio of the original image was wider than the specified ratio, then
					// the width takes priority
					newHeight = (newWidth * origHeight) / origWidth;
				}
				else
					if (origRatio < newRatio)
					{
						// And vice-versa
						newWidth = (newHeight * origWidth) / origHeight;
					}
			}

		// Passes true to filter the resampling.
		return Bitmap.createScaledBitmap(bp, newWidth, newHeight, true);
	}

	// Function: getCameraError
	// This function is to get Error Object
	//
	// 
	RTError getCameraError(int code, JSONObject errorDetail)
	{
		// Wraps the code with the service ID and the message table; the detail argument passes
		// through as given.
		RTError ret_error = new RTError(HANDLE_CAMERA, code, ERROR_MESSAGES, errorDetail);

		return ret_error;
	}



}
