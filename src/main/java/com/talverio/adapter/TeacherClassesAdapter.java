/*
 * Binds a list of teacher classes into rows: each row shows the class name, its paper total, its
 * average score and at most the first two of its tasks. Each task is drawn as a round progress bar
 * of submitted over total accounts, with a name, time, status and an optional action button.
 * getView inflates or reuses a row, caches its child views in a ViewHolder, stamps the current
 * position on every clickable child, then calls bindItem, which calls bindTask once per shown
 * task. Clicks on those children go through one shared listener that forwards the stamped position
 * to the OnItemClickListener set from outside.
 */
package com.talverio.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talverio.R;
import com.talverio.bean.BeanTeacherClasses;
import com.talverio.bean.BeanTeacherTask;
import com.talverio.widget.RoundProgressBar;

import java.util.ArrayList;

public class TeacherClassesAdapter extends BaseAdapter
{

	private Context context;
	private LayoutInflater inflater;
	private OnItemClickListener listener;

	/**
	 * fullColor paints circle, arc and text once every account has submitted; otherwise roundColor
	 * is the circle and progressColor the arc and text.
	 */
	private int fullColor;
	private int progressColor;
	private int roundColor;

	/**
	 * Button text colors: blueButtonTextColor on the outlined style, emptyTextColor (white) on the
	 * filled blue style.
	 */
	private int blueButtonTextColor;
	private int emptyTextColor;
	
	/**
	 * Fired for the row's detail, show-all, task-area and task-button views; view tells which one
	 * was hit and position is the adapter position stamped on it.
	 */
	public interface OnItemClickListener
	{
		void onItemClick(View view, int position);
	}

	public void setOnItemClickListener(OnItemClickListener listener)
	{
		this.listener = listener;
	}

	private ArrayList<BeanTeacherClasses.TeacherClass> classes;
	/**
	 * One listener shared by all clickable children of all rows. The position is read from the
	 * R.id.tag_index tag refreshed in getView on every bind, so a recycled row reports its current
	 * position; clicks are dropped while no listener is set.
	 */
	private OnClickListener clickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (listener != null)
			{
				int position = (Integer) v.getTag(R.id.tag_index);
				listener.onItemClick(v,  position);
			}
		}
	};

	public TeacherClassesAdapter(Context context, ArrayList<BeanTeacherClasses.TeacherClass> classes)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.classes = classes;

		initColors(context);
	}

	private  void initColors(Context context)
	{
		fullColor = context.getResources().getColor(R.color.teacher_class_round_full_color);
		progressColor = context.getResources().getColor(R.color.teacher_class_round_progress_color);
		roundColor = context.getResources().getColor(R.color.teacher_class_round_color);

		emptyTextColor = Color.WHITE;
		blueButtonTextColor = context.getResources().getColor(R.color.teacher_blue_btn_bg);
	}

	@Override
	public int getCount()
	{
		return classes != null && !classes.isEmpty() ? classes.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		// Returns null for any position outside the list instead of throwing; bindItem checks for
		// that.
		return classes != null && !classes.isEmpty() && position >= 0 && position < getCount() ? classes.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * The submitted count is clamped to the total first, so 32 submitted of 30 shows 30 of 30 in
	 * full color, and 0 of 0 also counts as complete. The slot layout is made visible here,
	 * undoing the hide done in bindItem.
	 */
	private void bindTask(BeanTeacherTask task, View layout, RoundProgressBar progressbar, TextView name, TextView time, TextView status, TextView btnView)
	{
		int total = task.getAccounts_num();
		int submitted = task.getSubmitted_num();
		if (submitted>total)
			submitted = total;
		if (total==submitted)
		{
			progressbar.setCircleColor(fullColor);
			progressbar.setCircleProgressColor(fullColor);
			progressbar.setTextColor(fullColor);
		}
		else
		{
			progressbar.setCircleColor(roundColor);
			progressbar.setCircleProgressColor(progressColor);
			progressbar.setTextColor(progressColor);
		}

		progressbar.setMax(total);
		progressbar.setProgress(submitted);
		
		name.setText(task.getName());
		time.setText((task.getDate_completed_hope_text()));
		status.setText(task.getStatus_name());
		layout.setVisibility(View.VISIBLE);

		// Hidden first because the row may be recycled from one whose button was shown; only the
		// matching cases below show it again.
		btnView.setVisibility(View.GONE);

		switch(task.getStatus())
		{
			// Status 1 or 5: outlined button, shown only when the task can be cancelled.
			case 1:
			case 5:
				if (task.getCancel_able())
				{
					btnView.setBackgroundResource(R.drawable.blue_button_stroke_bg);
					btnView.setTextColor(blueButtonTextColor);
					btnView.setText(R.string.teacher_class_task_btn_todo);
					btnView.setVisibility(View.VISIBLE);
				}
				break;
			// Status 2, 3 or 6: filled button, shown only with at least one submission (raw count,
			// not the clamped one) and ptidx 5 or some subjects; status 3 gets the recorrect text,
			// 2 and 6 the correcting text.
			case 2:
			case 3:
			case 6:
				if (task.getSubmitted_num() > 0 && (task.getPtidx() == 5 || task.getSubject_number() > 0))
				{
					btnView.setBackgroundResource(R.drawable.blue_button_bg);
					btnView.setTextColor(emptyTextColor);
					btnView.setText((3==task.getStatus()) ? R.string.teacher_class_task_btn_recorrect : R.string.teacher_class_task_btn_correcting);
					btnView.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.teacher_classes_item, null);
			holder = new ViewHolder();

			holder.name = (TextView) convertView.findViewById(R.id.teacher_class_name);
			holder.detail = (TextView) convertView.findViewById(R.id.teacher_class_detail);
			holder.arrangementTimes = (TextView) convertView.findViewById(R.id.teacher_class_info_arrangement_times);
			holder.avgScore = (TextView) convertView.findViewById(R.id.teacher_class_info_avg_score);

			holder.taskLayout1 = convertView.findViewById(R.id.teacher_class_task_layout1);
			holder.progressBar1 = (RoundProgressBar) convertView.findViewById(R.id.teacher_class_progressbar1);
			holder.taskMain1  = (TextView) convertView.findViewById(R.id.teacher_class_task_main1);
			holder.taskTime1 = (TextView) convertView.findViewById(R.id.teacher_class_task_time1);
			holder.taskStatus1 = (TextView) convertView.findViewById(R.id.teacher_class_task_status1);
			holder.taskBtn1 = (TextView) convertView.findViewById(R.id.teacher_class_task_btn1);

			holder.taskLayout2 = convertView.findViewById(R.id.teacher_class_task_layout2);
			holder.progressBar2 = (RoundProgressBar) convertView.findViewById(R.id.teacher_class_progressbar2);
			holder.taskMain2  = (TextView) convertView.findViewById(R.id.teacher_class_task_main2);
			holder.taskTime2 = (TextView) convertView.findViewById(R.id.teacher_class_task_time2);
			holder.taskStatus2 = (TextView) convertView.findViewById(R.id.teacher_class_task_status2);
			holder.taskBtn2 = (TextView) convertView.findViewById(R.id.teacher_class_task_btn2);

			holder.allLayout = convertView.findViewById(R.id.teacher_class_task_all_layout);

			// Attached once per created row; the position each reports is kept current by the tags
			// set below.
			holder.detail.setOnClickListener(clickListener);
			holder.detail.setVisibility(View.VISIBLE) ;
			holder.allLayout.setOnClickListener(clickListener);
			holder.taskLayout1.setOnClickListener(clickListener);
			holder.taskLayout2.setOnClickListener(clickListener);
			holder.taskBtn1.setOnClickListener(clickListener);
			holder.taskBtn2.setOnClickListener(clickListener);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// Restamped on every call because convertView may be a recycled row that held another
		// position.
		holder.detail.setTag(R.id.tag_index, position);
		holder.allLayout.setTag(R.id.tag_index, position);
		holder.taskLayout1.setTag(R.id.tag_index, position);
		holder.taskLayout2.setTag(R.id.tag_index, position);
		holder.taskBtn1.setTag(R.id.tag_index, position);
		holder.taskBtn2.setTag(R.id.tag_index, position);

		bindItem(holder,  position);

		return convertView;
	}

	/**
	 * Cached child views of one row, stored as the row view's tag so reuse skips findViewById;
	 * holds two fixed task slots plus the show-all area.
	 */
	public class ViewHolder
	{
		TextView name;
		TextView detail;
		TextView arrangementTimes;
		TextView avgScore;

		//task 1
		View taskLayout1;
		RoundProgressBar progressBar1;
		TextView taskMain1;
		TextView taskTime1;
		TextView taskStatus1;
		TextView taskBtn1;

		//task 2
		View taskLayout2;
		RoundProgressBar progressBar2;
		TextView taskMain2;
		TextView taskTime2;
		TextView taskStatus2;
		TextView taskBtn2;

		View allLayout;
	}
	
	private void bindItem(ViewHolder holder, int position)
	{
		BeanTeacherClasses.TeacherClass clazz = (BeanTeacherClasses.TeacherClass) getItem(position);
		if (clazz!=null)
		{
			int totalTasks = clazz.getTeacherTask() == null ? 0 : clazz.getTeacherTask().size();
			// The show-all area appears only when fewer tasks are attached than the paper total: 2
			// tasks with a total of 5 show it, 2 with 2 hide it.
			int showMore = (totalTasks < clazz.getPaper_total()) ? View.VISIBLE : View.GONE;
			holder.allLayout.setVisibility(showMore);
			holder.name.setText(clazz.getClass_name());
			holder.arrangementTimes.setText(""+clazz.getPaper_total());
			holder.avgScore.setText(""+clazz.getAvg_score());

			// Both slots are hidden first so a recycled row drops slots it no longer needs;
			// bindTask shows each used slot again, and a null task leaves its slot hidden.
			holder.taskLayout1.setVisibility(View.GONE);
			holder.taskLayout2.setVisibility(View.GONE);

			// Only the first two tasks are displayed; further entries only count toward the
			// show-all check above.
			if (totalTasks >= 1)
			{
				BeanTeacherTask task1 = clazz.getTeacherTask().get(0);
				if (task1 != null)
				{
					bindTask(task1, holder.taskLayout1, holder.progressBar1,
							holder.taskMain1, holder.taskTime1, holder.taskStatus1, holder.taskBtn1);

				}

				if (totalTasks > 1)
				{
					BeanTeacherTask task2 = clazz.getTeacherTask().get(1);
					if (task2!=null)
					{
						bindTask(task2, holder.taskLayout2, holder.progressBar2,
								holder.taskMain2, holder.taskTime2, holder.taskStatus2, holder.taskBtn2);
					}
				}

			}
		}
	}


	/**
	 * Rebinds one row in place. v must be a row view whose plain tag is the ViewHolder set in
	 * getView, not one of the children passed to OnItemClickListener.
	 */
	public void onItemClick(View v, int position)
	{
		if (v != null)
		{
			ViewHolder holder = (ViewHolder) v.getTag();
			bindItem(holder, position);
		}
	}

}
