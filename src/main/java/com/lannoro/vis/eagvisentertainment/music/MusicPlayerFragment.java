/*
 * Drives the player screen: its buttons, seek bar and time and title labels, plus a polling loop
 * that runs once a second. The loop reads playback state from static fields on MusicActivity and
 * decides when to prefetch, advance or loop a track. In local playback, paths from serverMusicList
 * are played directly. In remote playback, advanceTrack picks the target index and playOrFetch
 * either plays a cached copy under Eagvis/Temp or asks the activity to fetch the file from the
 * remote IP. The flags nextPrepared and ready are shared by the loop and playOrFetch, and stop the
 * loop from repeating a prefetch or fetch for the current track.
 */
package com.lannoro.vis.eagvisentertainment.music;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lannoro.vis.eagvisentertainment.R;
import com.lannoro.vis.eagvisentertainment.prefs.PrefsUtil;
import com.lannoro.vis.global.classes.EagvisApplication;

import java.io.File;
import java.util.ArrayList;

public class MusicPlayerFragment extends Fragment {

    String logTag = "newClient";

    private ImageView previousButton;
    private ImageView playButton;
    private ImageView nextButton;
    private ImageView toFragmentButton;
    private ImageView switchButton;
    private TextView playedTimeText ;
    private TextView totalTimeText ;
    private TextView musicNameText ;
    private TextView singerText;
    public boolean isLocal;
    /**
     * Static, so the polling Runnable and every instance reach the same bar; each onCreateView
     * replaces it with the newly inflated view.
     */
    public static SeekBar seekBar = null;
    private MusicActivity activity;
    private ArrayList<MusicItem> musicList = null;
    private MusicPlayerService playerService = null;
    /**
     * Null while no polling loop is scheduled; onCreateView creates it and onDestroyView resets it
     * to null.
     */
    private Handler handler = null;
    //0   顺序播放
    //1   单曲循环
    private int playMode = 0 ;

    /**
     * True while the prefetch for the current track has not yet been issued; cleared right after
     * prepareNextSong runs and set again early in each track.
     */
    boolean nextPrepared = true ;
    /**
     * False while a remote "ONE FILE" fetch started by playOrFetch is pending, so the end-of-track
     * check does not start another advance; set again once the new track passes 1000 ms.
     */
    boolean ready = true;

    /**
     * Each tick copies MusicActivity.position and duration into the seek bar and time labels,
     * reads the title and singer from PrefsUtil, then applies the play-mode rules below.
     */
    Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            // The first 1500 ms of a track that the player plays count as playback having started.
            // This forces the playing icon and sets MusicActivity.isPlaying.
            if(MusicActivity.position < 1500 && MusicPlayerService.mediaPlayer != null && MusicPlayerService.mediaPlayer.isPlaying())
                showPlayingIcon();

            seekBar.setMax(MusicActivity.duration);
            Log.i(logTag, "MusicActivity...seekBarHandler run.......+ " + MusicActivity.playingIndex+"" +
                    " ===MusicActivity.IPAdress====" + MusicActivity.currentIp +
                    " MusicActivity.isLocal = "+MusicActivity.isRemotePlayback);
            // The bar and label show position plus 1000 ms, so at position 59000 the label reads
            // 01:00.
            seekBar.setProgress(MusicActivity.position + 1000);
            playedTimeText.setText(formatTime(MusicActivity.position + 1000));
            totalTimeText.setText(formatTime(MusicActivity.duration));

            // The stored name loses its last four characters, so "song.mp3" is shown as "song".
            if(PrefsUtil.getString(getActivity(),"MusiceName") != null && !PrefsUtil.getString(getActivity(),"MusiceName").isEmpty())
            {
                String name = PrefsUtil.getString(getActivity(),"MusiceName");
                musicNameText.setText(name.substring(0,name.length()-4));
            }
            if(PrefsUtil.getString(getActivity(),"Singer") != null && !PrefsUtil.getString(getActivity(),"Singer").isEmpty())
                singerText.setText(PrefsUtil.getString(getActivity(),"Singer"));


            // Re-arming both flags between 1000 and 8000 ms gives each new track one prefetch and
            // one advance.
            if(MusicActivity.position > 1000 && MusicActivity.position < 8000)
            {
                //每次开始播放
                ready = true;
                nextPrepared = true;
            }

            //顺序播放模式
            if(playMode == 0)
                {
                    if(MusicActivity.position > 1500) {
                        // Prefetch window: for a 240000 ms track this fires once, between 210000
                        // and 230000 ms, because nextPrepared is cleared straight after.
                        if ((MusicActivity.position > MusicActivity.duration-30000) && nextPrepared
                                &&  MusicActivity.position < MusicActivity.duration-10000 ) {
                            Log.i(logTag, "run: 开始准备下一首");
                            prepareNextSong();
                            nextPrepared = false;
                        }

                        // Within the last 1500 ms of a track that is not paused the next track is
                        // started; after the last index it wraps to 0.
                        if(MusicActivity.isPlaying && MusicActivity.position > MusicActivity.duration-1500)
                        {
                            Log.i(logTag, "run: 进入播放下一首音乐");
                            // In remote playback advanceTrack may fetch the file first; ready then
                            // stays false until the new track is under way, so later ticks in the
                            // last 1500 ms do not repeat the request.
                            if (MusicActivity.serverMusicList.size() > 0) {
                                if(MusicActivity.isRemotePlayback)
                                {
                                    if(ready)
                                        advanceTrack("init");
                                }
                                else
                                {
                                    // Local playback plays the next path directly and wraps at the
                                    // end: with 3 items, index 2 goes to 0.
                                    if (MusicActivity.playingIndex < MusicActivity.serverMusicList.size() - 1
                                            && MusicActivity.serverMusicList != null && !"[]".equals(MusicActivity.serverMusicList)) {
                                        MusicActivity.playingIndex = MusicActivity.playingIndex + 1;
                                        activity.playMusic(MusicActivity.playingIndex, MusicActivity.serverMusicList.get(MusicActivity.playingIndex).getPath(), MusicActivity.localIp, 0);
                                        nextPrepared = true;
                                    } else {
                                        if (MusicActivity.serverMusicList.size() > 0) {
                                            MusicActivity.playingIndex = 0;
                                            activity.playMusic(MusicActivity.playingIndex, MusicActivity.serverMusicList.get(MusicActivity.playingIndex).getPath(), MusicActivity.localIp, 0);
                                            nextPrepared = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            else
                {
                    if(playMode == 1)
                    {
                        if(MusicActivity.serverMusicList != null && !MusicActivity.serverMusicList.isEmpty())
                        {
                            // Single-track loop restarts the same index once fewer than 1100 ms
                            // remain of a track that has started and is not paused.
                            if(MusicActivity.isPlaying && MusicActivity.position > 1500 && MusicActivity.position > (MusicActivity.duration-1100))
                            {
                                if(MusicActivity.isRemotePlayback)
                                {
                                    // Remote loop mode replays the cached copy, whose path is
                                    // built the same way as in playOrFetch.
                                    String musicName = MusicActivity.serverMusicList.get(MusicActivity.playingIndex).getTitle();

                                    String filePath = Environment.getExternalStorageDirectory().toString() +
                                            "/Eagvis/Temp/"+MusicActivity.serverMusicList.get(MusicActivity.playingIndex).getTempFolder()+"/"+musicName;

                                    activity.playMusic(MusicActivity.playingIndex,filePath,MusicActivity.currentIp,0);
                                }
                                else
                                {
                                    activity.playMusic(MusicActivity.playingIndex,MusicActivity.serverMusicList.get(MusicActivity.playingIndex).getPath(),MusicActivity.localIp,0);

                                }
                            }
                        }
                    }
                }
            // Re-posts itself, so the polling keeps running at 1000 ms intervals until the view is
            // destroyed.
            handler.postDelayed(progressRunnable, 1000);
        }
    };
    /**
     * Needs activity to be set already. Takes the service reference that the seek bar listeners
     * use, which is why setupSeekBar runs after it.
     */
    public void  initPlayerBindings(){
        toFragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFragment(0);
            }
        });
        //获取播放服务
        playerService = activity.getPlayerService();
        setupSeekBar();

    }
    /**
     * Dragging pauses the player. On release the player resumes, the activity seeks to the bar
     * position (in milliseconds, since the bar's max is the duration), and the playing icon is
     * forced.
     */
    public void setupSeekBar(){
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(playerService.mediaPlayer != null)
                playerService.mediaPlayer.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if(playerService.mediaPlayer != null)
                    playerService.mediaPlayer.start();
                if(playerService.mediaPlayer != null)
                    activity.seekTo(seekBar.getProgress());
                showPlayingIcon();
            }
        });

    }


    /**
     * Only remote playback prefetches. advanceTrack("getmic") computes the next index without
     * moving playingIndex, and playOrFetch sends "PRESTORE" only if that file is not cached yet.
     * Local playback only logs here.
     */
    public void prepareNextSong()
    {
        if(!MusicActivity.isRemotePlayback)
        {
            Log.i(logTag, "getmic: 进来  。。。。。。。。。。。。车机连接");
        }
        else
        {
            Log.i(logTag, " getmic: 进来  。。。。。。。。。。。。手机连接");
            if (MusicActivity.serverMusicList.size() > 0) {
                advanceTrack("getmic");
            }
        }
    }


    /**
     * playingIndex -1 means no track has been chosen, so only a toast is shown; an empty list does
     * nothing. Local mode steps back and wraps from 0 to the last index; remote mode hands off to
     * advanceTrack.
     */
    public void playPrevious(){
        Log.i(logTag, "previousMusic: MusicActivity.currentposition   =    " + MusicActivity.playingIndex);
        if (MusicActivity.playingIndex != -1 ) {
            if (!MusicActivity.serverMusicList.isEmpty()) {
                Log.i(logTag, "nextMusic: isLocal  =  " + isLocal);
                if(!MusicActivity.isRemotePlayback)
                {
                    Log.i(logTag, "nextMusic: musicsServer.size() = " + MusicActivity.serverMusicList.size());
                    if ((MusicActivity.playingIndex - 1) > -1) {
                        Log.i(logTag, "previousMusic: 大于  -1");
                        MusicActivity.playingIndex = MusicActivity.playingIndex - 1;
                        activity.playMusic(MusicActivity.playingIndex, MusicActivity.serverMusicList.get(MusicActivity.playingIndex).getPath(), MusicActivity.localIp, 0);

                    } else {
                        Log.i(logTag, "previousMusic: 小鱼  -1");
                        MusicActivity.playingIndex = MusicActivity.serverMusicList.size() - 1;
                        activity.playMusic(MusicActivity.playingIndex, MusicActivity.serverMusicList.get(MusicActivity.playingIndex).getPath(), MusicActivity.localIp, 0);
                    }
                }
                else
                {
                    advanceTrack("previousMusic");

                }
            }
        } else {
            EagvisApplication.showToast("没有音乐可以播放",Toast.LENGTH_SHORT);
        }
    }

    /**
     * Same guards as playPrevious. In local mode at the last index it shows a toast and restarts
     * at 0; remote mode hands off to advanceTrack.
     */
    public void playNext(){
        if (MusicActivity.playingIndex !=-1 ) {
            if (!MusicActivity.serverMusicList.isEmpty()) {
                Log.i(logTag, "nextMusic: isLocal  =  " + isLocal);
                if(!MusicActivity.isRemotePlayback)
                {
                    Log.i(logTag, "nextMusic: musicsServer.size() = " + MusicActivity.serverMusicList.size());
                    if ((MusicActivity.serverMusicList.size() - 1) > MusicActivity.playingIndex) {
                        MusicActivity.playingIndex = MusicActivity.playingIndex + 1;
                        activity.playMusic(MusicActivity.playingIndex, MusicActivity.serverMusicList.get(MusicActivity.playingIndex).getPath(), MusicActivity.localIp, 0);
                    } else {
                        EagvisApplication.showToast("已经是最后一首音乐了",Toast.LENGTH_SHORT);
                        MusicActivity.playingIndex = 0;
                        activity.playMusic(MusicActivity.playingIndex, MusicActivity.serverMusicList.get(MusicActivity.playingIndex).getPath(), MusicActivity.localIp, 0);
                    }
                }
                else
                {
                    advanceTrack("nextMusic");

                }
            }
        } else {
            EagvisApplication.showToast("没有音乐可以播放",Toast.LENGTH_SHORT);
        }
    }

    /**
     * Reads MusicActivity.isPlaying after calling playOrPause, then shows play_3 while playing and
     * play_2 otherwise.
     */
    public void togglePlay(){
        if(playButton!= null) {
            activity.playOrPause();
            if (MusicActivity.isPlaying) {
                playButton.setBackgroundResource(R.drawable.play_3);
            } else {
                playButton.setBackgroundResource(R.drawable.play_2);
            }
        }
    }
    public void refreshPlayIcon(){
        if(playButton!= null) {
            //根据当前状态刷新播放图标
            if (MusicActivity.isPlaying) {
                playButton.setBackgroundResource(R.drawable.play_3);
            } else {
                playButton.setBackgroundResource(R.drawable.play_2);
            }
        }
    }

    /**
     * Sets isPlaying to true along with the icon, so the end-of-track checks, which require
     * isPlaying, take effect. Does nothing before the view exists.
     */
    public void showPlayingIcon()
    {
        if(playButton!= null)
        {
            playButton.setBackgroundResource(R.drawable.play_3);
            MusicActivity.isPlaying = true;
        }

    }

    /**
     * Flips playMode between 0 and 1 and swaps the icon (assistor_1 for mode 1); the polling loop
     * applies the new mode on its next tick.
     */
    public void togglePlayMode()
    {

        if(switchButton !=null)
        {
            if(playMode == 0 )
            {
                playMode = 1;
                switchButton.setBackgroundResource(R.drawable.assistor_1);
            }
            else
            {
                if(playMode == 1)
                {
                    playMode = 0;
                    switchButton.setBackgroundResource(R.drawable.assistor);
                }
            }
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.music_fragment, null);
        /**
         * 查找和初始化空间
         */
        toFragmentButton = view.findViewById(R.id.image_toFragment);
        seekBar = view.findViewById(R.id.seekBar);
        playedTimeText = view.findViewById(R.id.date_play);
        totalTimeText = view.findViewById(R.id.date_total);
        musicNameText = view.findViewById(R.id.musicName);
        nextButton = view.findViewById(R.id.next);
        playButton = view.findViewById(R.id.image_play);
        previousButton = view.findViewById(R.id.before);
        switchButton = view.findViewById(R.id.image_switch);
        singerText = view.findViewById(R.id.musicPerson);
        /**
         * 设置各个按钮的点击事件
         */
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               togglePlayMode();
            }
        });
        /**
         * 上一首按钮
         */
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPrevious();
            }
        });
        /**
         * 播放按钮
         */
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        /**
         * 下一首按钮
         */
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNext();
            }
        });


        activity = (MusicActivity)getActivity();
        musicList = new ArrayList<>();
        Log.i(logTag, "onCreateView: currentposition   ======currentposition====== " + MusicActivity.playingIndex);
        // The loop is started once per view, so building the view again does not add a second
        // polling loop.
        if(handler == null) {
            handler = new Handler();
            handler.post(progressRunnable);
        }
        initPlayerBindings();
        return view;
    }

    /**
     * Whole seconds are split into minutes and seconds, so 125000 ms gives "02:05".
     */
    public String formatTime(int  milliseconds){

        int seconds = milliseconds/1000;
        int minute = seconds/60;
        int hour = minute/60;
        seconds =seconds%60;
        minute = minute%60;
        return String.format("%02d:%02d",minute,seconds);
    }

    /**
     * Looks for the cached copy at <external storage>/Eagvis/Temp/<tempFolder>/<title>. If it is
     * missing, "getmic" sends a "PRESTORE" request, while the three navigation types clear ready,
     * show loading, stop playback and request "ONE FILE". If it is present, navigation types play
     * it at once and "init" re-arms nextPrepared; "getmic" does nothing.
     */
    public void playOrFetch(String messageType,int position){
        String musicName = MusicActivity.serverMusicList.get(position).getTitle();
        String filePath = Environment.getExternalStorageDirectory().toString() + "/Eagvis/Temp/" + MusicActivity.serverMusicList.get(position).getTempFolder() + "/" + musicName;
        File file = new File(filePath);

        Log.e(logTag,"comm: path  =  "+filePath);
        if(!file.exists())
        {
            if(("getmic").equals(messageType))
            {
                activity.sendPlayCommand(MusicActivity.currentIp,"PRESTORE",MusicActivity.serverMusicList.get(position).getPath(),position);
            }
            else if(("previousMusic").equals(messageType) ||("nextMusic").equals(messageType) || ("init").equals(messageType) )
            {
                ready = false;
                activity.showLoading();
                activity.sendStopCommand();
                activity.sendPlayCommand(MusicActivity.currentIp,"ONE FILE",MusicActivity.serverMusicList.get(position).getPath(),position);
            }
        }
        else
        {
            if(("init").equals(messageType) || ("previousMusic").equals(messageType) ||("nextMusic").equals(messageType))
            {
                activity.playMusic(position,filePath,MusicActivity.currentIp,0);
                if(("init").equals(messageType))
                {
                    nextPrepared = true;
                }

            }
        }

    }
    /**
     * Chooses the target index and, except for "getmic", moves playingIndex to it. With 3 tracks
     * at index 2, "init" and "nextMusic" go to 0, while "getmic" targets 0 but leaves playingIndex
     * at 2. From index 0, "previousMusic" wraps to 2. Any other type leaves the target at 0, and
     * playOrFetch ignores that type.
     */
    public void advanceTrack(String messageType) {
        int targetPosition = 0;

        switch (messageType)
        {
            case "init":
                if(MusicActivity.playingIndex < MusicActivity.serverMusicList.size()-1)
                {
                    targetPosition = MusicActivity.playingIndex+1;
                    MusicActivity.playingIndex = MusicActivity.playingIndex+1;
                }
                else
                {
                    targetPosition = 0;
                    MusicActivity.playingIndex = 0;
                }

                break;
            case "getmic":
                if((MusicActivity.playingIndex + 1) < MusicActivity.serverMusicList.size())
                    targetPosition = MusicActivity.playingIndex+1;
                else
                    targetPosition = 0;
                break;
            case "previousMusic":
                MusicActivity.playingIndex = MusicActivity.playingIndex-1;
                if(MusicActivity.playingIndex > -1 && MusicActivity.playingIndex < MusicActivity.serverMusicList.size())
                    targetPosition = MusicActivity.playingIndex;
                else
                {
                    targetPosition = MusicActivity.serverMusicList.size()-1;
                    MusicActivity.playingIndex = MusicActivity.serverMusicList.size()-1;
                }
                break;
            case "nextMusic":
                MusicActivity.playingIndex = MusicActivity.playingIndex+1;
                if(MusicActivity.playingIndex < MusicActivity.serverMusicList.size())
                    targetPosition = MusicActivity.playingIndex;
                else
                {
                    targetPosition = 0;
                    MusicActivity.playingIndex = 0;

                }
                break;
        }
        playOrFetch(messageType,targetPosition);

    }

    @Override
    public void onResume() {
        super.onResume();
        // musicList now refers to the activity's list object itself, not a copy.
        musicList = MusicActivity.serverMusicList;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(logTag, "onPause: 进入onPause ================================");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The polling writes to this view and drives the activity; the next onCreateView starts it.
        handler.removeCallbacks(progressRunnable);
        handler = null;
    }
}
