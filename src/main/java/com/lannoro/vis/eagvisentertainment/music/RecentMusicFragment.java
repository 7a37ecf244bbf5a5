/*
 * Shows the track list for the selected device in a pull-to-refresh ListView and starts playback
 * when an item is tapped. A tap copies MusicActivity.currentMusicList into serverMusicList, then
 * plays the track locally or, for a remote device, plays a cached copy or requests the file. A
 * refresh rescans local media or asks the remote device for its list. After 5000 ms,
 * refreshHandler reloads both static lists from the "MusicListMap" preference keyed by IP, and
 * updateHandler rebuilds the adapter from currentMusicList.
 */
package com.lannoro.vis.eagvisentertainment.music;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lannoro.vis.eagvisentertainment.R;
import com.lannoro.vis.eagvisentertainment.music.adapter.MusicAdapter;
import com.lannoro.vis.eagvisentertainment.prefs.PrefsUtil;
import com.lannoro.vis.eagvisentertainment.tools.NLPullRefreshView;
import com.lannoro.vis.global.classes.EagvisApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RecentMusicFragment extends Fragment implements NLPullRefreshView.RefreshListener {

    private ListView listView;
    private NLPullRefreshView refreshView;
    private ArrayList<MusicItem> musicItems;
    private MusicAdapter adapter;
    private static String TAG = "RecentlyMusicFragment";
    /**
     * Track lists keyed by device IP, persisted through PrefsUtil under "MusicListMap" and
     * reloaded from it before each use.
     */
    private Map<String,ArrayList<MusicItem>> musicListMap = new HashMap<String,ArrayList<MusicItem>>();

    public void setupItemClick()
    {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // serverMusicList is refilled from currentMusicList so that the tapped
                    // position points to the same track in the list the player steps through.
                    MusicActivity.serverMusicList.clear();
                    MusicActivity.serverMusicList.addAll(MusicActivity.currentMusicList);
                    //外部播放
                    if(MusicActivity.isRemoteSelected)
                    {
                        MusicActivity.isRemotePlayback = true;
                        String filePath = Environment.getExternalStorageDirectory().toString()+"/Eagvis/Temp/"+
                                MusicActivity.serverMusicList.get(position).getTempFolder()+"/"+
                                MusicActivity.serverMusicList.get(position).getTitle();
                        File file = new File(filePath);
                        Log.i("newClient", "onItemClick: url ============================== "+filePath);
                        // A cached copy plays at once and switches to fragment 1. Otherwise the
                        // activity shows loading, stops playback and requests the file with "ONE
                        // FILE", and no fragment switch happens here.
                        if(file.exists())
                        {
                            MusicActivity activity = (MusicActivity) getActivity();
                            activity.playMusic(position, filePath, MusicActivity.selectedIp, 0);
                            Log.i(TAG, "onItemClick: 没有去下载");
                            activity.showFragment(1);
                        }
                        else
                        {
                            MusicActivity activity = (MusicActivity) getActivity();
                            Log.e(TAG, "onItemClick: list.get(position).getUrl() =  "+MusicActivity.selectedIp );
                            activity.showLoading();
                            activity.sendStopCommand();
                            activity.sendPlayCommand(MusicActivity.selectedIp, "ONE FILE", musicItems.get(position).getPath(), position);
                        }
                    }
                        //车机播放
                    else
                    {
                        MusicActivity.isRemotePlayback = false;
                        MusicActivity activity = (MusicActivity) getActivity();
                        activity.playMusic(position, MusicActivity.serverMusicList.get(position).getPath(), MusicActivity.localIp, 0);
                        activity.showFragment(1);
                    }
                }
            });
        }

    /**
     * Goes through updateHandler, so the adapter rebuild runs on that handler's thread rather than
     * directly in the caller.
     */
    public void notifyListUpdate(){
        Log.e("newClient","sendListview: newClient  进入fragment更新数据");
        updateHandler.sendEmptyMessage(0);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recently_fragment, null);

        musicItems = new ArrayList<MusicItem>();
        // Snapshot of serverMusicList at view creation; later changes arrive only through
        // updateHandler, which copies currentMusicList instead.
        musicItems.addAll(MusicActivity.serverMusicList);

        listView = view.findViewById(R.id.list_Recently);
        refreshView = view.findViewById(R.id.refresh_root);
        refreshView.setRefreshListener(this);

        if(musicItems != null) {
            adapter = new MusicAdapter(getActivity(), musicItems);
            listView.setAdapter(adapter);
        }
        /**
         * 设置listView的点击事件
         * */
        setupItemClick();

        return view;
    }

    @Override
    public void onRefresh(NLPullRefreshView view) {
        Log.i("newClient", "onRefresh: 下拉刷新   = = = = = = = ====  ");
        MusicActivity activity = (MusicActivity) getActivity();
        // For the local device, the MediaScanner result becomes serverMusicList, and if it finds
        // nothing, activity.scanMusicFiles walks external storage instead. The list is then stored
        // in the map under localIp.
        if(MusicActivity.selectedIp.equals(MusicActivity.localIp))
        {
            MediaScanner mediaScanner = new MediaScanner(getActivity());
            MusicActivity.serverMusicList = mediaScanner.scanAudioFiles();
            if(MusicActivity.serverMusicList == null || MusicActivity.serverMusicList.isEmpty())
                activity.scanMusicFiles(Environment.getExternalStorageDirectory());
            musicListMap = PrefsUtil.getMap(getActivity(), "MusicListMap");
            musicListMap.put(MusicActivity.localIp, MusicActivity.serverMusicList);
            PrefsUtil.putMap(getActivity(), "MusicListMap", musicListMap);
        }
        else
        {
            Log.i("newClient", "onRefresh: MusicActivity.RIPAdress  =  " + MusicActivity.selectedIp);
            // For a remote device this only sends the request; refreshHandler later reads whatever
            // the map holds for selectedIp.
            activity.requestServerData(MusicActivity.selectedIp);
        }
        // Refresh always ends after a fixed 5000 ms, whether or not a server reply has arrived,
        // unless the view is destroyed first.
        refreshHandler.sendEmptyMessageDelayed(1, 5000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the pending refresh message, so refreshHandler does not touch refreshView after
        // the view is gone.
        refreshHandler.removeMessages(1);
    }

    /**
     * Clears both static lists in place and refills them from the stored entry for selectedIp; a
     * remote IP with a missing or empty entry leaves them empty. Because the clearing is done in
     * place, other holders of these same list objects see the new contents.
     */
    Handler refreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            refreshView.finishRefresh();
            musicListMap = PrefsUtil.getMap(getActivity(), "MusicListMap");
            if(MusicActivity.serverMusicList != null)
                MusicActivity.serverMusicList.clear();
            if(MusicActivity.currentMusicList != null)
                MusicActivity.currentMusicList.clear();
            if(MusicActivity.selectedIp.equals(MusicActivity.localIp))
            {
                MusicActivity.serverMusicList.addAll(musicListMap.get(MusicActivity.localIp));
                MusicActivity.currentMusicList.addAll(musicListMap.get(MusicActivity.localIp));
            }
            else
                {
               if(musicListMap.get(MusicActivity.selectedIp) != null && !musicListMap.get(MusicActivity.selectedIp).isEmpty())
               {
                   MusicActivity.serverMusicList.addAll(musicListMap.get(MusicActivity.selectedIp));
                   MusicActivity.currentMusicList.addAll(musicListMap.get(MusicActivity.selectedIp));
               }
               else
               {
                   MusicActivity.serverMusicList.addAll(new ArrayList<MusicItem>());
                   MusicActivity.currentMusicList.addAll(new ArrayList<MusicItem>());
               }
            }

            notifyListUpdate();
            EagvisApplication.showToast("刷新完成", Toast.LENGTH_SHORT);
        }
    };

    /**
     * Reuses musicItems, refills it from currentMusicList and sets a fresh MusicAdapter; the
     * ListView is skipped if it has not been created.
     */
    Handler updateHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(musicItems == null)
                musicItems = new ArrayList<MusicItem>();
            else
                musicItems.clear();
            musicItems.addAll(MusicActivity.currentMusicList);
            adapter = new MusicAdapter(getActivity(), musicItems);
            if(listView != null)
            listView.setAdapter(adapter);
        }
    };


}
