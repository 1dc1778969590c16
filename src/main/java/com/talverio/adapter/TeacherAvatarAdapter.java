/*
 * Shows students as avatar tiles with a name, a mask overlay and a size that depends on selection.
 * A row is inflated once and its views are cached in a ViewHolder set as the row tag. Each bind
 * loads the avatar URL, then sets the mask from correct_status, and then applies selection.
 * Selection runs last, so it overrides the mask image and resizes the avatar through its layout
 * params.
 */
package com.talverio.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.talverio.R;
import com.talverio.bean.Students;
import com.talverio.util.AppUtils;
import com.talverio.widget.CircleNetworkImage;

import java.util.List;

public class TeacherAvatarAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private List<Students> students;

	/**
	 * Both sizes are pixel values read once from dimension resources in loadSizes. They are
	 * written straight into the avatar's layout width and height.
	 */
	private int selectedSize;
	private int normalSize;

	public class ViewHolder {
		CircleNetworkImage avatar;
		ImageView maskImage;
		TextView nameText;
	}

	public TeacherAvatarAdapter(Context context, ImageLoader imageLoader, List<Students> students) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = imageLoader;
		this.students = students;
		loadSizes(context);
	}

	private void loadSizes(Context context) {
		selectedSize = context.getResources().getDimensionPixelSize(R.dimen.teacher_correct_ques_avater_sel_w_h);
		normalSize = context.getResources().getDimensionPixelSize(R.dimen.teacher_correct_ques_avater_w_h);
	}

	@Override
	public int getCount() {
		return students.size();
	}

	@Override
	public Object getItem(int position) {
		return students.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.teacher_student_avater_item, null);

			holder = new ViewHolder();
			holder.avatar = (CircleNetworkImage) convertView.findViewById(R.id.teacher_correct_ques_student_avatar);
			holder.maskImage = (ImageView) convertView.findViewById(R.id.teacher_correct_ques_student_mask);
			holder.nameText = (TextView) convertView.findViewById(R.id.teacher_correct_ques_student_textview);

			holder.avatar.setBorderColor(Color.TRANSPARENT);
			holder.avatar.setDefaultImageResId(R.drawable.headportrait);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Students item = (Students) getItem(position);
		if (item != null) {
			if (AppUtils.isHttpUrl(item.getStudent_avatar())) {
				holder.avatar.setImageUrl(item.getStudent_avatar(), imageLoader);
			} else {
				holder.avatar.setImageUrl("http://", imageLoader);
			}

			holder.nameText.setText(item.getStudent_name());

			// A status of 3 shows the mask with pg_hp_s, and any other status hides it.
			if (item.getCorrect_status() == 3) {
				holder.maskImage.setImageResource(R.drawable.pg_hp_s);
				holder.maskImage.setVisibility(View.VISIBLE);
			} else {
				holder.maskImage.setVisibility(View.GONE);
			}

			// This cast requires the avatar's parent in teacher_student_avater_item to be a
			// RelativeLayout. Any other parent makes this line throw ClassCastException.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.avatar.getLayoutParams();

			// A selected student gets the larger size and the pg_hp_b mask, shown whatever
			// correct_status set just above. An unselected student returns to normal size and
			// keeps the status mask.
			if (item.getIs_selected()) {
				lp.width = selectedSize;
				lp.height = selectedSize;
				holder.maskImage.setImageResource(R.drawable.pg_hp_b);
				holder.maskImage.setVisibility(View.VISIBLE);
			} else {
				lp.width = normalSize;
				lp.height = normalSize;
			}

			// The modified params are assigned back so that the new size takes effect on the
			// reused view.
			holder.avatar.setLayoutParams(lp);
		}

		return convertView;
	}

}
