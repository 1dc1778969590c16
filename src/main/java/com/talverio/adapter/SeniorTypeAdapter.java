/*
 * Lists teacher scope items as single name labels, using the senior_type_item row layout. A row is
 * inflated only when the list supplies no convertView, and its label is cached in a ViewHolder set
 * as the row tag. Clicks on a label go to the ItemClickListener with the row index held in its
 * R.id.tag_index tag, and an item flagged selected is shown disabled.
 */
package com.talverio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talverio.R;
import com.talverio.bean.JsonTeacherScope;
import com.talverio.listener.ItemClickListener;

import java.util.List;

public class SeniorTypeAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ItemClickListener callback;
	private List<JsonTeacherScope.Items> items;

	public class ViewHolder {
		TextView nameText;
	}

	public SeniorTypeAdapter(Context context, ItemClickListener callback, List<JsonTeacherScope.Items> items) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.callback = callback;
		this.items = items;
		init(context);
	}

	private void init(Context context) {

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

	/**
	 * There is one listener for every row. The clicked position comes from the tag and not from a
	 * captured variable, which is what lets recycled rows share it.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (callback != null) {
				callback.onItemClick(view, (Integer)view.getTag(R.id.tag_index));
			}
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.senior_type_item, null);

			holder = new ViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.senior_type_text_name);

			holder.nameText.setOnClickListener(clickListener);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The tag is rewritten on each getView call so that a reused row reports the position it
		// now shows.
		holder.nameText.setTag(R.id.tag_index, position);

		JsonTeacherScope.Items item = (JsonTeacherScope.Items)getItem(position);
		if (item != null) {
			holder.nameText.setText(item.getName());
			// A selected item is drawn disabled, and because a disabled view fires no click, the
			// callback is not called for it.
			holder.nameText.setEnabled(!item.getSelected());
		}

		return convertView;
	}

}
