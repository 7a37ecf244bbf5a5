/*
 * Binder interface to the communication service, with a Stub for the service side and a Proxy for
 * callers. Each Proxy method writes the interface token and its arguments into a parcel and sends
 * it under its own transaction code. onTransact checks the token, reads the arguments in the same
 * order, calls the implementation and writes the no-exception header followed by any string
 * result. Callback arguments travel as binders and are turned back into IResponseResult or
 * AidlCommandReceiver objects by their own asInterface.
 */
package com.lannoro.vis.services.communication;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 通讯服务的接口（服务在另一个应用中），按AIDL生成的形式写出：同进程时asInterface直接返回本地对象，
 * 否则返回通过transact传递每次调用的代理。
 */
public interface ICommunicationService extends IInterface {

    /**
     * 向ip发送数据，返回这次请求的id；对方的回复通过result送回
     */
    String sendRequest(String ip, String data, IResponseResult result) throws RemoteException;

    /**
     * 所有在线的客户端，一个JSON对象
     */
    String getServiceInfo() throws RemoteException;

    /**
     * 以name订阅客户端主动发送的命令
     */
    void registerCallback(String name, AidlCommandReceiver receiver) throws RemoteException;

    abstract class ICommunicationServiceStub extends Binder implements ICommunicationService {
        private static final String DESCRIPTOR = "com.lannoro.vis.services.communication.ICommunicationService";
        /**
         * Both sides must use the same numbering; a caller and a service with different codes
         * would run the wrong method on misread arguments.
         */
        static final int TRANSACTION_sendRequest = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getServiceInfo = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 2;

        public ICommunicationServiceStub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface in asInterface finds
            // it when caller and service share a process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ICommunicationService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICommunicationService) {
                return (ICommunicationService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the generic descriptor query without a token check.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_sendRequest: {
                    // Throws before any argument is read when the parcel's leading token is not
                    // this interface's DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    String ip = data.readString();
                    String text = data.readString();
                    // A null callback binder from the caller becomes a null IResponseResult here,
                    // because asInterface returns null for null.
                    String id = sendRequest(ip, text, IResponseResult.IResponseResultStub.asInterface(data.readStrongBinder()));
                    // The no-exception header must come before the result, because the proxy calls
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(id);
                    return true;
                }
                case TRANSACTION_getServiceInfo:
                    data.enforceInterface(DESCRIPTOR);
                    String info = getServiceInfo();
                    reply.writeNoException();
                    reply.writeString(info);
                    return true;
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    registerCallback(name, AidlCommandReceiver.AidlCommandReceiverStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
            }
            // Other codes go to Binder, which handles the framework's own transactions and returns
            // false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICommunicationService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String sendRequest(String ip, String text, IResponseResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(ip);
                data.writeString(text);
                // A null callback is sent as a null binder.
                data.writeStrongBinder(result != null ? result.asBinder() : null);
                return call(TRANSACTION_sendRequest, data);
            }

            @Override
            public String getServiceInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return call(TRANSACTION_getServiceInfo, data);
            }

            @Override
            public void registerCallback(String name, AidlCommandReceiver receiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(name);
                data.writeStrongBinder(receiver != null ? receiver.asBinder() : null);
                // The result is ignored: the reply carries only the no-exception header, so call
                // returns null.
                call(TRANSACTION_registerCallback, data);
            }

            /**
             * 发送一次调用，返回回复中的字符串（无返回值的调用为null）
             */
            private String call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 makes this a blocking call that waits for the service's reply.
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception the service side wrote into the reply.
                    reply.readException();
                    // A reply with nothing after its header, as for registerCallback, gives null;
                    // a null string written by the service also reads back as null.
                    return reply.dataAvail() > 0 ? reply.readString() : null;
                } finally {
                    // Both parcels go back to the pool here, so callers must not touch data after
                    // call returns.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
