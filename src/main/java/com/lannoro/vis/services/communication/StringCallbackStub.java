/*
 * Binder plumbing shared by the two one-method callbacks: the stub side unpacks a single string
 * and passes it to onCall, and the static call sends one from the proxy side. Both callbacks use
 * the same transaction code, so the descriptor given by the subclass is what tells them apart.
 */
package com.lannoro.vis.services.communication;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 两个回调接口共用的Binder部分：唯一的方法带一个字符串参数
 */
abstract class StringCallbackStub extends Binder implements IInterface {
    private static final int TRANSACTION_call = IBinder.FIRST_CALL_TRANSACTION;
    private final String descriptor;

    StringCallbackStub(String descriptor) {
        this.descriptor = descriptor;
        attachInterface(this, descriptor);
    }

    abstract void onCall(String text) throws RemoteException;

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == TRANSACTION_call) {
            // Fails when the token belongs to the other callback interface, so a binder of one
            // kind cannot receive the other's call.
            data.enforceInterface(descriptor);
            onCall(data.readString());
            reply.writeNoException();
            return true;
        }
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(descriptor);
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }

    /**
     * 代理一侧：通过transact把一个字符串送给远端的回调
     */
    static void call(IBinder remote, String descriptor, String text) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            data.writeString(text);
            // Blocks until the remote onCall has returned; a failure written there is rethrown by
            // readException.
            remote.transact(TRANSACTION_call, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
