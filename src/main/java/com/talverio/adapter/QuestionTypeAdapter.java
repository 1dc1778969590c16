/*
 * Lists question types, each row showing a name, a formatted total count, a selected-count text,
 * and reduce and add buttons. The layout is inflated once per recycled view, with its views held
 * in a ViewHolder. Each bind then writes the row index into the R.id.tag_index tag of the buttons
 * and the count text. Both buttons forward clicks to the ItemClickListener, which gets the pressed
 * view and that index, so it can tell add from reduce. The enabled state of each button is
 * recomputed from select_count and count on every bind.
 */
package com.talverio.adapter;

import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talverio.R;
import com.talverio.bean.JsonQuestionType;
import com.talverio.listener.ItemClickListener;

import java.util.List;

public class QuestionTypeAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ItemClickListener callback;
	private List<JsonQuestionType.Children> types;
	/**
	 * This is read once in the constructor from a string resource, and formatCount passes it to
	 * String.format with a single int argument.
	 */
	private String countFormat;

	public class ViewHolder {
		TextView nameText;
		TextView countText;
		TextView selectCountText;
		View reduceButton;
		View addButton;
	}

	public QuestionTypeAdapter(Context context, ItemClickListener callback, List<JsonQuestionType.Children> types) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.callback = callback;
		this.types = types;
		loadFormat(context);
	}

	private void loadFormat(Context context) {
		countFormat = context.getString(R.string.publish_type_count_format);
	}

	@Override
	public int getCount() {
		return types.size();
	}

	@Override
	public Object getItem(int position) {
		return types.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private String formatCount(int count) {
		return String.format(countFormat, count);
	}

	/**
	 * Counts the characters in the decimal form of count, for example 120 gives 3. A negative
	 * value also counts its minus sign.
	 */
	private int countDigits(int count) {
		return String.valueOf(count).length();
	}

	/**
	 * This listener is shared by the reduce and add buttons. The receiver tells them apart by the
	 * view passed in, and finds the row through the index tag.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (callback != null) {
				callback.onItemClick(view, (Integer)view.getTag(R.id.tag_index));
			}
		}
	};

	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View view, boolean hasFocus) {

		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.question_type_item, null);

			holder = new ViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.question_type_text_name);
			holder.countText = (TextView) convertView.findViewById(R.id.question_type_text_count);
			holder.selectCountText = (TextView) convertView.findViewById(R.id.question_type_num_select);
			holder.reduceButton = convertView.findViewById(R.id.question_type_btn_reduce);
			holder.addButton = convertView.findViewById(R.id.question_type_btn_add);

			holder.reduceButton.setOnClickListener(clickListener);
			holder.addButton.setOnClickListener(clickListener);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The index tags are refreshed on each bind, because recycled rows would otherwise carry a
		// stale position.
		holder.selectCountText.setTag(R.id.tag_index, position);
		holder.reduceButton.setTag(R.id.tag_index, position);
		holder.addButton.setTag(R.id.tag_index, position);

		JsonQuestionType.Children item = (JsonQuestionType.Children) getItem(position);
		if (item != null) {
			holder.nameText.setText(item.getName());
			holder.countText.setText(formatCount(item.getCount()));

			// The selected-count text is capped at as many characters as the total has digits. For
			// example, count 45 allows at most 2 characters.
			int digits = countDigits(item.getCount());
			holder.selectCountText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(digits)});
			holder.selectCountText.setText(item.getSelect_count() + "");

			// Reduce is enabled only when something is selected. Add is disabled once select_count
			// reaches count: with count 5 and select_count 5, add is off and reduce is on.
			holder.reduceButton.setEnabled(item.getSelect_count() > 0);
			holder.addButton.setEnabled(item.getSelect_count() >= item.getCount() ? false : true);
		}

		return convertView;
	}

}
