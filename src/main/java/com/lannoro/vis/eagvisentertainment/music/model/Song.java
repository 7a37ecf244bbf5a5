/*
 * Holds a song's name, album, path and artist as a serializable value; name and album can be read
 * back, while path and artist have setters only.
 */
package com.lannoro.vis.eagvisentertainment.music.model;

import java.io.Serializable;

public class Song implements Serializable {

	String name;
	String album;
	String path;
	String artist;

	public String getName() {

		return name;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {

		return album;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAlbum(String album) {
		this.album = album;
	}
}
