/*
 * Shows one row per lesson group, with a name label and a left separator line. getView inflates a
 * row only when no recycled view is given, caches its views in a ViewHolder kept as the row's tag,
 * and then rebinds that holder on every call. A tap on the name goes to the ItemClickListener with
 * the row index, which getView stores in the R.id.tag_index tag of the name view.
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

public class LessonTypeAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ItemClickListener callback;
	private List<JsonTeacherScope.Group> groups;

	public class ViewHolder {
		TextView nameText;
		TextView separatorView;
	}

	public LessonTypeAdapter(Context context, ItemClickListener callback, List<JsonTeacherScope.Group> groups) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.callback = callback;
		this.groups = groups;
		init(context);
	}

	private void init(Context context) {

	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * All rows share one listener, so it learns which row was tapped only from the index tag. When
	 * no callback was given, taps are ignored.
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
			convertView = inflater.inflate(R.layout.lesson_type_item, null);

			holder = new ViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.lesson_type_text_name);
			holder.separatorView = (TextView) convertView.findViewById(R.id.lesson_type_left_sepline);

			holder.nameText.setOnClickListener(clickListener);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The index tag must be rewritten on every bind, because a recycled row would otherwise
		// report the position it was first built for.
		holder.nameText.setTag(R.id.tag_index, position);

		// The separator is INVISIBLE rather than GONE on the first row, so row 0 keeps the same
		// layout width as the others.
		holder.separatorView.setVisibility((position == 0 ? View.INVISIBLE : View.VISIBLE));

		JsonTeacherScope.Group item = (JsonTeacherScope.Group)getItem(position);
		if (item != null) {
			// A group with count 0 is disabled and loses the right-hand drawable. For example,
			// count 3 gives an enabled label with the senior_type_ext drawable, and count 0 gives
			// a disabled label with no drawable.
			holder.nameText.setEnabled(item.getCount() > 0);

			int right = item.getCount() > 0 ? R.drawable.senior_type_ext : 0;
			holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, right, 0);
			holder.nameText.setText(item.getName());

			// The selected state comes from the bean on every bind, so it is reset even on a
			// recycled row.
			holder.nameText.setSelected(item.getSelected());
		}

		return convertView;
	}

}
