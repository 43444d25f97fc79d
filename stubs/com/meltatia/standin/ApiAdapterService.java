package com.meltatia.standin;

import android.os.IBinder;

import com.meltatia.apiadapter.aidl.IApiAdapterService;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the terminal's adapter service, through which models D3 and W22 print and kick
 * the cash drawer: keeps what it is sent, counts the kicks. Register it for the adapter's
 * component with Robolectric's bindService shadow.
 */
public class ApiAdapterService extends IApiAdapterService.Stub {
	private static final int EBADF = 9;
	/** The paper has run out: queryStatus gives 0 then, 1 when ready. */
	public volatile boolean paperOut;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private IBinder client;
	private int kicks;

	@Override
	public synchronized int open(IBinder token) {
		client = token;
		return 0;
	}

	@Override
	public synchronized int close() {
		if (client == null) {
			return -EBADF;
		}
		client = null;
		return 0;
	}

	@Override
	public synchronized int write(byte[] data, int length) {
		if (client == null) {
			return -EBADF;
		}
		received.write(data, 0, length);
		return length;
	}

	@Override
	public int queryStatus() {
		return paperOut ? 0 : 1;
	}

	@Override
	public synchronized int kickOut() {
		kicks++;
		return 0;
	}

	public synchronized boolean isOpen() {
		return client != null;
	}

	public synchronized int getKickCount() {
		return kicks;
	}

	/** Everything printed since the last call. */
	public synchronized byte[] takeReceived() {
		byte[] data = received.toByteArray();
		received.reset();
		return data;
	}
}
