/*
 * Checks that ICommunicationService and its callback interfaces still work when every call is
 * parcelled through transact. asInterface on a binder with no local interface must give a proxy.
 * Arguments, return values and callback binders passed as arguments must reach the stub and come
 * back. The list seen records, in order, what the service and the callbacks received.
 */
package com.lannoro.vis.services.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyTest {

    /** A binder of another process: no local interface, each call only passes through transact. */
    private static IBinder remote(Binder target) {
        // This Binder never calls attachInterface, so its queryLocalInterface gives null and
        // asInterface wraps it in a proxy. onTransact hands the parcels unchanged to target's
        // transact, which runs target's own onTransact.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return target.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void callsThroughANonLocalBinderReachTheServiceAndItsCallbacks() throws Exception {
        List<String> seen = new ArrayList<>();
        ICommunicationService.ICommunicationServiceStub service = new ICommunicationService.ICommunicationServiceStub() {
            @Override
            public String sendRequest(String ip, String data, IResponseResult result) throws RemoteException {
                seen.add(ip + " " + data);
                result.onResult("reply to " + data);
                return "7";
            }

            @Override
            public String getServiceInfo() {
                return "{\"10.0.0.2\":\"{}\"}";
            }

            @Override
            public void registerCallback(String name, AidlCommandReceiver receiver) throws RemoteException {
                receiver.receiveCommand(name + " registered");
            }
        };
        ICommunicationService proxy = ICommunicationService.ICommunicationServiceStub.asInterface(remote(service));
        assertNotSame(service, proxy);

        IResponseResult.IResponseResultStub result = new IResponseResult.IResponseResultStub() {
            @Override
            public void onResult(String jsonResult) {
                seen.add(jsonResult);
            }
        };
        // result crosses as a binder argument, and the service calls it inside sendRequest, so its
        // reply is recorded right after the request.
        assertEquals("7", proxy.sendRequest("10.0.0.2", "GET ALL", result));
        assertEquals("{\"10.0.0.2\":\"{}\"}", proxy.getServiceInfo());
        proxy.registerCallback("com.lannoro.vis.MusicPlayer", new AidlCommandReceiver.AidlCommandReceiverStub() {
            @Override
            public void receiveCommand(String str) {
                seen.add(str);
            }
        });
        // The callback interface's own proxy path is exercised too, adding the last entry.
        IResponseResult.IResponseResultStub.asInterface(remote(result)).onResult("through a proxy");
        assertEquals(List.of("10.0.0.2 GET ALL", "reply to GET ALL", "com.lannoro.vis.MusicPlayer registered", "through a proxy"), seen);
    }
}
