/*
 * Supplies a list widget with one row per MusicItem, showing its title and artist. The constructor
 * fixes the backing list, using an empty one when given null, and getCount, getItem and getView
 * all index that same list, so valid positions run from zero to its size minus one. A freshly
 * inflated row stores its view holder as its tag, and a recycled row reads it back instead of
 * looking up its child views again.
 */
package com.lannoro.vis.eagvisentertainment.music.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannoro.vis.eagvisentertainment.R;
import com.lannoro.vis.eagvisentertainment.music.MusicItem;

import java.util.ArrayList;

public class MusicAdapter extends BaseAdapter {

	private ArrayList<MusicItem> songs;
	private Context context;
	private String tag = "MusicAdapter";

	public class MusicViewHolder {

		private TextView title;
		private TextView size;
	}

	public MusicAdapter(Context context, ArrayList<MusicItem> list) {

		this.context = context;

		if (list !=null) {
			// The caller's list is kept by reference, not copied.
			this.songs = list;
		}else {
			this.songs = new ArrayList<>();
		}
	}

	@Override
	public int getCount() {

		return songs.size();
	}

	@Override
	public Object getItem(int position) {
		return songs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so an item's id shifts when items before it are
		// inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MusicViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.music_item, null);
			viewHolder = new MusicViewHolder();
			viewHolder.title = convertView.findViewById(R.id.video_title);
			viewHolder.size = convertView.findViewById(R.id.video_size);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (MusicViewHolder) convertView.getTag();
		}
		if (convertView !=null) {
			viewHolder.title.setText(songs.get(position).getTitle());
			// Only the exact artist value "<unknown>" is replaced by a fixed placeholder label;
			// any other artist text is shown as it is.
			if ("<unknown>".equals(songs.get(position).getArtist())){
				viewHolder.size.setText("未知歌手");
			} else {
				viewHolder.size.setText(songs.get(position).getArtist());
			}
			Log.i(tag, "getCount: arrayList getAlbum  = " + songs.get(position).getTitle() + "      ======" + songs.get(position).getSize());
		}
		return convertView;

	}
}
