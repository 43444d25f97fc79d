/*
 * Wraps the native HSMInterface calls as a device object for a payment terminal. Each public
 * operation first requires the device to be opened, then validates its arguments through
 * ParameterUtils, calls the native function, and turns a negative native result into a
 * DeviceException. Operations that return data pass a fixed-size buffer to native code and copy
 * out only as many bytes as the returned length. The shared state is the isOpened flag and
 * currentID from AbstractDevice, so open must succeed before any other call and close ends the
 * session. getEncryptedUniqueCode also reads a key ID from a content provider and derives an
 * eight-character code with two keyEncrypt passes.
 */
package com.meltatia.sdk.hsm.impl;

import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.meltatia.DeviceException;
import com.meltatia.hsm.HSMDevice;
import com.meltatia.jniinterface.HSMInterface;
import com.meltatia.sdk.impl.AbstractDevice;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.util.ByteConvertStringUtil;
import com.meltatia.sdk.util.Debug;
import com.meltatia.sdk.util.ErrorCode;
import com.meltatia.sdk.util.SystemUtil;
import com.unionpay.cloudpos.hsm.HSMDeviceForUnionpay;

import javax.security.auth.x500.X500Principal;

public class HSMDeviceImpl extends AbstractDevice implements HSMDeviceForUnionpay {

	/**
	 * Single shared instance, created on the first getInstance call and reused by every later
	 * call.
	 */
	private static HSMDevice instance;

	/**
	 * Holds the same text as TAG; both tags are used for logging in this class.
	 */
	public static final String APP_TAG = "HSMDeviceImpl";

	private static final String TAG = "HSMDeviceImpl";

	protected HSMDeviceImpl() {
		super();
	}

	/**
	 * The constructor is protected, so other code reaches the device through this lazy accessor
	 * rather than constructing it.
	 */
	public static HSMDevice getInstance() {
		if (instance == null) {
			instance = new HSMDeviceImpl();
		}
		return instance;
	}

	@Override
	public void open() throws DeviceException {
		open(0);
	}

	@Override
	public synchronized void close() throws DeviceException {
		Debug.debug("<<<<<hsm close");
		checkNotOpened();
		int result = HSMInterface.close();
		isOpened = false;
		Log.d(APP_TAG, "invoke close method , result = " + result);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("hsm close>>>>>");
	}

	@Override
	public void cancelRequest() throws DeviceException {
		checkNotOpened();
		throw new DeviceException(-4);
	}

	@Override
	public void open(int currentID) throws DeviceException {
		Debug.debug("<<<<<hsm open");
		checkOpened();
		checkDefaultID(currentID);
		int result = HSMInterface.open();
		Log.d(APP_TAG, "invoke open method , result = " + result);
		// A negative native code is first translated: -13 on any model, or -200 on a Wizarpos
		// model, becomes DeviceException(-5), and any other code is reported with the raw native
		// value. isOpened and currentID change only when the open succeeds.
		if (result < 0) {
			int errorCode = ErrorCode.transfer2SoftWareErrorCode(result);
			boolean isModelWizarpos = SystemUtil.isModelWizarpos();
			if (errorCode == -13 || (isModelWizarpos == true && errorCode == -200)) {
				throw new DeviceException(-5);
			} else {
				throw new DeviceException("open error! Error code = " + result);
			}
		}
		isOpened = true;
		this.currentID = currentID;
		Debug.debug("hsm open>>>>>");
	}

	/**
	 * Get tamper status.
	 * 
	 * return true:The status of the tamper test is broken. false:The status of
	 * the tamper test is working.
	 */
	@Override
	public boolean isTampered() throws DeviceException {
		Debug.debug("<<<<<hsm isTampered");
		checkNotOpened();
		
		boolean result = false;
		
		int r = HSMInterface.isTampered();
		Log.d(APP_TAG, "invoke isTampered method , result = " + r);
		
		// Raw status is read the same way on every model; only its interpretation depends on the
		// model string.
		String model = SystemUtil.getSystemModel();
		if(model.equals("WIZARPOS_1")||model.equals("WIZARPOS 1")){
			// On this model any non-zero status means tampered.
			if(r == 0){
				result = false;
			}else{
				result = true;
			}
			Debug.debug("hsm isTampered>>>>>");
			return result;
		}else{
		Debug.debug("hsm isTampered>>>>>");
		// Any model not matched above treats only values strictly above 0x8000 as tampered, so
		// 0x8000 gives false and 0x8001 gives true.
		if(r > 0x8000){
			result = true;
		} else {
			result = false;
		}
		}
		return result;
	}

	/**
	 * The result of the smart chip detection and the decomposing incident are
	 * transported to the application.
	 */
	public int getIsTampered() throws DeviceException {
		// Returns the unmodified native status, without the model-specific threshold that
		// isTampered applies.
		checkNotOpened();
		
		int r = HSMInterface.isTampered();
		Log.d(APP_TAG, "invoke isTampered method , result = " + r);
		
		return r;
	}

	/**
	 * This method is used for generating a random number. Parameters: size --
	 * the size of the random
	 */
	@Override
	public byte[] generateRandom(int size) throws DeviceException {
		Debug.debug("<<<<<hsm generateRandom");
		checkNotOpened();
		ParameterUtils.checkLengthByInt(size);
		int result = 0;
		// The caller's size is used directly as the buffer length after validation, and native
		// code fills this array in place.
		byte[] rand = new byte[size];
		result = HSMInterface.getRandom(rand, rand.length);
		Log.d(APP_TAG, "invoke isTampered method , result = " + result);
		if (result < 0) {
			throw new DeviceException(-6, "generateRandom error! Error code = " + result);
		}
		Debug.debug("hsm generateRandom>>>>>");
		return rand;
	}

	@Override
	public void generateKeyPair(String alias, int algorithm, int keysize) throws DeviceException {
		Debug.debug("<<<<<hsm generateKeyPair");
		checkNotOpened();
		ParameterUtils.checkAlgorithm(algorithm);
		ParameterUtils.checkAlgorithmKeySize(keysize);
		ParameterUtils.checkAlias(alias);
		// algorithm is only validated; the native call always receives the constant 1 as its
		// algorithm argument. A native -13 becomes DeviceException(-5), and any other negative
		// code becomes -6.
		int r = HSMInterface.generateKeyPair(alias, 1, keysize);
		Log.d(APP_TAG, "invoke generateKeyPair method , result = " + r);
		if (r < 0) {
			if (r == -13) {
				throw new DeviceException(-5);
			}
			throw new DeviceException(-6, "generateKeyPair error! Error code = " + r);
		}
		Debug.debug("hsm generateKeyPair>>>>>");
	}

	@Override
	public boolean injectPublicKeyCertificate(String alias, String issuerAlias, byte[] bCert, int certFormat)
			throws DeviceException {
		Debug.debug("<<<<<hsm injectPublicKeyCertificate");
		checkNotOpened();
		ParameterUtils.checkAlias(alias);
		ParameterUtils.checkAlias(issuerAlias);
		ParameterUtils.checkBuff(bCert);
		ParameterUtils.checkCertFormat(certFormat);
		// Both alias and issuerAlias go through the same alias check, and the full certificate
		// length is passed to native code.
		int result = HSMInterface.injectPublicKeyCertificate(alias, issuerAlias, bCert, bCert.length, certFormat);
		Log.d(APP_TAG, "invoke injectPublicKeyCertificate method , result = " + result);
		if (result < 0) {
			if (result == -13) {
				throw new DeviceException(-5);
			}
			throw new DeviceException(-6, "injectPublicKeyCertificate error! Error code = " + result);
		}
		Debug.debug("hsm injectPublicKeyCertificate>>>>>");
		return true;
	}

	@Override
	public boolean injectRootCertificate(int certificateType, String alias, byte[] bCert, int certFormat)
			throws DeviceException {
		Debug.debug("<<<<<hsm injectRootCertificate");
		checkNotOpened();
		ParameterUtils.checkRootCertType(certificateType);
		ParameterUtils.checkAlias(alias);
		ParameterUtils.checkBuff(bCert);
		ParameterUtils.checkCertFormat(certFormat);
		int result = HSMInterface.injectRootCertificate(certificateType, alias, bCert, bCert.length, certFormat);
		Log.d(APP_TAG, "invoke injectRootCertificate method , result = " + result);
		if (result < 0) {
			if (result == -13) {
				throw new DeviceException(-5);
			}
			throw new DeviceException(-6, "injectRootCertificate error! Error code = " + result);
		}
		Debug.debug("hsm injectRootCertificate>>>>>");
		return true;
	}

	@Override
	public byte[] getCertificate(int certType, String alias, int certFormat) throws DeviceException {
		Debug.debug("<<<<<hsm getCertificate");
		checkNotOpened();
		ParameterUtils.checkCertType(certType);
		ParameterUtils.checkAlias(alias);
		ParameterUtils.checkCertFormat(certFormat);
		// Native code writes at most 8196 bytes here and returns the real length. Zero is treated
		// as a failure as well as negatives, so an empty certificate is never returned.
		byte[] cert = new byte[8196];
		int result = HSMInterface.getCertificate(certType, alias, cert, cert.length, certFormat);
		Log.d(APP_TAG, "invoke getCertificate method , result = " + result);
		if (result <= 0) {
			throw new DeviceException(-6, "getCertificate error! Error code = " + result);
		}
		// Trims the buffer to the returned length; for example, a result of 900 yields a 900-byte
		// array holding the first 900 bytes written.
		byte[] retCert = new byte[result];
		System.arraycopy(cert, 0, retCert, 0, result);
		Debug.debug("hsm getCertificate>>>>>");
		return retCert;
	}

	@Override
	public boolean deleteCertificate(int certType, String alias) throws DeviceException {
		Debug.debug("<<<<<hsm deleteCertificate");
		checkNotOpened();
		ParameterUtils.checkCertType(certType);
		ParameterUtils.checkAlias(alias);
		int result = HSMInterface.deleteCertificate(certType, alias);
		Log.d(APP_TAG, "invoke getCertificate method , result = " + result);
		if (result < 0) {
			if (result == -13) {
				throw new DeviceException(-5);
			}
			throw new DeviceException(-6, "deleteCertificate error! Error code = " + result);
		}
		
		Debug.debug("hsm deleteCertificate>>>>>");
		return true;
	}

	/**
	 * This method is used for querying certificate labels of the given
	 * certificate type.
	 */
	@Override
	public String[] queryCertificates(int certType) throws DeviceException {
		Debug.debug("<<<<<hsm queryCertificates");
		checkNotOpened();
		ParameterUtils.checkCertType(certType);
		int result;
		String strCertLabels;
		// Native code writes the labels into 256 bytes as text separated by colons and returns the
		// used length.
		byte[] buff = new byte[256];
		result = HSMInterface.queryCertLabels(certType, buff, buff.length);
		Log.d(APP_TAG, "invoke queryCerts method , result = " + result);
		if (result < 0) {
			if (result == -13) {
				throw new DeviceException(-5);
			}
			throw new DeviceException(-6, "deleteCertificate error! Error code = " + result);
		}
		// new String decodes the whole 256-byte buffer with the platform default charset, and the
		// native length is then applied as a character count. An empty result returns null rather
		// than an empty array; otherwise, for example, "a:b" gives the two labels a and b.
		strCertLabels = new String(buff);
		String substring = strCertLabels.substring(0, result);
		if (substring.equals("")) {
			return null;
		}
		String[] labels = substring.split(":");
		Debug.debug("hsm queryCertificates>>>>>");
		return labels;
	}

	@Override
	public boolean deleteKeyPair(String alias) throws DeviceException {
		Debug.debug("<<<<<hsm deleteKeyPair");
		checkNotOpened();
		ParameterUtils.checkAlias(alias);
		int result;
		boolean isLogoCup = SystemUtil.isLogoCUP();
		// On UnionPay-branded devices the alias pk2048 is routed to the dedicated private-key
		// delete. That path reports failure by returning false instead of throwing, and it skips
		// the closing debug trace.
		if (isLogoCup && alias.equals("pk2048")) {// UnionPay private key
			result = HSMInterface.deleteUnionPayPrivateKey();
			Log.d(APP_TAG, "invoke deleteUnionPayPrivateKey method , result = " + result);
			if (result < 0) {
				return false;
			}
			return true;
			
		} else {
			result = HSMInterface.deleteKeyPair(alias);
			Log.d(APP_TAG, "invoke deleteKeyPair method , result = " + result);
			if (result < 0) {
				if (result == -13) {
					throw new DeviceException(-5);
				}
				throw new DeviceException(-6, "deleteCertificate error! Error code = " + result);
			}
			Debug.debug("hsm deleteKeyPair>>>>>");
			return true;
		}


	}
	
	/**
	 * This method is used for generating a Certificate Signing Request.
	 * Parameters: alias -- the alias of key pair subjectName -- the subject
	 * distinguished name
	 */
	@Override
	public byte[] generateCSR(String alias, X500Principal subjectName) throws DeviceException {
		Debug.debug("<<<<<hsm generateCSR");
		checkNotOpened();
		ParameterUtils.checkAlias(alias);
		// The distinguished name string sent to native code is whatever checkX500PrincipalForCN
		// returns for the principal.
		String dn = ParameterUtils.checkX500PrincipalForCN(subjectName);
		// Holds up to 8192 bytes of native output; as with getCertificate, a result of zero or
		// less is an error and the copy is trimmed to the result.
		byte[] bCsr = new byte[8192];
		int result = HSMInterface.generateCSR(alias, dn, bCsr, bCsr.length);
		Log.d(APP_TAG, "invoke generateCSR method , result = " + result);
		if (result <= 0) {
			throw new DeviceException(-6, "deleteCertificate error! Error code = " + result);
		}
		byte[] retCsr = new byte[result];
		System.arraycopy(bCsr, 0, retCsr, 0, result);
		Debug.debug("hsm generateCSR>>>>>");
		return retCsr;
	}

	@Override
	public byte[] encrypt(int alg, String alias, byte[] bInput) throws DeviceException {
		Debug.debug("<<<<<hsm encrypt");
		checkNotOpened();
		ParameterUtils.checkAlias(alias);
		ParameterUtils.checkAlgorithm(alg);
		ParameterUtils.checkBuff(bInput);
		// alg is validated but not passed on; native code writes at most 256 bytes and returns how
		// many it used.
		byte[] bOutput = new byte[256];
		int result = HSMInterface.doRSAEncrypt(alias, bInput, bOutput, bOutput.length);
		Log.d(APP_TAG, "invoke doRSAEncrypt method , result = " + result);
		if (result <= 0) {
			throw new DeviceException(-6, "encrypt error! Error code = " + result);
		}
		byte[] retOutput = new byte[result];
		System.arraycopy(bOutput, 0, retOutput, 0, result);
		Debug.debug("hsm encrypt>>>>>");
		return retOutput;
	}

	@Override
	public byte[] decrypt(int alg, String alias, byte[] bInput) throws DeviceException {
		Debug.debug("<<<<<hsm decrypt");
		checkNotOpened();
		ParameterUtils.checkAlias(alias);
		ParameterUtils.checkAlgorithm(alg);
		ParameterUtils.checkBuff(bInput);
		// Follows the same steps as encrypt, with a 256-byte output limit and a trimmed copy, but
		// calls the decrypt native function.
		byte[] bOutput = new byte[256];
		int result = HSMInterface.doRSADecrypt(alias, bInput, bOutput, bOutput.length);
		Log.d(APP_TAG, "invoke doRSAEncrypt method , result = " + result);
		if (result <= 0) {
			throw new DeviceException(-6, "encrypt error! Error code = " + result);
		}
		byte[] retOutput = new byte[result];
		System.arraycopy(bOutput, 0, retOutput, 0, result);
		Debug.debug("hsm decrypt>>>>>");
		return retOutput;
	}

	@Override
	public long getFreeSpace() throws DeviceException {
		// Always throws DeviceException(-2) once the device is open.
		checkNotOpened();
		Log.e(APP_TAG,
				"Programmer no implement  this method . The programmer has been on the keyboard to write code. ");
		throw new DeviceException(-2);
	}
	
	
	/**
	 * 注入银联加密私钥
	 */
	@Override
	public boolean injectPrivateKey(byte[] buff, int type)
			throws DeviceException {
		Debug.debug("<<<<<hsm injectPrivateKey");
        checkNotOpened();
        Log.d(APP_TAG, "invoke injectPrivateKey method dataFormat = " + type);
        // type is validated with the certificate-format rule and is otherwise only logged. The key
        // bytes are stored only on UnionPay-branded devices, and a non-negative native result
        // means success.
        ParameterUtils.checkCertFormat(type);
        ParameterUtils.checkBuff(buff);
		boolean isLogoCup = SystemUtil.isLogoCUP();
		if (isLogoCup) {
			int result = HSMInterface.saveUnionPayPrivateKey(buff, buff.length);
			Log.e(APP_TAG, "invoke injectPrivateKey method finished:" + "result " + result);
			if(result >= 0 ){
				return true;
			} else {
				return false;
			}
		} else {
        	// Devices that are not UnionPay-branded get false rather than an exception.
        	Log.e(APP_TAG, "invoke injectPrivateKey method failed: moudle not cup.");
        }
		Debug.debug("hsm injectPrivateKey>>>>>");
		return false;
	}

	@Override
	public String getEncryptedUniqueCode(String custom_id,  String rand_num) throws DeviceException {
		
		Debug.debug("<<<<<hsm getEncryptedUniqueCode");
        // Stays 0 when the provider returns no row or the query throws, and 0 is then used as the
        // key ID.
        int keyID = 0;
		
		Cursor cursor = null;
		try {
			Uri uri = Uri.parse("content://com.com.meltatia.terminal.provider/query");
			// Looks up the row for this app's package name and reads its keyID column. Any
			// exception is logged and swallowed, and the finally block always closes the cursor.
			cursor = POSTerminalImpl.getAndoridContext().getContentResolver().query(uri, new String[] { "keyID" }, "packageName=?", new String[] { POSTerminalImpl.getAndoridContext().getPackageName() }, null);
			if ((cursor != null) && (cursor.moveToNext())) {
				keyID = cursor.getInt(0);
				Log.d(TAG, String.format("find keyID : %d", keyID));
			}
			
		} catch (Exception e) {
			Log.e(TAG, "find sn failed:" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		Log.d(TAG, "uniqueCode:" + custom_id);
		Log.d(TAG, "randomFactor:" + rand_num);
		Log.d(TAG, "keyID:" + keyID);
		
		// The open check comes after the provider lookup, so that lookup runs even when the device
		// is closed.
		checkNotOpened();
		
        try {
           // Returns null, not an exception, when the key is absent or the driver lacks
           // isKeyExist.
           if (!HSMInterface.isKeyExist(keyID, 0)) {
              Log.e(APP_TAG, "未注入银联统一密钥:" + keyID);
               return null; 
           }
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "驱动不支持该操作.");
            e.printStackTrace();
            return null; 
        }
		// String concatenation turns a null argument into the text "null". The bytes use the
		// platform default charset.
		byte[] source = (custom_id + rand_num).getBytes();
		int len = source.length % 16;
		// Pads with zero bytes to a whole number of 16-byte blocks, which the XOR loop below needs
		// to avoid reading past the end. For example, 20 bytes leave a remainder of 4, so 12 zeros
		// are appended, giving 32.
		if (len != 0) {
			Log.d(TAG, "remainder : " + len);
			byte[] dest = new byte[16 - len];
			source = concatBuff(source, dest); 
		}
		Log.d(TAG, "source:" + ByteConvertStringUtil.bytesToHexString(source, true));
		
		// XOR all 16-byte blocks together
		byte[] temp = new byte[16];
		// The inner loop advances i, so each pass folds the next 16 bytes into temp. Empty input
		// leaves temp all zeros.
		for (int i = 0; i < source.length; ) {
			for (int j = 0; j < 16; j++) {
				temp[j] ^= source[i++];
			}
		}
		
		
		String tempHex = ByteConvertStringUtil.bytesToHexString(temp, true); 
		// Splits the hex text after its first 16 characters. The XOR loop further down reads 16
		// bytes of hexB, so it assumes hexB is at least 16 characters long.
		String hexA = tempHex.substring(0, 16);
		String hexB = tempHex.substring(16);
		

		// The first keyEncrypt pass works on the ASCII bytes of the hex text, not on the raw XOR
		// result.
		byte[] sm4A_out = calculateSM4(hexA.getBytes(),keyID); 
		if (sm4A_out != null) {
		
			byte[] sm4B = hexB.getBytes(); 

			// The second block is mixed in by XORing it with the first pass output, reusing temp
			// as the buffer.
			for (int i = 0; i < 16; i++) {
				temp[i] = (byte) (sm4A_out[i] ^ sm4B[i]);
			}
			
		
			byte[] encryptVal = calculateSM4(temp,keyID); 
			if (encryptVal != null) {
				String tmp = ByteConvertStringUtil.bytesToHexString(encryptVal, true);
		
				Debug.debug("hsm getEncryptedUniqueCode>>>>>");
				// Keeps only the first 8 hex characters of the second pass, in upper case. Either
				// pass returning null makes the whole method return null.
				return tmp.substring(0, 8).toUpperCase();
			}
		}
		Debug.debug("hsm getEncryptedUniqueCode>>>>>");
		return null;
	}
	
	/**
	 * Calls keyEncrypt with the key ID and fixed zero arguments. It returns the same array it was
	 * given when the native result is positive, and null when the result is not positive or the
	 * method is missing.
	 */
	private byte[] calculateSM4(byte[] str,int keyID){
		Debug.debug("<<<<<hsm calculateSM4");
		int result = -1;
		try {
			result = HSMInterface.keyEncrypt(keyID, 0, 0, str, new byte[0]);
			if (result  > 0) {
				Debug.debug("hsm calculateSM4>>>>>");
				return str;
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			Log.e(TAG, "calculateSM4 failed! reason : not found keyEncrypt method.");
		}
		Debug.debug("hsm calculateSM4>>>>> null");
		return null; 
	}
	
	private byte[] concatBuff(byte[]... buffs) {
		// A null or empty argument list gives an empty array.
		if (buffs == null || buffs.length < 1) {
			return new byte[0];
		}
		// Sums every length first so the output is allocated once. The arrays are then copied in
		// argument order, so a 20-byte array followed by 12 zeros yields 32 bytes.
		int totalSize = 0;
		for (byte[] b : buffs) {
			totalSize = totalSize + b.length;
		}
		byte[] ret = new byte[totalSize];
		int index = 0;
		for (byte[] b : buffs) {
			System.arraycopy(b, 0, ret, index, b.length);
			index = index + b.length;
		}
		return ret;
	}

	@Override
	public boolean resetSensorStatus() throws DeviceException {
		Debug.debug("<<<<<hsm resetSensorStatus");
		checkNotOpened();
		  int result = HSMInterface.resetSensorStatus();
	        Log.d(APP_TAG, "hsm resetSensorStatus,result = " + result);
	        Debug.debug("hsm resetSensorStatus>>>>>");
	        // Any non-negative native result counts as success; negative results give false
	        // instead of an exception.
	        return result>=0?true:false;
	}

}
