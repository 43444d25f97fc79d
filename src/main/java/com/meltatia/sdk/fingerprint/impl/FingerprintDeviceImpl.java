/*
 * Drives a fingerprint reader through one of two native interfaces, chosen when the device is
 * opened. Logical ID 0 routes hardware calls to FingerPrintInterface, and IDs 1 and 2 route them
 * to IsoFingerPrintInterface; the stored openLogicalID steers each later call. open must come
 * first, and most operations then check the opened and pending state inherited from
 * AbstractDevice, setting isRun and isWaiting around blocking native calls. Captures are packed
 * into Fingerprint objects holding feature bytes, a decoded Bitmap and, on the ISO path, raw image
 * bytes from getWsqImage. Listen methods run capture or enrollment on worker threads and hand
 * results to an OperationListener, while template comparison on the ISO path goes through an
 * IFPHelper service bound during open.
 */
package com.meltatia.sdk.fingerprint.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;
import com.meltatia.fingerprint.Fingerprint;
import com.meltatia.fingerprint.FingerprintDevice;
import com.meltatia.fingerprint.FingerprintNoneOperationResult;
import com.meltatia.fingerprint.FingerprintOperationResult;
import com.meltatia.fingerprint.FingerprintPressOperationResult;
import com.meltatia.fingerprint.FingerprintRemoveOperationResult;
import com.meltatia.fingerprint.FingerprintTimeoutOperationResult;
import com.meltatia.fingerprint.aidl.IFPHelper;
import com.meltatia.jniinterface.FingerPrintInterface;
import com.meltatia.jniinterface.IsoFingerPrintInterface;
import com.meltatia.sdk.impl.AbstractDevice;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.util.ByteConvert2;
import com.meltatia.sdk.util.Debug;
import com.meltatia.sdk.util.SystemUtil;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class FingerprintDeviceImpl extends AbstractDevice implements FingerprintDevice {


	/**
	 * Set by open before the native open call, so it holds the requested ID even if that call
	 * fails. 0 selects FingerPrintInterface, 1 and 2 select IsoFingerPrintInterface, and 1 versus
	 * 2 also picks feature type 1 or 5.
	 */
	private int openLogicalID;
	/**
	 * Lazily created by getInstance and shared by every caller.
	 */
	private static FingerprintDevice instance;
	/**
	 * Enrollment-listen flag, kept apart from the inherited isRun; set by listenForEnroll and
	 * cleared by the worker at the end of listenForEnrollBody.
	 */
	private boolean isRunEnroll;
	private boolean isWaitingEnroll;
	/**
	 * Remote proxy assigned in onServiceConnected and cleared by close; while it is null the
	 * service-backed methods throw DeviceException(-2).
	 */
	private IFPHelper mFpService;
	/**
	 * Replaced at the start of each waitForFingerprintBody and read afterwards by
	 * waitForFingerprint or the listen thread, so a capture that starts later replaces the object
	 * an earlier one filled.
	 */
	private FingerprintOperationResultImpl operationResult;
	/**
	 * Kept so close can unbind the same connection that bindFpAidl registered.
	 */
	private ServiceConnection conn;
	/**
	 * Package and class of the helper service that bindFpAidl starts and binds and that close
	 * stops.
	 */
	private final String PACKAGE_NAME = "com.wizarpos.wizarviewagentassistant";
	private final String SERVICE_NAME = "com.wizarpos.wizarviewagentassistant.FPHelperService";

	protected FingerprintDeviceImpl() {
	}

	/**
	 * The rule is that a Singleton Pattern. one device one instance
	 * 
	 * @return Return the FingerprintDeviceImpl object returned by
	 *         getInstance() should implements FingerprintDevice interface
	 */
	public static FingerprintDevice getInstance() {
		if (instance == null) {
			instance = new FingerprintDeviceImpl();
		}
		return instance;
	}

	public void cancelRequest() throws DeviceException {
		Debug.debug("<<<<<fingerprint cancelRequest,isRun=" + this.isRun + ",isRunEnroll=" + isRunEnroll + ", id = " + openLogicalID);
		checkNotOpened();
		// -999 remains the result when openLogicalID is not 0, 1 or 2; being negative, it goes
		// through throwsExceptionByErrorResult like a native error. The same pattern appears in
		// close, open and match.
		int result = -999;
	        if (openLogicalID == 0) {
        	result = FingerPrintInterface.cancel();
	        } else if (openLogicalID == 1 || openLogicalID == 2) {
        	result = IsoFingerPrintInterface.cancel();
        	}
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("fingerprint cancelRequest>>>>>");
	}

	@Override
	synchronized public void close() throws DeviceException {
		Debug.debug("<<<<<fingerprint close");
		checkNotOpened();

		if (isRun) {
			cancelRequest();
		}

		Context ctx = POSTerminalImpl.getAndoridContext();
		// The service is stopped only if a proxy was obtained, but the connection is unbound
		// whenever one was registered, even if it never connected.
		if (mFpService != null) {
		Intent intent = new Intent();
		intent.setClassName(PACKAGE_NAME, SERVICE_NAME);
		ctx.stopService(intent);
		}
	if (conn != null) {
		ctx.unbindService(conn);
		}
		conn = null;
		mFpService = null;

		isOpened = false;
		isWaiting = false;
		isRun = false;
		int result = -999;
		if (openLogicalID == 0) {
			result = FingerPrintInterface.close();
		} else if (openLogicalID == 1 || openLogicalID == 2) {
			result = IsoFingerPrintInterface.close();
		}
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("fingerprint close openLogicalID = " + openLogicalID + ">>>>>");
	}

	public void open() throws DeviceException {
		open(0);
	}

	/**
	 * Records the logical ID, opens the matching native interface, and on success marks the device
	 * opened and resets currentID. For IDs 1 and 2 it then binds the helper service, so an
	 * exception from bindFpAidl reaches the caller after the hardware is already open.
	 */
	synchronized public void open(int logicalID) throws DeviceException {
		Debug.debug("<<<<<fingerprint openLogicalID = " + openLogicalID);
		checkOpened();
		int result = -999;
		if (logicalID == 0) {
			openLogicalID = logicalID;
			result = FingerPrintInterface.open();
		} else if (logicalID == 1 || logicalID == 2) {
			openLogicalID = logicalID;
			result = IsoFingerPrintInterface.open();
		}
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			isOpened = true;
			currentID = 0;

			if (openLogicalID == 1 || openLogicalID == 2) {
				bindFpAidl();
			}
		}
		Debug.debug("fingerprint open >>>>>");
	}

	/**
	 * Both feature arrays are passed with their full lengths to the open path's native match. A
	 * non-negative native result is returned unchanged, and a negative one is turned into a
	 * DeviceException.
	 */
	synchronized public int match(Fingerprint template1, Fingerprint template2) throws DeviceException {
		Debug.debug("<<<<<fingerprint match");
		checkNotOpened();
		checkPending();
		checkNull(template1);
		checkNull(template2);

		int result = -999;

		if (openLogicalID == 0) {
			result = FingerPrintInterface.match(template1.getFeature(), template1.getFeature().length, template2.getFeature(), template2.getFeature().length);
		} else if (openLogicalID == 1 || openLogicalID == 2) {
			result = IsoFingerPrintInterface.match(template1.getFeature(), template1.getFeature().length, template2.getFeature(), template2.getFeature().length);
		}

		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("fingerprint match>>>>>");
		return result;
	}

	/**
	 * ISO-only asynchronous enrollment. A call made while an enrollment listen is running fails at
	 * once with code -4, before the other checks run. The timeout is replaced by the value
	 * checkAndTransferTimeout returns, and both flags are set before the worker starts so a second
	 * call cannot slip in.
	 */
	public void listenForEnroll(final OperationListener listener, int timeout) throws DeviceException {
		if (isRunEnroll) {
			throw new DeviceException(-4);
		}
		checkNotOpened();
		checkOpenedIsoDevice();
		checkPending();
		checkNull(listener);
		timeout = checkAndTransferTimeout(timeout);
		checkIsRunEnroll();
		isRunEnroll = true;
		isWaitingEnroll = true;

		new ListenForEnrollThread(listener, timeout).start();
	}

	/**
	 * Runs on the enrollment worker thread. It installs a status listener, blocks in the native
	 * enroll, then reports one final result to the listener and clears the enrollment flags.
	 */
	private void listenForEnrollBody(final OperationListener listener, int timeout) {
		IsoFingerPrintInterface.setStatusCallback();
		// Each status value 0, 1 or 2 reported during enrollment becomes an interim result with
		// code 0 and the raw value as enroll info. 2 maps to a remove result, 1 to a press result
		// and 0 to a none result; any other value is dropped without notifying the listener.
		IsoJNIFingerprintListener fingerListener = new IsoJNIFingerprintListener() {

			@Override
			public void callbackStatus(int info) {
				Debug.debug("fingerprint callbackStatus = " + info + ",isRunEnroll" + isRunEnroll + ",isWaitingEnroll = " + isWaitingEnroll);
				if (info == 2) {
					FingerprintRemoveOperationResult fingerprintRemoveOperationResult = new FingerprintRemoveOperationResult() {
						@Override
						public int getResultCode() {
							return 0;
						}

						@Override
						public int getEnrollInfo() {
							return info;
						}

					};
					handleResult(listener, fingerprintRemoveOperationResult);
				} else if (info == 1) {
					FingerprintPressOperationResult fingerprintPressOperationResult = new FingerprintPressOperationResult() {
						@Override
						public int getResultCode() {
							return 0;
						}

						@Override
						public int getEnrollInfo() {
							return info;
						}

					};
					handleResult(listener, fingerprintPressOperationResult);
				} else if (info == 0) {
					FingerprintNoneOperationResult fingerprintNoneOperationResult = new FingerprintNoneOperationResult() {
						@Override
						public int getResultCode() {
							return 0;
						}

						@Override
						public int getEnrollInfo() {
							return info;
						}

					};
					handleResult(listener, fingerprintNoneOperationResult);
				}
			}
		};

		Debug.debug("fingerprint setFingerListener +++");

		IsoFingerPrintInterface.setFingerListener(fingerListener);

		Debug.debug("fingerprint setFingerListener ---");

		Debug.debug("fingerprint enroll +++ isRunEnroll=" + isRunEnroll + ",isWaitingEnroll = " + isWaitingEnroll);
		// Blocks this worker until the native enroll returns; the returned code alone decides
		// which final result the listener receives.
		final int enrollResult = IsoFingerPrintInterface.enroll(-1, timeout);
		Debug.debug("fingerprint enroll --- enrollResult=" + enrollResult + ",isRunEnroll=" + isRunEnroll + ",isWaitingEnroll = " + isWaitingEnroll);

		Debug.debug("fingerprint fingerprintEnrollOperationResult +++");

		// Only this exact code is reported as a timeout result, and it is passed through as that
		// result's code.
		if (enrollResult == -2162798) {
			FingerprintTimeoutOperationResult fingerprintTimeoutOperationResult = new FingerprintTimeoutOperationResult() {
				@Override
				public int getResultCode() {
					return enrollResult;
				}

			};
			handleResult(listener, fingerprintTimeoutOperationResult);
		} else if (enrollResult > 0) {
			FingerprintOperationResult fingerprintOperationResult = new FingerprintOperationResult() {

				@Override
				public Fingerprint getFingerprint(int userID, int fingerIndex) {
					Bitmap fingerprintBitmap = null;
					byte[] fingerprintWsqImage = null;
					Fingerprint fp = new Fingerprint();
					try {
						// The native call writes into an 8192-byte buffer and returns the used
						// length. For example, a length of 512 yields a 512-byte feature copied
						// from the front of the buffer.
						byte[] feat = new byte[8192];
						int feature_length = IsoFingerPrintInterface.getUserFeature(enrollResult, feat, (openLogicalID == 1) ? 1 : 5);
						if (feature_length < 0) {
							throwsExceptionByErrorResult(feature_length);
						}
						// Image type 0 is decoded into a Bitmap, while type 4 is kept as raw
						// bytes.
						fingerprintBitmap = getIsoImage(0);
						fingerprintWsqImage = getWsqImage(4);
						byte[] tmp = new byte[feature_length];
						System.arraycopy(feat, 0, tmp, 0, feature_length);
						fp.setFeature(tmp);
						fp.setImage(fingerprintBitmap);
						fp.setWsqImage(fingerprintWsqImage);
					} catch (DeviceException e) {
						// A failed read gives no fingerprint, as a failed waitForFingerprint does.
						e.printStackTrace();
						return null;
					}
					return fp;
				}

				@Override
				public int getResultCode() {
					return 0;
				}
			};

			handleResult(listener, fingerprintOperationResult);
		} else {
			FingerprintNoneOperationResult fingerprintNoneOperationResult = new FingerprintNoneOperationResult() {

				@Override
				public int getResultCode() {
					return 0;
				}

				@Override
				public int getEnrollInfo() {
					return enrollResult;
				}

			};

			handleResult(listener, fingerprintNoneOperationResult);
		}
		Debug.debug("fingerprint fingerprintEnrollOperationResult ---");

		// Cleared only after the final result has been handed to handleResult; until then
		// listenForEnroll rejects new calls with -4.
		isWaitingEnroll = false;
		isRunEnroll = false;
	}

	/**
	 * Checks and flag setting happen under the lock, but the blocking capture runs outside it, so
	 * synchronized methods such as close can run and cancel it meanwhile. Device errors during
	 * capture are not thrown; they come back as a result code in the returned operationResult.
	 */
	public FingerprintOperationResult waitForFingerprint(int timeout) throws DeviceException {
		Debug.debug("<<<<<fingerprint waitForFingerprint");
		synchronized (this) {
			checkNotOpened();
			checkPending();
			checkAndTransferTimeout(timeout);

			isRun = true;
			isWaiting = true;
		}

		waitForFingerprintBody(timeout);

		isWaiting = false;
		isRun = false;
		Debug.debug("fingerprint waitForFingerprint>>>>>");
		return operationResult;
	}

	/**
	 * Same checks as waitForFingerprint. The flags set here are cleared by
	 * ListenForFingerprintThread after the result is delivered, not by this method.
	 */
	synchronized public void listenForFingerprint(OperationListener listener, int timeout) throws DeviceException {
		Debug.debug("<<<<<fingerprint listenForFingerprint");
		checkNotOpened();
		checkPending();
		checkNull(listener);
		checkAndTransferTimeout(timeout);

		isRun = true;
		isWaiting = true;

		new ListenForFingerprintThread(listener, timeout).start();
		Debug.debug("fingerprint listenForFingerprint>>>>>");
	}

	/**
	 * Builds a fresh result, captures a feature and images through the open path, and stores them
	 * with result code 1. Any DeviceException during the capture is converted into a result code
	 * by dealWithDeviceException instead of propagating.
	 */
	private void waitForFingerprintBody(int timeout) {
		Debug.debug("<<<<<fingerprint waitForFingerprintBody");
		byte[] fingerprintFeature = null;
		Bitmap fingerprintBitmap = null;
		byte[] fingerprintWsqImage = null;
		operationResult = new FingerprintOperationResultImpl();
		try {
			checkTimeoutBefore(timeout);
			checkNotWaiting();
			// Path 0 gives no raw image bytes, so its Fingerprint carries a null WSQ image.
			if (openLogicalID == 0) {
				Debug.debug("<<<<<fingerprint waitForFingerprintBody  getFeature");
				fingerprintFeature = getFeature(timeout);
				Debug.debug("fingerprint waitForFingerprintBody  getFeature>>>>>");
				fingerprintBitmap = getImage();
				Debug.debug("fingerprintBitmap:"+fingerprintBitmap);
			} else if (openLogicalID == 1 || openLogicalID == 2) {
				Debug.debug("<<<<<fingerprint waitForFingerprintBody  getIsoFeature");
				// Logical ID 1 requests feature type 1 and ID 2 requests type 5, matching the
				// mapping used for enrolled features.
				fingerprintFeature = getIsoFeature(timeout, ((openLogicalID == 1) ? 1 : 5));
				Debug.debug("fingerprint waitForFingerprintBody  getIsoFeature>>>>>");
				fingerprintBitmap = getIsoImage(0);
				fingerprintWsqImage = getWsqImage(4);
				Debug.debug("fingerprintBitmap:"+fingerprintBitmap);
				Debug.debug("fingerprintWsqImage:"+fingerprintWsqImage);
			}
			Fingerprint fp = new Fingerprint();
			fp.setFeature(fingerprintFeature);
			fp.setImage(fingerprintBitmap);
			fp.setWsqImage(fingerprintWsqImage);
			operationResult.setFingerprint(fp);
			operationResult.setResultCode(1);
		} catch (DeviceException e) {
			e.printStackTrace();
			dealWithDeviceException(e);
		}
		Debug.debug("fingerprint waitForFingerprintBody>>>>>");
	}

	/**
	 * The native call fills a 100 KB buffer and reports size, width and height through one-element
	 * arrays. Only the first imageSize[0] bytes are decoded, and BitmapFactory returns null if
	 * they cannot be decoded.
	 */
	private Bitmap getImage() throws DeviceException {
		Bitmap fingerprintBitmap;
		byte[] tmpImage = new byte[1024 * 100];
		int[] imageSize = new int[1];
		int[] iWidth = new int[1];
		int[] iHeight = new int[1];
		int result = FingerPrintInterface.getLastImage(tmpImage, tmpImage.length, imageSize, iWidth, iHeight);
		if (result < 0) {
			fingerprintBitmap = null;
			throwsExceptionByErrorResult(result);
		} else {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.outWidth = iWidth[0];
			opts.outHeight = iHeight[0];
			fingerprintBitmap = BitmapFactory.decodeByteArray(tmpImage, 0, imageSize[0], opts);
		}
		return fingerprintBitmap;
	}

	/**
	 * The native call writes into a 4096-byte buffer and reports the used size through
	 * iFeatureSize; subByteArray trims the buffer to that size.
	 */
	private byte[] getFeature(int timeout) throws DeviceException {
		byte[] fingerprintFeature;
		int[] iFeatureSize = new int[1];
		byte[] feature = new byte[4096];
		int result = FingerPrintInterface.getFea(feature, feature.length, iFeatureSize, timeout);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		fingerprintFeature = ByteConvert2.subByteArray(feature, iFeatureSize[0]);
		return fingerprintFeature;
	}

	/**
	 * Maps device error codes onto result codes: -4 becomes 2, -3 becomes -4, and every other code
	 * becomes -3. For example, an exception with code -3 leaves operationResult with result code
	 * -4.
	 */
	private void dealWithDeviceException(DeviceException deviceException) {
		switch (deviceException.getCode()) {
		case -4:
			operationResult.setResultCode(2);
			break;

		case -3:
			operationResult.setResultCode(-4);
			break;
		default:
			operationResult.setResultCode(-3);
			break;
		}
	}

	/**
	 * Rejects devices opened with logical ID 0 by throwing -2, so ISO-only methods fail on the
	 * basic path.
	 */
	private void checkOpenedIsoDevice() throws DeviceException {
		if (openLogicalID == 0) {
			throw new DeviceException(-2);
		}
	}

	@Override
	public void checkNotOpened() throws DeviceException {
		super.checkNotOpened();
	}

	private void checkIsRunEnroll() throws DeviceException {
		if (isRunEnroll) {
			throw new DeviceException(-6);
		}
	}

	/**
	 * Blocking ISO enrollment into the given index. The flags are cleared as soon as the native
	 * call returns, before its result is checked, so a negative result still leaves the device
	 * idle when the exception is thrown.
	 */
	@Override
	public int enroll(int index, int timeout) throws DeviceException {
		Debug.debug("<<<<<fingerprint enroll");
		checkNotOpened();
		checkOpenedIsoDevice();
		checkPending();
		checkNull(index);
		checkNull(timeout);

		isRun = true;
		isWaiting = true;
		int result = IsoFingerPrintInterface.enroll(index, timeout);
		isWaiting = false;
		isRun = false;
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("fingerprint enroll>>>>>");
		return result;
	}

	@Override
	public int verifyAll(int timeout) throws DeviceException {
		Debug.debug("<<<<<fingerprint verifyAll");
		checkNotOpened();
		checkOpenedIsoDevice();
		checkPending();
		checkNull(timeout);

		isRun = true;
		isWaiting = true;
		int result = IsoFingerPrintInterface.verifyAll(timeout);
		isWaiting = false;
		isRun = false;
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("fingerprint verifyAll>>>>>");
		return result;
	}

	@Override
	public int delAllFingers() throws DeviceException {
		Debug.debug("<<<<<fingerprint delAllFingers");
		checkNotOpened();
		checkOpenedIsoDevice();
		checkPending();

		int result = IsoFingerPrintInterface.delAllFingers();
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("fingerprint delAllFingers>>>>>");
		return result;
	}

	@Override
	public int delFinger(int index) throws DeviceException {
		Debug.debug("<<<<<fingerprint delFinger");
		checkNotOpened();
		checkOpenedIsoDevice();
		checkPending();
		checkNull(index);
		int result = IsoFingerPrintInterface.delFinger(index);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("fingerprint delFinger>>>>>");
		return result;
	}

	@Override
	public int verifyAgainstUserId(int index, int timeout) throws DeviceException {
		Debug.debug("<<<<<fingerprint verifyAgainstUserId");
		checkNotOpened();
		checkOpenedIsoDevice();
		checkPending();
		checkNull(index);
		checkNull(timeout);

		isRun = true;
		isWaiting = true;
		int result = IsoFingerPrintInterface.verifyAgainstUserId(index, timeout);
		isWaiting = false;
		isRun = false;
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("fingerprint verifyAgainstUserId>>>>>");
		return result;
	}

	@Override
	public int verifyAgainstFingerprint(Fingerprint template, int timeout) throws DeviceException {
		Debug.debug("<<<<<fingerprint verifyAgainstFingerprint");
		checkNotOpened();
		checkOpenedIsoDevice();
		checkPending();
		checkNull(template);
		checkNull(timeout);

		isRun = true;
		isWaiting = true;
		int result = IsoFingerPrintInterface.verifyAgainstFeature(template.getFeature(), timeout);
		isWaiting = false;
		isRun = false;
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("fingerprint verifyAgainstFingerprint>>>>>");
		return result;
	}

	@Override
	public int[] listAllFingersStatus() throws DeviceException {
		Debug.debug("<<<<<fingerprint listAllFingersStatus");
		checkNotOpened();
		checkOpenedIsoDevice();
		checkPending();
		// The native call fills a fixed 100-slot array, which is returned whole; a non-negative
		// native result only signals success and is not used to trim the array.
		int[] zhizhen = new int[100];
		int result = IsoFingerPrintInterface.listAllFingersStatus(zhizhen);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("fingerprint listAllFingersStatus>>>>>");
		return zhizhen;
	}

	@Override
	public int storeFeature(int index, Fingerprint template) throws DeviceException {
		Debug.debug("<<<<<fingerprint storeFeature");
		checkNotOpened();
		checkOpenedIsoDevice();
		checkPending();
		checkNull(index);
		checkNull(template);
		int result = IsoFingerPrintInterface.storeFeature(index, template.getFeature());
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("fingerprint storeFeature>>>>>");
		return result;
	}

	/**
	 * Asks the native layer for an image of the given type at a fixed 256 by 360 size. The
	 * returned byte count n means the first n bytes of the 100 KB buffer are decoded.
	 */
	private Bitmap getIsoImage(int type) throws DeviceException {
		Bitmap bitmap = null;
		Debug.debug("<<<<<fingerprint getIsoImage");
		byte[] data = new byte[1024 * 100];
		int w = 256;
		int h = 360;
		int result = IsoFingerPrintInterface.getImage(data, w, h, type);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.outWidth = w;
			opts.outHeight = h;
			bitmap = BitmapFactory.decodeByteArray(data, 0, result, opts);
		}
		Debug.debug("fingerprint getIsoImage , result = " + result + ">>>>>");
		return bitmap;
	}

	/**
	 * Uses the same native image call with a caller-chosen type, but copies exactly the returned
	 * number of bytes instead of decoding them.
	 */
	private byte[] getWsqImage(int type) throws DeviceException {
		Debug.debug("<<<<<fingerprint getWsqImage");
		byte[] data = new byte[1024 * 100];
		int w = 256;
		int h = 360;
		int result = IsoFingerPrintInterface.getImage(data, w, h, type);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
			return null;
		}

		byte[] wsqData = new byte[result];
		System.arraycopy(data, 0, wsqData, 0, result);
		Debug.debug("fingerprint getWsqImage>>>>>");
		return wsqData;
	}

	/**
	 * getFeaExt returns the feature length, which is used to trim the 8192-byte buffer.
	 */
	private byte[] getIsoFeature(int timeout, int type) throws DeviceException {
		Debug.debug("<<<<<fingerprint getIsoFeature");
		byte[] fingerprintFeature;
		byte[] feature = new byte[8192];
		int result = IsoFingerPrintInterface.getFeaExt(feature, timeout, type);

		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}

		fingerprintFeature = ByteConvert2.subByteArray(feature, result);
		Debug.debug("fingerprint getIsoFeature , getFeaExt result = " + result + ">>>>>");
		return fingerprintFeature;
	}

	@Override
	public Fingerprint getFingerprint(int userID, int type) throws DeviceException {
		Debug.debug("<<<<<fingerprint getFingerprint for userID, type");
		checkNotOpened();
		checkOpenedIsoDevice();
		checkPending();
		checkNull(userID);
		checkNull(type);
		Fingerprint fp = new Fingerprint();
		fp.setFeature(getIsoFeature(-1, type));
		fp.setImage(getIsoImage(type));
		fp.setWsqImage(getWsqImage(4));
		Debug.debug("fingerprint getFingerprint for userID, type>>>>>");
		return fp;
	}

	@Override
	public Fingerprint getFingerprint(int type) throws DeviceException {
		Debug.debug("<<<<<fingerprint getFingerprint for type");
		checkNotOpened();
		checkOpenedIsoDevice();
		checkPending();
		checkNull(type);
		Fingerprint fp = new Fingerprint();
		fp.setFeature(getIsoFeature(-1, type));
		fp.setImage(getIsoImage(type));
		fp.setWsqImage(getWsqImage(4));
		Debug.debug("fingerprint getFingerprint for type>>>>>");
		return fp;
	}

	@Override
	public int convertFormat(Fingerprint fp1, int format1, Fingerprint fp2, int format2) throws DeviceException {
		Debug.debug("<<<<<fingerprint convertFormat");
		checkNotOpened();
		checkOpenedIsoDevice();
		checkPending();
		checkNull(fp1);
		checkNull(format1);
		checkNull(fp2);
		checkNull(format2);
		int result = IsoFingerPrintInterface.convertFormat(fp1.getFeature(), format1, fp2.getFeature(), format2);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("fingerprint convertFormat>>>>>");
		return result;
	}

	@Override
	public int getId() throws DeviceException {
		Debug.debug("<<<<<fingerprint getId");
		checkNotOpened();
		checkOpenedIsoDevice();
		checkPending();
		int result = IsoFingerPrintInterface.getId();
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("fingerprint getId>>>>>");
		return result;
	}

	/**
	 * 建立aidl通信
	 * 
	 */
	private void bindFpAidl() throws DeviceException {
		Debug.debug("<<<<<fingerprint bindFpAidl");
		Context ctx = POSTerminalImpl.getAndoridContext();
		int version = SystemUtil.getAPPVersionCodeFromAPP(ctx, PACKAGE_NAME);
		if (version >= 81) {
			if (isMainThread()) {
				// application on its main thread
				throw new DeviceException(-2, "The exception that is thrown when an application attempts to perform a Time-consuming operation on its main thread.");
			}
			
			Intent intent = new Intent();
			intent.setClassName(PACKAGE_NAME, SERVICE_NAME);
			// The service is started before it is bound, which is why close stops it in addition
			// to unbinding.
			ctx.startService(intent);
			
			// Starts with no permits, so tryAcquire below waits until onServiceConnected releases
			// one or three seconds pass.
			final Semaphore semaphore = new Semaphore(0);
			conn = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {

					}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Debug.debug("<<<<<fingerprint FpConnection onServiceConnected");
						mFpService = IFPHelper.Stub.asInterface(service);
						semaphore.release();
		Debug.debug("fingerprint onServiceConnected FpService = " + mFpService + ">>>>>");

			}
			};
			
			ctx.bindService(intent, conn, Context.BIND_AUTO_CREATE);
			try {
				// The tryAcquire result is not checked. If the connection arrives later, open
				// returns first and mFpService is filled in whenever onServiceConnected runs;
				// until then the service methods throw -2.
				semaphore.tryAcquire(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}else {
			Debug.debug("The version of the system app is too low, the mFpService aidl api is not supported." + "(current system version code is " + version + ")");
		}
		Debug.debug("fingerprint bindFpAidl>>>>>");
	}

	/**
	 * Compares looper identity; on a thread with no Looper, myLooper returns null, so the result
	 * is false.
	 */
	public boolean isMainThread() {
	return Looper.getMainLooper() == Looper.myLooper();
	
	}

	@Override
	public int compare(byte[] fmdA, byte[] fmdB) throws RemoteException, DeviceException {
		Debug.debug("<<<<<fingerprint compare");
		checkNotOpened();
		checkOpenedIsoDevice();
		checkPending();
		checkNull(fmdA);
		checkNull(fmdB);
		if (mFpService == null)
			throw new DeviceException(-2);

		int result = mFpService.compare(fmdA, fmdB);
		Debug.debug("fingerprint compare result = " + result + ">>>>>");
		return result;
	}

	@Override
	public int[] identify(byte[] fmd, List fmdBBuffer, int timeout) throws RemoteException, DeviceException {
		Debug.debug("<<<<<fingerprint identify");
		checkNotOpened();
		checkOpenedIsoDevice();
		checkPending();
		checkNull(fmd);
		checkNull(fmdBBuffer);
		checkNull(timeout);
		if (mFpService == null)
			throw new DeviceException(-2);
		// 21474 is passed to identifyFmds as given, together with the caller's timeout; the
		// returned array is handed back unchanged.
		int[] result = mFpService.identifyFmds(fmd, fmdBBuffer, 21474, timeout);
		Debug.debug("fingerprint identify result = " + result.length + " >>>>>");
		return result;
	}

	@Override
	public byte[] convertFormat(byte[] fmdA, int fromFormat, int toFormat) throws RemoteException, DeviceException {
		Debug.debug("<<<<<fingerprint convertFormat");
		checkNotOpened();
		checkOpenedIsoDevice();
		checkPending();
		checkNull(fmdA);
		if (mFpService == null)
			throw new DeviceException(-2);
		byte[] result = mFpService.convertFormat(fmdA, fromFormat, toFormat);
		Debug.debug("fingerprint convertFormat result = " + result.length + " >>>>>");
		return result;
	}

	@Override
	public int compareByFormat(byte[] fmdA, int formatA, byte[] fmdB, int formatB) throws RemoteException, DeviceException {
		Debug.debug("<<<<<fingerprint compareByFormat");
		checkNotOpened();
		checkOpenedIsoDevice();
		checkPending();
		checkNull(fmdA);
		checkNull(fmdB);
		if (mFpService == null)
			throw new DeviceException(-2);
		int result = mFpService.compareByFormat(fmdA, formatA, fmdB, formatB);
		Debug.debug("fingerprint compareByFormat result = " + result + " >>>>>");
		return result;
	}

	/**
	 * Worker for listenForFingerprint: runs the same capture body as waitForFingerprint, hands the
	 * shared result to the listener, and only then clears the busy flags.
	 */
	private class ListenForFingerprintThread extends Thread {
		OperationListener listener;
		int timeout;

		public ListenForFingerprintThread(OperationListener listener, int timeout) {
			this.listener = listener;
			this.timeout = timeout;
		}

		public void run() {
			waitForFingerprintBody(timeout);
			handleResult(listener, operationResult);
			isRun = false;
			isWaiting = false;
		}
	}

	/**
	 * Worker that runs listenForEnrollBody on its own thread, so listenForEnroll returns before
	 * enrollment finishes.
	 */
	private class ListenForEnrollThread extends Thread {
		private OperationListener listener;
		private int timeout;

		public ListenForEnrollThread(OperationListener listener, int timeout) {
			this.timeout = timeout;
			this.listener = listener;
		}

		@Override
		public void run() {
			listenForEnrollBody(listener, timeout);
		}
	}

}
