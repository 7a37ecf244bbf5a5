/*
 * Renders a list of Song entries as rows showing each name, with one row highlighted as selected.
 * selectedIndex starts at 0 and changes only through setSelectedPosition. getView inflates a new
 * row on every call instead of reusing convertView, then chooses the icon and background by
 * position: the first row gets its own icon, and the selected row gets a distinct background.
 */
package com.lannoro.vis.eagvisentertainment.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannoro.vis.eagvisentertainment.R;
import com.lannoro.vis.eagvisentertainment.music.model.Song;

import java.util.List;

public class StringListAdapter extends BaseAdapter {

	List<Song> items;

	public class StringViewHolder {
		private ImageView icon;
		private TextView title;
		private LinearLayout container;
	}

	Context context;

	int selectedIndex = 0;

	public StringListAdapter(Context context, List<Song> items) {
		this.context = context;
		// The list is stored as given with no null check, so it must be non-null before the list
		// is shown.
		this.items = items;
	}

	public void setSelectedPosition(int position) {
		// Redraws only on a real change; for example, selecting position 2 twice refreshes the
		// list once.
		if (position != selectedIndex) {
			selectedIndex = position;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		StringViewHolder holder = new StringViewHolder();

		convertView = LayoutInflater.from(context).inflate(R.layout.string_item, null);

		holder.icon = convertView.findViewById(R.id.imager_circle);
		holder.title = convertView.findViewById(R.id.item_string);
		holder.title.setText(items.get(position).getName());
		holder.container = convertView.findViewById(R.id.lin_bg);

		// The icon depends on position alone, so row 0 keeps its icon whichever row is selected.
		if(position == 0){
			holder.icon.setBackgroundResource(R.drawable.tupiao_2);
		}else{
			holder.icon.setBackgroundResource(R.drawable.tupiao_1);
		}

		if (selectedIndex == position) {
			holder.container.setBackgroundResource(R.drawable.dise_1);
		} else {
			holder.container.setBackgroundResource(R.drawable.dise_2);
		}

		return convertView;
	}
}
