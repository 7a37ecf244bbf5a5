/*
 * Serializable holder for one audio track. MediaScanner fills it from MediaStore rows, and the
 * player fragments read the title, path and tempFolder from it to play a file or to find its
 * cached copy. Duration and size are stored as decimal text rather than numbers.
 */
package com.lannoro.vis.eagvisentertainment.music;

import java.io.Serializable;

public class MusicItem implements Serializable {

    private int id;
    /**
     * Subfolder under /Eagvis/Temp on external storage; the fragments join it with the title to
     * locate a remote track's cached file.
     */
    private String tempFolder;
    private String title ;
    private String artist ;
    private  String displayName;
    private String url; // populated from MediaStore.Audio.Media.DATA
    /**
     * Decimal text, for example "215000" as MediaScanner writes it from the row's integer value.
     */
    private String duration;
    private String size;
    private String album;
    private int albumId;

    public String getTempFolder() {
        return tempFolder;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTempFolder(String tempFolder) {
        this.tempFolder = tempFolder ;
    }

    public String getTitle() {
        return title;
    }

    public void setAlbumId(int albumId)
    {
        this.albumId = albumId ;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist ;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getPath() {
        return url ;
    }

    public void setPath(String url) {
        this.url = url;
    }

    public String getSize() {
        return size ;
    }

    public void setDuration(String duration){
        this.duration = duration;
    }
    public void setSize(String size)
    {
        this.size = size;
    }
    //专辑名称
    public void setAlbum(String album)
    {
        this.album = album;
    }
    public void setDisplayName(String displayName)
    {
        this.displayName = displayName ;
    }

}
