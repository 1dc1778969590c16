/*
 * Lists teacher tasks in the given order, grouped visually by each task's date_show. The first row
 * of a run of equal dates shows a header with the date, later rows a thin top line instead, and
 * the last row of a run shows a bottom view. Each row also binds one task: a round bar of
 * submitted over total accounts, name, time, status and an optional action button. Grouping
 * compares only neighbouring rows, so same-date tasks split by another date form separate groups.
 * Clicks on the header or the button reach the OnItemClickListener with the tagged position.
 */
package com.talverio.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talverio.R;
import com.talverio.bean.BeanTeacherTask;
import com.talverio.widget.RoundProgressBar;

import java.util.List;

public class TeacherTaskAdapter extends BaseAdapter
{
	private Context context;
	private LayoutInflater inflater;
	private OnItemClickListener listener;

	/**
	 * fullColor marks a complete bar; otherwise roundColor is the circle and progressColor the arc
	 * and text.
	 */
	private int fullColor;
	private int progressColor;
	private int roundColor;

	private int blueButtonTextColor;
	private int emptyTextColor;

	public interface OnItemClickListener
	{
		void onItemClick(View view, int position);
	}

	public void setOnItemClickListener(OnItemClickListener listener)
	{
		this.listener = listener;
	}

	private List<BeanTeacherTask> tasks;

	/**
	 * Shared by every row's header and button; the position tag is refreshed on each bind, so
	 * recycled rows report their current position.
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

	public TeacherTaskAdapter(Context context, List<BeanTeacherTask> tasks)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.tasks = tasks;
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
		return tasks != null && !tasks.isEmpty() ? tasks.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		// Null for any position outside the list; the neighbour checks below only ask for
		// positions inside it.
		return tasks != null && !tasks.isEmpty() && position >= 0 && position < getCount() ? tasks.get(position) : null;
	}

	/**
	 * Clamps submitted to total, so 12 submitted of 10 shows 10 of 10 in full color, and hides the
	 * button before deciding whether to show it, since the row may be recycled.
	 */
	private void bindTask(BeanTeacherTask task, RoundProgressBar progressbar, TextView name, TextView time, TextView status, TextView btnView)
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

		btnView.setVisibility(View.GONE);

		// Status 1 or 5 shows the outlined button only for cancellable tasks; 2, 3 or 6 show the
		// filled button only with at least one raw submission and ptidx 5 or some subjects,
		// labelled recorrect for 3 and correcting otherwise.
		switch(task.getStatus())
		{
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
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Cached views of one row: the header block with its date text, the top line shown in its
	 * place, the task widgets, and the bottom view that closes a date group.
	 */
	public class ViewHolder
	{
		View topView;
		View topLine;
		TextView topText;
		RoundProgressBar progressBar;
		TextView main;
		TextView time;
		TextView status;
		TextView btn;

		View btmView;
	}

	/**
	 * A null or empty first date never matches, so tasks without a date each get their own header.
	 */
	private boolean isSameDate(String date1, String date2)
	{
		return !TextUtils.isEmpty(date1) && date1.equals(date2);
	}

	/**
	 * Position 0 always starts a group; otherwise a row starts one when its date differs from the
	 * row above.
	 */
	private boolean isFirstOfDate(BeanTeacherTask task, int position)
	{
		if (position==0)
			return true;

		return !isSameDate(((BeanTeacherTask)getItem(position-1)).getDate_show(), task.getDate_show());
	}

	/**
	 * The last row always ends a group; otherwise a row ends one when its date differs from the
	 * row below.
	 */
	private boolean isLastOfDate(BeanTeacherTask task, int position)
	{
		if (position==getCount()-1)
			return true;

		return !isSameDate(((BeanTeacherTask)getItem(position+1)).getDate_show(), task.getDate_show());
	}
	private void bindItem(ViewHolder holder, int position)
	{
		BeanTeacherTask task = (BeanTeacherTask) getItem(position);
		if (task!=null)
		{
			bindTask(task, holder.progressBar,
					holder.main, holder.time, holder.status, holder.btn);
		}

		// Dates A, A, B give: row 0 header A and no bottom, row 1 top line and bottom, row 2
		// header B and bottom, since it both starts and ends its group.
		if (isFirstOfDate(task, position))
		{
			holder.topView.setVisibility(View.VISIBLE);
			holder.topLine.setVisibility(View.GONE);
			holder.topText.setText(task.getDate_show());
			if (isLastOfDate(task, position))
				holder.btmView.setVisibility(View.VISIBLE);
			else
				holder.btmView.setVisibility(View.GONE);
		}
		else {
			holder.topView.setVisibility(View.GONE);
			holder.topLine.setVisibility(View.VISIBLE);
			if (isLastOfDate(task, position))
				holder.btmView.setVisibility(View.VISIBLE);
			else
				holder.btmView.setVisibility(View.GONE);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			// Inflated without a parent; listeners are attached once here and their position tags
			// refreshed below on every bind.
			convertView = inflater.inflate(R.layout.teacher_task_item, null);
			holder = new ViewHolder();

			holder.topView = convertView.findViewById(R.id.teacher_class_top_view);
			holder.topLine = convertView.findViewById(R.id.teacher_class_top_line);
			holder.topText = (TextView)convertView.findViewById(R.id.teacher_class_top_text);
			holder.btmView = convertView.findViewById(R.id.teacher_class_btm_view);

			holder.progressBar = (RoundProgressBar) convertView.findViewById(R.id.teacher_class_progressbar1);
			holder.main  = (TextView) convertView.findViewById(R.id.teacher_class_task_main1);
			holder.time = (TextView) convertView.findViewById(R.id.teacher_class_task_time1);
			holder.status = (TextView) convertView.findViewById(R.id.teacher_class_task_status1);
			holder.btn = (TextView) convertView.findViewById(R.id.teacher_class_task_btn1);

			holder.topView.setOnClickListener(clickListener);
			holder.btn.setOnClickListener(clickListener);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.topView.setTag(R.id.tag_index, position);
		holder.btn.setTag(R.id.tag_index, position);

		bindItem(holder,  position);

		return convertView;
	}

	/**
	 * v must be a row view whose plain tag is the ViewHolder set in getView, not the header or
	 * button passed to OnItemClickListener.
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
