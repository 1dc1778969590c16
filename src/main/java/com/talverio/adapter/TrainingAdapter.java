/*
 * Lays out training units two per list row, each row holding an optional section title and two
 * unit lines with name, five difficulty stars and a start label. The adapter reports half as many
 * rows as units. getView maps row p to units 2p and 2p+1, fetches them through AppUtils.getItem,
 * and binds each one with bindUnit. Taps on either start label call OnTrainingClickListener with
 * the label's view id and the unit index stored in its R.id.tag_index tag.
 */
package com.talverio.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talverio.R;
import com.talverio.bean.JsonStudentFilterUnit;
import com.talverio.util.AppUtils;

import java.util.List;

public class TrainingAdapter extends BaseAdapter {
	/**
	 * This extends the unit bean with a subtitle and a selected flag. The subtitle of the first
	 * unit in a pair becomes the row title.
	 */
	public static class TrainingItem extends JsonStudentFilterUnit.Children {
		private String subtitle;
		private boolean selected;

		/**
		 * Every field is filled through setters, most of them inherited from
		 * JsonStudentFilterUnit.Children. Passing id -1 makes bindUnit hide the unit's line.
		 */
		public TrainingItem(String subtitle, String name, int difficulty, int anum, int id) {
			setSubtitle(subtitle);
			setName(name);
			setDifficulty(difficulty);
			setAnum(anum);
			setId(id);
		}

		public void setSubtitle(String subtitle) {
			this.subtitle = subtitle;
		}

		public String getSubtitle() {
			return subtitle;
		}

		/**
		 * This only stores the flag in this class's own selected field. Nothing in this adapter
		 * reads it.
		 */
		public void setSelected2(boolean selected) {
			this.selected = selected;
		}

	}

	private Context context;
	private LayoutInflater inflater;
	private List<TrainingItem> units;
	private OnTrainingClickListener callback;

	/**
	 * id receives the clicked start label's view id, which tells the first line from the second,
	 * and position receives the unit index, not the row index.
	 */
	public interface OnTrainingClickListener {
		void onTrainingClick(int id, int position);
	}

	public class ViewHolder {
		TextView titleText;

		View firstRow;
		ImageView[] firstStars;
		TextView firstNameText;
		TextView firstStartText;

		View secondRow;
		ImageView[] secondStars;
		TextView secondNameText;
		TextView secondStartText;
	}

	public TrainingAdapter(Context context, List<TrainingItem> units, OnTrainingClickListener callback) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.units = units;
		this.callback = callback;
		init(context);
	}

	private void init(Context context) {

	}

	@Override
	public int getCount() {
		// Integer division pairs the units, so 5 units give 2 rows and the fifth unit, at index 4,
		// is never bound.
		return units.size() / 2;
	}

	@Override
	public Object getItem(int position) {
		// This is indexed by unit, not by row; getView passes 2p and 2p+1. Its result is
		// null-checked before use.
		return AppUtils.getItem(units, position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * getView tags each start label with its unit index, which is forwarded here together with the
	 * label's resource id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (callback != null) {
				callback.onTrainingClick(view.getId(), (Integer)view.getTag(R.id.tag_index));
			}
		}
	};

	/**
	 * A unit with id -1 leaves its line INVISIBLE, which keeps the row height. Otherwise the name
	 * is set and the first difficulty stars are marked selected while the rest are cleared.
	 */
	private void bindUnit(TrainingItem unit, View rowView, TextView nameText, ImageView[] stars) {
		if (unit.getId() == -1) {
			rowView.setVisibility(View.INVISIBLE);
		} else {
			rowView.setVisibility(View.VISIBLE);

			nameText.setText(unit.getName());

			int difficulty = unit.getDifficulty();
			// Difficulty is capped at 5 to stay within the five-element star array. A value of 7
			// marks all five stars, and 0 or a negative value marks none.
			if (difficulty > 5) difficulty = 5;

			// The two loops share i, so every star is written on each bind. For example,
			// difficulty 3 selects stars 0 to 2 and clears stars 3 and 4, so a recycled row shows
			// no stale stars.
			int i = 0;
			for (; i < difficulty; i++) {
				stars[i].setSelected(true);
			}
			for (; i < 5; i++) {
				stars[i].setSelected(false);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.student_trainning_item2, null);

			holder = new ViewHolder();

			holder.titleText = (TextView) convertView.findViewById(R.id.trainning_main_name_text);

			holder.firstRow = convertView.findViewById(R.id.training_item_1);
			// The first line's five star views are collected into an array in index order, which
			// bindUnit relies on.
			holder.firstStars = new ImageView[5];
			holder.firstStars[0] = (ImageView) convertView.findViewById(R.id.trainning_star_0);
			holder.firstStars[1] = (ImageView) convertView.findViewById(R.id.trainning_star_1);
			holder.firstStars[2] = (ImageView) convertView.findViewById(R.id.trainning_star_2);
			holder.firstStars[3] = (ImageView) convertView.findViewById(R.id.trainning_star_3);
			holder.firstStars[4] = (ImageView) convertView.findViewById(R.id.trainning_star_4);
			holder.firstNameText = (TextView) convertView.findViewById(R.id.trainning_item_name_text);
			holder.firstStartText = (TextView) convertView.findViewById(R.id.trainning_item_start_text);

			holder.secondRow = convertView.findViewById(R.id.training_item_2);
			// The second line gets its own array in the same order, so one bindUnit serves both
			// lines.
			holder.secondStars = new ImageView[5];
			holder.secondStars[0] = (ImageView) convertView.findViewById(R.id.trainning_2_star_0);
			holder.secondStars[1] = (ImageView) convertView.findViewById(R.id.trainning_2_star_1);
			holder.secondStars[2] = (ImageView) convertView.findViewById(R.id.trainning_2_star_2);
			holder.secondStars[3] = (ImageView) convertView.findViewById(R.id.trainning_2_star_3);
			holder.secondStars[4] = (ImageView) convertView.findViewById(R.id.trainning_2_star_4);
			holder.secondNameText = (TextView) convertView.findViewById(R.id.trainning_item_2_name_text);
			holder.secondStartText = (TextView) convertView.findViewById(R.id.trainning_item_2_start_text);

			// Only the start labels are clickable. The rest of each line has no listener here.
			holder.firstStartText.setOnClickListener(clickListener);
			holder.secondStartText.setOnClickListener(clickListener);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Row p's first unit sits at index 2p, for example row 2 covers units 4 and 5.
		final int firstIndex =position * 2;
		holder.firstStartText.setTag(R.id.tag_index, firstIndex);

		TrainingItem unit = (TrainingItem) getItem(firstIndex);
		if (unit != null) {
			// The title comes only from the first unit of the pair, and it is hidden when that
			// subtitle is empty or null.
			if (!TextUtils.isEmpty(unit.getSubtitle())) {
				holder.titleText.setText(unit.getSubtitle());
				holder.titleText.setVisibility(View.VISIBLE);
			} else {
				holder.titleText.setVisibility(View.GONE);
			}

			bindUnit(unit, holder.firstRow, holder.firstNameText, holder.firstStars);

		}

		// Second row
		final int secondIndex =position * 2 + 1;
		// The tag is set even when the unit is null and nothing is bound, so the label always
		// carries this row's index.
		holder.secondStartText.setTag(R.id.tag_index, secondIndex);

		// When the second fetch returns null, the line keeps whatever the reused view last showed.
		unit = (TrainingItem) getItem(secondIndex);
		if (unit != null) {
			bindUnit(unit, holder.secondRow, holder.secondNameText, holder.secondStars);
		}

		return convertView;
	}

}
