package com.meltatia.apiadapter.aidl;

/** The adapter service that prints and kicks the cash drawer on models D3 and W22. */
interface IApiAdapterService {
	int open(IBinder token);
	int close();
	int write(in byte[] data, int length);
	int queryStatus();
	int kickOut();
}
