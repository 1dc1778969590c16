/*
 * Shows a class's students as rows with an avatar, an overlay mask image and a name. A row is
 * inflated once and its views are held in a ViewHolder stored as the row tag. Each bind sets the
 * name, then sets both the border colour and the mask visibility from the submitted flag, and
 * finally hands the avatar a URL to load through the shared ImageLoader.
 */
package com.talverio.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.talverio.R;
import com.talverio.bean.Students;
import com.talverio.util.AppUtils;
import com.talverio.widget.CircleNetworkImage;

import java.util.List;

/**
 * 班级学生列表adapter.
 */
public class StudentListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private List<Students> students;
	/**
	 * This is resolved once in the constructor from the class_student_unsubmit_color resource, and
	 * used as the avatar border for students who have not submitted.
	 */
	private int unsubmittedColor;

	public class ViewHolder {
		CircleNetworkImage avatar;
		ImageView maskImage;
		TextView nameText;
	}

	public StudentListAdapter(Context context, ImageLoader imageLoader, List<Students> students) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = imageLoader;
		this.students = students;
		initColors(context);
	}

	private void initColors(Context context) {
		unsubmittedColor = context.getResources().getColor(R.color.class_student_unsubmit_color);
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
			convertView = inflater.inflate(R.layout.class_student_item, null);

			holder = new ViewHolder();
			holder.avatar = (CircleNetworkImage) convertView.findViewById(R.id.teacher_correct_ques_student_avatar);
			holder.maskImage = (ImageView) convertView.findViewById(R.id.teacher_correct_ques_student_mask);
			holder.nameText = (TextView) convertView.findViewById(R.id.teacher_correct_ques_student_textview);

			// These defaults are applied only when a row is inflated. The per-student branch below
			// resets the border on every bind anyway.
			holder.avatar.setBorderColor(Color.TRANSPARENT);
			holder.avatar.setDefaultImageResId(R.drawable.headportrait);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Students item = (Students) getItem(position);
		if (item != null) {
			holder.nameText.setText(item.getStudent_name());

			// Both branches set the border and the mask, so a recycled row never keeps the
			// previous student's submission state. Submitted students get a transparent border and
			// no mask, and others get the unsubmitted colour with the mask shown.
			if (item.getIs_submitted()) {
				holder.avatar.setBorderColor(Color.TRANSPARENT);
				holder.maskImage.setVisibility(View.GONE);
			} else {
				holder.avatar.setBorderColor(unsubmittedColor);
				holder.maskImage.setVisibility(View.VISIBLE);
			}

			if (AppUtils.isHttpUrl(item.getStudent_avatar())) {
				holder.avatar.setImageUrl(item.getStudent_avatar(), imageLoader);
			} else {
				holder.avatar.setImageUrl("http://", imageLoader);
			}
		}

		return convertView;
	}

}
