/*
 * Plays one audio URL at a time in the background through a MediaPlayer held in a static field,
 * and keeps a foreground notification with the song name while it does. Playback is driven either
 * by start Intents whose "MSG" extra is "0" (load and play), "1" (pause) or "2" (resume), or by
 * messages posted to the static playerHandler, whose what values 0 to 4 pause, resume, load a
 * remote track, only log, or seek. Both load paths set url, playIndex and startPosition before
 * calling startPlayback. onCreate must run first, since it creates the handler and, when none
 * exists, the player plus a thread that refreshes playPosition every second. Bound clients in the
 * same process reach the instance through LocalBinder.
 */
package com.lannoro.vis.eagvisentertainment.music;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.lannoro.vis.eagvisentertainment.R;
import com.lannoro.vis.eagvisentertainment.prefs.PrefsUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * 可以独立的后台播放服务
 */
public class MusicPlayerService extends Service implements Runnable{

    // 播放多媒体资源信息的类
    public static MediaPlayer mediaPlayer = null;

    /**
     * Static so other components can post messages to it; a new handler replaces it on every
     * onCreate.
     */
    public static PlayerHandler playerHandler = null;

    /**
     * Track source; songName is derived from it by dropping everything up to the last slash.
     */
    private String url = null;

    private String command = null;

    /**
     * Static index into MusicActivity.serverMusicList, used to look up the artist of a remote
     * track.
     */
    private static int playIndex;

    private LocalBinder binder = null;

    /**
     * Last known position in milliseconds, written by the polling thread and by
     * getPlaybackPosition.
     */
    private int playPosition = 0;

    /**
     * Offset in milliseconds to seek to once playback has started.
     */
    int startPosition = 0;

    String songName = "";

    private Thread pollingThread = null;

    /**
     * The binder is created once here, so every onBind returns the same LocalBinder.
     */
    public MusicPlayerService(){
        super();
        Log.i("MusicPlayerService", "MusicPlayerService......1");
        binder = new LocalBinder();
    }

    /**
     * reset clears any earlier source so setDataSource is accepted in any player state; prepare is
     * synchronous and blocks the calling thread, which is the main thread for both the handler and
     * onStartCommand. If any step throws, the error is only logged and the notification is still
     * posted.
     */
    private void startPlayback() {
        Log.i("MusicPlayerService", "palyer......");
        try{
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            mediaPlayer.setLooping(false);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // The seek comes after start, so with startPosition 0 playback simply stays at the
            // beginning.
            mediaPlayer.seekTo(startPosition);
            // Reset so the duration comparison in getPlaybackPosition starts again from the new
            // track.
            playPosition = 0;
        }catch (Exception e){
            Log.e("MusicPlayerService", "palyer: e" +e);
            e.printStackTrace();
        }

        Notification.Builder builder;
        Notification notification;
        // Notification.Builder.build() exists only from API 16, so older devices use
        // getNotification() and get no tap action; newer ones open MusicActivity on tap.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = new Notification.Builder(this).setContentTitle("星河音乐").setContentText(songName).setSmallIcon(R.drawable.ic_1).getNotification();
        } else {
            builder = new Notification.Builder(this);
            Intent targetIntent = new Intent(this, MusicActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, targetIntent, 0);
            builder.setContentIntent(contentIntent);
            builder.setSmallIcon(R.drawable.ic_1);
            builder.setContentTitle("星河音乐");
            builder.setContentText(songName);
            notification = builder.build();
        }
        // Always id 1, so each new track replaces the single existing notification rather than
        // adding one.
        startForeground(1, notification);
    }

    /**
     * The player is asked for a fresh position only while the stored one is below the duration.
     * Example: with duration 180000, a stored 179500 is refreshed, but once it reaches 180000 that
     * value is returned unchanged.
     */
    public int getPlaybackPosition() {
        if (mediaPlayer != null) {
            int duration = mediaPlayer.getDuration();
            if (playPosition < duration) {
                playPosition = mediaPlayer.getCurrentPosition();
            }
        }
        return playPosition;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }
    public int getPlayIndex() {
        return playIndex;
    }

    /**
     * Built with the no-argument Handler constructor in onCreate, so it runs on the service's
     * main-thread looper.
     */
    class PlayerHandler extends Handler{
        public void handleMessage(final Message msg){
            super.handleMessage(msg);
            switch(msg.what){
                case 0:
                    Log.i("newClient","handleMessage:      Handler通讯---------暂停播放");
                    mediaPlayer.pause();
                    break;
                case 1:
                    Log.i("newClient","handleMessage:      Handler通讯---------继续播放");
                    mediaPlayer.start();
                    break;
                case 2:
                    Log.i("newClient","handleMessage:      Handler通讯-----service----播放");
                    // Keys: "hanURl" track URL, "index" list position, "propre" start offset,
                    // "IPaddress" the server whose list is read from the "MusicListMap" preference
                    // and copied into a fresh list.
                    Bundle bundle = msg.getData();
                    MusicActivity.isRemotePlayback = true;
                    url = bundle.getString("hanURl");
                    playIndex = bundle.getInt("index");
                    startPosition = bundle.getInt("propre");
                    MusicActivity.currentIp = bundle.getString("IPaddress");
                    Map<String, ArrayList<MusicItem>> serverMusicMap = PrefsUtil.getMap(getApplicationContext(), "MusicListMap");
                    MusicActivity.serverMusicList = new ArrayList<>();
                    MusicActivity.serverMusicList.addAll(serverMusicMap.get(MusicActivity.currentIp));
                    songName = url.replaceAll(
                            "^.+/", "");
                    PrefsUtil.putString(getApplicationContext(),
                            "MusiceName", url.replaceAll(
                            "^.+/", ""));
                    // 如果本地音乐没有歌手信息，则记为未知歌手
                    if (MusicActivity.serverMusicList.get(MusicPlayerService.playIndex)
                            .getArtist() != null
                            && !"<unknown>".equals(MusicActivity.serverMusicList
                            .get(MusicPlayerService.playIndex).getArtist())) {
                        PrefsUtil.putString(getApplicationContext(),
                                "Singer",
                                MusicActivity.serverMusicList
                                        .get(MusicPlayerService.playIndex)
                                        .getArtist());
                    } else {
                        PrefsUtil.putString(getApplicationContext(),
                                "Singer", "未知歌手");
                    }
                    startPlayback();
                    break;
                case 3:
                    msg.getData();
                    Log.i("MusicPlayerService","handleMessage:      Handler通讯---------想要播放");
                    break;
                case 4:
                    Log.i("newClient","handleMessage:      Handler通讯---------跳转到那个位置播放");
                    // arg1 carries the target position in milliseconds.
                    mediaPlayer.seekTo(msg.arg1);
                    break;
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("MusicPlayerService", "onBind......");
        return binder;
    }

    @Override
    public void onCreate() {
        Log.i("MusicPlayerService", "onCreate......2");
        super.onCreate();
        playerHandler = new PlayerHandler();
        // The player is static, so one is only built when none exists; the polling thread starts
        // only together with a new player.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            pollingThread = new Thread(this);
            pollingThread.start();
        }
        // Only logs; nothing here moves on to another track when one ends.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                Log.e("MusicPlayerService", "onCompletion: 这是播放音乐玩了吗？");
            }
        });
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.i("MusicPlayerService", "onRebind......");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("MusicPlayerService", "onUnbind......");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.i("MusicPlayerService", "onDestroy......");
        super.onDestroy();
        // Nulling the static field lets the next onCreate build a new player and makes the polling
        // loop's null check end it.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (pollingThread != null) {
            // mediaPlayer is already null here, so the interrupted thread leaves its loop at the
            // next condition check.
            pollingThread.interrupt();
        }
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("MusicPlayerService", "onStartCommand......3");
        if (intent != null) {
            command = intent.getStringExtra("MSG");
            // For "0" the extras "url", "curposition" and "propre" supply the source, list index
            // and start offset.
            if (command.equals("0")) {
                startPosition = intent.getIntExtra(
                        "propre", 0);
                url = intent.getStringExtra("url");
                playIndex = intent.getIntExtra("curposition", 0);
                Log.i("MusicPlayerService", url + "......." + Thread.currentThread().getName());
                PrefsUtil.putString(getApplicationContext(),
                        "MusiceName", url.replaceAll(
                        "^.+/", ""));
                songName = url.replaceAll("^.+/", "");
                mediaPlayer.pause();
                startPlayback();
            } else if (command.equals("1")) {
                mediaPlayer.pause();
            } else if (command.equals("2")) {
                mediaPlayer.start();
            }
            // Runs for every command, so pause and resume also keep songName in step with the
            // current url.
            if (url != null && !"".equals(url)) {
                songName = url.replaceAll(
                        "^.+/", "");
            }
            Log.i("MusicPlayerService", songName);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void run() {
        // 每秒更新一次播放位置
        int duration = mediaPlayer.getDuration();
        while (mediaPlayer != null && playPosition < duration) {
            try {
                Thread.sleep(1000);
                if (mediaPlayer != null) {
                    playPosition = mediaPlayer.getCurrentPosition();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    // 用于获取服务的实例
    public class LocalBinder extends Binder {
        /**
         * Hands back the service object itself, which works only for clients in the same process.
         */
        public MusicPlayerService getService() {
            return MusicPlayerService.this;
        }
    }
}
