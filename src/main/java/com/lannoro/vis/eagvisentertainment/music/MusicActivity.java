/*
 * Runs the music screen: a top list of playback sources, where row 0 is this unit and each Song's
 * album holds a device IP, above a container showing the song list fragment (index 0) or the
 * player fragment (index 1). Local playback goes to MusicPlayerService through command extras on
 * one shared intent; remote requests go to ServiceData with an "MCA" code on another shared
 * intent. Static fields keep lists, playing index, IPs and progress for the fragments and later
 * instances, and per-IP song lists are cached in preferences under "MusicListMap".
 * ServiceMessageHandler reacts to service messages by msg.what.
 */
package com.lannoro.vis.eagvisentertainment.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lannoro.vis.eagvisentertainment.R;
import com.lannoro.vis.eagvisentertainment.prefs.PrefsUtil;
import com.lannoro.vis.eagvisentertainment.music.adapter.StringListAdapter;
import com.lannoro.vis.eagvisentertainment.music.model.Song;
import com.lannoro.vis.eagvisentertainment.tools.LoadingDialog;
import com.lannoro.vis.services.ServiceData;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Row of the playing song in the current list. It is -1 when the song is not a list row, as
     * for a file opened through onResume, and after the playing device goes offline.
     */
    public static int playingIndex = -1;
    static boolean isPlaying = false;
    /**
     * Songs of the device now in use, as loaded from the cache, the media scan or a parsed server
     * reply. currentMusicList is rebuilt from it before each notifyListUpdate call.
     */
    static ArrayList<MusicItem> serverMusicList = new ArrayList<>();
    static ArrayList<MusicItem> currentMusicList = new ArrayList<>();
    /**
     * Key of this unit's songs in ipMusicMap and album of the seeded first row of nameList;
     * playMusic compares currentIp with it to choose the local or remote singer lookup.
     */
    public static String localIp = "127.0.0.1";
    /**
     * IP of the device whose song is playing; it stays null until something plays, and the offline
     * and row lookups compare against it.
     */
    public static String currentIp = null;
    /**
     * IP of the row picked in the top list. It can differ from currentIp, so browsing another
     * device does not change what is playing.
     */
    static String selectedIp = "127.0.0.1";
    /**
     * Created again in each onCreate and public static so code outside this class can post to the
     * newest instance.
     */
    public static ServiceMessageHandler serviceHandler = null;
    static boolean isRemotePlayback = false;
    static boolean isRemoteSelected = false;
    /**
     * Both are refreshed by progressUpdater every 100 ms while it runs.
     */
    static int duration = 0;
    static int position = 0;
    /**
     * Static, so the two fragments outlive a recreated activity; onCreate adds them only when the
     * list is empty, which keeps index 0 as RecentMusicFragment and index 1 as MusicPlayerFragment
     * for the casts below.
     */
    static List<Fragment> fragments = new ArrayList<>();
    Fragment currentFragment;
    ListView nameListView;
    StringListAdapter nameListAdapter;
    ImageView playListButton;
    LoadingDialog loadingDialog;
    LinearLayout musicLayout;
    Intent dataIntent;
    /**
     * IP to song list; every write here is followed by saving to preferences, and several handlers
     * reload it from there before reading.
     */
    Map<String, ArrayList<MusicItem>> ipMusicMap = new HashMap<>();
    /**
     * Top list rows. getAlbum() is read as the device IP when matching rows to currentIp or
     * selectedIp.
     */
    List<Song> nameList = new ArrayList<>();
    /**
     * Starts true; onDestroy unbinds only when playerService is also non-null, which happens after
     * a bind has connected.
     */
    boolean bound = true;
    /**
     * Cleared in onPause and set in onResume; showFragment does nothing while it is false, so no
     * fragment transaction is committed while paused.
     */
    boolean visible = true;
    boolean showPlayIcon = true;
    /**
     * Set false by message 2 when no cached list exists for the playing device; the next parseData
     * then shows the parsed list and sets it back.
     */
    boolean listReady = true;
    private Intent playerIntent = null;
    private MusicPlayerService playerService = null;
    private MediaPlayer mediaPlayer = null;
    private Handler mainHandler = null;
    private boolean serviceRunning = false;
    /**
     * msg.what is the fragment index passed by showFragment. With the list shown (0) the button
     * shows the play icon, so a tap opens the player; with the player shown (1) it shows the list
     * icon.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    playListButton.setBackgroundResource(R.drawable.music_play);
                    showPlayIcon = true;
                    break;
                case 1:
                    playListButton.setBackgroundResource(R.drawable.music_list);
                    showPlayIcon = false;
                    break;
            }
        }
    };
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service, its player and its current index. progressUpdater reads both
            // playerService and mediaPlayer, so it is posted only after they are set here.
            playerService = ((MusicPlayerService.LocalBinder) service).getService();
            mediaPlayer = playerService.getMediaPlayer();
            Log.i("MusicPlayerService", "MusicActivity...onServiceConnected.......");
            playingIndex = playerService.getPlayIndex();
            mainHandler.post(progressUpdater);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };
    /**
     * Copies the duration and position into the statics, then posts itself again, so readers see
     * values at most about 100 ms old. onDestroy stops it.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            duration = mediaPlayer.getDuration();
            position = playerService.getPlaybackPosition();
            mainHandler.postDelayed(progressUpdater, 100);
        }
    };

    /**
     * Reuses playerIntent, so extras left by the last playMusic call (url, curposition, propre)
     * travel with this command. Every caller here passes "2", the command playOrPause sends to
     * resume.
     */
    private void sendCommand(String command) {
        playerIntent.putExtra("MSG", command);
        isPlaying = true;
        startService(playerIntent);
    }

    /**
     * Expects a JSON object, after the "@@#@" marker is removed, holding an array "json" of song
     * objects and the sender's IP under "IPadress". The parsed list replaces any earlier list for
     * that IP in the cached map, which is then saved. A missing or mistyped key throws
     * JSONException, so nothing from that reply is stored.
     */
    private void parseData(String data) {
        Log.e("newClientss", "parsingData: ==========进入数据解析====================");
        Log.i("newClientss", "parsingData: data  =  " + data);
        ArrayList<MusicItem> servers = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(data.replace("@@#@", ""));
            JSONArray jsonArray = jsonObject.getJSONArray("json");
            ipMusicMap = PrefsUtil.getMap(this, "MusicListMap");
            if (ipMusicMap == null) {
                ipMusicMap = new HashMap<>();
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                Log.e("newClient", "json数据：" + i + "         " + jsonArray.get(i));
                // Each element is turned back into text and parsed again as its own JSONObject.
                JSONObject songJson = new JSONObject(jsonArray.get(i).toString());
                MusicItem item = new MusicItem();
                item.setId(songJson.getInt("id"));
                item.setAlbum(songJson.getString("album"));
                item.setAlbumId(songJson.getInt("albumId"));
                item.setArtist(songJson.getString("artist"));
                item.setTitle(songJson.getString("title"));
                // The song's "url" becomes its path and "time" its duration; the per-song "IP"
                // goes into tempFolder.
                item.setPath(songJson.getString("url"));
                item.setSize(songJson.getString("size"));
                item.setDuration(songJson.getString("time"));
                item.setDisplayName("");
                item.setTempFolder(songJson.getString("IP"));
                servers.add(item);
            }
            Log.e("newClientss", "parsingData: ==========数据解析完成====================");
            // The outer "IPadress" key, not the per-song "IP", decides which map entry this list
            // replaces.
            ipMusicMap.put(jsonObject.getString("IPadress"), servers);
            // Only when message 2 found no cached list for the playing device does the parsed list
            // go straight to the screen.
            if (!listReady) {
                currentMusicList = new ArrayList<>();
                serverMusicList = servers;
                currentMusicList = servers;
                ((RecentMusicFragment) fragments.get(0)).notifyListUpdate();
                listReady = true;
            }
            Log.i("newClientss", "parsingData: musicListMap  ======  " + ipMusicMap);
            PrefsUtil.putMap(this, "MusicListMap", ipMusicMap);
            Log.i("newClientss", "parsingData: musicListMap  ======  " + PrefsUtil.getMap(this, "MusicListMap"));

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("newClientss", "parsingData: 数据解析异常  e = " + e);
        }
    }


    /**
     * Must run after playerIntent is set, because the bind below uses it; onCreate creates
     * playerIntent just before calling this.
     */
    private void initViews() {
        mainHandler = new Handler();
        if (nameList != null) {
            nameListAdapter = new StringListAdapter(this, nameList);
            nameListView.setAdapter(nameListAdapter);
        }
        musicLayout = findViewById(R.id.lin_music);
        //播放列表点击事件
        musicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The play icon means the song list is showing, so a tap switches to the player,
                // and the other way round.
                if (showPlayIcon) {
                    showFragment(1);
                } else {
                    showFragment(0);
                }
            }
        });
        //ListView选中音乐
        nameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Changing the row only changes what the song list shows: currentIp and playback are
            // left alone.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                showFragment(0);
                nameListAdapter.setSelectedPosition(position);
                if (ipMusicMap != null && !ipMusicMap.isEmpty()) {
                    ipMusicMap.clear();
                }
                ipMusicMap = PrefsUtil.getMap(getApplicationContext(), "MusicListMap");
                String ip = nameList.get(position).getAlbum();
                Log.i("newClient", "onItemClick: IPadress   =========  " + ip);
                if (currentMusicList != null && !currentMusicList.isEmpty()) {
                    currentMusicList.clear();
                }
                Log.i("newClient", "onItemClick: musicsServer =  " + serverMusicList);
                // Row 0 always means this unit whatever its album holds; other rows use their
                // album as the IP.
                if (position == 0) {
                    selectedIp = localIp;
                    Log.i("newClientss", "onItemClick: musicsServer = " + serverMusicList.size());
                    isRemoteSelected = false;
                } else {
                    selectedIp = ip;
                    isRemoteSelected = true;
                }
                // A device with no cached list yields an empty song list instead of a null lookup.
                if (ipMusicMap.get(selectedIp) != null) {
                    currentMusicList.addAll(ipMusicMap.get(selectedIp));
                } else {
                    currentMusicList.addAll(new ArrayList<MusicItem>());
                }
                Log.i("newClient", "onItemClick: musicsMainList  = " + currentMusicList);
                ((RecentMusicFragment) fragments.get(0)).notifyListUpdate();
            }
        });
        // A non-null static player means playback survived from an earlier instance, so this
        // instance binds to reattach and start progress polling, and keeps isPlaying true if it is
        // still playing.
        if (MusicPlayerService.mediaPlayer != null) {
            serviceRunning = true;
            if (MusicPlayerService.mediaPlayer.isPlaying()) {
                isPlaying = true;
            }
            bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Sends command "1" on the shared playerIntent and clears isPlaying before the service acts on
     * it.
     */
    private void pausePlayback() {
        playerIntent.putExtra("MSG", "1");
        isPlaying = false;
        startService(playerIntent);
    }

    /**
     * Starts playback of songUrl through the player service (command "0") and stores a "Singer"
     * value for display first. The bindService call ensures the connection callback sets
     * playerService.
     */
    void playMusic(int index, String songUrl, String ip, int startPosition) {
        playingIndex = index;
        currentIp = ip;
        Log.e("newClientss", "player: url  =   " + songUrl);
        // For local files the singer comes from the file name: the text after the last '/' is cut
        // at its first '-'. Example: "/sdcard/Music/Adele - Hello.mp3" gives "Adele - Hello.mp3",
        // then "Adele " with a trailing space. A name with no '-' stores the fallback singer
        // label.
        if (currentIp.equals(localIp)) {
            String url = songUrl;
            url = url.substring(url.lastIndexOf("/") + 1);
            Log.i("URL_Uri", "player: name = " + url);
            if (url.indexOf("-") != -1) {
                url = url.substring(0, url.indexOf("-"));
                if (url != null && !"<unknown>".equals(url)) {
                    PrefsUtil.putString(this, "Singer", url);
                } else {
                    PrefsUtil.putString(this, "Singer", "未知歌手");
                }
            } else {
                PrefsUtil.putString(this, "Singer", "未知歌手");
            }
        } else {
            // For a remote song the artist of that row in serverMusicList is stored; a null or
            // "<unknown>" artist, or an empty list, stores the fallback label.
            if (serverMusicList != null && !serverMusicList.isEmpty()) {
                if (serverMusicList.get(playingIndex).getArtist() != null && !"<unknown>".equals(serverMusicList.get(playingIndex).getArtist())) {
                    PrefsUtil.putString(this, "Singer", serverMusicList.get(index).getArtist());
                } else {
                    PrefsUtil.putString(this, "Singer", "未知歌手");
                }
            } else {
                PrefsUtil.putString(this, "Singer", "未知歌手");
            }
        }
        // "curposition" carries the list row, "url" the song, "MSG" command "0" and "propre" the
        // position to start from.
        playerIntent.putExtra("curposition", playingIndex);
        playerIntent.putExtra("url", songUrl);
        playerIntent.putExtra("MSG", "0");
        playerIntent.putExtra("propre", startPosition);
        isPlaying = true;
        startService(playerIntent);
        // Binding on each play makes onServiceConnected refresh playerService, mediaPlayer and
        // playingIndex and post progressUpdater again.
        bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.i("MusicPlayerService", "MusicActivity...bindService.......");
    }

    /**
     * Walks a directory tree through the listFiles filter only for its side effects; the returned
     * array is ignored. The suffix runs from the first '.', so "a.live.mp3" gives ".live.mp3" and
     * is skipped. Only entries without a '.' are recursed into, and only if they are directories.
     * Matching files are appended to serverMusicList unless their path contains "EAGVIS/Temp".
     */
    public void scanMusicFiles(File fileDir) {
        fileDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                Log.i("newClient", "accept:    file  ======== " + file);
                boolean result = false;
                String tempFileName = file.getName();
                int i = tempFileName.indexOf('.');//查找文件名中第一个.的下标
                if (i != -1) {//如果存在文件名中的.则
                    String suffixName = tempFileName.substring(i);//文件的后缀名
                    if (suffixName.equalsIgnoreCase(".mp3")) {
                        MusicItem itemTemp = new MusicItem();
                        String name = file.getName();
                        // The artist is the file name up to its first '-'; without a '-' no artist
                        // is set.
                        if (file.getName().indexOf("-") != -1) {
                            name = file.getName();
                            name = name.substring(0, name.indexOf("-"));
                            Log.i("newClientss", "accept: result  ======   " + name);
                            itemTemp.setArtist(name);
                        }
                        itemTemp.setId(0);
                        itemTemp.setSize("0");
                        itemTemp.setPath(file.getAbsolutePath());
                        itemTemp.setAlbum("123");
                        itemTemp.setTitle(file.getName());
                        itemTemp.setDuration("0");
                        itemTemp.setDisplayName("");
                        if (file.toString().indexOf("EAGVIS/Temp") == -1) {
                            serverMusicList.add(itemTemp);
                        }
                        result = true;
                    }
                } else {
                    if (file.isDirectory()) {
                        //递归遍历下一级目录
                        scanMusicFiles(file);
                    }
                }
                return result;
            }
        });
    }

    /**
     * Builds a fresh dataIntent, dropping extras left by earlier commands, and sends code "9" with
     * the target IP. sendPlayCommand and sendStopCommand later reuse this intent.
     */
    public void requestServerData(String ip) {
        Log.i("newClient", "sendDate: intentServiceData ===   " + dataIntent);
        dataIntent = new Intent(this, ServiceData.class);
        dataIntent.putExtra("IPaddress", ip);
        dataIntent.putExtra("MCA", "9");
        startService(dataIntent);
    }

    /**
     * Sets currentIp at once, before the remote device answers, and sends code "1" with the
     * command, url and position on the shared dataIntent.
     */
    public void sendPlayCommand(String ip, String command, String url, int position) {
        currentIp = ip;
        dataIntent.putExtra("MCA", "1");
        dataIntent.putExtra("IPaddress", ip);
        dataIntent.putExtra("comm", command);
        dataIntent.putExtra("url", url);
        dataIntent.putExtra("position", position);
        Log.i("newClientss", "sendDateMusic: 传值到service ");
        startService(dataIntent);
    }

    /**
     * currentFragment starts null in each new instance while the static fragments may still be
     * added, so the other fragment is also hidden by index. The index is then sent to uiHandler to
     * switch the button icon.
     */
    void showFragment(int index) {
        if (visible) {
            Fragment targetFragment = fragments.get(index);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (currentFragment != null) {
                fragmentTransaction.hide(currentFragment);
            }
            if (!targetFragment.isAdded()) {
                fragmentTransaction.add(R.id.fragment, targetFragment);
            } else {
                fragmentTransaction.show(targetFragment);
            }
            Log.i("newClientss", "showFragment: listFragment  =  " + fragments.size());
            currentFragment = targetFragment;
            if (index == 0) {
                fragmentTransaction.hide(fragments.get(1));
            } else {
                fragmentTransaction.hide(fragments.get(0));
            }
            fragmentTransaction.show(currentFragment);
            fragmentTransaction.commit();
            uiHandler.sendEmptyMessage(index);
        }
    }

    /**
     * Seeks the service's static player directly, without a service command; the player must
     * exist.
     */
    public void seekTo(int progress) {
        MusicPlayerService.mediaPlayer.seekTo(progress);
    }

    public void showLoading() {
        loadingDialog.show();
    }

    public void hideLoading() {
        loadingDialog.cancel();
    }

    /**
     * Sends code "11" on the shared dataIntent, which still carries the IP and other extras of the
     * previous request.
     */
    public void sendStopCommand() {
        dataIntent.putExtra("MCA", "11");
        startService(dataIntent);
    }

    /**
     * Does nothing until the service has a player. The choice between pause and resume follows the
     * isPlaying flag kept here, not the player's own state.
     */
    public void playOrPause() {
        Log.i("MusicPlayerService", "MusicActivity...play_pause........." + isPlaying + "        isServiceRunning = " + serviceRunning);
        if (MusicPlayerService.mediaPlayer != null) {
            Log.i("newClient", "play_pause: IPAdress   =====   " + currentIp);
            if (isPlaying) {
                Log.i("newClient", "play_pause: 暂停 ================IPAdress========== " + currentIp);
                pausePlayback();
            } else {
                Log.i("newClient", "play_pause: 继续播放 ================IPAdress========== " + currentIp);
                sendCommand("2");
            }
        }
    }

    /**
     * Returns null until onServiceConnected has run, and again after onServiceDisconnected.
     */
    public MusicPlayerService getPlayerService() {
        if (playerService != null) {
            return playerService;
        } else {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_music);
        //获得分辨率
        WindowManager manager = this.getWindowManager();
        int screenHeight = manager.getDefaultDisplay().getHeight();//获得分分辨率高
        int screenWidth = manager.getDefaultDisplay().getWidth();//获得分辨率宽
        playListButton = findViewById(R.id.music_list);//获得ImageView实例，用于播放和列表正在播放两者之间切换标识赋值
        Log.i("newClient", "onCreate: 得到当前平板的高度   heg  =====  " + playListButton);
        int buttonWidth = playListButton.getWidth();//获得ImageView的宽度
        Log.i("newClientss", "onCreate: 执行 ......................");
        nameListView = findViewById(R.id.list_Name);//界面上方的ListView
        Log.i("newClient", "onCreate:    listFragment   ====   " + fragments.size());
        // Because the list is static, fragments are created once per process; the add order fixes
        // the indexes used by every cast in this class.
        if (fragments == null || fragments.isEmpty()) {
            /**
             * 资源的初始化
             */
            fragments.add(new RecentMusicFragment());
            fragments.add(new MusicPlayerFragment());
        }
        loadingDialog = LoadingDialog.create(MusicActivity.this);//加载提示ui
        // Without a saved top list, a single row for this unit is seeded, with album set to
        // localIp, and saved so later reads in message 6 and 8 find it.
        if (PrefsUtil.getList(getApplicationContext(), "NameLists") != null) {
            nameList = PrefsUtil.getList(getApplicationContext(), "NameLists");
        } else {
            List<Song> list = new ArrayList<>();
            Song song = new Song();
            song.setAlbum(localIp);
            song.setName("车机音乐");
            song.setArtist("0");
            song.setPath("0");
            list.add(song);
            PrefsUtil.putList(getApplicationContext(), "NameLists", list);
            nameList.addAll(list);
        }
        //用于ui和服务返回数据两者的通信
        serviceHandler = new ServiceMessageHandler();
        dataIntent = new Intent(this, ServiceData.class);//数据服务的intent
        //设置命令类型
        dataIntent.putExtra("MCA", "4");
        if (dataIntent != null)
            startService(dataIntent);//开启服务
        playerIntent = new Intent(this, MusicPlayerService.class);//音乐播放服务的intent
        initViews();//初始化ui
        if (PrefsUtil.getMap(getApplicationContext(), "MusicListMap") != null) {
            Log.i("newClientss", "onCreate: musicListMap再次加载  ========================");
            ipMusicMap = PrefsUtil.getMap(getApplicationContext(), "MusicListMap");
        }
        // Runs off the main thread. Without a player, it loads this unit's songs: when none are
        // cached it asks MediaScanner, walks external storage if that yields none, then caches and
        // saves them under localIp; otherwise it shows the cached list of selectedIp. With a
        // player, it restores the player view for currentIp and shows nothing if that is null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (MusicPlayerService.mediaPlayer == null) {
                    isRemotePlayback = false;
                    if (ipMusicMap.get(localIp) == null || ipMusicMap.get(localIp).isEmpty()) {
                        serverMusicList = new MediaScanner(MusicActivity.this).scanAudioFiles();
                        Log.i("newClientss", "run: musicsServer 判断musicsServer是否等于空  " + serverMusicList);
                        if (serverMusicList == null || serverMusicList.isEmpty()) {
                            Log.i("newClientss", "run: musicsServer 判断musicsServer是否等于空  musicsServer ==null");
                            scanMusicFiles(Environment.getExternalStorageDirectory());
                        }
                        ipMusicMap.put(localIp, serverMusicList);
                        currentMusicList.addAll(serverMusicList);
                        PrefsUtil.putMap(getApplicationContext(), "MusicListMap", ipMusicMap);
                        Log.i("newClientss", "parsingData: musicListMap  ======  " + PrefsUtil.getMap(getApplicationContext(), "MusicListMap").size());

                    } else {
                        if (serverMusicList != null && !serverMusicList.isEmpty()) {
                            serverMusicList.clear();
                        }
                        if (currentMusicList != null && !currentMusicList.isEmpty()) {
                            currentMusicList.clear();
                        }
                        // selectedIp is static, so it can still point at a remote device chosen in
                        // an earlier instance.
                        serverMusicList = ipMusicMap.get(selectedIp) != null ? ipMusicMap.get(selectedIp) : new ArrayList<MusicItem>();
                        currentMusicList.addAll(serverMusicList);
                        currentIp = selectedIp;
                        Log.i("newClientss", "run: 这是进本地   musicsServer = " + serverMusicList.size() + "     IPAdress" + currentIp);
                    }

                    // Fragments, dialog and adapters are only touched on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFragment(0);
                            loadingDialog.cancel();
                            ((RecentMusicFragment) fragments.get(0)).notifyListUpdate();
                        }
                    });
                } else {
                    if (currentIp != null) {
                        // Remote playback is inferred by comparing the playing IP with this
                        // unit's.
                        if (currentIp.equals(localIp)) {
                            isRemotePlayback = false;
                        } else {
                            isRemotePlayback = true;
                        }
                        Log.i("newClientss", "进入Activity判断  IPAdress  =========  " + currentIp);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showFragment(1);
                                int currentRow = 0;
                                // The last row whose album equals currentIp wins; with no match
                                // row 0 is highlighted.
                                for (int i = 0; i < nameList.size(); i++) {
                                    if (nameList.get(i).getAlbum().equals(currentIp)) {
                                        currentRow = i;
                                    }
                                }
                                nameListAdapter.setSelectedPosition(currentRow);
                                ((RecentMusicFragment) fragments.get(0)).notifyListUpdate();
                            }
                        });
                    }

                }
            }
        }).start();
        Log.i("MusicPlayerService", "MusicActivity...onCreate........." + Thread.currentThread().hashCode());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Code "10" goes out before the progress polling stops and the service is unbound.
        dataIntent.putExtra("MCA", "10");
        startService(dataIntent);
        mainHandler.removeCallbacks(progressUpdater);
        Log.i("MusicPlayerService", "MusicActivity...onDestroy........." + "Activity结束" + Thread.currentThread().hashCode());
        // Unbinding only once keeps a second call from reaching a connection that is no longer
        // bound.
        if (playerService != null && bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    @Override
    protected void onPause() {
        Log.i("newClient", "onPause: 判断是不是前台 ...........onPause...........");
        visible = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.i("newClient", "onPause: 判断是不是前台 ...........onResume...........");
        visible = true;
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // A data URI means the activity was opened on a file. The file plays with index -1 because
        // it may not be in the list, and only once: the URI is dropped so a later resume keeps on.
        if (uri != null) {
            intent.setData(null);
            // The local cached list is shown if present; otherwise the list already shown stays.
            currentMusicList = ipMusicMap.get(localIp) != null ? ipMusicMap.get(localIp) : currentMusicList;
            Log.i("newClient", "musicsMainList: 文件点击进入  ===musicsMainList  ===  " + currentMusicList);
            ((RecentMusicFragment) fragments.get(0)).notifyListUpdate();
            playMusic(-1, uri.getPath(), localIp, 0);
            showFragment(1);
        }
        super.onResume();
    }

    //服务通讯Handler：处理服务返回的数据
    class ServiceMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    Log.i("newClientss", "handleMessage:      Handler通讯---------暂停播放");
                    pausePlayback();//暂停播放
                    ((MusicPlayerFragment) fragments.get(1)).refreshPlayIcon();//刷新Ui
                    break;
                case 1:
                    Log.i("newClientss", "handleMessage:      Handler通讯---------继续播放");
                    sendCommand("2");//继续播放
                    ((MusicPlayerFragment) fragments.get(1)).refreshPlayIcon();
                    break;
                case 2:
                    Log.i("newClientss", "handleMessage:      Handler通讯---------播放");
                    // The bundle carries "index", "IPaddress", "hanURl" and "propre"; the url is
                    // played locally with the sender's IP as currentIp.
                    Bundle bundle = msg.getData();
                    int index = bundle.getInt("index");
                    currentIp = bundle.getString("IPaddress");
                    Log.i("newClientss", "handleMessage:  ======播放========" + bundle.getString("hanURl") + "   indexs = " + index + "   ===  IP = " + bundle.getString("IPaddress"));

                    int playingRow = 0;
                    for (int i = 0; i < nameList.size(); i++) {
                        if (nameList.get(i).getAlbum().equals(currentIp)) {
                            playingRow = i;
                        }
                    }
                    hideLoading();
                    // Reads the saved map rather than ipMusicMap. If no list is cached for this
                    // IP, listReady is cleared so the next parsed reply for it fills the screen.
                    Map<String, ArrayList<MusicItem>> musicListMap = PrefsUtil.getMap(MusicActivity.this, "MusicListMap");
                    serverMusicList = new ArrayList<>();
                    nameListAdapter.setSelectedPosition(playingRow);
                    if (musicListMap != null && !musicListMap.isEmpty()) {
                        currentMusicList = new ArrayList<>();
                        serverMusicList = musicListMap.get(currentIp);
                        if (serverMusicList != null && !serverMusicList.isEmpty()) {
                            currentMusicList.addAll(serverMusicList);
                        } else {
                            listReady = false;
                        }
                    } else {
                        listReady = false;
                    }
                    isRemotePlayback = true;
                    isRemoteSelected = true;
                    playingIndex = index;
                    ((RecentMusicFragment) fragments.get(0)).notifyListUpdate();//刷新Ui界面
                    // Without a url only the list and selection are updated; nothing starts
                    // playing.
                    if (bundle.getString("hanURl") != null) {
                        playMusic(bundle.getInt("index"), bundle.getString("hanURl"), bundle.getString("IPaddress"), bundle.getInt("propre"));//播放当前url指向的歌曲
                        Log.i("newClientss", "handleMessage: index =======================" + playingRow);
                        ((MusicPlayerFragment) fragments.get(1)).refreshPlayIcon();//刷新Ui界面，用于播放状态通信
                        showFragment(1);
                    }
                    break;
                // Seeks without changing play state; message 10 seeks and then sends the resume
                // command.
                case 4:
                    Log.i("newClientss", "handleMessage:      Handler通讯---------进度条滑动");
                    if (MusicPlayerService.mediaPlayer != null) {
                        MusicPlayerService.mediaPlayer.seekTo(msg.arg1);
                    }
                    break;
                case 5:
                    Log.i("newClientss", "handleMessage:      Handler通讯---------列表数据加载");
                    // The song list JSON arrives under the bundle key "data".
                    parseData(msg.getData().getString("data"));
                    break;
                case 6:
                    int currentRow = 0;
                    // A device came online: the top list is reloaded from preferences and the row
                    // of currentIp is highlighted again.
                    nameList = PrefsUtil.getList(MusicActivity.this, "NameLists");
                    Log.i("newClientss", "handleMessage: nameLists = ");
                    for (int i = 0; i < nameList.size(); i++) {
                        if (nameList.get(i).getAlbum().equals(currentIp)) {
                            currentRow = i;
                        }
                    }
                    nameListAdapter = new StringListAdapter(MusicActivity.this, nameList);
                    nameListView.setAdapter(nameListAdapter);
                    nameListAdapter.setSelectedPosition(currentRow);
                    Log.i("newClientss", "handleMessage: 上线处理........................nameLists = " + nameList.size());
                    break;
                case 7:
                    ((MusicPlayerFragment) fragments.get(1)).togglePlayMode();
                    break;
                case 8:
                    Bundle b1 = msg.getData();
                    String offlineIp = b1.getString("IPaddress");
                    // The saved top list is reloaded, then the map is reloaded from preferences
                    // only when it held entries.
                    nameList = PrefsUtil.getList(MusicActivity.this, "NameLists");
                    Log.i("newClientss", "handleMessage: 下线处理   IPaddress  ====   " + offlineIp + "   nameLists = " + nameList.size());
                    if (ipMusicMap != null && !ipMusicMap.isEmpty()) {
                        ipMusicMap.clear();
                        ipMusicMap = PrefsUtil.getMap(getApplicationContext(), "MusicListMap");
                    }


                    int index1 = 0;
                    int index2 = 0;

                    // Three cases follow. In the first, the device that went offline was playing,
                    // so the screen falls back to the local list and clears playingIndex. In the
                    // second, it was only selected, so the selection returns to currentIp. The
                    // third, where it is neither, also runs after the first two.
                    if (offlineIp.equals(currentIp)) {
                        isRemotePlayback = false;
                        isRemoteSelected = false;
                        if (!nameList.isEmpty())
                            Log.i("newClientss", "handleMessage: nameLists = " + nameList.get(0).getAlbum());
                        currentIp = localIp;
                        selectedIp = localIp;
                        if (currentMusicList != null && !currentMusicList.isEmpty()) {
                            currentMusicList.clear();
                        }
                        if (serverMusicList != null && !serverMusicList.isEmpty()) {
                            serverMusicList.clear();
                        }
                        // The playing list falls back to this unit's cached songs.
                        serverMusicList = ipMusicMap.get(localIp);
                        currentMusicList.addAll(serverMusicList);
                        playingIndex = -1;
                        hideLoading();
                    }
                    // With a remote device playing and another one selected, losing the selected
                    // one returns the song list to the playing device.
                    if (offlineIp.equals(selectedIp) && !offlineIp.equals(currentIp)) {
                        // With nothing played yet, currentIp is null and this unit is selected.
                        selectedIp = currentIp != null ? currentIp : localIp;
                        isRemoteSelected = !selectedIp.equals(localIp);
                        for (int i = 0; i < nameList.size(); i++) {
                            if (nameList.get(i).getAlbum().equals(currentIp)) {
                                index1 = i;
                            }
                        }
                        if (currentMusicList != null && !currentMusicList.isEmpty()) {
                            currentMusicList.clear();
                        }
                        if (serverMusicList != null && !serverMusicList.isEmpty()) {
                            serverMusicList.clear();
                        }
                        serverMusicList = ipMusicMap.get(selectedIp) != null ? ipMusicMap.get(selectedIp) : new ArrayList<MusicItem>();
                        currentMusicList.addAll(serverMusicList);
                    }
                    // Neither playing nor selected: only the row of currentIp is looked up again.
                    if (!offlineIp.equals(currentIp) && !offlineIp.equals(selectedIp)) {
                        for (int i = 0; i < nameList.size(); i++) {
                            if (nameList.get(i).getAlbum().equals(currentIp)) {
                                index2 = i;
                            }
                        }
                    }

                    // A new adapter is built because nameList now refers to a new list read from
                    // preferences.
                    nameListAdapter = new StringListAdapter(MusicActivity.this, nameList);
                    nameListView.setAdapter(nameListAdapter);
                    Log.i("newClientss", "handleMessage:下线之后    index2   ======   " + index2);
                    // Only the third case sets index2, so the row of currentIp is highlighted.
                    nameListAdapter.setSelectedPosition(index2);

                    ((RecentMusicFragment) fragments.get(0)).notifyListUpdate();
                    break;
                case 9:
                    showLoading();
                    break;
                case 10:
                    // Both seek messages check the static player first, since it is null before
                    // anything has played.
                    if (MusicPlayerService.mediaPlayer != null) {
                        MusicPlayerService.mediaPlayer.seekTo(msg.arg1);
                    }
                    sendCommand("2");
                    break;
            }
        }
    }
}
