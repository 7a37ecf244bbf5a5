/*
 * Queries Android's MediaStore for external audio files sorted by title key and turns each row
 * into a MusicItem. Only files larger than 819200 bytes whose path does not contain "EAGVIS/Temp"
 * are kept. Each call builds a new list, and a null cursor or a query with no rows gives an empty
 * list.
 */
package com.lannoro.vis.eagvisentertainment.music;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;

public class MediaScanner {

    Context context;

    public MediaScanner(Context context) {
        this.context = context;
    }

    /**
     * 查询媒体库中的audio文件, 跳过较小的文件和临时目录下的文件
     */
    public  ArrayList<MusicItem> scanAudioFiles()
    {
        ArrayList<MusicItem> musicList = new ArrayList<>();
        // A null projection returns every column, so each column below is looked up by name on
        // every row.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                null,
                null,
                MediaStore.Audio.Media.TITLE_KEY);
        //cursor == null 表示检索路径无效
        if (cursor==null)
        {}
        else if (!cursor.moveToNext()){
            //cursor 为空
        }
        else
        {
            while (!cursor.isAfterLast())
            {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                int albumId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                Long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                Log.i("newClient", "scanAllAudioFiles: artist ============ " + artist);

                // 800*1024 is 819200 bytes, so a 500 KB clip (512000 bytes) is skipped.
                if(size > 800*1024)
                {
                    MusicItem music = new MusicItem();
                    music.setId(id);
                    music.setArtist(artist);
                    music.setSize(size+"");
                    music.setTitle(title);
                    music.setDuration(duration+ "");
                    music.setPath(path);
                    music.setAlbum(album);
                    music.setAlbumId(albumId);

                    //isFromTemp
                    if(path.indexOf("EAGVIS/Temp")== -1)
                       musicList.add(music);
                }
                cursor.moveToNext();
            }
        }
        // The cursor is closed whether or not it had rows.
        if (cursor != null) {
            cursor.close();
        }
        return musicList ;
    }



}
