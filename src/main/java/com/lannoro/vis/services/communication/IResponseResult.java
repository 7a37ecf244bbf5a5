/*
 * Callback carrying the service's reply to one sendRequest back to the caller as a JSON string.
 * asInterface yields the local stub in the same process or a proxy that sends onResult as one
 * string transaction through StringCallbackStub, whose onTransact hands the string to onCall and
 * so to onResult.
 */
package com.lannoro.vis.services.communication;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * 通讯服务把客户端对一次请求的回复送回的回调，按AIDL生成的形式写出
 */
public interface IResponseResult extends IInterface {

    void onResult(String jsonResult) throws RemoteException;

    abstract class IResponseResultStub extends StringCallbackStub implements IResponseResult {
        private static final String DESCRIPTOR = "com.lannoro.vis.services.communication.IResponseResult";

        public IResponseResultStub() {
            super(DESCRIPTOR);
        }

        public static IResponseResult asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IResponseResult) {
                return (IResponseResult) local;
            }
            return new IResponseResult() {
                @Override
                public void onResult(String jsonResult) throws RemoteException {
                    // Uses the shared transaction code; the DESCRIPTOR token is what keeps this
                    // call from being accepted by an AidlCommandReceiver stub.
                    call(obj, DESCRIPTOR, jsonResult);
                }

                @Override
                public IBinder asBinder() {
                    return obj;
                }
            };
        }

        @Override
        void onCall(String text) throws RemoteException {
            onResult(text);
        }
    }
}
