package com.lannoro.vis.services.communicationservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.lannoro.vis.services.communication.AidlCommandReceiver;
import com.lannoro.vis.services.communication.ICommunicationService;
import com.lannoro.vis.services.communication.IResponseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the communication app (package com.lannoro.vis.services.communicationservice), which links the
 * head unit to phones over the network; not part of the app. It keeps the online phones in its "onlineClients"
 * preferences, records what is sent to each phone and keeps that request's IResponseResult. A test or a run plays
 * the phones: online/offline, answer (a phone's reply) and command (a phone's own command).
 */
public class CommunicationService extends ICommunicationService.ICommunicationServiceStub {

    public static final String PACKAGE = "com.lannoro.vis.services.communicationservice";
    public static final String SUBSCRIPTION = "com.lannoro.vis.MusicPlayer";

    private final Context context;
    private final SharedPreferences onlineClients;
    private final Map<String, List<String>> sent = new HashMap<>();
    private final Map<String, IResponseResult> results = new HashMap<>();
    private final Map<String, List<AidlCommandReceiver>> receivers = new HashMap<>();
    private int requests = 0;

    public CommunicationService(Context context) throws PackageManager.NameNotFoundException {
        this.context = context;
        onlineClients = context.createPackageContext(PACKAGE, 0).getSharedPreferences("onlineClients", Context.MODE_MULTI_PROCESS);
    }

    @Override
    public synchronized String sendRequest(String ip, String data, IResponseResult result) {
        sent.computeIfAbsent(ip, key -> new ArrayList<>()).add(data);
        results.put(ip, result);
        return String.valueOf(++requests);
    }

    @Override
    public String getServiceInfo() {
        return new JSONObject(onlineClients.getAll()).toString();
    }

    @Override
    public synchronized void registerCallback(String name, AidlCommandReceiver receiver) {
        receivers.computeIfAbsent(name, key -> new ArrayList<>()).add(receiver);
    }

    /** A phone comes online: it joins the table and the "monitor" broadcast says so. */
    public void online(String ip, String nick, String mac, int port) throws JSONException {
        String info = new JSONObject().put("Nick", nick).put("Mac", mac).put("Port", port).toString();
        onlineClients.edit().putString(ip, info).commit();
        monitor("online", ip);
    }

    /** A phone goes offline. */
    public void offline(String ip) {
        onlineClients.edit().remove(ip).commit();
        monitor("offline", ip);
    }

    private void monitor(String flag, String ip) {
        context.sendBroadcast(new Intent("monitor").putExtra("flag", flag).putExtra("ip", ip));
    }

    /** A phone answers its last request with text (one fragment of a reply). */
    public void answer(String ip, String text) throws RemoteException {
        IResponseResult result;
        synchronized (this) {
            result = results.get(ip);
        }
        result.onResult(text);
    }

    /** A phone sends a command of its own to the subscribers of the music player. */
    public void command(String text) throws RemoteException {
        List<AidlCommandReceiver> subscribers;
        synchronized (this) {
            subscribers = new ArrayList<>(receivers.getOrDefault(SUBSCRIPTION, new ArrayList<>()));
        }
        for (AidlCommandReceiver receiver : subscribers) {
            receiver.receiveCommand(text);
        }
    }

    /** What was sent to a phone, oldest first. */
    public synchronized List<String> sent(String ip) {
        return new ArrayList<>(sent.getOrDefault(ip, new ArrayList<>()));
    }
}
