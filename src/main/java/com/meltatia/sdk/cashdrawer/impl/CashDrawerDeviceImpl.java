/*
 * Drives a cash drawer through one of two back ends chosen by the device model. On "D3" models,
 * operations go to a remote adapter service reached through Android service binding. On other
 * models, they go to native calls that return negative codes on failure. A single shared instance
 * comes from getInstance, which reads the model once. open must come before kickOut or close. On
 * D3, open starts and binds the service, and the connection callback stores the service and wakes
 * any thread waiting in checkNotOpened.
 */
package com.meltatia.sdk.cashdrawer.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.meltatia.DeviceException;
import com.meltatia.apiadapter.aidl.IApiAdapterService;
import com.meltatia.cashdrawer.CashDrawerDevice;
import com.meltatia.jniinterface.CashDrawerInterface;
import com.meltatia.sdk.common.Common;
import com.meltatia.sdk.impl.AbstractDevice;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.util.Debug;

public class CashDrawerDeviceImpl extends AbstractDevice implements CashDrawerDevice {
	/**
	 * Set only when the first instance is created; until then the empty value never matches "D3".
	 */
	private static String model = "";
	private final String PACKAGE_NAME = "com.wizarpos.apiadapter";
	private final String SERVICE_NAME = "com.wizarpos.apiadapter.service.MainService";
	
	private IApiAdapterService apiAdapterService;
	private static CashDrawerDevice instance;
	
	private AdapterConnection apiAdapterConn ;
	
	/**
	 * Lazily creates the one instance; later calls return the same object and do not read the
	 * model again.
	 */
	public static CashDrawerDevice getInstance() {
		if (instance == null) {
			instance = new CashDrawerDeviceImpl();
			model = Common.getModel();
		}
		return instance;
	}
	
	protected CashDrawerDeviceImpl() {
	
	}
	
	public void open() throws DeviceException {
		// Opens with id 0.
		open(0);
	}

	public synchronized void close() throws DeviceException {
		Debug.debug("<<<<<cashdrawer close");
		checkNotOpened();
		isOpened = false;
		if(model.equalsIgnoreCase("D3")){
			POSTerminalImpl.getAndoridContext().unbindService(apiAdapterConn);
		}else{
			int result = CashDrawerInterface.close();
			if (result < 0) {
				throwsExceptionByErrorResult(result);
			}
		}
		Debug.debug("cashdrawer close>>>>>");
	}

	public void cancelRequest() throws DeviceException {
		// Cancelling is not supported; every call throws with code -2.
		throw new DeviceException(-2);
	}
	
	@Override
	public void checkNotOpened() throws DeviceException {
		super.checkNotOpened();
		// Only D3 models go through the ApiAdapter service
		if(model.equalsIgnoreCase("D3") && apiAdapterService == null){
			// Blocks until onServiceConnected calls notifyWaiting or the 3000 timeout passes.
			waitUntilNotifyOrTimeout(3000);
			if (apiAdapterService == null) {
				throw new DeviceException(-2,"bind FpService failed,FpService =" +apiAdapterService);
			}
		}
	}

	public synchronized void open(int id) throws DeviceException {
		Debug.debug("<<<<<cashdrawer open");
		checkDefaultID(id);
		checkOpened();
		if(model.equalsIgnoreCase("D3")){
			// Marked open before binding, because the service connects later on the main thread.
			isOpened = true;
			bindAdapterAidl();
		}else{
			int result = CashDrawerInterface.open();
			if (result < 0) {
				throwsExceptionByErrorResult(result);
			} else {
				isOpened = true;
				currentID = id;
			}
		}
		Debug.debug("cashdrawer open>>>>>");
	}

	public void kickOut() throws DeviceException {
		Debug.debug("<<<<<cashdrawer kickout");
		checkNotOpened();

		if(model.equalsIgnoreCase("D3")){
			int result=0;
			try {
				result = apiAdapterService.kickOut();
			} catch (RemoteException e) {
				e.printStackTrace();
				// A binder failure is reported as error code -1, so it goes through the same error
				// path as a negative result from the service.
				result = -1;
			}
			if (result < 0) {
				throwsExceptionByErrorResult(result);
			}
		}else{
			int result = CashDrawerInterface.kickOut();
			if (result < 0) {
				// A native kick failure marks the drawer closed before the error is raised.
				isOpened = false;
				throwsExceptionByErrorResult(result);
			}
		}
		Debug.debug("cashdrawer kickout>>>>>");

	}

	public int queryStatus() throws DeviceException {
		// Status queries are not supported and always throw with code -2.
		throw new DeviceException(-2);
	}
	
	private void bindAdapterAidl() throws DeviceException {
		Debug.debug("<<<<<api adapter bindPrinterAidl");
		Context context = POSTerminalImpl.getAndoridContext();
		Intent intent = new Intent();
		intent.setClassName(PACKAGE_NAME, SERVICE_NAME);
		/*获得ApiAdapter的服务*/
		context.startService(intent);
		// One connection object is kept so that close unbinds the same object that was bound here.
		if(apiAdapterConn == null){
			apiAdapterConn = new AdapterConnection();
		}
		
		context.bindService(intent, apiAdapterConn, Context.BIND_AUTO_CREATE);
		// bindService returns before onServiceConnected runs; checkNotOpened waits for
		// apiAdapterService before it is used.
		if (isOpened ==false) {
			throw new DeviceException(-6,"bind IApiAdapterService failed,IApiAdapterService =" +apiAdapterService);
		}
		Debug.debug("api adapter bindPrinterAidl>>>>>");
	}
	private class AdapterConnection implements ServiceConnection{

		public void onServiceConnected(ComponentName name, IBinder service) {
			try {    
				// If getInterfaceDescriptor throws, the service is neither stored nor notified,
				// and checkNotOpened then times out and throws -2.
				Debug.debug("<<<<<api adapter AdapterConnection onServiceConnected + service=" + service.getInterfaceDescriptor());
				apiAdapterService = IApiAdapterService.Stub.asInterface(service);
				notifyWaiting();
				Debug.debug("api adapter onServiceConnected IApiAdapterService = " +apiAdapterService +">>>>>");
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName name) {
		}
		
	}

}
