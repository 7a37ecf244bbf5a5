/*
 * Runs as a start-only Android service that relays music-playback commands between this device and
 * remote clients reached through a RemoteClient. Intents with an "MCA" code become JSON requests
 * whose "EAGVIS" key names the command, sent to the intent's address; code "4" creates the
 * RemoteClient, which on connecting subscribes commandListener and runs syncNameList. Replies pass
 * through responseListener into handleResponse, which joins "@"-terminated fragments and forwards
 * them to MusicActivity's handler. Pushed "@#@" commands pass through commandListener into
 * handleCommand. Playback messages go to MusicActivity.serviceHandler while useActivity is true
 * and to MusicPlayerService.playerHandler otherwise, and the device list is kept in preferences
 * under "NameLists" with the local device at index 0.
 */
package com.lannoro.vis.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.lannoro.vis.eagvisentertainment.music.model.Song;
import com.lannoro.vis.eagvisentertainment.prefs.ConnectionListener;
import com.lannoro.vis.eagvisentertainment.prefs.MessageCallback;
import com.lannoro.vis.eagvisentertainment.prefs.PrefsUtil;
import com.lannoro.vis.eagvisentertainment.prefs.RemoteClient;
import com.lannoro.vis.eagvisentertainment.prefs.ResultProcessor;
import com.lannoro.vis.eagvisentertainment.music.MusicActivity;
import com.lannoro.vis.eagvisentertainment.music.MusicPlayerService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its fields are read and written from onStartCommand, RemoteClient callbacks and the worker
 * threads started for MCA "4" and for the "online" broadcast.
 */
public class ServiceData extends Service {

    String TAG = "newClient";
    /**
     * Stays null until MCA "4" or syncNameList creates it; a request made before then throws
     * NullPointerException inside its try block, and that request is only logged.
     */
    private RemoteClient communicator;
    /**
     * Passed with every sendRequest so that each reply reaches handleResponse; it is created in
     * onCreate, before any request can be sent.
     */
    private ResultProcessor responseListener = null;
    /**
     * Subscribed to the "com.lannoro.vis.MusicPlayer" channel once the RemoteClient connects, and
     * hands each pushed command to handleCommand.
     */
    private MessageCallback commandListener = null;

    private MonitorReceiver monitorReceiver;
    /**
     * Holds the fragments of a reply until the piece ending in "@" arrives; it is emptied each
     * time a full reply is forwarded.
     */
    private List<String> responseParts = new ArrayList<String>();

    private int listMode = 0;   //0 连接建立后同步集合   1 收到上线广播后同步集合
    /**
     * Forwarded under "propre" in every what=2 play message built in handleCommand.
     */
    private int startPosition = 0;
    /**
     * Written by syncNameList with each address it queries, so afterwards it holds the last one.
     */
    private String currentIp = null;
    /**
     * Chooses the message target: true (set by MCA "4") sends to MusicActivity.serviceHandler, and
     * false (the default, or after MCA "10") sends to MusicPlayerService.playerHandler.
     */
    private boolean useActivity;

    /**
     * Returning null makes the service start-only, so every request arrives as an Intent in
     * onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Registers for "monitor" broadcasts carrying online or offline device changes, and creates
     * both listeners before any RemoteClient exists so they are ready when a connection is made.
     */
    @Override
    public void onCreate() {
        IntentFilter intentFilter = new IntentFilter();
        monitorReceiver = new MonitorReceiver();
        intentFilter.addAction("monitor");
        registerReceiver(monitorReceiver,intentFilter);
        responseListener = new ResultProcessor() {
            @Override
            public String process(String response) {
                return handleResponse(response);
            }
        };
        commandListener = new MessageCallback() {
            @Override
            public void onMessage(String msg) {
                Log.i("newClient", "收到手机主动发送的命令，解析吧：" + msg);
                handleCommand(msg);
            }
        };
        super.onCreate();
    }

    /**
     * 获取返回集合的结果  并发送给object音乐列表
     * @param response
     * @return
     */
    private String handleResponse(String response) {
        Log.e("newClient", "GET ALL手机端响应数据：" + response);
        String reply = "";
        // Messages starting with "@#@" are commands and go to handleCommand. Every other
        // non-empty text is one fragment of a reply, buffered until a fragment ends in "@".
        if (response != null && !response.equals("") && !response.startsWith("@#@")) {
            responseParts.add(response);
            // The last character decides whether the reply is complete; the earlier non-empty
            // check ensures substring never sees a length of 0.
            String lastChar = response.substring(response.length() - 1, response.length());
            Log.e("newClient", "getResponseResult: datas  === "+lastChar );
            //如果是最后一次传输
            if (lastChar.equals("@")) {
                // Fragments are joined in arrival order; for example, parts {"IPadress":"x and "}@
                // join to {"IPadress":"x"}@.
                for (int index = 0; index < responseParts.size(); index++) {
                    reply += responseParts.get(index);
                }
                try {
                    // Every "@" in the joined text is removed before parsing, not only the final
                    // marker. If the text is not valid JSON, only the address step is skipped, and
                    // the forward below still happens.
                    JSONObject responseJson = new JSONObject(reply.replace("@",""));
                    // optString returns an empty string when "IPadress" is absent, so a reply
                    // without that key still adds an entry.
                    ipAddressList.add(responseJson.optString("IPadress"));
                    Log.i(TAG, "getResponseResult: IPaddressList   =    "+ipAddressList.size() );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("newClient", "getResponseJson:  最后一次传送");
                // what=5 always targets MusicActivity.serviceHandler, whatever useActivity is, and
                // the Bundle holds the joined reply with its "@" marker still in it.
                Message msg = new Message();
                msg.what = 5;
                Bundle b = new Bundle();
                b.putString("data",reply);
                msg.setData(b);
                Messenger srvMessenger = new Messenger(MusicActivity.serviceHandler);
                try {
                    srvMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Clearing here starts the next reply with an empty buffer; fragments without a
                // trailing "@" keep accumulating until one arrives.
                responseParts.clear();
            }
        }
        // The processor result is always null; the reply is delivered only through the handler
        // message.
        return null;
    }

    /**
     * Collects the addresses of clients that answered GET ALL; syncNameList and MCA "9" empty it
     * before sending a new round of GET ALL.
     */
    List<String> ipAddressList = new ArrayList<>();
    /**
     * Dispatches on the "MCA" extra. Codes 1, 2, 3, 5, 6, 7 and 8 need a non-empty "IPaddress"
     * extra and each sends a request to that address; codes 4, 9, 10 and 11 act without it. A null
     * intent, which Android passes when it restarts a sticky service, leaves mca null, and then
     * nothing is done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String mca = null;
        if (intent != null){
            mca = intent.getStringExtra("MCA");
        }
        Log.i("newClient", "onStartCommand:mca   ======== "+mca );
        if(mca != null){
            // A missing or empty address skips only the block below; codes 4, 9, 10 and 11 are
            // still checked after it.
            String IPaddress = intent.getStringExtra("IPaddress");
        if (IPaddress != null && !"".equals(IPaddress)){
            if (mca.equals("1")) {              //客户端点击播放
                String comm = intent.getStringExtra("comm");
                String url = intent.getStringExtra("url");
                // Defaults to 0 when "position" is absent, and is sent as the request's "index".
                int position = intent.getIntExtra("position",0);
                Log.i("newClient", "onStartCommand: sid ==============  "+position+"========================== "+IPaddress );
                sendPlayUrl(IPaddress, comm, url, position);
                Log.i(TAG, "onStartCommand: myCommunication = "+communicator );
            }
            if (mca.equals("2")){               //客户端点击 暂停按钮
                try {
                    JSONObject request = new JSONObject();
                    try {
                        request.put("EAGVIS", "STOP");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "onStartCommand: 暂停播放  命令  ====="+request.toString() );
                    // If MCA "4" has not yet created communicator, this throws
                    // NullPointerException, which the outer catch logs, so the STOP is dropped.
                    communicator.sendRequest(IPaddress, request.toString(), responseListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (mca.equals("3")){               //客户端点击 继续播放按钮
                    sendCommand(IPaddress,"PALYS");
                try {
                    JSONObject request = new JSONObject();
                    try {
                        request.put("EAGVIS", "PALYS");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "onStartCommand: 继续播放  命令  ====="+request.toString() );
                    communicator.sendRequest(IPaddress, request.toString(), responseListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Sends the caller's own command name from "comm" together with "url"; JSONObject.put
            // with a null value removes the key, so a missing extra leaves that key out.
            if (mca.equals("5")){
                String comm = intent.getStringExtra("comm");
                String url = intent.getStringExtra("url");
                try {
                    JSONObject request = new JSONObject();
                    try {
                        request.put("EAGVIS", comm);
                        request.put("url",url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    communicator.sendRequest(IPaddress, request.toString(), responseListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(mca.equals("6")){
                // Read from the extra "progre" but sent as "progress"; a missing extra gives 0.
                int progress = intent.getIntExtra("progre", 0);
                try {
                    JSONObject request = new JSONObject();
                    try {
                        request.put("EAGVIS", "FASTFORWARD");
                        request.put("progress",progress);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    communicator.sendRequest(IPaddress, request.toString(), responseListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(mca.equals("7")){
                try {
                    JSONObject request = new JSONObject();
                    try {
                        // SWITCHMODE carries no arguments besides the command name.
                        request.put("EAGVIS", "SWITCHMODE");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    communicator.sendRequest(IPaddress, request.toString(), responseListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(mca.equals("8")){            //依据当前音乐列表某条数据发出指令
                // Defaults to 0 when "index" is absent, and is sent as the READTPLAY request's
                // "index".
                int index = intent.getIntExtra("index",0);
                Log.i("newClient", "onStartCommand: index    ============   "+index );
                try {
                    JSONObject request = new JSONObject();
                    try {
                        request.put("EAGVIS", "READTPLAY");
                        request.put("index", index);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    communicator.sendRequest(IPaddress, request.toString(), responseListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
            if (mca.equals("4")){           //启动service  音乐播放界面  发出通知到服务，命令构建通信并同步集合
                    Log.i("newClient", "onCreate: 启动Service");
                    // From here on, sendMessage and handleCommand send to the activity handler
                    // until MCA "10" switches them back.
                    useActivity = true;
                    // The RemoteClient is built on a new thread, and the field is assigned when
                    // its constructor returns. onConnected then subscribes commandListener and
                    // runs the first syncNameList with listMode 0.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            communicator = new RemoteClient(new ConnectionListener() {
                                @Override
                                public void onConnected() {
                                    communicator.subscribe("com.lannoro.vis.MusicPlayer", commandListener);
                                    Log.e("newClient", "onServiceConnected");
                                    listMode = 0;
                                    syncNameList();
                                }

                                @Override
                                public void onDisconnected() {
                                    Log.e("newClient", "onServiceDisconnected");
                                }
                            });
                        }
                    }).start();
            }
            if (mca.equals("9")){       //手动刷新集合
                // GET ALL replies re-add addresses in handleResponse, so the list is emptied
                // before asking again.
                if (ipAddressList != null && !ipAddressList.isEmpty()){
                    ipAddressList.clear();
                }
                // The loop starts at 1 because syncNameList stores the local device at index 0;
                // for example, a saved list [local, A, B] sends GET ALL to A and B only.
                List<Song> lists = PrefsUtil.getList(getApplicationContext(),"NameLists");
                for (int i=1;i<lists.size();i++){
                    sendCommand(lists.get(i).getAlbum(),"GET ALL");
                }
            }
            if (mca.equals("10")){      //activity关闭通信置为false  服务改为自己通信
                useActivity = false;
            }
            // After this reset, later what=2 play messages carry propre 0 until the next PALYSONG.
            if (mca.equals("11")){
                startPosition = 0;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 解析手机发来的命令并执行
     *
     * @param text
     */
    private void handleCommand(String text) {

        // Only text starting with "@#@" is handled; any other text falls through without effect.
        String cut = text.substring(0, 3);
        if (cut.equals("@#@")) {
            try {
                // Every "@#@" occurrence is removed before parsing, and then "EAGVIS" selects the
                // action. getString throws for a missing key, which ends in the catch below.
                JSONObject json = new JSONObject(text.replace(cut, ""));
                String command = json.getString("EAGVIS");
                if (command.equals("PALY") || command.equals("PALYSONG")) {
                    // PALY and PALYSONG share the file path <external
                    // storage>/Eagvis/Temp/<IP>/<MusicName>, so each remote client gets its own
                    // folder.
                    String startPath = Environment.getExternalStorageDirectory().toString();
                    String tempFolder = json.getString("IP");
                    String IPaddress = json.getString("IPaddress");
                    String path = startPath + "/Eagvis/Temp/" + tempFolder + "/" + json.getString("MusicName");
                    // Rejects names that resolve outside Temp. For example, IP "a" with MusicName
                    // "../../x.mp3" resolves to .../Eagvis/x.mp3, which lacks the .../Eagvis/Temp/
                    // prefix, so the command is ignored.
                    if (!isInsideDir(new File(startPath + "/Eagvis/Temp"), new File(path))) {
                        Log.e("newClient", "getCommandText: path outside Temp  ====" + path);
                        return;
                    }
                    int index = json.getInt("index");
                    Log.i("newClient", "getCommandText: path   ====" + path);
                    if (command.equals("PALY")) {           //广播  播放
                        // what=2 asks the receiving handler to play a local file, carrying the
                        // index, the path under "hanURl", the sender address, and the start offset
                        // under "propre".
                        Message msg = new Message();
                        msg.what = 2;
                        Bundle b = new Bundle();
                        b.putInt("index", index);
                        b.putString("hanURl", path);
                        b.putString("IPaddress", IPaddress);
                        b.putInt("propre",startPosition);
                        msg.setData(b);
                        // send can throw RemoteException; the outer catch takes it, and the rest
                        // of the command is dropped.
                        if (useActivity == true){
                            Messenger srvMessenger = new Messenger(MusicActivity.serviceHandler);
                                srvMessenger.send(msg);
                        }else{
                            Messenger srvMessenger = new Messenger(MusicPlayerService.playerHandler);
                            srvMessenger.send(msg);
                        }
                    }
                    if (command.equals("PALYSONG")) {
                        // startPosition is kept so that later PALY commands forward the same
                        // "propre" value. MCA "11" resets it to 0.
                        startPosition = json.getInt("propre");
                        String url = json.getString("url");
                        Log.i("newClient", "getCommandText: IPaddress   =======IPaddress===== " + IPaddress);
                        File file = new File(path);
                        // When the song comes from an address other than MusicActivity.currentIp,
                        // that address is sent NOPLAY first.
                        if (!IPaddress.equals(MusicActivity.currentIp)){
                            sendNoPlay(MusicActivity.currentIp);
                        }
                        // When the file is not on disk yet, the activity gets what=9 (only while
                        // useActivity is true). The sender is then asked with ONE FILE for the URL
                        // at this index, and nothing is played now.
                        if (file.exists() != true) {
                            Log.e("newClient", "文件夹没有  --  发送命令  ！！！！！path  = " + path);
                            if (useActivity == true) {
                                Message msg = new Message();
                                msg.what = 9;
                                Messenger srvMessenger = new Messenger(MusicActivity.serviceHandler);
                                srvMessenger.send(msg);
                            }
                            sendPlayUrl(IPaddress, "ONE FILE", url, index);
                        } else {
                            Log.e("newClient", "getCommandText: sta ===sta==sta==sta==sta==sta==sta=====" + path);
                            // An existing file is played at once with the same what=2 message as
                            // PALY, using the propre value just stored.
                            Message msg = new Message();
                            msg.what = 2;
                            Bundle b = new Bundle();
                            b.putInt("index", index);
                            b.putString("hanURl", path);
                            b.putString("IPaddress", IPaddress);
                            b.putInt("propre",startPosition);
                            msg.setData(b);
                            if (useActivity == true){
                                Messenger srvMessenger = new Messenger(MusicActivity.serviceHandler);
                                srvMessenger.send(msg);
                            }else{
                                Messenger srvMessenger = new Messenger(MusicPlayerService.playerHandler);
                                srvMessenger.send(msg);
                            }
                        }
                        Log.e("newClient", "getResponseJson: url  =  " + url);
                    }
                }
                if (command.equals("STOP")) {           //暂停播放
                    Log.i(TAG, "onReceive: ---------进暂停");
                    // Remote commands map to handler codes through sendMessage: STOP gives 0,
                    // PALYS 1, FASTFORWARD 4 with the progress, and SWITCHMODE 7.
                    sendMessage(0, 0);
                }
                if (command.equals("PALYS")) {       //继续播放
                    Log.i(TAG, "onReceive: ---------进继续播放");
                    sendMessage(1, 0);
                }
                if (command.equals("SWITCHMODE")) {
                    sendMessage(7, 0);
                }
                if (command.equals("FASTFORWARD")) {
                    int progress = json.getInt("progress");
                    sendMessage(4, progress);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("newClient", "收到手机主动发送的命令，解析异常");
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator appended to
     * the base keeps a sibling such as Temp2 from matching Temp as a prefix, and the base
     * directory itself gives false.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * 发出指令
     * @param what
     * @return
     */
    public Message sendMessage(int what, int site) {
        Message msg = new Message();
        msg.what = what;
        // A zero site leaves arg1 at its default of 0, so the receiver sees the same value either
        // way.
        if (site != 0) {
            msg.arg1 = site;
        }
        try {
            // The target follows useActivity in the same way as the play messages in
            // handleCommand.
            if (useActivity == true) {
                Messenger srvMessenger = new Messenger(MusicActivity.serviceHandler);
                srvMessenger.send(msg);
            } else {
                Messenger srvMessenger = new Messenger(MusicPlayerService.playerHandler);
                srvMessenger.send(msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return msg;
    }

    /*
     * 向指定客户端发送命令
     */
    public void sendCommand(String IPaddress, String command) {
        // Sends {"EAGVIS": command} to one address, and any reply comes back through
        // responseListener to handleResponse. A null communicator or failed send is caught and
        // logged.
        try {
            JSONObject request = new JSONObject();
            try {
                request.put("EAGVIS", command);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "sentData: 获取音乐列表  ==  "+request.toString() );
            // The id returned by sendRequest is only logged.
            String id = communicator.sendRequest(IPaddress, request.toString(), responseListener);
            Log.i("newClient", "sentData: id==========================   " + id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 发送地址执行播放命令
     */
    public void sendPlayUrl(String IPaddress, String command,String url,int index) {
        // The request carries command, url and index. It is used for a UI play request (MCA "1")
        // and for ONE FILE when a PALYSONG file is missing.
        try {
            JSONObject request = new JSONObject();
            try {
                request.put("EAGVIS", command);
                request.put("url", url);
                request.put("index", index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i("newClient", "IPaddress  === " + IPaddress);
            Log.i("newClient", "sentDataYan:json  === " + request.toString());
            communicator.sendRequest(IPaddress, request.toString(), responseListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends NOPLAY to one address; handleCommand calls it for MusicActivity.currentIp when a
     * different client starts a song.
     */
    public void sendNoPlay(String IPaddress){
        try {
            JSONObject request = new JSONObject();
            try {
                request.put("EAGVIS", "NOPLAY");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i("newClient", "IPaddress  === " + IPaddress);
            Log.i("newClient", "sentDataYan:json  === " + request.toString());
            communicator.sendRequest(IPaddress, request.toString(), responseListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //刷新在线客户端集合，并向各客户端请求音乐列表
    public void syncNameList(){
        // With no RemoteClient yet, the else branch creates one whose onConnected calls this
        // method again, so the refresh runs once a connection exists.
        if (communicator != null){
                // Emptied because handleResponse refills it as replies to the GET ALL requests
                // sent below arrive.
                if (ipAddressList != null && !ipAddressList.isEmpty()){
                    ipAddressList.clear();
                }
                // Each key is a client address, and its value is a JSON string holding Nick, Mac
                // and Port.
                JSONObject client = communicator.loadOnlineClients();
                Iterator<String> it = client.keys();
                // Song objects serve as device records: album holds the address, name the nick,
                // artist the Mac value, and path the port as text.
                List<Song> lists = new ArrayList<Song>();
                // The local device always sits at index 0 with artist and path set to "0", which
                // is why each loop over NameLists starts at 1.
                Song localSong = new Song();
                localSong.setAlbum(MusicActivity.localIp);
                localSong.setName("车机音乐");
                localSong.setArtist("0");
                localSong.setPath("0");
                lists.add(localSong);
                String clientInfo;
                JSONObject data;
                while (it.hasNext()) {
                    String address = it.next();
                    try {
                        clientInfo = (String)client.get(address);
                        data = new JSONObject(clientInfo);
                        Log.i("newClient", "处理客户端：" + address);
                        Log.i("newClient", "Nick：" + data.get("Nick"));
                        Log.i("newClient", "Mac：" + data.get("Mac"));
                        Log.i("newClient", "Port：" + data.get("Port"));
                        Song song = new Song();
                        song.setAlbum(address);
                        song.setName((String) data.get("Nick"));
                        song.setArtist((String) data.get("Mac"));
                        song.setPath(""+data.getInt("Port"));
                        lists.add(song);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Log.i(TAG, "getNameDate: list   ======================================="+lists.size()+"    panduan = "+listMode);
                // Replaces the stored NameLists before the GET ALL requests go out.
                PrefsUtil.putList(getApplicationContext(),"NameLists",lists);
                // Both listMode values run the same loop: GET ALL to each entry after index 0,
                // leaving currentIp at the last address. lists is never empty here because of the
                // local entry.
                if (listMode == 0){
                    if(!lists.isEmpty()){
                        for (int i=1;i<lists.size();i++){
                            currentIp = lists.get(i).getAlbum();
                            sendCommand(lists.get(i).getAlbum(),"GET ALL");
                        }
                    }
                }else if(listMode == 1){
                    for (int i=1;i<lists.size();i++){
                        currentIp = lists.get(i).getAlbum();
                        sendCommand(lists.get(i).getAlbum(),"GET ALL");
                    }
                }
                // what=6 goes to the activity handler after the list is saved, and only when that
                // handler is not null.
                Message message = new Message();
                message.what = 6;
                Messenger messenger;
                if(MusicActivity.serviceHandler != null){
                    messenger = new Messenger(MusicActivity.serviceHandler);
                    try {
                        messenger.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
        }else{
                // Created on the caller's thread; on connect, listMode is set to 0 just as for MCA
                // "4".
                communicator = new RemoteClient(new ConnectionListener() {
                    @Override
                    public void onConnected() {
                        communicator.subscribe("com.lannoro.vis.MusicPlayer", commandListener);
                        Log.e("newClient", "onServiceConnected");
                        listMode = 0;
                        syncNameList();
                    }
                    @Override
                    public void onDisconnected() {
                        Log.e("newClient", "onServiceDisconnected");
                    }
                });
            }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate.
        unregisterReceiver(monitorReceiver);
    }

   /**
    * Handles "monitor" broadcasts whose "flag" extra is "online" or "offline".
    */
   class MonitorReceiver extends BroadcastReceiver{
       @Override
       public void onReceive(Context context, Intent intent) {
           // Loaded up front, although only the offline branch uses it.
           List<Song> nameList = PrefsUtil.getList(getApplicationContext(),"NameLists");
           Log.i("newClient", "广播接收");
           if(intent.getStringExtra("flag").equals("online")){
               Log.i(TAG, "onReceive: 收到广播  ===========上线广播");//当广播判断有新设备上线的时候，重新更新NameLists
                   // syncNameList runs on a new thread rather than on the main thread that
                   // delivers onReceive; listMode is set to 1 right after the thread starts.
                   new Thread(new Runnable() {
                       @Override
                       public void run() {
                           syncNameList();
                       }
                   }).start();
               listMode = 1;
           }else if(intent.getStringExtra("flag").equals("offline")){
               // Drops entries whose address, held in album, equals the "ip" extra.
               for (int i = 0;i<nameList.size();i++){
                   if (nameList.get(i).getAlbum().equals(intent.getStringExtra("ip"))){
                       nameList.remove(i);
                   }
               }
               Log.i(TAG, "onReceive: 收到广播  ============下线广播  ip =  "+intent.getStringExtra("ip"));/*当广播判断有设备下线的时候，然后更新NameLists，然后删除对应设备显示，之后写lists集合*/
               // The shortened list replaces NameLists, and then what=8 with the address goes to
               // the activity handler, whatever useActivity is.
               PrefsUtil.putList(getApplicationContext(),"NameLists",nameList);
               Message message = new Message();
               message.what = 8;
               Bundle bundle = new Bundle();
               bundle.putString("IPaddress",intent.getStringExtra("ip"));
               message.setData(bundle);
               Messenger messenger = new Messenger(MusicActivity.serviceHandler);
               try {
                   messenger.send(message);
               } catch (RemoteException e) {
                   e.printStackTrace();
               }
           }
       }
   }
}
