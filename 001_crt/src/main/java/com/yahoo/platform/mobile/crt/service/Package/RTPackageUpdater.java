/*
 * Applies package transactions sent by the server: for each one it downloads and unpacks packages,
 * one asynchronous task at a time. executePreApplyTransactions queues one TransactionUpdater per
 * transaction on a RoundRobinAsyncTaskRunner. Each updater checks the network type and its
 * dependencies, reads its pending commands from the database, then runs them on a child runner.
 * mUpdateRunner always points at the innermost active runner, and each runner links back to its
 * parent, so blockUpdate, unblockUpdate and network changes pause or resume whichever level is
 * running. A network watch keeps mNetworkType current; losing the network while a download runs
 * pauses work until the connection returns.
 */
package com.yahoo.platform.mobile.crt.service.Package;

import android.util.Log;

import com.yahoo.platform.mobile.crt.RTAtomic;
import com.yahoo.platform.mobile.crt.RTObject;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTICallback;
import com.yahoo.platform.mobile.crt.network.http.RTHttpException;
import com.yahoo.platform.mobile.crt.network.http.RTHttpFileDownloader;
import com.yahoo.platform.mobile.crt.network.http.RTHttpFileDownloaderListener;
import com.yahoo.platform.mobile.crt.network.http.RTHttpRequest;
import com.yahoo.platform.mobile.crt.service.IDL.RTSConnectionMonitorHandle;
import com.yahoo.platform.mobile.crt.util.Decompress;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

class RTPackageUpdater extends RTObject {
	private static final String TAG = "RTPackageUpdater";
	
	/**
	 * These are the values a transaction may put in its "network" field; they are not the codes
	 * stored in mNetworkType.
	 */
	public static final int NETWORK_ANY = 0;
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_CELL = 2;

	@RTAtomic
	private RTPackageService mService;
	@RTAtomic
	private int mNetworkType;
	@RTAtomic
	private boolean mBlockUpdateOffline = false;
	@RTAtomic
	private RoundRobinAsyncTaskRunner mUpdateRunner;
	private boolean mBlockUpdate = false;
	
	private String mWatchConnectionInvokeId;
	private RTSConnectionMonitorHandle.INTERFACE mConnectionMonitorHandle;

	public RTPackageUpdater(RTPackageService service) {
		mService = service;
		mNetworkType = 0;
	}

	interface Callback {
		void onSuccess(JSONObject returlValue);

		void onFailure(JSONObject error);
	}
	
	/**
	 * Runs queued tasks strictly one after another. Each task must end by calling runNext or fail,
	 * usually from an asynchronous callback, before the next task starts.
	 */
	class RoundRobinAsyncTaskRunner {
		private LinkedList<RTTask> mTasks = new LinkedList<RTTask>();
		private Callback mCallback;
		private boolean mPaused = false;
		
		RTTask mCurrentTask;
		private RoundRobinAsyncTaskRunner mParentRunner;

		/**
		 * Finding no task left means the runner is done: control returns to the parent runner and
		 * the callback gets onSuccess(null). This can happen at once inside run() when nothing was
		 * queued.
		 */
		public void runNext() {
			mCurrentTask = null;
			
			if (mPaused) {
				return;
			}
			
			if (!mTasks.isEmpty()) {
				mCurrentTask = mTasks.removeFirst();
			}
			
			// While paused the method returns early, so mCurrentTask stays null and resume calls
			// runNext instead of running a task again.
			if (mCurrentTask == null) {
				mUpdateRunner = mParentRunner;
				mCallback.onSuccess(null);
			} else {
				mCurrentTask.run();
			}
		}
		
		public void pause() {
			mPaused = true;
		}
		
		/**
		 * If a task was interrupted, it is run again from the start; a paused download, for
		 * example, begins again. Resuming does nothing while the runner is blocked for being
		 * offline.
		 */
		public void resume() {
			if (mPaused && !mBlockUpdateOffline) {
				mPaused = false;
				
				if (mCurrentTask != null) {
					mCurrentTask.run();
				} else {
					runNext();
				}
			}
		}

		/**
		 * Drops the tasks still queued, so a failed command stops the rest of that transaction's
		 * commands.
		 */
		public void fail(JSONObject error) {
			mTasks.clear();
			mUpdateRunner = mParentRunner;
			mCallback.onFailure(error);
		}

		public void addTask(RTTask task) {
			mTasks.add(task);
		}

		public void run(Callback callback) {
			mCallback = callback;
			mParentRunner = mUpdateRunner;
			// Pausing and resuming act only on mUpdateRunner, so a pause on the parent moves to
			// this child runner. Otherwise the child would run while paused, and the parent would
			// remain stuck after the child's callback calls its runNext.
			if (mParentRunner != null && mParentRunner.mPaused) {
				mParentRunner.mPaused = false;
				mPaused = true;
			}
			mUpdateRunner = this;
			runNext();
		}
	}

	class TransactionUpdater {
		private String mHost;
		private int mTransactionId;
		private JSONObject mTransaction;
		private JSONArray mCommands;
		private Callback mCallback;
		private HashSet<Integer> mSkippedTransactions;

		TransactionUpdater(JSONObject transaction, HashSet<Integer> skippedTransactions, String host,
				Callback callback) {
			mHost = host;
			mTransactionId = transaction.optInt("tid");
			
			mTransaction = transaction;
			mCallback = callback;
			
			mSkippedTransactions = skippedTransactions;
		}

		/**
		 * Every package has a fixed path, <temp dir>/downloaded_packages/<name>, so the download
		 * and unpack commands for the same package use the same file. Any file already at that
		 * path is deleted while the tasks are built, before any of them runs.
		 */
		private File getPackageDownloadFile(String packageName) {
			String path = mService.getTempFileDir().getAbsolutePath();
			path +=  "/downloaded_packages";
			File dowload_folder = new File(path);
			if (!dowload_folder.exists())
				dowload_folder.mkdir();
			path +=  "/" + packageName;
			File file = new File(path);
			
			if (file.exists()) {
				file.delete();
			}
			
			return file;
		}

		/**
		 * Turns the commands into tasks in array order on a new child runner; mCallback fires when
		 * the runner finishes or fails. Every continuation goes through mService.asyncExecute, not
		 * straight from the downloader or unzip callback.
		 */
		private void executeCommands() {
			final RoundRobinAsyncTaskRunner runner = new RoundRobinAsyncTaskRunner();
			
			final int length = mCommands.length();
			for (int i = 0; i < length; i++) {
				JSONObject command = mCommands.optJSONObject(i);

				final int commandType = command.optInt("command");
				final String packageName = command.optString("name");

				// DOWNLOAD_PACKAGE = 3
				// UNCOMPRESS_PACKAGE = 4
				switch (commandType) {
				case 3: {
					final RTHttpFileDownloader downloader = new RTHttpFileDownloader();
					String url = command.optString("url");
					url = mHost + url;

					final RTHttpRequest request = new RTHttpRequest(url);
					final File file = getPackageDownloadFile(packageName);
					
					RTTask task = new RTTask(null) {
						@Override
						public void run() {
							downloader.download(request, file, new RTHttpFileDownloaderListener() {

								@Override
								public void onSuccess() {
									mService.asyncExecute(new RTTask(mService) {
										@Override
										public void run() {
											runner.runNext();
										}
									});
								}

								@Override
								public void onFailure(final Throwable e) {
									mService.asyncExecute(new RTTask(mService) {
										@Override
										public void run() {
											if (e instanceof RTHttpException) {
												RTHttpException httpException = (RTHttpException)e;
												// Only HTTP codes above 400 are reported to the
												// server; other failures go straight to the offline
												// check.
												if (httpException.getResponseCode() > 400) {
													// Send error to server
													JSONObject error = new JSONObject();
													JSONHelper.writeJONObject(error,"package_download_failed", packageName);
													JSONHelper.writeJONObject(error,"http_code", httpException.getResponseCode());
													JSONHelper.writeJONObject(error,"http_message", httpException.getResponseMessage());
													
													JSONArray errors = new JSONArray();
													errors.put(error);
													mService.reportUpdateErrors(errors);
												}
											}
											
											// 6: no network connection
											if (mNetworkType == 6) {
												// The runner is paused and mCurrentTask stays set,
												// so when the network returns the watch calls resume
												// and the download runs again instead of the
												// transaction being skipped.
												mBlockUpdateOffline = true;
												runner.pause();
												
											} else {
												skipWithRunner(runner, null);
											}
										}
									});
								}
							});
						}
					};
					runner.addTask(task);
					break;
				}
				case 4: {
					final File file = getPackageDownloadFile(packageName);
					
					String unzipLocation = command.optString("local");

					final Decompress d = new Decompress(file.getAbsolutePath(),
							unzipLocation);

					RTTask task = new RTTask(null) {
						@Override
						public void run() {
							d.asyncUnzip(new Decompress.Callback() {

								@Override
								public void onSuccess() {
									mService.asyncExecute(new RTTask(mService) {
										@Override
										public void run() {
											runner.runNext();
										}
									});
								}

								@Override
								public void onFailure(final Throwable e) {
									mService.asyncExecute(new RTTask(mService) {
										@Override
										public void run() {
											// Send error to server
											JSONObject error = new JSONObject();
											JSONHelper.writeJONObject(error,"package_uncompress_failed", packageName);
											JSONHelper.writeJONObject(error,"exception", e.getMessage());
											
											JSONArray errors = new JSONArray();
											errors.put(error);
											mService.reportUpdateErrors(errors);
											
											// A failed unpack marks the whole transaction as
											// skipped, which also skips later transactions that
											// depend on it.
											skipWithRunner(runner, null);
										}
									});
								}
							});
						}
					};
					runner.addTask(task);
					break;
				}
				case 0:
				case 1:
				case 2:
				case 5:
				case 6:
					break;
				}
			}

			runner.run(mCallback);
		}

		/**
		 * Records the skip in the database first. Only when that succeeds is the ID added to the
		 * shared set, and then the transaction ends through the runner's fail or, with no runner,
		 * through the callback's onFailure.
		 */
		private void skipWithRunner(final RoundRobinAsyncTaskRunner runner, final JSONObject errors) {
			mService.mDatabaseModel.getDBUpdateHandler().setTransactionAsSkipped(mTransactionId, new RTPackageDataModelCallbackFailedState(mService) {
				@Override
				public void onSuccess(JSONObject result) {
					mSkippedTransactions.add(mTransactionId);

					if (runner != null) {
						runner.fail(null);
					} else {
						mCallback.onFailure(errors);
					}
				}
			});
		}
		
		public void skip(final JSONObject errors) {
			skipWithRunner(null, errors);
		}
		
		/**
		 * "depends" is either an array of transaction IDs or the string "none" or "all". For
		 * example, [3,7] with {7} already skipped returns true. "all" skips if any earlier
		 * transaction in this batch was skipped. Any other string never skips.
		 */
		private boolean shouldSkipTransactionWithDepends() {
			JSONArray depends = mTransaction.optJSONArray("depends");
			
			if (depends == null) {
				String dependString = mTransaction.optString("depends"); 
				if (dependString.equals("none")) {
					return false;
				} else if (dependString.equals("all")) {
					if (!mSkippedTransactions.isEmpty()) {
						return true;
					} else {
						return false;
					}
				}
				return false;
			}
			
			for (int i = 0; i < depends.length(); i++) {
				int tId = depends.optInt(i);
				if (mSkippedTransactions.contains(tId)) {
					return true;
				}
			}
			
			return false;
		}

		/**
		 * The network rule is checked before the dependency rule; either one is enough to skip the
		 * transaction without reading its commands.
		 */
		public void update() {
			int networkType = mTransaction.optInt("network");
			if (shouldSkipTransaction(networkType) || shouldSkipTransactionWithDepends()) {
				Log.i(TAG, "skip transaction: " + Integer.toString(mTransactionId));
				skip(null);
				
				return;
			}
			
			mService.mDatabaseModel.getDBUpdateHandler().queryUnfinishedUpdatesNotPendingCommands(mTransactionId, new RTPackageDataModelCallbackFailedState(mService) {
					@Override
					public void onSuccess(JSONObject result) {
						mCommands = result.optJSONArray("result");
						executeCommands();
					}
				});
		}
	}

	/**
	 * The watch is cancelled only if one was started. The handle is kept, so a later
	 * watchNetworkStatus reuses it.
	 */
	public void cleanup() {
		if (mConnectionMonitorHandle != null) {
			if (mWatchConnectionInvokeId != null) {
				mConnectionMonitorHandle.cancelMethod(mWatchConnectionInvokeId, null, null);
				mWatchConnectionInvokeId = null;
				
				mBlockUpdateOffline = false;
				mUpdateRunner = null;
			}
		}
	}
	
	/**
	 * The guard makes repeated calls harmless; only the innermost runner is paused, because any
	 * outer runner is waiting on it.
	 */
	public void blockUpdate() {
		if (!mBlockUpdate) {
			mBlockUpdate = true;

			if (mUpdateRunner != null) {
				mUpdateRunner.pause();
			}
		}
	}

	public void unblockUpdate() {
		if (mBlockUpdate) {
			mBlockUpdate = false;

			// resume keeps the runner paused if the update is also blocked for being offline.
			if (mUpdateRunner != null) {
				mUpdateRunner.resume();
			}
		}
	}
	
	/**
	 * A WIFI target is skipped unless mNetworkType is 1 or 2, and a CELL target unless it is 3, 4
	 * or 5. NETWORK_ANY and any other value are never skipped.
	 */
	public boolean shouldSkipTransaction(int targetNetworkType) {
		boolean skipTransaction = false;
		
		if (targetNetworkType == NETWORK_WIFI) {
			skipTransaction = (mNetworkType != 2 
					&& mNetworkType != 1);
					
		} else if (targetNetworkType == NETWORK_CELL) {
			skipTransaction = (mNetworkType != 3 
					&& mNetworkType != 4 
					&& mNetworkType != 5);
						
		}
		
		return skipTransaction;
	}
	
	public void executePreApplyTransactions(final String host,
			final JSONArray transactions, final Callback callback) {
		
		watchNetworkStatus();

		final int length = transactions.length();

		final RoundRobinAsyncTaskRunner runner = new RoundRobinAsyncTaskRunner();
		final HashSet<Integer> skippedTransactions = new HashSet<Integer>(); 
		
		for (int i = 0; i < length; i++) {
			JSONObject transaction = transactions.optJSONObject(i);
			
			// Both outcomes move on to the next transaction, so one skipped or failed transaction
			// does not stop the batch.
			final Callback callback1 = new RTPackageUpdater.Callback() {
				@Override
				public void onSuccess(JSONObject returlValue) {
					runner.runNext();
				}

				@Override
				public void onFailure(JSONObject error) {
					runner.runNext();
				}
			};

			final TransactionUpdater updater = new TransactionUpdater(transaction, skippedTransactions, host, callback1);
			
			RTTask task = new RTTask(null) {
				@Override
				public void run() {
					updater.update();
				}
			};

			runner.addTask(task);
		}
		
		// If updates are blocked, the runner starts paused: run() returns without starting a task,
		// and unblockUpdate later calls resume, which starts the first transaction.
		if (mBlockUpdate) {
			runner.pause();
		}
		
		runner.run(callback);
	}

	void watchNetworkStatus() {
		if (mConnectionMonitorHandle == null) {
			
			JSONArray cbnames = new JSONArray();
			cbnames.put("success");
			cbnames.put("failure");
			
			// The handle is created only once; cleanup keeps it, so later batches reuse it.
			mConnectionMonitorHandle = RTSConnectionMonitorHandle.createHandle( sEnvironment.getKernel(), null, cbnames, null, null);
		}
		
		if (mConnectionMonitorHandle != null) {
		
			final RTICallback watchConnectionCallback = new RTICallback() {
				
				@Override
				public void onComplete(RTCallResult result) {
					if (result.mResultName.equals("success")) {
						int networkType = result.mResultValue.optInt("type");
						if (networkType != mNetworkType) {
							int oldNetworkType = mNetworkType;
							mNetworkType = networkType;
							
							// 6: no network connection
							if (oldNetworkType == 6) {
								mBlockUpdateOffline = false;
								if (mUpdateRunner != null && !mBlockUpdate) {
									mUpdateRunner.resume();
								}
							}
						}
					} else {
						int code = result.mResultValue.optInt("code");
						if (code != 11) {
							Log.e(TAG, "Failed watch network status with error: " + result.mResultValue.toString());
						}
					}					
				}
			};

			// Each call registers a new watch and keeps only the newest ID, which is the one
			// cleanup cancels.
			mWatchConnectionInvokeId = mConnectionMonitorHandle.watchConnection(watchConnectionCallback, watchConnectionCallback); 
		}
	}
}
