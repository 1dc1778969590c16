/*
 * Lists students with a row number, name, avatar and a score, shown both as a bar out of 100 and
 * as formatted text. Rows follow the holder pattern: a new row is inflated and its views cached in
 * a ScoreViewHolder kept in the view tag, recycled rows reuse that holder, and every bind
 * refreshes all fields from the student at that position. Avatars load through the Volley
 * ImageLoader passed to the constructor.
 */
package com.talverio.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.talverio.R;
import com.talverio.bean.JsonStudentScore;
import com.talverio.util.AppUtils;
import com.talverio.util.TextFormatUtils;
import com.talverio.widget.CircleNetworkImage;

import java.util.List;

public class StudentScoreAdapter extends BaseAdapter {
	
	/**
	 * Cached child views of one row, stored as the row's tag so recycled rows skip findViewById.
	 */
	public class ScoreViewHolder {
		TextView number;
		TextView nameText;
		CircleNetworkImage avatar;
		ProgressBar progressBar;
		TextView scoreText;
	}

	private Context context;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private List<JsonStudentScore.StudentInfo> students;
	
	private int unsubmitColor;

	public StudentScoreAdapter(Context context, ImageLoader imageLoader, List<JsonStudentScore.StudentInfo> students) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = imageLoader;
		this.students = students;
		loadColors(context);
	}

	private void loadColors(Context context) {
		unsubmitColor = context.getResources().getColor(R.color.class_student_unsubmit_color);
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
		ScoreViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.class_student_score_item, null);
			
			viewHolder = new ScoreViewHolder();
			viewHolder.number = (TextView) convertView.findViewById(R.id.class_student_score_no);
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.class_student_score_name);
			viewHolder.avatar = (CircleNetworkImage) convertView.findViewById(R.id.class_student_score_avatar);
			viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.class_student_score_progressbar);
			viewHolder.scoreText = (TextView) convertView.findViewById(R.id.class_student_score_score);

			// Done only at inflation, so every row shares the transparent border and the default
			// head image.
			viewHolder.avatar.setBorderColor(Color.TRANSPARENT);
			viewHolder.avatar.setDefaultImageResId(R.drawable.headportrait);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ScoreViewHolder) convertView.getTag();
		}

		JsonStudentScore.StudentInfo item = (JsonStudentScore.StudentInfo) getItem(position);
		if (item != null) {
			// The number shown is the position plus four, so the first row reads 4.
			viewHolder.number.setText(String.valueOf(position + 4));
			viewHolder.nameText.setText(item.getStudent_name());

			if (AppUtils.isHttpUrl(item.getStudent_avatar())) {
				viewHolder.avatar.setImageUrl(item.getStudent_avatar(), imageLoader);
			} else {
				// The else branch still calls setImageUrl, so a recycled row does not keep the
				// previous student's address.
				viewHolder.avatar.setImageUrl("http://", imageLoader);
			}

			viewHolder.progressBar.setMax(100);
			// The cast drops any fraction, so a score of 87.5 fills 87 of 100 while the text below
			// shows the formatted score; the bar caps values above its max of 100.
			int progress = (int) item.getScore();
			viewHolder.progressBar.setProgress(progress);
			viewHolder.scoreText.setText(TextFormatUtils.formatScore(item.getScore()));
		}

		return convertView;
	}

}
