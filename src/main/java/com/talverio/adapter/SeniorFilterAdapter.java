/*
 * Shows a list of filter items, each as a single name label. Rows are inflated once and reused
 * through a ViewHolder stored in the row's tag. Each bind stores the row index in the
 * R.id.tag_index tag of the label, and a shared click listener passes that index to the
 * ItemClickListener. An item marked selected is drawn disabled.
 */
package com.talverio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talverio.R;
import com.talverio.bean.JsonTeacherFilter;
import com.talverio.listener.ItemClickListener;

import java.util.List;

public class SeniorFilterAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ItemClickListener callback;
	private List<JsonTeacherFilter.Items> items;

	public class ViewHolder {
		TextView nameText;
	}

	public SeniorFilterAdapter(Context context, ItemClickListener callback, List<JsonTeacherFilter.Items> items) {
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
	 * The listener reads the position from the label's index tag, and does nothing when no
	 * callback was supplied.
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

		// The tag is set on every bind, not only when the row is inflated, so a reused label
		// reports its current position.
		holder.nameText.setTag(R.id.tag_index, position);

		JsonTeacherFilter.Items item = (JsonTeacherFilter.Items)getItem(position);
		if (item != null) {
			holder.nameText.setText(item.getName());
			// The enabled state is the inverse of the bean's selected flag. The currently chosen
			// item is shown disabled, and a disabled view does not deliver its click.
			holder.nameText.setEnabled(!item.getSelected());
		}

		return convertView;
	}

}
