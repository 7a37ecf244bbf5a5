/*
 * Talks to a communication service in another package over AIDL: binds to it, forwards requests
 * with a result callback, registers message subscriptions and lists online clients. Binding starts
 * in the constructor and completes asynchronously; remoteService is set only when
 * onServiceConnected fires, after which the listener's onConnected is called. sendRequest and
 * subscribe call remoteService directly and so depend on that having happened, while
 * loadOnlineClients falls back to the service package's "onlineClients" preferences when it is
 * null.
 */
package com.lannoro.vis.eagvisentertainment.prefs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.lannoro.vis.global.classes.EagvisApplication;
import com.lannoro.vis.services.communication.AidlCommandReceiver;
import com.lannoro.vis.services.communication.ICommunicationService;
import com.lannoro.vis.services.communication.IResponseResult;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteClient {

    private ICommunicationService remoteService;

    private ConnectionListener listener;

    /**
     * Binding starts before the listener is stored; connection callbacks arrive later through the
     * main looper, so a client built on the main thread has its listener set by then.
     */
    public RemoteClient(ConnectionListener listener){
        bindCommunicationService();
        this.listener = listener;
    }

    /**
     * 绑定通讯服务
     *
     * @return true：服务绑定成功，false：服务绑定失败
     */
    private boolean bindCommunicationService() {
        //要与远程服务建立连接，需要一个Intent对象，还需要一个实现ServiceConnection接口的对象conn
        //最后再调用bindService()来建立绑定
        Log.e("ContentValues", "当前的系统版本号为：" + Build.VERSION.SDK_INT);
        Intent serviceIntent = new Intent();
        // An explicit package and class name, as binding to another app's service requires.
        serviceIntent.setComponent(new ComponentName("com.lannoro.vis.services.communicationservice","com.lannoro.vis.services.communicationservice.CommunicationService"));
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface wraps the raw binder in the interface proxy.
                remoteService = ICommunicationService.ICommunicationServiceStub.asInterface(service);
                Log.e("newClient","进来了"+remoteService);
                listener.onConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared on disconnect so loadOnlineClients switches to the preference fallback.
                remoteService = null;
                listener.onDisconnected();
            }
        };
        // The application context keeps the binding independent of any single activity;
        // bindService returns false when the service cannot be found.
        Context context = EagvisApplication.getInstance();
        //该方法作用是：绑定一个服务,如果服务没有被创建，会启动这个服务。
        return context.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
    }

    // 向通讯服务发送消息，需要处理返回消息
    public String sendRequest(String message, String data, ResultProcessor processor){
            // Stays "" when the call throws, including when remoteService is still null.
            String result = "";
            try {
                IResponseResult.IResponseResultStub stub = new IResponseResult.IResponseResultStub() {
                    @Override
                    public void onResult(String jsonResult) {
                        // Runs whenever the service delivers a result; the processor's return
                        // value is discarded.
                        processor.process(jsonResult);
                    }
                };
                result = remoteService.sendRequest(message, data, stub);
            } catch (Exception e) {
                Log.e("newClient", e.toString());
                e.printStackTrace();
            }
        return result;
    }

    // 获取所有上线的客户端
    public JSONObject loadOnlineClients(){
        JSONObject object = null;
        String clientString = null;
        try {
            if(null != remoteService) {
                Log.e("newClient","数据来源-远程服务："+remoteService);
                // The service returns the whole client list as one JSON string.
                clientString = remoteService.getServiceInfo();
                object = new JSONObject(clientString);
            } else {
                //从手机本地缓存的数据中获取
                Log.e("newClient", "数据来源-共享内存");
                object = new JSONObject();
                Context appContext = null;
                try {
                    // If the package is not installed, appContext stays null and an empty object
                    // is returned.
                    appContext = EagvisApplication.getInstance().createPackageContext("com.lannoro.vis.services.communicationservice", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (appContext != null) {
                    SharedPreferences preferences = appContext.getSharedPreferences("onlineClients", Context.MODE_MULTI_PROCESS);
                    Map<String, ?> map = preferences.getAll();
                    // Each key is a device ID; its value is stored as its string form.
                    for (Map.Entry<String, ?> entry : map.entrySet()) {
                        String remoteDeviceID = entry.getKey();
                        String deviceInfo = entry.getValue().toString();
                        object.put(remoteDeviceID, deviceInfo);
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    // 订阅信息并写回调接口
    public void subscribe(String message, final MessageCallback callback){
        // Each command the service pushes for this topic is passed to the callback.
        AidlCommandReceiver.AidlCommandReceiverStub stub = new AidlCommandReceiver.AidlCommandReceiverStub() {
            @Override
            public void receiveCommand(String str) {
                callback.onMessage(str);
            }
        };
        try {
            // Every call registers a new stub, so subscribing twice to one topic registers two
            // callbacks.
            remoteService.registerCallback(message, stub);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
