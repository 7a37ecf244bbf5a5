/*
 * Callback through which commands pushed by clients reach a subscriber, possibly in another
 * process. asInterface gives either the local stub or a proxy that forwards receiveCommand as one
 * string transaction, and the stub's onCall turns that transaction back into receiveCommand.
 */
package com.lannoro.vis.services.communication;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * 通讯服务把客户端主动发送的命令送给订阅者的回调，按AIDL生成的形式写出
 */
public interface AidlCommandReceiver extends IInterface {

    void receiveCommand(String str) throws RemoteException;

    abstract class AidlCommandReceiverStub extends StringCallbackStub implements AidlCommandReceiver {
        private static final String DESCRIPTOR = "com.lannoro.vis.services.communication.AidlCommandReceiver";

        public AidlCommandReceiverStub() {
            super(DESCRIPTOR);
        }

        public static AidlCommandReceiver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Within one process the binder is the stub itself, registered under DESCRIPTOR by the
            // superclass constructor, so calls go straight to it without a parcel.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof AidlCommandReceiver) {
                return (AidlCommandReceiver) local;
            }
            return new AidlCommandReceiver() {
                @Override
                public void receiveCommand(String str) throws RemoteException {
                    call(obj, DESCRIPTOR, str);
                }

                @Override
                public IBinder asBinder() {
                    return obj;
                }
            };
        }

        @Override
        void onCall(String text) throws RemoteException {
            receiveCommand(text);
        }
    }
}
